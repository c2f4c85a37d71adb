/*
 * Plays audio from an InputStream through Android's MediaPlayer. The constructor copies the whole
 * stream into a numbered file in the app's files directory, with an extension chosen from the
 * first four bytes, and gives that path to a new player. The first start() prepares the player,
 * applies the stored volume, starts playback, sets state to 400 and makes this object
 * PlayerRegistry.current. pause() sets m_bPause, so the next start() resumes without preparing
 * again. When playback completes, each PlayerListener in m_listeners gets "endOfMedia".
 */
package app.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import app.context.AndroidContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class AudioPlayer implements Player, MediaPlayer.OnCompletionListener {
	MediaPlayer mediaPlayer;
	/**
	 * onCompletion casts each element to PlayerListener before calling it.
	 */
	Vector m_listeners = new Vector();
	// 0 released, 100 new, 200 ready, 300 stopped, 400 started
	int state;
	/**
	 * Volume as a percentage, kept even while not playing so that start() can apply it.
	 */
	int volume;
	/**
	 * The copied file's path, which start() reuses to set the data source again after reset().
	 */
	String m_strFilePath;
	/**
	 * True between pause() and the next start(), so start() resumes instead of calling prepare()
	 * on a paused player, which MediaPlayer rejects.
	 */
	boolean m_bPause;
	/**
	 * Shared by every instance, so each player writes its own file: mid_0, mid_1 and so on.
	 */
	static int fileCounter = 0;

	public AudioPlayer(final InputStream inputStream) {
		try {
			// The player is null when copying or opening fails, which start(), stop() and
			// setLooping() check for.
			this.mediaPlayer = createMediaPlayer(AndroidContext.activity, inputStream);
		} catch (final Exception e) {
			Log.e("MIDlet", "Player.setDataSource2 " + e.toString());
		}
		// Set to 100 (new) even when the player could not be created.
		this.state = 100;
		this.m_bPause = false;
		// Starts at full volume (100 percent); it is applied to the player only on start() or
		// while playing.
		this.setVolume(100);
	}

	/**
	 * Copies the stream into a temporary file whose extension follows the
	 * detected format and opens a new player on that file.
	 */
	private MediaPlayer createMediaPlayer(final Context context, final InputStream inputStream) {
		MediaPlayer mp = null;
		try {
			// Kept when the header matches none of the checks below.
			String surfix = ".dat";
			final byte[] datas = new byte[4];
			inputStream.read(datas);
			// An "MThd" header gives .mid and a "RIFF" header gives .wav.
			if (datas[0] == 'M' && datas[1] == 'T' && datas[2] == 'h' && datas[3] == 'd') {
				surfix = ".mid";
			} else if (datas[0] == 'R' && datas[1] == 'I' && datas[2] == 'F' && datas[3] == 'F') {
				surfix = ".wav";
			} else if ((datas[0] & 0xFF) == 255 && (datas[1] & 0xFF) == 251 && (datas[2] & 0xFF) == 224 && datas[3] == 100) {
				surfix = ".mp3";
			} else if (datas[0] == 73 && datas[1] == 68 && datas[2] == 51 && datas[3] == 3) {
				surfix = ".mp3";
			}

			// The third player created in the process, reading an "MThd" stream, writes
			// "mid_2.mid".
			final String fileName = "mid_" + fileCounter + surfix;
			fileCounter++;
			// World-readable, as setDataSource(path) may open it in another process, but not
			// writable by other apps.
			final FileOutputStream fos = AndroidContext.activity.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			final String path = AndroidContext.activity.getFilesDir() + "/" + fileName;

			final BufferedOutputStream output = new BufferedOutputStream(fos);
			try {
				// The header bytes have already been taken from the stream, so they are written
				// first to keep the file complete.
				output.write(datas, 0, 4);
				final byte[] b = new byte[128];
				int len = 0;
				// Copies in 128-byte chunks and stops once read() returns 0 or -1.
				while ((len = inputStream.read(b)) > 0) {
					output.write(b, 0, len);
				}
				output.flush();
				fos.flush();
			} finally {
				// The file stream is closed even when copying throws.
				fos.close();
			}

			final MediaPlayer player = new MediaPlayer();
			player.setOnCompletionListener(this);
			final File mp3 = new File(path);
			mp3.deleteOnExit();
			this.m_strFilePath = path;
			// Leaves the player with its data source set but not prepared; start() does the
			// prepare.
			player.setDataSource(path);
			return player;
		} catch (final Exception e) {
			Log.e("MIDlet ", "MediaPlayer create stream");
			e.printStackTrace();
		}
		// Null after any failure while copying or opening.
		return mp;
	}

	@Override
	public int getState() {
		return this.state;
	}

	@Override
	public Control createControl(final String type) {
		// The type string is ignored; the result always controls this player.
		return new PlayerVolumeControl(this);
	}

	@Override
	public void setVolume(final int iVolume) {
		this.volume = iVolume;
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
			// A level of 50 becomes 0.5f on both channels.
			this.mediaPlayer.setVolume(iVolume / 100f, iVolume / 100f);
		}
	}

	@Override
	public void start() {
		if (this.mediaPlayer == null) {
			return;
		}

		if (this.mediaPlayer.isPlaying()) {
			return;
		}

		// A player that is not resuming from pause() must be prepared first, which covers the
		// first start and a start after stop().
		if (!this.m_bPause) {
			try {
				this.mediaPlayer.prepare();
				Thread.sleep(10L);
			} catch (final Exception e1) {
				Log.e("MIDlet", "Player start prepare " + this.state + " , " + e1.getMessage());
				// Retry once with a freshly set data source
				try {
					// reset() returns the player to idle, so the data source must be set again
					// before prepare().
					Thread.sleep(20L);
					this.mediaPlayer.reset();
					Thread.sleep(20L);
					this.mediaPlayer.setDataSource(this.m_strFilePath);
					this.mediaPlayer.prepare();
				} catch (final Exception e) {
					Log.e("MIDlet", "player start prepare 222 " + e.getMessage());
				}
			}
		}

		try {
			this.mediaPlayer.setVolume(this.volume / 100f, this.volume / 100f);
			Thread.sleep(10L);
			this.mediaPlayer.start();
			PlayerRegistry.current = this;
			this.state = 400;
			this.m_bPause = false;
			Thread.sleep(10L);
		} catch (final Exception e) {
			Log.e("MIDlet", "Player start start" + e.getMessage());
		}
	}

	@Override
	public void setLooping(int times) {
		if (this.mediaPlayer == null) {
			return;
		}

		if (times < 0) {
			this.mediaPlayer.setLooping(true);
		} else {
			this.mediaPlayer.setLooping(false);
		}
	}

	@Override
	public void stop() {
		try {
			// A paused player is not playing, so it is not stopped here and its state stays
			// unchanged.
			if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
				this.mediaPlayer.stop();
				this.state = 300;
			}
		} catch (final Exception e) {
			Log.e("MIDlet", "Player stop " + e.getMessage());
		}
	}

	@Override
	public void release() {
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
		}

		// The state becomes 0 and the player leaves the registry even when no MediaPlayer exists.
		this.state = 0;
		PlayerRegistry.unregister(this);
	}

	@Override
	public void markStopped() {
		this.state = 300;
	}

	@Override
	public void markReady() {
		this.state = 200;
	}

	@Override
	public void onReset() {

	}

	@Override
	public int getStatus() {
		return this.state;
	}

	@Override
	public void pause() {
		try {
			if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
				this.m_bPause = true;
				// Muted before pausing; start() sets the stored volume again, so playback resumes
				// at the earlier level.
				this.mediaPlayer.setVolume(0f, 0f);
				Thread.sleep(10L);
				this.mediaPlayer.pause();
			}
		} catch (final Exception e) {
			Log.e("MIDlet ", "failed to pause " + e.getMessage());
		}
	}

	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		for (int i = 0; i < this.m_listeners.size(); i++) {
			((PlayerListener) this.m_listeners.elementAt(i)).onEvent(this, "endOfMedia", null);
		}
	}
}
