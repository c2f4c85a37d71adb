package app.ui.overlay;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.context.AndroidContext;

/**
 * The view that shows a canvas. It passes keys, touches and the surface state on to its
 * CanvasHandler; the canvas draws through getHolder().lockCanvas. Back is left to the activity,
 * which asks whether to quit.
 */
public class GameHandler extends SurfaceView implements SurfaceHolder.Callback {

	final CanvasHandler handler;

	public volatile boolean surfaceReady = false;

	long lastKeyTime = 0;

	public GameHandler(CanvasHandler handler) {
		super(AndroidContext.activity);
		this.handler = handler;
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		handler.setActive(true);
	}

	/**
	 * Nothing to do: the canvas sizes its frame buffer from the view on every frame.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		handler.setActive(false);
	}

	/**
	 * Auto-repeats closer together than the handler's repeat delay are dropped.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		if (event.getRepeatCount() > 0 && event.getEventTime() - lastKeyTime < handler.getRepeatDelay())
			return true;
		lastKeyTime = event.getEventTime();
		handler.onKeyDown(keyCode, event);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		handler.onKeyUp(keyCode, event);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		handler.onTouch(event);
		return true;
	}
}
