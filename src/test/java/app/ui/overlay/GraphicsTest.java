package app.ui.overlay;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

	static final int W = 0xffffffff, R = 0xffff0000, G = 0xff00ff00, B = 0xff0000ff, K = 0xff000000;

	Bitmap2 image = Bitmap2.createBlank(60, 60);
	Graphics g = image.getGraphics();

	int px(int x, int y) {
		return image.bitmap.getPixel(x, y);
	}

	/** Bounds {left, top, right, bottom} of the pixels that are not white, inclusive. */
	int[] painted() {
		int[] b = {60, 60, -1, -1};
		for (int y = 0; y < 60; y++)
			for (int x = 0; x < 60; x++)
				if (px(x, y) != W)
					b = new int[] {Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x), Math.max(b[3], y)};
		return b;
	}

	@Test
	public void imageAnchorsAndTransforms() {
		Bitmap2 rgb = Bitmap2.createFromPixels(new int[] {R, G, B, R, G, B}, 3, 2, false);
		g.drawImage(rgb, 20, 20, 1 | 2);		// HCENTER|VCENTER: x 19..21, y 19..20
		assertArrayEquals(new int[] {19, 19, 21, 20}, painted());
		assertEquals(R, px(19, 19));
		g.drawImage(rgb, 40, 40, 8 | 32);		// RIGHT|BOTTOM: x 37..39, y 38..39
		assertEquals(B, px(39, 39));
		assertEquals(W, px(40, 39));

		g.drawRegion(rgb, 0, 0, 3, 1, 5, 50, 10, 4 | 16);	// rotated 90 clockwise: a column R, G, B
		assertArrayEquals(new int[] {R, G, B, W}, new int[] {px(50, 10), px(50, 11), px(50, 12), px(51, 10)});
		g.drawRegion(rgb, 1, 0, 2, 2, 2, 50, 30, 8 | 32);	// mirrored, anchored at its bottom right
		assertArrayEquals(new int[] {B, G, W}, new int[] {px(48, 28), px(49, 29), px(50, 29)});
		Bitmap2 flipped = Bitmap2.createImage(rgb, 0, 0, 3, 1, 3);
		int[] row = new int[3];
		flipped.getPixels(row, 0, 3, 0, 0, 3, 1);
		assertArrayEquals(new int[] {B, G, R}, row);
		g.drawRGB(new int[] {0, 0x00ff0000, 0x0000ff00}, 1, 2, 5, 50, 2, 1, false);	// alpha ignored
		assertArrayEquals(new int[] {R, G, W}, new int[] {px(5, 50), px(6, 50), px(7, 50)});
	}

	@Test
	public void textAnchors() {
		g.setFont(TextStyle.create(0, 0, 0));
		g.drawString("W", 30, 10, 1 | 16);		// HCENTER|TOP
		int[] b = painted();
		assertTrue(b[1] >= 10 && b[1] < 20);
		assertTrue(Math.abs((b[0] + b[2]) / 2 - 30) <= 1);
		image = Bitmap2.createBlank(60, 60);
		g = image.getGraphics();
		g.drawString("W", 30, 50, 8 | 32);		// RIGHT|BOTTOM
		b = painted();
		assertTrue(b[2] < 30 && b[3] < 50 && b[3] > 40);
	}

	@Test
	public void clipReplacesButStaysInsideTheStartArea() {
		g.setColor(0);
		g.drawRect(2, 2, 3, 3);				// outline covers 2..5
		assertArrayEquals(new int[] {2, 2, 5, 5}, painted());
		assertEquals(W, px(3, 3));

		g.setClip(10, 10, 5, 5);
		g.setClip(20, 20, 10, 10);
		g.translate(5, 5);
		assertArrayEquals(new int[] {15, 15, 10, 10}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
		g.fillRect(0, 0, 60, 60);
		assertEquals(W, px(12, 12));
		assertEquals(K, px(20, 20));
		assertEquals(W, px(30, 30));

		Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, 30, 30);
		Graphics clipped = new Graphics(canvas);
		clipped.setClip(10, 10, 100, 100);
		assertEquals(20, clipped.getClipWidth());
		clipped.setColor(0xff0000);
		clipped.fillRect(0, 0, 60, 60);
		assertEquals(R, bitmap.getPixel(29, 29));
		assertEquals(0, bitmap.getPixel(30, 29));
		assertEquals(0, bitmap.getPixel(9, 9));
	}
}
