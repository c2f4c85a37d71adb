package com.renrelix.game;

import app.ui.overlay.Graphics;

/**
 * The light sweep drawn over the picture of an owned artifact. A slanted band of translucent
 * white, brightest in its middle, crosses the rectangle from left to right, moving one step per
 * call, then waits and starts again. The artifact screen calls draw once per frame, after the
 * picture itself.
 */
public class ShineEffect {

	/**
	 * Leading edge of the band on the rectangle's top row, counted from its left edge.
	 */
	private static int position;
	/**
	 * Calls still to wait before the next pass starts.
	 */
	private static int wait;
	/**
	 * One pixel row of the band: alpha rises to the middle and falls again. Rebuilt when the band
	 * width changes.
	 */
	private static int[] row;

	/**
	 * band is the band's width in pixels (at least 2); the band moves band / 2 pixels per call.
	 * pause is the number of calls to wait between two passes. slant 0 leans the band like '/',
	 * any other value like '\'. Only the rectangle is drawn on, and the caller's clip is restored.
	 */
	public static void draw(Graphics g, int x, int y, int w, int h, int band, int pause, int slant) {
		if (w <= 0 || h <= 0) {
			return;
		}
		if (band < 2) {
			band = 2;
		}
		if (row == null || row.length != band) {
			row = new int[band];
			for (int i = 0; i < band; i++) {
				// Alpha 0 at both ends and 0xA0 in the middle.
				int distance = Math.abs(2 * i - (band - 1));
				int alpha = 0xA0 * (band - distance) / band;
				row[i] = (alpha << 24) | 0xFFFFFF;
			}
		}
		if (wait > 0) {
			wait--;
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(x, y, w, h);
		for (int r = 0; r < h; r++) {
			// Each row is shifted one pixel against the previous one, which gives the slant.
			int shift = slant == 0 ? r : h - 1 - r;
			g.drawRGB(row, 0, band, x + position - band - shift, y + r, band, 1, true);
		}
		g.setClip(clipX, clipY, clipW, clipH);
		// The pass ends once the band has left the rectangle on every row.
		position += band / 2;
		if (position > w + h + band) {
			position = 0;
			wait = pause;
		}
	}
}
