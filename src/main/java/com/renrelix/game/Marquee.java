package com.renrelix.game;

import app.ui.overlay.Graphics;

/**
 * Draws a cloud animation above a layer; once the animation has run through,
 * this layer marks itself as removed.
 */
public class Marquee extends Layer {

	/** @see Layer#getFrameSizes */
	@Override
	public final short[] getFrameSizes() {
		// Has no frames of its own; all drawing goes through the scroller.
		return null;
	}

	/** @see Layer#getFrame */
	@Override
	public final short[] getFrame(int index) {
		return null;
	}

	private short loops;

	public Layer content;

	private Cloud scroller;

	public Marquee(Layer content, Cloud scroller) {
		super();
		this.content = content;
		this.scroller = scroller;
	}

	@Override
	public final void update(Graphics g) {
	}

	/**
	 * Moves the cloud above the content layer and advances its animation every
	 * third frame.
	 */
	@Override
	public final void paint(Graphics g) {

		// Calc position
		short cloudX = (short) (content.posX + 6);
		// Places the cloud 6 px right of the content and frameHeight - 3 px above its posY.
		short cloudY = (short) (content.posY - content.frameHeight
				+ 3);
		scroller.setPosition(cloudX, cloudY);
		scroller.paint(g);

		// Advances the animation only on every third frame counter value.
		if (GameCanvas.instance.frameCounter % 3 == 0) {
			if (scroller.getFrame() < scroller.getCurrentFrameCount() - 1) {
				scroller.nextFrame(false);
			} else {
				/* Scroller reached the end of its animation */
				if (this.loops < 0) {
					this.loops++;
					scroller.setFrame(0);
				} else {
					for (short j = 0; GameCanvas.instance.menuView.particleLayer != null
							&& GameCanvas.instance.menuView.particleLayer.items != null
							&& j < GameCanvas.instance.menuView.particleLayer.items.length; j++) {
						if ((Marquee) GameCanvas.instance.menuView.particleLayer.items[j] == this) {
							((Marquee) GameCanvas.instance.menuView.particleLayer.items[j]).removed = true;
							GameCanvas.instance.menuView.questManager.advanceScript(2);
						}
					}
				}
			}
		}
	}
}
