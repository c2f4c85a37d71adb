package app.ui.overlay;

/**
 * Receives the soft key that was clicked on a panel.
 */
public interface ClickHandler {

	public void handleClick(SoftKey key, ViewPanel panel);
}
