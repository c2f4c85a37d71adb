package app.ui.overlay;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws on an android.graphics.Canvas with the Java ME conventions: 24-bit RGB colours, outlines
 * that cover w+1 x h+1 pixels, anchor bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
 * BOTTOM 32, BASELINE 64; 0 is TOP|LEFT), a clip that setClip replaces, and a translated origin.
 * The clip never grows beyond the canvas clip that was in force when this object was made.
 */
public class Graphics {

	final Canvas canvas;
	/** Save count to restore to, which drops this object's clip and translation. */
	final int baseSave;
	final Rect baseClip = new Rect();
	/** The current clip, in the coordinates of the canvas as it was given. */
	final Rect clip = new Rect();
	int translateX, translateY;
	final Paint fill = new Paint();
	final Paint stroke = new Paint();
	TextStyle font = new TextStyle();
	int color = 0xff000000;

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
		canvas.getClipBounds(baseClip);
		clip.set(baseClip);
		baseSave = canvas.save();
		fill.setStyle(Paint.Style.FILL);
		stroke.setStyle(Paint.Style.STROKE);
		fill.setColor(color);
		stroke.setColor(color);
	}

	public void setColor(int rgb) {
		color = 0xff000000 | rgb;
		fill.setColor(color);
		stroke.setColor(color);
	}

	public void setFont(TextStyle font) {
		this.font = font;
	}

	public void fillRect(int x, int y, int w, int h) {
		if (w > 0 && h > 0)
			canvas.drawRect(x, y, x + w, y + h, fill);
	}

	public void drawRect(int x, int y, int w, int h) {
		if (w < 0 || h < 0)
			return;
		fillRect(x, y, w + 1, 1);
		fillRect(x, y + h, w + 1, 1);
		fillRect(x, y, 1, h + 1);
		fillRect(x + w, y, 1, h + 1);
	}

	public void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
		if (w >= 0 && h >= 0)
			canvas.drawRoundRect(new RectF(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f), arcWidth / 2f, arcHeight / 2f, stroke);
	}

	/**
	 * Both end points are drawn.
	 */
	public void drawLine(int x1, int y1, int x2, int y2) {
		if (x1 == x2 || y1 == y2) {
			fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1);
			return;
		}
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, stroke);
		canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, stroke);
	}

	/**
	 * Text in the current font and colour. Vertically TOP puts the ascent at y, BOTTOM the
	 * descent, BASELINE the baseline and VCENTER the middle of the two.
	 */
	public void drawString(String s, int x, int y, int anchor) {
		Paint paint = font.paint;
		paint.setColor(color);
		if ((anchor & 1) != 0)
			x -= font.measureText(s) / 2;
		else if ((anchor & 8) != 0)
			x -= font.measureText(s);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float baseline = y;
		if ((anchor & 32) != 0)
			baseline = y - fm.descent;
		else if ((anchor & 2) != 0)
			baseline = y - (fm.ascent + fm.descent) / 2;
		else if ((anchor & 64) == 0)
			baseline = y - fm.ascent;
		canvas.drawText(s, x, baseline, paint);
	}

	public void drawImage(Bitmap2 img, int x, int y, int anchor) {
		x = anchorX(x, img.getWidth(), anchor);
		y = anchorY(y, img.getHeight(), anchor);
		canvas.drawBitmap(img.bitmap, x, y, null);
	}

	/**
	 * Draws the w x h region at (sx, sy) of src turned by a Sprite transform: 0 none, 1 mirror
	 * then rotate 180 (upside down), 2 mirror, 3 rotate 180, 4 mirror then rotate 270, 5 rotate
	 * 90, 6 rotate 270, 7 mirror then rotate 90 (rotations clockwise). The anchor applies to the
	 * turned size.
	 */
	public void drawRegion(Bitmap2 src, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		int tw = (transform < 4) ? w : h;
		int th = (transform < 4) ? h : w;
		x = anchorX(x, tw, anchor);
		y = anchorY(y, th, anchor);
		canvas.save();
		canvas.clipRect(x, y, x + tw, y + th);
		canvas.drawBitmap(src.bitmap, regionMatrix(sx, sy, w, h, transform, x, y), null);
		canvas.restore();
	}

	public void drawRGB(int[] argb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
		canvas.drawBitmap(argb, offset, scanlength, x, y, w, h, processAlpha, null);
	}

	/**
	 * Replaces the clip with the given rectangle (in translated coordinates), cut to the area
	 * the clip started with.
	 */
	public void setClip(int x, int y, int w, int h) {
		clip.set(x + translateX, y + translateY, x + translateX + w, y + translateY + h);
		if (!clip.intersect(baseClip))
			clip.setEmpty();
		canvas.restoreToCount(baseSave);
		canvas.save();
		canvas.clipRect(clip);
		canvas.translate(translateX, translateY);
	}

	public int getClipX() {
		return clip.left - translateX;
	}

	public int getClipY() {
		return clip.top - translateY;
	}

	public int getClipWidth() {
		return clip.width();
	}

	public int getClipHeight() {
		return clip.height();
	}

	/**
	 * Moves the origin; it adds up with earlier calls.
	 */
	public void translate(int dx, int dy) {
		translateX += dx;
		translateY += dy;
		canvas.translate(dx, dy);
	}

	static int anchorX(int x, int w, int anchor) {
		if ((anchor & 1) != 0)
			return x - w / 2;
		return ((anchor & 8) != 0) ? x - w : x;
	}

	static int anchorY(int y, int h, int anchor) {
		if ((anchor & 2) != 0)
			return y - h / 2;
		return ((anchor & 32) != 0) ? y - h : y;
	}

	/**
	 * Maps the w x h region at (sx, sy) of an image, turned by a Sprite transform, onto the
	 * rectangle whose top left corner is (dx, dy).
	 */
	static Matrix regionMatrix(int sx, int sy, int w, int h, int transform, int dx, int dy) {
		// x' = a*u + b*v + c and y' = d*u + e*v + f, for (u, v) inside the region
		float[] t;
		switch (transform) {
			case 1: t = new float[] {1, 0, 0, 0, -1, h}; break;
			case 2: t = new float[] {-1, 0, w, 0, 1, 0}; break;
			case 3: t = new float[] {-1, 0, w, 0, -1, h}; break;
			case 4: t = new float[] {0, 1, 0, 1, 0, 0}; break;
			case 5: t = new float[] {0, -1, h, 1, 0, 0}; break;
			case 6: t = new float[] {0, 1, 0, -1, 0, w}; break;
			case 7: t = new float[] {0, -1, h, -1, 0, w}; break;
			default: t = new float[] {1, 0, 0, 0, 1, 0}; break;
		}
		Matrix m = new Matrix();
		m.setValues(new float[] {t[0], t[1], t[2] + dx, t[3], t[4], t[5] + dy, 0, 0, 1});
		m.preTranslate(-sx, -sy);
		return m;
	}
}
