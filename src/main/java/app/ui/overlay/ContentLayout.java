package app.ui.overlay;

import android.widget.LinearLayout;

import app.context.AndroidContext;

/**
 * The column that holds a panel: top bar, view, bottom bar. A child added without layout
 * parameters (the panel's view) takes all the height the bars leave.
 */
public class ContentLayout extends LinearLayout {

	public ContentLayout() {
		super(AndroidContext.activity);
		setOrientation(VERTICAL);
	}

	@Override
	protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
		return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
	}
}
