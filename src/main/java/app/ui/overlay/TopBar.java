package app.ui.overlay;

import android.view.View;
import android.widget.LinearLayout;

import app.context.AndroidContext;

/**
 * The bar above the view when the panel is not full screen, 30 pixels high.
 */
public class TopBar extends View {

	public TopBar() {
		super(AndroidContext.activity);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(30 * AndroidContext.scaleHeight())));
	}
}
