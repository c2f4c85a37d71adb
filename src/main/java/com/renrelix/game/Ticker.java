/*
 * Shows a sequence of timed entries, from SmsConfig when it has a logo list and from GameSettings
 * otherwise. Each tick either starts the timer for the current entry or, once that entry's delay
 * has passed, moves to the next entry. After the last entry it opens the menu or starts the game,
 * depending on GameSettings.allowMusic.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;

public class Ticker {
	public Ticker() {
		if (SmsConfig.logo != null) {
			messages = SmsConfig.logo;
			delays = SmsConfig.logoTime;
			ids = SmsConfig.logoBgColor;
		} else { // default logo
			messages = GameSettings.logoTexts;
			delays = GameSettings.logoTimes;
			ids = GameSettings.logoBgColors;
		}
		if (messages != null) {
			shown = new boolean[messages.length];
		}
	}

	Cloud view;
	String[] messages;
	Bitmap2 display;
	private short[] delays;
	int[] ids;
	boolean[] shown;

	private boolean started;
	long startTime;

	byte index;

	public final void tick() {
		if (!started) {
			startTime = System.currentTimeMillis();
			started = true;
		} else {
			// Elapsed milliseconds are compared with the delay of the current entry.
			if (System.currentTimeMillis() - startTime > delays[index]) { // delay of the current entry has passed
				if (index < messages.length - 1) { // have more elements to
													// show.
					index++;
					// Resetting started makes the next tick record a fresh start time for the new
					// entry.
					started = false;
				} else {
					if (GameSettings.allowMusic) {
						// index stays on the last entry, so every later tick past its delay
						// repeats this call.
						RenreLixMidlet.instance2.enterMenu();
					} else {
						RenreLixMidlet.instance2.startGame();
					}
				}
			}
		}
	}
}
