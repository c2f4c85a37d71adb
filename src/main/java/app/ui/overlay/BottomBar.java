package app.ui.overlay;

import android.widget.LinearLayout;

import app.context.AndroidContext;

/**
 * The bar below the view when the panel is not full screen, 70 pixels high; it holds the soft
 * key buttons in a row.
 */
public class BottomBar extends LinearLayout {

	public BottomBar() {
		super(AndroidContext.activity);
		setOrientation(HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(70 * AndroidContext.scaleHeight())));
	}
}
