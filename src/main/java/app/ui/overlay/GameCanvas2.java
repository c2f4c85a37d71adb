package app.ui.overlay;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;

import app.context.AndroidContext;
import app.context.Platform;

/**
 * The display of one Platform: it puts the current panel into AndroidContext.layout, the
 * activity's content view. Runs on the UI thread.
 */
public class GameCanvas2 extends GameHandler2 {

	ViewPanel current = null;

	/**
	 * Makes a new display and stores it as the platform's canvas.
	 */
	public static GameCanvas2 create(Platform platform) {
		platform.canvas = new GameCanvas2();
		return platform.canvas;
	}

	/**
	 * The platform's display, created on the first call.
	 */
	public static GameCanvas2 forPlatform(Platform platform) {
		return (platform.canvas != null) ? platform.canvas : create(platform);
	}

	public ViewPanel getCurrent() {
		return current;
	}

	/**
	 * Detaches the previous panel, then attaches this one and gives its view the focus. Setting
	 * the panel that is already shown again only gives it the focus; null changes nothing.
	 */
	public void setCurrent(ViewPanel panel) {
		if (panel == null)
			return;

		if (current != null && current != panel) {
			current.onDetached(this);
			AndroidContext.layout.removeView(current.container);
		}
		current = panel;

		ViewParent parent = panel.container.getParent();
		if (parent != AndroidContext.layout || !panel.attached) {
			if (parent != null)
				((ViewGroup)parent).removeView(panel.container);
			AndroidContext.layout.addView(panel.container, new AbsoluteLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
			panel.onAttached(this);
		}

		panel.view.requestFocus();
	}
}
