/*
 * Keeps num flakes as x/y pairs scattered at random in a w by h box, each one of two greys. Each
 * call to drawFlakes moves every flake by the fixed drift, wraps it back into the box and draws it
 * as a short slanted line. init must run first; until then drawFlakes draws nothing.
 */
package com.renrelix.game;

import app.ui.overlay.Graphics;

// renders a field of falling snow flakes on the screen

public class Snowfield {

	public Snowfield() {
	}

	private short[] positions; // x/y pairs

	private short minX;
	private short minY;
	private short maxX;
	private short maxY;

	/**
	 * These two values are both the drawn line's offset and, through driftX and driftY, the step
	 * per frame: 5 px left and 15 px down.
	 */
	private byte flakeWidth = -5;
	private byte flakeHeight = 15;

	// current params...
	private byte driftX = flakeWidth;
	private byte driftY = flakeHeight;

	private int[] colors;

	public final void init(int x2, int y2, int w, int h, int num) {
		this.minX = 0;
		this.minY = 0;

		this.maxX = (short) w;
		this.maxY = (short) h;

		// Each flake takes two slots: x at an even index, y after it.
		positions = new short[num << 1];
		colors = new int[num];

		for (short i = 0; i < positions.length - 1; i = (short) (i + 2)) {
			// Math.abs of the remainder gives 0 to w - 1; a w or h of 0 throws
			// ArithmeticException.
			positions[i] = (short) Math.abs(GameCanvas.random
					.nextInt()
					% (w));
			positions[i + 1] = (short) Math.abs(GameCanvas.random
					.nextInt()
					% (h));
			if (i % 2 == 0) {
				if ((byte) Math.abs(GameCanvas.random.nextInt() % 2) == 0) {
					colors[i / 2] = 0x999999;
				} else {
					colors[i / 2] = 0xcccccc;
				}
			}
		}

	}

	public final void drawFlakes(Graphics g) {
		g.setColor(0x999999);
		for (short i = 0; positions != null && i < positions.length - 1; i = (short) (i + 2)) {
			if (i % 2 == 0) {
				g.setColor(colors[i / 2]);
			}
			positions[i] = (short) (positions[i] + driftX);
			positions[i + 1] = (short) (positions[i + 1] + driftY);

			// wrap around the bounds
			if (positions[i] > maxX) {
				positions[i] = minX;
			}
			// A flake that drifts past the left edge comes back at maxX, since driftX is negative.
			if (positions[i] < minX) {
				positions[i] = maxX;
			}

			if (positions[i + 1] > maxY) {
				positions[i + 1] = minY;
			}
			if (positions[i + 1] < minY) {
				positions[i + 1] = maxY;
			}

			g.drawLine(positions[i],
					positions[i + 1],
					positions[i] + flakeWidth,
					positions[i + 1] + flakeHeight);
		}

	}
}
