package app.ui.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/**
 * An image: an android.graphics.Bitmap in ARGB_8888. Only blank images are mutable, and only
 * they can be drawn on through getGraphics.
 */
public class Bitmap2 {

	final Bitmap bitmap;

	Bitmap2(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Decodes an image file (PNG) held in data[offset..offset+length).
	 */
	public static Bitmap2 createImage(byte[] data, int offset, int length) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
		if (bitmap == null)
			throw new IllegalArgumentException("not an image");
		return new Bitmap2(bitmap);
	}

	/**
	 * A new image of the w x h region at (x, y) of src, turned by a Sprite transform (see
	 * Graphics.drawRegion); transforms 4 to 7 swap the width and height.
	 */
	public static Bitmap2 createImage(Bitmap2 src, int x, int y, int w, int h, int transform) {
		Bitmap bitmap = (transform < 4) ? Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
				: Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawBitmap(src.bitmap, Graphics.regionMatrix(x, y, w, h, transform, 0, 0), null);
		return new Bitmap2(bitmap);
	}

	/**
	 * An image from w * h ARGB pixels, row after row. Without processAlpha every pixel is opaque.
	 */
	public static Bitmap2 createFromPixels(int[] argb, int w, int h, boolean processAlpha) {
		int[] pixels = argb;
		if (!processAlpha) {
			pixels = new int[w * h];
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = argb[i] | 0xff000000;
		}
		return new Bitmap2(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
	}

	/**
	 * A mutable w x h image, opaque white.
	 */
	public static Bitmap2 createBlank(int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xffffffff);
		return new Bitmap2(bitmap);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/**
	 * Draws on this image; only for images made by createBlank.
	 */
	public Graphics getGraphics() {
		return new Graphics(new Canvas(bitmap));
	}

	/**
	 * Copies the w x h pixels at (x, y) into out as ARGB, row i starting at offset + i * scanlength.
	 */
	public void getPixels(int[] out, int offset, int scanlength, int x, int y, int w, int h) {
		bitmap.getPixels(out, offset, scanlength, x, y, w, h);
	}
}
