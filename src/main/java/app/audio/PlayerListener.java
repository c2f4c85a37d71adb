/*
 * Callback that receives a player, an event name such as "endOfMedia" and optional data.
 */
package app.audio;

public interface PlayerListener {

	public void onEvent(final Player player, final String event, final Object data);
}
