package app.audio;

/**
 * Marker type of the controls a player hands out, such as VolumeControl.
 */
public interface Control {
}
