package com.renrelix.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's display under Robolectric, the host: Robolectric's own surface holder hands out
 * no canvas, so nothing the game draws would be shown. Each SurfaceView gets a holder whose
 * canvas draws into a bitmap the size of the view; the last posted frame is what a person sees.
 */
@Implements(SurfaceView.class)
public class Screen extends ShadowSurfaceView {

	static final List<Holder> holders = new ArrayList<>();
	static Bitmap shown;

	@RealObject SurfaceView view;
	final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** The surfaces come up, as they do once the window is shown. */
	static void createSurfaces() {
		for (Holder h : new ArrayList<>(holders))
			for (SurfaceHolder.Callback c : new ArrayList<>(h.callbacks))
				c.surfaceCreated(h);
	}

	/** A copy of the frame on the display (black before the first frame). */
	static synchronized Bitmap capture(int w, int h) {
		return shown != null ? shown.copy(Bitmap.Config.ARGB_8888, false) : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new ArrayList<>();
		Bitmap frame;

		Holder() {
			holders.add(this);
		}

		public void addCallback(Callback callback) { callbacks.add(callback); }
		public void removeCallback(Callback callback) { callbacks.remove(callback); }
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Surface getSurface() { return null; }
		public Rect getSurfaceFrame() { return new Rect(0, 0, view.getWidth(), view.getHeight()); }
		public Canvas lockCanvas() { return lockCanvas(null); }

		public Canvas lockCanvas(Rect dirty) {
			if (view.getWidth() <= 0 || view.getHeight() <= 0)
				return null;
			if (frame == null || frame.getWidth() != view.getWidth() || frame.getHeight() != view.getHeight())
				frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(frame);
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (Screen.class) {
				shown = frame.copy(Bitmap.Config.ARGB_8888, false);
			}
		}
	}
}
