/*
 * Holds a collision shape that is either a bitmap with a flat array of rectangles or a sprite;
 * which one depends on the constructor used and is recorded in kind. Rectangles are stored as
 * groups of four shorts (x, y, width, height) relative to the drawing anchor, and computePoints
 * returns a copy with each x and y shifted by an offset. For sprites, draw paints the sprite and
 * then, when mirror settings allow, calls computePoints with mode 2 to get clip boxes for a
 * vertically reflected pass over the TileMap.instance.extras layers. isPlatformSupported is static
 * and reads only GameSettings and the runtime.
 */
package com.renrelix.game;

import app.context.Platform;
import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;

/**
 * Shape to which collision detection is applied: either a bitmap with collision rectangles or a sprite.
 */
public class CollisionShape {
	private static final byte TYPE_RECT = 0;
	private static final byte TYPE_SPRITE = 1;
	/**
	 * Length must be a multiple of four, because the loops read up to index +3 of each group.
	 */
	private short[] points;
	private Bitmap2 rect;
	/**
	 * Stays null with the default constructor or a null bitmap or sprite. A 40x30 bitmap gives
	 * {-20, -30, 40, 30}.
	 */
	public short[] bounds;
	public Cloud sprite;
	public byte kind;

	/**
	 * Leaves kind at 0 (TYPE_RECT) with null fields, so draw paints nothing and computePoints
	 * returns null.
	 */
	public CollisionShape() {
	}

	public CollisionShape(Bitmap2 rect, short[] points) {
		kind = TYPE_RECT;
		this.rect = rect;
		this.points = points;
		if (this.rect != null) {
			// bounds relative to the bottom centre of the bitmap
			bounds = new short[] { (short)(-this.rect.getWidth() / 2), (short)-this.rect.getHeight(), (short)this.rect.getWidth(), (short)this.rect.getHeight()};
		}
	}

	public CollisionShape(Cloud sprite, short[] points) {
		kind = TYPE_SPRITE;
		this.sprite = sprite;
		if (this.sprite != null) {
			bounds = this.sprite.sheet.getBounds();
		}
		this.points = points;
	}

	//false when copy protection is on, debugging is not allowed and either total memory is exactly 8000000 bytes
	//or a class listed in GameSettings.crackList is present
	public static boolean isPlatformSupported() {
		if (!GameSettings.needCopyRight) {
			return true;
		}
		if (!GameSettings.allowDebug) {
			boolean supported = Runtime.getRuntime().totalMemory() != 8000000L;
			if (!classesAbsent()) {
				supported = false;
			}
			return supported;
		}
		return true;
	}

	/**
	 * Returns false at the first listed class that loads; a null list counts as no classes
	 * present.
	 */
	private static boolean classesAbsent() {
		for (int i = 0; GameSettings.crackList != null && i < GameSettings.crackList.length; i++) {
			try {
				Platform.classForName(GameSettings.crackList[i]);
				return false;
			}
			catch (ClassNotFoundException ex) {
				// not present, check the next one
			}
		}
		return true;
	}

