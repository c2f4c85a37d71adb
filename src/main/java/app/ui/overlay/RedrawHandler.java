package app.ui.overlay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Renders the canvas on the looper's thread. Requests made while one is waiting are merged
 * into it.
 */
class RedrawHandler extends Handler {

	final GameCanvas canvas;

	RedrawHandler(GameCanvas canvas, Looper looper) {
		super(looper);
		this.canvas = canvas;
	}

	void schedule(long delayMs) {
		if (!hasMessages(0))
			sendEmptyMessageDelayed(0, delayMs);
	}

	@Override
	public void handleMessage(Message msg) {
		canvas.requestRender();
	}
}
