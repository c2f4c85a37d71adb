package com.renrelix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import app.context.AndroidContext;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part: starts the activity com.renrelix.game.first in Robolectric as a phone would,
 * lets the game loop run in real time, and plays it by commands (one a line): a key by name
 * (up, down, left, right, fire, soft1, soft2, 0-9, *, #), back, yes / no (the quit dialog's
 * buttons), touch X Y, wait MS, png FILE, pause and resume (the activity leaves and comes back).
 */
public class Host {

	final ActivityController<first> controller;
	final first activity;

	Host() {
		ShadowLog.stream = System.out;
		// Every data source gets media info, so the game's music can play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Robolectric.buildActivity(first.class).setup();
		activity = controller.get();
		Screen.createSurfaces();
		waitMs(100);
	}

	/** A fresh start: a game left running by an earlier start in this process is stopped first. */
	static Host start() {
		if (GameCanvas.instance != null)
			GameCanvas.instance.stopLoop();
		first.engine = null;
		AndroidContext.layout = null;
		AndroidContext.exiting = false;
		RenreLixMidlet.paused = false;
		// Cleared as the game's own way back to the title clears them: a game left in a sub-screen
		// (a shop, a battle) would keep the next new game's map still.
		MapScene.paused = false;
		MapScene.frozen = false;
		Screen.holders.clear();
		Screen.shown = null;
		return new Host();
	}

	void command(String line) throws IOException {
		String[] w = line.trim().split("\\s+");
		switch (w[0]) {
		case "": break;
		case "wait": waitMs(Integer.parseInt(w[1])); break;
		case "touch": touch(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
		case "png": png(w[1]); break;
		case "back": key(KeyEvent.KEYCODE_BACK, false); break;
		case "yes": dialog(DialogInterface.BUTTON_POSITIVE); break;
		case "no": dialog(DialogInterface.BUTTON_NEGATIVE); break;
		case "pause": controller.pause(); waitMs(50); break;
		case "resume": controller.resume(); waitMs(50); break;
		default: key(w[0]);
		}
		if (activity.isFinishing() && AndroidContext.exiting)
			controller.pause().stop().destroy();	// first.onDestroy ends the process
	}

	/** A key by its name on the phone's keypad. */
	void key(String name) {
		switch (name) {
		case "up": key(KeyEvent.KEYCODE_DPAD_UP, true); break;
		case "down": key(KeyEvent.KEYCODE_DPAD_DOWN, true); break;
		case "left": key(KeyEvent.KEYCODE_DPAD_LEFT, true); break;
		case "right": key(KeyEvent.KEYCODE_DPAD_RIGHT, true); break;
		case "fire": key(KeyEvent.KEYCODE_DPAD_CENTER, true); break;
		case "soft1": key(KeyEvent.KEYCODE_MENU, true); break;
		case "soft2": softRight(); break;
		case "*": key(KeyEvent.KEYCODE_STAR, true); break;
		case "#": key(KeyEvent.KEYCODE_POUND, true); break;
		default:
			if (name.length() != 1 || !Character.isDigit(name.charAt(0)))
				throw new IllegalArgumentException("unknown command: " + name);
			key(KeyEvent.KEYCODE_0 + name.charAt(0) - '0', true);
		}
	}

	/** Press and release through the activity's window, which gives the key to the focused view. */
	void key(int code, boolean hold) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
		if (hold)
			waitMs(80);
		activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
		waitMs(40);
	}

	/** The right soft key: the phone's key that the port's canvas reads as -7. */
	void softRight() {
		GameCanvas canvas = GameCanvas.instance;
		long t = SystemClock.uptimeMillis();
		canvas.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		waitMs(80);
		canvas.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		waitMs(40);
	}

	void touch(int x, int y) {
		View decor = activity.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		waitMs(80);
		decor.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		waitMs(40);
	}

	void dialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			dialog.getButton(button).performClick();
		waitMs(40);
	}

	/** Real time passes for the game's threads while the main looper runs what they post. */
	void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			try { Thread.sleep(5); } catch (InterruptedException e) { return; }
		} while (System.currentTimeMillis() < end);
	}

	Bitmap screen() {
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Screen.capture(decor.getWidth(), decor.getHeight());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {	// the quit dialog's window, over the game
			View box = dialog.getWindow().getDecorView();
			Canvas c = new Canvas(shot = shot.copy(Bitmap.Config.ARGB_8888, true));
			c.translate((shot.getWidth() - box.getWidth()) / 2f, (shot.getHeight() - box.getHeight()) / 2f);
			box.draw(c);
		}
		return shot;
	}

	void png(String file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("png " + file);
	}
}