	public void draw(Graphics g, int topX, int topY) {
		switch (this.kind) {
			case TYPE_RECT:
				if (rect != null) {
					g.drawImage(rect, topX, topY, 33);
				}
				break;
			case TYPE_SPRITE:
				if (sprite != null) {

					sprite.posX = (short)topX;
					sprite.posY = (short)topY;
					sprite.paint(g);

					// The reflected pass is skipped when there are no extra layers, cutAvImg is
					// nonzero, the mirror is off, or the first extra layer is flagged.
					if (TileMap.instance.extras == null || GameSettings.cutAvImg != 0 || !GameSettings.useGlassMirror
							|| TileMap.instance.extras[0].flag) {
						return;
					}
					short checkPoints[] = computePoints(topX, topY, 2);
					if (checkPoints == null) {
						return;
					}
					Layer bla[];
					// Sorting a copy keeps the order of TileMap.instance.extras unchanged; a
					// single layer needs no sort.
					if (TileMap.instance.extras.length > 1) {
						bla = new Layer[TileMap.instance.extras.length];
						for (int i = 0; i < TileMap.instance.extras.length; i++) {
							bla[i] = TileMap.instance.extras[i];
						}
						TileMap.sortByX(bla, 1);
					}
					else {
						bla = TileMap.instance.extras;
					}
					// draw the layers mirrored vertically around topY, clipped to the collision rectangles
					for (int blaIndex = 0; blaIndex < bla.length; blaIndex++) {
						final Layer layer = bla[blaIndex];
						if (!layer.visible) {
							continue;
						}
						final short x = layer.posX;
						// Reflects the layer about topY: with topY 100 and posY 80, y becomes 120.
						final int y = 2 * topY - layer.posY;
						int tran;
						// Animation values 0 and 1 are swapped, as are 4 and 5; any other value is
						// used unchanged.
						if (layer.video.getAnimation() == 0) {
							tran = 1;
						}
						else if (layer.video.getAnimation() == 1) {
							tran = 0;
						}
						else if (layer.video.getAnimation() == 4) {
							tran = 5;
						}
						else if (layer.video.getAnimation() == 5) {
							tran = 4;
						}
						else {
							tran = layer.video.getAnimation();
						}
						short imgDims[] = layer.video.getFrameSizes();
						// Stopping at length - 3 reads only complete groups of four.
						for (int i = 0; i < checkPoints.length - 3; i += 4) {

							if (ResourceUtil.rectsIntersect(checkPoints[i], checkPoints[i + 1], checkPoints[i + 2], checkPoints[i + 3],
							                                x + imgDims[0], y + imgDims[1], imgDims[2], imgDims[3])) {
								// The current clip is saved here so it can be restored after each
								// clipped draw.
								int clip[] = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
								g.setClip(checkPoints[i], checkPoints[i + 1], checkPoints[i + 2], checkPoints[i + 3]);
								if (GameSettings.useAlphaMirror) {
									// The dimmed images are built only once and then reused on
									// later draws.
									if (layer.video.sheet.dimmedImages == null) {
										layer.video.sheet.setAlpha(80, 2);
									}
									layer.video.sheet.imageVariant = 2;
								}
								int frame = layer.video.getFrame();
								// Clamps to the last frame of the chosen animation: frame 7 with 5
								// frames becomes 4.
								if (frame > layer.video.getFrameCount(tran) - 1) {
									frame = layer.video.getFrameCount(tran) - 1;
								}
								layer.video.sheet.drawFrame(g, tran, frame, x, y, false);
								// Resetting the variant keeps later draws of the same sheet at
								// normal brightness.
								layer.video.sheet.imageVariant = 0;
								g.setClip(clip[0], clip[1], clip[2], clip[3]);
							}
						}

					}
				}
				break;
		}
	}

	/**
	 * Returns a new array, so callers may change it without touching points. Points {-5, -10, 10,
	 * 10} with offset (100, 200) give {95, 190, 10, 10}; widths and heights are not shifted. An
	 * unknown kind returns null.
	 */
	public short[] computePoints(int offsetX, int offsetY, int mode) {
		CollisionShape bla = this;
		short checkPoints[] = null;
		switch (bla.kind) {
			case CollisionShape.TYPE_RECT:
				if (bla.rect != null && bla.points != null) {
					checkPoints = new short[bla.points.length];
					System.arraycopy(bla.points, 0, checkPoints, 0, bla.points.length);
					for (int pPointIndex = 0; pPointIndex < checkPoints.length; pPointIndex += 4) {
						checkPoints[pPointIndex] += offsetX;
						checkPoints[pPointIndex + 1] += offsetY;
					}
				}
				break;
			case CollisionShape.TYPE_SPRITE:
				break;
			default:
				return checkPoints;
		}
		// modes 0 and 1 use the stored points, other modes ask the sprite
		if (bla.points != null && (mode == 1 || mode == 0)) {
			checkPoints = new short[bla.points.length];
			System.arraycopy(bla.points, 0, checkPoints, 0, bla.points.length);
			for (int pPointIndex = 0; pPointIndex < checkPoints.length; pPointIndex += 4) {
				checkPoints[pPointIndex] += offsetX;
				checkPoints[pPointIndex + 1] += offsetY;
			}
		}
		else if (bla.sprite != null) {
			checkPoints = bla.sprite.sheet.getCollisionBoxes(bla.sprite.getAnimation(), bla.sprite.getFrame(),
			                                                  offsetX, offsetY, mode, false);
		}
		return checkPoints;
	}

	public void drawOutline(Graphics g, int topX, int topY) {
		g.setColor(0xff0000);
		switch (this.kind) {
			case TYPE_RECT:
				for (int pPointIndex = 0; points != null && pPointIndex < points.length; pPointIndex += 4) {
					g.drawRect(points[pPointIndex] + topX, points[pPointIndex + 1] + topY, points[pPointIndex + 2],
					    points[pPointIndex + 3]);
				}
				break;
			case TYPE_SPRITE:

				if (points != null) {
					for (int pPointIndex = 0; points != null && pPointIndex < points.length; pPointIndex += 4) {
						g.drawRect(points[pPointIndex] + topX, points[pPointIndex + 1] + topY, points[pPointIndex + 2],
						    points[pPointIndex + 3]);
					}
				}
				else if (sprite != null) {
					sprite.posX = (short)topX;
					sprite.posY = (short)topY;
					sprite.update(g);
				}
				break;
		}
	}

	public short[] getBounds() {
		return bounds;
	}

	public void reset() {
		// Bitmap shapes hold no animation state, so only sprites are reset.
		if (this.kind == TYPE_SPRITE && sprite != null) {
			sprite.reset(true);
		}
	}
}
