package app.audio;

import app.audio.control.VolumeControl;

public class PlayerVolumeControl implements VolumeControl {

	int volume;
	Player player;

	public PlayerVolumeControl(final Player player) {
		this.player = player;
	}

	@Override
	public int setVolume(final int step) {
		// Capped at 100; the player takes the level as a percentage of full gain.
		int level = step > 100 ? 100 : step;
		// Released players are skipped, but the level is still recorded.
		if (this.player.getState() != 0) {
			this.player.setVolume(level);
		}
		this.volume = level;
		return this.volume;
	}

}
