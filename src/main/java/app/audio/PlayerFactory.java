/*
 * Declares one method that builds a Control from a URI string.
 */
package app.audio;

public interface PlayerFactory	{
	public Control create(final String uri);
}
