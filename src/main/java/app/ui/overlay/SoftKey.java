package app.ui.overlay;

import android.view.View;

/**
 * A command of a panel, shown as a button.
 */
public class SoftKey {

	View button;

	/**
	 * True when v is this key's button.
	 */
	public boolean matches(View v) {
		return v != null && v == button;
	}
}
