package app.audio;

/**
 * The class Platform.classForName returns for the MIDP player type, so that a lookup of that type
 * succeeds. Players themselves are made by PlayerRegistry.createPlayer.
 */
public class MediaPlayerStub {
}
