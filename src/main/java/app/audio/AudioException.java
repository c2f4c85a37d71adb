package app.audio;

/**
 * A player failure. Unchecked, since the Player methods declare no exceptions.
 */
public class AudioException extends RuntimeException {

	public AudioException() {
		super();
	}

	public AudioException(String message) {
		super(message);
	}
}
