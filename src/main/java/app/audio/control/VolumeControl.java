/*
 * A Control that takes a volume level and returns the level that was applied.
 */
package app.audio.control;

import app.audio.Control;

public interface VolumeControl extends Control {

	public int setVolume(final int level);
}
