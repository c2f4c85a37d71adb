package app.audio;

import android.media.AudioManager;

import app.audio.control.VolumeControl;
import app.context.AndroidContext;

public class PlayerVolumeControl implements VolumeControl {

	int volume;
	Player player;

	public PlayerVolumeControl(final Player player) {
		this.player = player;
	}

	@Override
	public int setVolume(final int step) {
		// Capped at 100; with a stream maximum of 15, level 50 scales to 15 * 50 / 100 = 7.
		int level = step > 100 ? 100 : step;
		// Scale the 0..100 level to the music stream's range
		final int scaled = AndroidContext.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * level / 100;
		// Released players are skipped, but the level is still recorded.
		if (this.player.getState() != 0) {
			this.player.setVolume(scaled);
		}
		this.volume = level;
		return this.volume;
	}

}
