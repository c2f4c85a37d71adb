/*
 * Hosts a content view in a ContentLayout, either alone in full screen or between an optional top
 * bar and a bottom bar. It rebuilds that arrangement whenever the full-screen or top-bar setting
 * changes while attached. Attaching and detaching also resume or pause a GameCanvas. Clicks are
 * routed to the first SoftKey in buttons that matches the clicked view.
 */
package app.ui.overlay;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.context.AndroidContext;

import java.util.Vector;

public abstract class ViewPanel implements View.OnClickListener {

	protected View view;

	protected ClickHandler clickListener;

  boolean attached = false;

	/**
	 * Defaults to full screen; GameCanvas switches to windowed in its constructor.
	 */
	private boolean fullScreen = true;
	private boolean showTopBar = true;
	protected Vector buttons = new Vector();
	protected ContentLayout container;
	protected TopBar topBar;
	protected BottomBar bottomBar;

	public ViewPanel() {
		container = new ContentLayout();
		topBar = new TopBar();
		bottomBar = new BottomBar();
		topBar.setBackgroundColor(0xff808080);
		bottomBar.setBackgroundColor(0xff202020);
	}

	public int getAvailableWidth() {
		int w = view.getWidth();
		if(AndroidContext.isScaled()) {
			w = AndroidContext.screenWidth();
		}
		return w;
	}

  /**
   * Layout waits for attach; setters called before this only store their flags.
   */
  protected void onAttached(GameHandler2 handler){
    attached = true;
    updateLayout(fullScreen);

    if(this instanceof GameCanvas){
      ((GameCanvas)this).resume();
    }
  }

	public final void setShowTopBar(boolean showTopBar) {

		this.showTopBar = showTopBar;

		if (attached) {
			updateLayout(fullScreen);
		}
	}

	public int getAvailableHeight() {

		int h = view.getHeight();

  	boolean scaled = AndroidContext.isScaled();
  	if (scaled){
  		h = AndroidContext.screenHeight();
  	}

		// Room taken by the bottom bar (70) and, if shown, the top bar (30)
		int barsHeight = 0;
		if (!fullScreen) {
			barsHeight = 70;
			if (showTopBar) {
				barsHeight += 30;
			}
		}

  	if (scaled){
  		barsHeight=(int) (barsHeight*AndroidContext.scaleHeight());
		}

		// For example, a view 800 high, windowed with the top bar and unscaled, leaves 700.
		int result = h - barsHeight;
		return result;
	}

  protected void onDetached(GameHandler2 handler){

    attached = false;

    if(this instanceof GameCanvas){
      ((GameCanvas)this).pause();
    }
	}

	public final void setFullScreen(boolean fullScreen) {

		this.fullScreen = fullScreen;
		if (attached) {
			updateLayout(fullScreen);
		}
	}

  /**
   * The view is first removed from any current parent, since Android refuses to add a view that
   * already has one.
   */
  public final void updateLayout(boolean fullScreen){

		container.removeAllViews();

		if(view != null) {

      ViewParent p = view.getParent();
			if(p != null) {
				((ViewGroup)p).removeView(view);
			}

		}

		if (fullScreen) {
			container.addView(view);
		}else{

			if (showTopBar){
				container.addView(topBar);
			}

			container.addView(view);
			container.addView(bottomBar);
		}

	}

	public final boolean isFullScreen() {
		return fullScreen;
	}

	/**
	 * Nothing happens without a clickListener or when no key matches v.
	 */
	@Override
	public void onClick(View v) {
		if(clickListener != null) {
			for(int i=0; i<buttons.size(); i++) {
				SoftKey key = (SoftKey)buttons.elementAt(i);
				if(key.matches(v)) {
					clickListener.handleClick(key, this);
					return;
				}
			}
		}
	}

}
