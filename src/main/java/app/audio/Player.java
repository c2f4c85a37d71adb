package app.audio;

/**
 * A sound player. States: 0 released, 100 new, 200 ready, 300 stopped, 400 started.
 */
public interface Player {

	public int getState();

	/** Returns a control of the given type, e.g. "VolumeControl". */
	public Control createControl(String type);

	public void setVolume(int volume);

	/** Starts playing, or resumes a paused player. */
	public void start();

	/** A negative count loops forever. */
	public void setLooping(int times);

	public void stop();

	/** Frees the player; it cannot be used afterwards. */
	public void release();

	public void markStopped();

	public void markReady();

	public void onReset();

	public int getStatus();

	public void pause();
}
