/*
 * Animates one sprite from a SpriteSheet as a Layer. It keeps the current sequence (animation) and
 * frame index, draws that frame at the layer position or at a given point, and reports collision
 * boxes for it. A sheet must be loaded first through a loadSheet overload. While sheet is null the
 * draw methods return early and most queries return null or 0. Frame stepping reads getFrameCount
 * for the current animation, and setAnimation clamps the frame into the new animation's range.
 */
package com.renrelix.game;

import app.ui.overlay.Graphics;

public class Cloud extends Layer {

	/**
	 * Null until a loadSheet call succeeds; a failed load sets it back to null.
	 */
	SpriteSheet sheet;
	/**
	 * Read at load time and on every draw and box query to flip the sprite horizontally.
	 */
	boolean mirrored;
	private short animation;
	private short currentFrame;

	/**
	 * Box arrays hold four shorts per box (x, y, width, height), already offset by posX/posY and
	 * flipped when mirrored.
	 */
	private short[] frameBoxes(int sequence, int sequenceFrame, int boxType) {
		return sheet != null? sheet.getCollisionBoxes(sequence, sequenceFrame, posX, posY, boxType, mirrored) : null;
	}
	
	/**
	 * Steps by addValue and wraps at both ends, unless the frame already equals f; with 4 frames,
	 * frame 3 plus 1 becomes 0 and frame 0 minus 1 becomes 3.
	 */
	public final void moveFrame(int f, byte addValue) {
		if(currentFrame!=f)
		{
			if(addValue>0){
				if(currentFrame<getFrameCount(animation)-1) currentFrame+=addValue; else currentFrame=0;
			}else if(addValue<0){
				if(currentFrame>0) currentFrame+=addValue; else currentFrame=(short)(getFrameCount(animation)-1);
			}
		}
	}

	@Override
	public final void paint(Graphics g) {
		if(!visible||sheet==null) return;
		sheet.drawFrame(g, animation, currentFrame, posX, posY, mirrored);
	}

	public final void drawAt(Graphics g, int x, int y) {
		if(!visible||sheet==null) return;
		sheet.drawFrame(g, animation, currentFrame, (short)x, (short)y, mirrored);
	}

	/**
	 * Passes false and true as the last two flags of drawFrameFlipped instead of mirrored.
	 */
	public final void drawReflection(Graphics g, boolean bxCollisions, boolean byCollisions) {
		if(!visible||sheet==null) return;
		sheet.drawFrameFlipped(g, animation, currentFrame, posX, posY, false, true);
	}

	/**
	 * Without loop the frame stays on the last one, so a one-shot animation holds its final pose.
	 */
	public final void nextFrame(boolean loop) {
		if (currentFrame < getFrameCount(animation) - 1) {
			currentFrame++;
		}
		else if(loop){
			currentFrame=0;
		}
	}

	/**
	 * The sheet field takes the result even when it is null, so a failed load leaves nothing to
	 * draw.
	 */
	public final boolean loadSheet(String sheetPath, int cacheId) {
		if((sheet = ResourceCache.loadSheet(sheetPath, null, null, null, null, null, -1, mirrored, false, cacheId)) != null)
			return true;
		return false;
	}
	
	public final boolean loadSheet(String sheetPath, String imagePath) {
		if((sheet = ResourceCache.loadSheet(sheetPath, imagePath, null, null, null, null, -1, mirrored, false, 0)) != null)
			return true;
		return false;
	}
	
	public final boolean loadSheet(String sheetPath, String imagePath, int cacheId) {
		if((sheet = ResourceCache.loadSheet(sheetPath, imagePath, null, null, null, null, -1, mirrored, false, cacheId)) != null)
			return true;
		return false;
	}
	
	public final boolean loadSheet(String sheetPath, String imagePath, String[] paletteSources, String[] paletteTargets, int cacheId) {
		return loadSheet(sheetPath, imagePath, paletteSources, paletteTargets, null, null, cacheId);
	}

	/**
	 * Palette arrays are handed to loadImages unchanged; in the fresh-sheet branch the images are
	 * loaded after loadFile succeeds.
	 */
	public final boolean loadSheet(String sheetPath, String imagePath, String[] paletteSources, String[] paletteTargets, int[] colorFrom, int[] colorTo, int cacheId) {
		boolean loadSuccess = false;
		// With neither palette targets nor colours, use the cached loader. Otherwise build a fresh
		// sheet, which reports success only when its file loads.
		if (paletteTargets == null && colorTo == null) {
			loadSuccess = loadSheet(sheetPath, imagePath, cacheId);
		} else {
			sheet = new SpriteSheet();
			if (sheet.loadFile(sheetPath)) {
				sheet.loadImages(imagePath, paletteSources, paletteTargets, colorFrom, colorTo, -1, mirrored, false, cacheId);
				loadSuccess = true;
			}
		}

		return loadSuccess;
	}

