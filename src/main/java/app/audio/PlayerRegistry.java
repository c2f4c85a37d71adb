/*
 * Keeps static bookkeeping for audio players. createPlayer() builds an AudioPlayer from a stream,
 * clears the silenced flag and adds the player to players. AudioPlayer.start() sets current, and
 * AudioPlayer.release() calls unregister(). silenceAll() pauses each registered player whose
 * status is 400 (started), adds it to silencedPlayers and sets silenced.
 */
package app.audio;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PlayerRegistry {

	public static Player current = null;

	private static boolean silenced = false;

	static Vector players = new Vector();
	static Vector silencedPlayers = new Vector();

	public static Player createPlayer(final InputStream inputStream, final String type) throws IOException
	{
		// available() is called before the player reads the stream, so an IOException from it
		// stops creation.
		Log.e("MIDlet", "createPlayer " + inputStream + " , " + inputStream.available());

		final AudioPlayer player = new AudioPlayer(inputStream);
		silenced = false;
		PlayerRegistry.register(player);
		return player;
	}

	public static void silenceAll() {
		Log.e("MIDlet ", "MakeSilence all");
		for (int i = 0; i < players.size(); i ++) {
			final Player player = (Player) players.elementAt(i);
			if (player != null && player.getStatus() == 400) {
				Log.e("MIDlet ", "MakeSilence");
				player.pause();
				silencedPlayers.add(player);
				silenced = true;
			}
		}
	}

	public static void register(final Player p) {
		players.add(p);
	}

	public static void unregister(final Player p) {
		// A player that is not in the list is ignored.
		if (players.contains(p) ) {
			players.remove(p);
		}
	}
}
