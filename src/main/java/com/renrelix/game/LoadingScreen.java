/*
 * Shows a loading screen while a background thread loads the next view's resources. The
 * constructor prepares the animation and the bar image, and drawLoading paints one frame from the
 * shared progress and targetPercent fields. startThread runs run, which loads resources for
 * whichever view is active and then resets progress, target and tip so the next load starts at
 * zero with a new tip.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;

class LoadingScreen implements Runnable {

	private Bitmap2 background;
	/**
	 * Package-visible target; drawLoading raises progress to it and run resets it to 0.
	 */
	byte targetPercent;
	boolean loaded;
	private Cloud animation;
	private String[] tipLines;
	private byte progress;
	private Thread thread;

	public LoadingScreen() {
		// With direct loading the resource cache is cleared both before and after the two loads
		// below.
		if (GameSettings.useDirectLoad) {
			ResourceCache.clear();
		}
		loaded = false;
		if (animation == null) {
			animation = new Cloud();
			animation.loadSheet("/sys/loading.av", "/sys/pics", 0);
		}
		background = ResourceCache.loadImage("/sys/s_fm11.png", 0);
		loaded = true;
		if (GameSettings.useDirectLoad) {
			ResourceCache.clear();
		}
	}

	public final void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	public final void drawLoading(Graphics g) {
		// The tip is picked once per load: tipLines stays set until run clears it, so every frame
		// shows the same random tip, wrapped to the screen width minus 20.
		if (GameData.tips != null && tipLines == null) {
			int index = Math.abs(GameCanvas.random.nextInt()) % GameData.tips.length;
			tipLines = ResourceUtil.splitByWidth(GameData.tips[index], GameCanvas.instance.screenWidth - 20);
		}
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
		// progress never lags targetPercent: below it, it jumps straight there; at or above it, it
		// creeps by 3 every second frame, capped at 100. E.g. target 40 and progress 10 gives 40,
		// then 43 two frames later.
		if (progress >= targetPercent) {
			if (GameCanvas.instance.frameCounter % 2 == 0) {
				progress += 3;

				if (progress > 100) {
					progress = 100;
				}
			}
		} else {
			progress = targetPercent;
		}
		int tipY = GameCanvas.instance.screenHeight / 32;
		String[] lines = tipLines;
		if (lines != null) {
			g.setColor(0xF8F4EE);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], GameCanvas.instance.screenWidth / 2, tipY + i * (ResourceUtil.fontHeight + 2), 17);
			}
		}
		int animY = GameCanvas.instance.screenHeight / 2;
		if (animation != null) {
			animation.setPosition(GameCanvas.instance.screenWidth / 2, animY);
			animation.paint(g);
			if (GameCanvas.instance.frameCounter % 2 == 0) {
				animation.nextFrame(true);
			}
		}
		// The full bar is two thirds of the screen width and grows outward from the centre. On a
		// 240-wide screen fullWidth is 160; at 50% barHalf is 40, so the bar spans x 80 to 160.
		short fullWidth = (short) ((GameCanvas.instance.screenWidth << 1) / 3);
		short barY = (short) (GameCanvas.instance.screenHeight * 3 / 4);
		short barHalf = (short) (progress * fullWidth / 100 / 2);
		short barLeft = (short) (GameCanvas.instance.screenWidth / 2 - barHalf);
		short barRight = (short) (GameCanvas.instance.screenWidth / 2 + barHalf);
		if (background != null) {
			// The image's left and right halves are drawn as end caps at barLeft and barRight, and
			// seven one-pixel lines from barY to barY+6 fill the bar between them.
			int hw = background.getWidth() >> 1;
			int h = background.getHeight();
			HudRenderer.drawRegion(g, background, 0, 0, hw, h, 0, barLeft, barY, 24);
			HudRenderer.drawRegion(g, background, hw, 0, hw, h, 0, barRight, barY, 20);
			g.setColor(0x043344);
			g.drawLine(barLeft, barY, barRight, barY);
			g.drawLine(barLeft, barY + 6, barRight, barY + 6);
			g.setColor(0x0A85B1);
			g.drawLine(barLeft, barY + 1, barRight, barY + 1);
			g.drawLine(barLeft, barY + 5, barRight, barY + 5);
			g.setColor(0xFAFAFA);
			g.drawLine(barLeft, barY + 2, barRight, barY + 2);
			g.drawLine(barLeft, barY + 3, barRight, barY + 3);
			g.drawLine(barLeft, barY + 4, barRight, barY + 4);
			ResourceUtil.drawOutlinedText(g, "" + progress + "%", GameCanvas.instance.screenWidth / 2, barY + ResourceUtil.fontHeight / 2, 0xBFECFB, 0x043344, 17);
		} else {
			// Without the image, a plain label and a one-line bar near the bottom are drawn
			// instead, filled from the left to fullWidth*progress/100.
			g.setColor(0xffffff);
			g.drawString("读取中...", GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight - 4, 40);
			g.setColor(0xffff00);
			// 绘制进度条框
			g.drawLine((GameCanvas.instance.screenWidth - fullWidth) / 2, GameCanvas.instance.screenHeight - ResourceUtil.fontHeight - 4 - 4, (GameCanvas.instance.screenWidth + fullWidth) / 2, GameCanvas.instance.screenHeight - ResourceUtil.fontHeight - 4 - 4);
			// 绘制色条
			g.setColor(0x8E0808);
			g.drawLine((GameCanvas.instance.screenWidth - fullWidth) / 2, GameCanvas.instance.screenHeight - ResourceUtil.fontHeight - 4 - 4, (GameCanvas.instance.screenWidth - fullWidth) / 2 + fullWidth * progress / 100, GameCanvas.instance.screenHeight - ResourceUtil.fontHeight - 4 - 4);
		}
	}

	@Override
	public final void run() {

		// At most one loader runs: the scene view if present, else the menu view when it has no
		// battle scene, else that battle scene's finishLoading.
		if (GameCanvas.instance.sceneView != null) {
			GameCanvas.instance.sceneView.loadResources();
		} else {
			if (GameCanvas.instance.menuView != null && GameCanvas.instance.menuView.battleScene == null) {
				GameCanvas.instance.menuView.loadResources();
			} else {
				if (GameCanvas.instance.menuView != null && GameCanvas.instance.menuView.battleScene != null) {
					GameCanvas.instance.menuView.battleScene.finishLoading();
				}
			}
		}
		// Resets the shared state after loading so the next display starts at 0% and picks a new
		// tip.
		targetPercent = 0;
		progress = 0;
		tipLines = null;
		if (GameSettings.useDirectLoad) {
			ResourceCache.clear();
		}
	}

}