	/**
	 * Needs a loaded sheet, as sheet is used without a null check.
	 */
	@Override
	public final short[] getFrameSizes() {
		//bx=d[0],by=d[1],bw=d[2],bh=d[3];
		short[] d;
		if(!mirrored) {
			d=sheet.getBounds();
		} else {
			short[] b = sheet.getBounds();

			// Mirroring flips the box about x = 0: bounds {4, -10, 20, 30} become {-24, -10, 20,
			// 30}.
			d = new short[]{(short)-(b[0]+b[2]), b[1], b[2], b[3]};
		}
		return d;
		
	}
	
	@Override
	public final short[]getFrame(int f){
		return sheet!=null?sheet.getCollisionBoxes(animation, currentFrame, posX, posY, f, mirrored):null;
	}

	public final int getAnimation() {
		return animation;
	}

	public final int getFrameCount(int a) {
		// Gives 0 when there is no sheet or the current animation is negative; otherwise counts
		// the parts of sequence a.
		return animation >= 0 && sheet != null? sheet.getPartCount(a) : 0;
	}

	@Override
	public final void update(Graphics g) {
		short[] frame;

		frame = frameBoxes(animation, currentFrame, 1);
		g.setColor(0xff0000);
		for (int i = 0; frame != null && i < frame.length; i += 4) {
			g.drawRect(frame[i], frame[i + 1], frame[i + 2], frame[i + 3]);
		}

		frame = frameBoxes(animation, currentFrame, 2);
		g.setColor(0x0000ff);
		for (int i = 0; frame != null && i < frame.length; i += 4) {
			g.drawRect(frame[i], frame[i + 1], frame[i + 2], frame[i + 3]);
		}

		frame = frameBoxes(animation, currentFrame, 3);
		g.setColor(0xff00ff);
		for (int i = 0; frame != null && i < frame.length; i += 4) {
			g.drawRect(frame[i], frame[i + 1], frame[i + 2], frame[i + 3]);
		}
	}

	public final short[] getLayerRects(int layer0, int index) {// boxes of the first layer; index filters by type, 0 - all
		short[] rects = null;
		if (sheet == null || sheet.boxX == null || sheet.boxX.length <= 0 || sheet.boxX[0] == null)
			return null;
		// Each matching box grows the result by four slots, so the array holds exactly the matches
		// and stays null when none match.
		for (int i = 0; i < sheet.boxX[0].length; i++) {
			if (index != 0 && index != sheet.boxId[0][i])
				continue;
			if (rects == null) {
				rects = new short[4];
			} else {
				short[] grown = new short[rects.length + 4];
				System.arraycopy(rects, 0, grown, 0, rects.length);
				rects = grown;
			}
			// Mirrored x is -(x + width) + posX: box x 5, width 10 at posX 100 gives 85.
			if (mirrored)
				rects[rects.length - 4] = (short)(-(sheet.boxX[0][i] + sheet.boxWidth[0][i]) + posX);
			else
				rects[rects.length - 4] = (short)(sheet.boxX[0][i] + posX);
			rects[rects.length - 3] = (short)(sheet.boxY[0][i] + posY);
			rects[rects.length - 2] = sheet.boxWidth[0][i];
			rects[rects.length - 1] = sheet.boxHeight[0][i];
		}
		return rects;
	}

	public final int getAnimationCount() {
		return sheet != null ? sheet.getSequenceCount() : 0;
	}

	public final void setAnimation(int a) {
		// An index past the last sequence is ignored, but the frame is still clamped to the kept
		// animation.
		if (a >= 0) {
			if (a <= getAnimationCount() - 1) {
				animation=(short)a;
			}
			// A frame of 6 moving to a 4-frame animation becomes 3; an animation with no frames
			// leaves the frame unchanged.
			if (currentFrame > getFrameCount(animation)-1 && getFrameCount(animation)-1 >= 0) {
				currentFrame = (short)(getFrameCount(animation) - 1);
			}
		}
	}

	public final int getFrame() {
		return currentFrame;
	}

	public final void setFrame(int f) {
		// Indexes past the last frame are ignored.
		if (f <= getFrameCount(animation) - 1) {
			currentFrame = (short)f;
		}
	}

	public final int getCurrentFrameCount() {
		return animation >= 0 && sheet != null ? sheet.getPartCount(animation) : 0;
	}

	/**
	 * Rewinds to the first frame of the current animation and sets visible to the flag, the same
	 * restart ActionHandler does with setFrame(0) and visible = true.
	 */
	public final void reset(boolean show) {
		currentFrame = 0;
		visible = show;
	}

}
