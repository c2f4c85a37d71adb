/*
 * Drives the game under Robolectric from launch through the title and checks each title behaviour
 * by key presses, touches, host commands, reflection on private fields and pixels sampled from the
 * rendered screen. prompt() starts a host and waits for canvas state 1, the music prompt; menu()
 * builds on it by creating the movie store's file first and answering with fire, and most tests
 * start from one of these. The tests share static game state (GameCanvas.instance, GameSettings,
 * RenreLixMidlet.musicPlayer), which is why prompt() clears the music player before each start.
 * Pixel checks address the 240x320 game area centred in the display, so every position is offset
 * by half the spare width and height.
 */
package com.renrelix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import app.context.AndroidContext;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import storage.RecordStore;

/**
 * The title's jobs from the start, as the launcher starts the game: the logos, the music prompt,
 * loading, the intro, the menu and its screens, leaving, pausing, the on-screen pad and the
 * refusal screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleTest {

	/**
	 * Fails with "timed out" once ms of wall-clock time pass without the condition holding; the
	 * condition is checked again after each 20 ms host wait.
	 */
	static void until(Host h, BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			h.waitMs(20);
		}
	}

	static MainMenu title() {
		// Looked up on every call rather than kept, because several tests start the host twice and
		// the canvas instance can change between starts.
		return GameCanvas.instance.sceneView;
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The colour at (x, y) of the game's 240x320 screen, which sits in the middle of the display. */
	static int at(Host h, int x, int y) {
		Bitmap s = h.screen();
		// On a 480x800 display the game's (45,135) is pixel (120+45, 240+135) = (165,375); the
		// mask drops alpha so results compare as 0xRRGGBB.
		return s.getPixel((s.getWidth() - 240) / 2 + x, (s.getHeight() - 320) / 2 + y) & 0xffffff;
	}

	/** Whether the colour (text, for one) shows anywhere in the given part of the game's screen. */
	static boolean shows(Host h, int color, int x, int y, int w, int ht) {
		Bitmap s = h.screen();
		int ox = (s.getWidth() - 240) / 2, oy = (s.getHeight() - 320) / 2;
		// Returns at the first match; a zero width or height scans nothing and gives false.
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + ht; j++)
				if ((s.getPixel(ox + i, oy + j) & 0xffffff) == color)
					return true;
		return false;
	}

	static int num(Object o, String name) throws Exception {
		// Widens any numeric field (byte, short, int) through Number; a non-numeric field throws
		// ClassCastException.
		return ((Number) field(o, name)).intValue();
	}

	/** From the start to the music prompt, through the logos. */
	static Host prompt() {
		RenreLixMidlet.musicPlayer = null;	// as in a new process: an earlier start's player is gone
		Host h = Host.start();
		// Ten seconds leaves time for both logos before the prompt.
		until(h, () -> GameCanvas.state == 1, 10000);
		return h;
	}

	/** Prompt answered with fire (music on), title loaded, the intro (watched in an earlier run) skipped. */
	static Host menu() throws Exception {
		File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
		// mkdirs comes first so createNewFile does not fail when the data directory is missing.
		data.mkdirs();
		// With the store's file already present, the title treats the intro as watched, so the
		// second fire below reaches the menu at once.
		new File(data, "pocket_" + GameData.movieStoreName).createNewFile();
		Host h = prompt();
		h.key("fire");
		until(h, () -> title().state == MainMenu.STATE_MESSAGE, 10000);
		h.key("fire");
		// Checked straight away, not waited for: with the file present the fire moves to the menu
		// immediately.
		assertEquals(MainMenu.STATE_MENU, title().state);
		return h;
	}

	@Test
	public void logosShowInTurnThenTheMusicPrompt() {
		Host h = Host.start();
		assertEquals(2, GameCanvas.state);
		// (45,135) falls on the logo and (5,5) on the background.
		until(h, () -> at(h, 45, 135) == 0x1E5AA8, 2000);	// logo 1 on white
		assertEquals(0xffffff, at(h, 5, 5));
		// pageSet.index reaching 1 marks the second logo.
		until(h, () -> GameCanvas.instance.pageSet.index == 1 && at(h, 45, 135) == 0xFF9000, 3000);
		assertEquals(0, at(h, 5, 5));	// logo 2 on black
		until(h, () -> GameCanvas.state == 1, 3000);
	}

	@Test
	public void musicPromptTurnsTheTitleMusicOnOrOff() {
		Host h = prompt();
		h.waitMs(100);
		// fontHeight plus 12 px above the screen's centre is where the prompt's icon is sampled.
		assertEquals(0x2E6B3A, at(h, 120, 160 - ResourceUtil.fontHeight - 12));	// the icon
		h.key("soft2");	// 否
		until(h, () -> title().state != MainMenu.STATE_LOADING, 10000);
		assertFalse(GameSettings.playMusic);
		assertNull(RenreLixMidlet.musicPlayer);
		// A second start in the same test; prompt() clears the first start's player, so the "yes"
		// path is checked from no player.
		h = prompt();
		h.key("soft1");	// 是
		until(h, () -> title().state != MainMenu.STATE_LOADING, 10000);
		assertTrue(GameSettings.playMusic);
		assertEquals("title.mid", RenreLixMidlet.currentMusic);
		assertNotNull(RenreLixMidlet.musicPlayer);
	}

	@Test
	public void titleLoadsBehindTheLoadingScreen() throws Exception {
		Host h = prompt();
		long t = SystemClock.uptimeMillis();
		// A bare key-down is dispatched, so the states are checked as soon as the press is
		// handled.
		h.activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
		assertEquals(3, GameCanvas.state);
		assertEquals(MainMenu.STATE_LOADING, title().state);
		// The "or" keeps a fast load from timing out before the loading text is ever seen.
		until(h, () -> title().state != MainMenu.STATE_LOADING || at(h, 90, 152) == 0x043344, 5000);	// 读取中
		until(h, () -> title().state == MainMenu.STATE_MESSAGE, 10000);
		// Once loading ends, the loading screen is released and both movies exist.
		assertNull(field(title(), "loadingScreen"));
		assertNotNull(field(title(), "menuMovie"));
		assertNotNull(field(title(), "optionMovie"));
	}

	@Test
	public void introIsSkippableOnceWatched() throws Exception {
		Host h = prompt();
		h.key("fire");
		until(h, () -> title().state == MainMenu.STATE_MESSAGE, 10000);
		h.key("fire");
		// Without the store, the first fire leaves the message up; the title reaches the menu on
		// its own.
		assertEquals(MainMenu.STATE_MESSAGE, title().state);
		until(h, () -> title().state == MainMenu.STATE_MENU, 10000);
		// Watching to the end creates the store, which makes the next start's intro skippable.
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains(GameData.movieStoreName));
		h = prompt();
		h.key("fire");
		until(h, () -> title().state == MainMenu.STATE_MESSAGE, 10000);
		h.key("fire");
		assertEquals(MainMenu.STATE_MENU, title().state);
	}

	@Test
	public void menuHasItsEntriesAndMovesThroughThem() throws Exception {
		Host h = menu();
		assertArrayEquals(new String[] {"入红尘", "忆往昔", "问苍天", "丝竹音", "逍遥游", "道缘尽", "更多游戏"},
				(String[]) field(title(), "menuItems"));
		Cloud labels = (Cloud) field(title(), "optionMovie");
		assertEquals(18, labels.getFrameCount(0));	// three frames an entry
		h.key("down");
		h.key("down");
		assertEquals(2, num(title(), "selectedIndex"));
		// Entry 2 at three frames an entry is frame 6.
		until(h, () -> labels.getFrame() == 6, 1000);
		h.key("up");
		h.key("up");
		h.key("up");
		// From 2, three ups go 1, then 0, then wrap to 6.
		assertEquals(6, num(title(), "selectedIndex"));	// wraps to the last entry
		h.key("down");
		// Down from the last entry wraps back to 0.
		assertEquals(0, num(title(), "selectedIndex"));
		until(h, () -> labels.getFrame() == 0, 1000);
		h.waitMs(100);
		assertEquals(0x7A1E1E, at(h, 75, 272));	// the entry's label
	}

	@Test
	public void helpAndAboutPage() throws Exception {
		Host h = menu();
		h.key("down");
		h.key("down");
		h.key("fire");
		assertEquals(MainMenu.STATE_HELP, title().state);
		h.waitMs(100);
		Object panel = field(title(), "textPanel");
		// pageCount is a byte field, hence the cast.
		assertTrue((byte) field(panel, "pageCount") > 1);
		h.key("down");
		assertEquals(1, num(panel, "pageIndex"));
		h.key("soft2");
		// Returning keeps the selection at entry 2, so two downs reach entry 4.
		h.key("down");
		h.key("down");
		h.key("fire");
		assertEquals(MainMenu.STATE_SUREINFO, title().state);
		h.waitMs(100);
		assertTrue(HudRenderer.pageCount > 1);
		h.key("down");
		assertEquals(1, HudRenderer.pageIndex);
		h.key("up");
		assertEquals(0, HudRenderer.pageIndex);
		h.key("soft2");
		assertEquals(MainMenu.STATE_MENU, title().state);
	}

	@Test
	public void soundVolumeGoesUpAndDownAndMusicStopsAtZero() throws Exception {
		Host h = menu();
		for (int i = 0; i < 3; i++)
			h.key("down");
		h.key("fire");
		assertEquals(MainMenu.STATE_SOUNDSET, title().state);
		int volume = GameSettings.maxProgress;
		h.key("left");
		// Each left lowers the volume by 5.
		assertEquals(volume - 5, GameSettings.maxProgress);
		// Twenty presses after the first cover a volume of up to 105.
		for (int i = 0; i < 20 && GameSettings.maxProgress > 0; i++)
			h.key("left");
		assertEquals(0, GameSettings.maxProgress);
		assertFalse(GameSettings.playMusic);
		assertNull(RenreLixMidlet.musicPlayer);
		h.key("right");
		// From 0, one right gives 5 and turns the music back on.
		assertEquals(5, GameSettings.maxProgress);
		assertTrue(GameSettings.playMusic);
		assertNotNull(RenreLixMidlet.musicPlayer);
		h.key("soft2");
		assertEquals(MainMenu.STATE_MENU, title().state);
	}

	@Test
	public void exitFromTheMenuAndFromTheBackKeysDialog() throws Exception {
		Host h = menu();
		h.command("back");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("真的要退出吗？", shadowOf(dialog).getMessage().toString());
		h.command("no");
		assertFalse(dialog.isShowing());
		assertFalse(h.activity.isFinishing());
		h.command("back");
		h.dialog(DialogInterface.BUTTON_POSITIVE);	// not h.command: its destroy would end this process
		assertTrue(AndroidContext.exiting && h.activity.isFinishing());

		h = menu();
		h.key("up");
		h.key("up");
		// From entry 0, two ups wrap to 6 and then reach 5.
		assertEquals(5, num(title(), "selectedIndex"));	// 道缘尽
		h.key("fire");
		assertTrue(AndroidContext.exiting && h.activity.isFinishing());
	}

	@Test
	public void pauseThenPress5ToResume() throws Exception {
		Host h = menu();
		h.command("pause");
		// Pausing drops the player; it is only recreated after 5 is pressed.
		assertNull(RenreLixMidlet.musicPlayer);
		h.command("resume");
		// State 7 is the screen that waits for the resume key.
		assertEquals(7, GameCanvas.state);
		until(h, () -> shows(h, 0xffffff, 40, 140, 160, 20), 3000);	// 按5键/确定键继续
		h.key("up");
		assertEquals(7, GameCanvas.state);	// only 5 or the OK key answers it
		h.key("5");
		assertEquals(3, GameCanvas.state);
		assertNotNull(RenreLixMidlet.musicPlayer);
	}

	@Test
	public void padTouchesReachTheGameAsKeys() throws Exception {
		Host h = menu();
		Bitmap s = h.screen();
		int ox = (s.getWidth() - 240) / 2, oy = (s.getHeight() - 320) / 2;
		int pad = AndroidContext.dpadBitmap.getWidth(), key = AndroidContext.keyBitmap.getHeight();
		// The pad's top: its bottom edge sits 15 px plus one soft key's height above the game
		// area's bottom.
		int padY = oy + 320 - pad - 15 - key;
		h.touch(pad / 2, padY + pad * 3 / 4);	// the pad's lower part: down
		assertEquals(1, num(title(), "selectedIndex"));
		// x is halfway between the game area's right edge and the display's right edge; y is the
		// centre key's middle, 10 px plus a key's height above the bottom.
		h.touch((s.getWidth() + ox + 240) / 2, oy + 320 - 10 - key - AndroidContext.centerKeyBitmap.getHeight() / 2);	// 5
		// Fire on entry 1 opens the load-game screen.
		assertEquals(MainMenu.STATE_LOADGAME, title().state);
		// The right soft key lies just right of the game area, its centre half a key's height
		// above the bottom.
		h.touch(ox + 240 + AndroidContext.keyBitmap.getWidth() / 2, oy + 320 - key / 2);	// right soft key: back
		assertEquals(MainMenu.STATE_MENU, title().state);
	}

	@Test
	public void extraEntryOfSmsTxtOpensItsLink() throws Exception {
		Host h = menu();
		// One up from entry 0 wraps to the last entry.
		h.key("up");
		h.waitMs(100);
		assertTrue(shows(h, 0xffff00, 60, 262, 120, 30));	// 更多游戏, drawn as text
		h.key("fire");
		Intent intent = shadowOf(h.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The view intent carries the entry's link, and the game exits after starting it.
		assertEquals("http://www.example.com/", intent.getDataString());
		assertTrue(AndroidContext.exiting && h.activity.isFinishing());
	}

	@Test
	public void refusalScreenWhenAProtectionCheckFails() throws Exception {
		Host h = menu();
		GameSettings.crackList = new String[] {"com.renrelix.game.first"};	// a named class that loads
		// With a loadable class in the list, the first entry shows the refusal screen, state 6,
		// instead of starting the game.
		h.key("fire");
		assertEquals(6, GameCanvas.state);
		h.waitMs(100);
		assertTrue(shows(h, 0xff0000, 40, 130, 160, 60));	// 支持正版!
		// Fire on the refusal screen ends the game.
		h.key("fire");
		assertTrue(AndroidContext.exiting && h.activity.isFinishing());
	}
}
