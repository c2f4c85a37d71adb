/*
 * Callbacks a host forwards to a game surface: key and touch events, drawing, activation changes
 * and a repeat-delay value.
 */
package app.ui.overlay;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

public interface CanvasHandler {

	public void onKeyDown(int keyCode, KeyEvent event);

	public void onTouch(MotionEvent event);

	public void onKeyUp(int keyCode, KeyEvent event);

	public void onDraw(Canvas canvas);

	public void setActive(boolean active);

	public int getRepeatDelay();

}
