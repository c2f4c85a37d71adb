package com.renrelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import storage.RecordStore;

/**
 * The small world of the assets (scenes 1 and 2), played from the title's new-game entry. The
 * party starts at (240,320) in the village facing north: the elder stands north of it, the
 * herbalist east, the house west and the exit south; every walk below ends at one of them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldTest {

	static MapScene scene() {
		return GameCanvas.instance.menuView;
	}

	static Combatant leader() {
		return GameData.team[0];
	}

	static String state() {
		MapScene s = scene();
		return "canvas " + GameCanvas.state + (GameCanvas.instance.sceneView != null ? " title " + GameCanvas.instance.sceneView.state : "")
				+ (s == null ? "" : " scene " + s.mapId + " state " + s.sceneState + "/" + s.sceneSubState + " chapter " + (s.chapterScene != null)
				+ " wipe " + s.transition.isRunning() + " script " + s.questManager.running + " dialogue " + s.dialogActive
				+ " message " + GameCanvas.instance.messageBoxShown + (GameData.team != null ? " at " + leader().posX + "," + leader().posY : ""));
	}

	static void until(Host h, BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + state(), System.currentTimeMillis() < end);
			h.waitMs(20);
		}
	}

	/** Holds a direction key until the leader stops (or the scene changes) and returns. */
	static void walk(Host h, int keyCode) {
		long t = SystemClock.uptimeMillis();
		h.activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
		short code = scene().mapId;
		int x = -1, y = -1;
		for (int i = 0; i < 200 && (leader().posX != x || leader().posY != y) && scene().mapId == code; i++) {
			x = leader().posX;
			y = leader().posY;
			h.waitMs(300);
		}
		h.activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
		h.waitMs(100);
	}

	/** Fire until the dialogue and the message boxes are closed and no script runs. */
	static void read(Host h) {
		until(h, () -> {
			if (!scene().dialogActive && !GameCanvas.instance.messageBoxShown && !scene().questManager.running)
				return true;
			h.key("fire");
			return false;
		}, 20000);
	}

	/** Fire until done holds (the dialogue pages on). */
	static void readUntil(Host h, BooleanSupplier done) {
		until(h, () -> {
			if (done.getAsBoolean())
				return true;
			h.key("fire");
			return false;
		}, 20000);
	}

	/** Fire until the dialogue offers its options. */
	static void readToChoice(Host h) {
		readUntil(h, () -> scene().dialogSystem != null && scene().dialogActive && scene().dialogSystem.mode == MessageBox.MODE_OPTIONS);
	}

	/** From the start to the title menu; the music prompt is answered with fire (music on). */
	static Host title() {
		Host h = Host.start();
		until(h, () -> {
			if (GameCanvas.state == 1)
				h.key("fire");
			return GameCanvas.state == 3 && GameCanvas.instance.sceneView != null
					&& GameCanvas.instance.sceneView.state == MainMenu.STATE_MENU;
		}, 60000);
		return h;
	}

	/** The title's new-game entry up to the first moment the party can walk in the village. */
	static Host enter() {
		Host h = title();
		h.key("fire");
		until(h, () -> GameCanvas.instance.sceneView == null || GameCanvas.instance.sceneView.state == MainMenu.STATE_MUSTCLOSE, 60000);
		if (GameCanvas.instance.sceneView != null)
			h.key("fire");
		until(h, () -> GameCanvas.state == 5 && scene().sceneState == 2 && scene().chapterScene != null && !scene().transition.isRunning(), 30000);
		h.key("soft2");
		until(h, () -> scene().chapterScene == null && scene().questManager.running && !scene().transition.isRunning(), 30000);
		read(h);
		return h;
	}

	@Test
	public void newGameScrollsTheStoryShowsTheChapterAndArrives() {
		Host h = title();
		h.key("fire");
		assertEquals(MainMenu.STATE_STORY, GameCanvas.instance.sceneView.state);
		until(h, () -> GameCanvas.instance.sceneView.state == MainMenu.STATE_MUSTCLOSE, 60000);
		h.key("fire");
		until(h, () -> GameCanvas.state == 5 && scene().sceneState == 2 && scene().chapterScene != null && !scene().transition.isRunning(), 30000);
		assertEquals(1, scene().mapId);
		h.key("soft2");
		until(h, () -> scene().chapterScene == null && scene().questManager.running, 30000);
		// the auto event of gameSet.txt plays once, at the start scene's entrance 1
		assertEquals(240, leader().posX);
		assertEquals(320, leader().posY);
		assertEquals(1, leader().facing);
		read(h);
		assertTrue(GameData.isUnlocked(101));
		assertEquals(5, GameData.team[1].frame);	// the party of gameSet.txt
	}

	@Test
	public void walkingIsBlockedFollowedAndChangesScene() throws Exception {
		Host h = enter();
		Combatant follower = GameData.team[1];
		walk(h, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(255, leader().posY);		// the elder blocks
		assertEquals(240, follower.posX);
		assertTrue(follower.posY > leader().posY);
		walk(h, KeyEvent.KEYCODE_DPAD_DOWN);	// down the path into the south exit
		until(h, () -> scene().mapId == 2 && scene().sceneState == 2 && !scene().transition.isRunning(), 30000);
		assertEquals(160, leader().posX);		// forest entrance 1: (160,40) facing down
		assertEquals(40, leader().posY);
		assertEquals(0, leader().facing);
		assertEquals("forest.mid", RenreLixMidlet.currentMusic);	// each scene's track on arrival
		walk(h, KeyEvent.KEYCODE_DPAD_UP);
		until(h, () -> scene().mapId == 1 && scene().sceneState == 2 && !scene().transition.isRunning(), 30000);
		assertEquals(240, leader().posX);		// village entrance 2: (240,440) facing up
		assertEquals(440, leader().posY);
		assertEquals(1, leader().facing);
		assertEquals("village.mid", RenreLixMidlet.currentMusic);
		java.lang.reflect.Field camera = MapScene.class.getDeclaredField("cameraX");
		camera.setAccessible(true);
		assertEquals(120, camera.getShort(scene()));
		walk(h, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(30, leader().posX);		// the west wall blocks
		assertEquals(0, camera.getShort(scene()));
		assertTrue(follower.posX > leader().posX);
	}

	@Test
	public void theElderGivesTheTokenAndTheVillagerKnows() {
		Host h = enter();
		walk(h, KeyEvent.KEYCODE_DPAD_UP);
		h.key("fire");
		readToChoice(h);
		h.key("fire");						// 愿意
		Combatant elder = scene().findRole(2);
		readUntil(h, () -> scene().particleLayer.items != null && scene().particleLayer.items.length > 0);
		assertTrue(((Marquee) scene().particleLayer.items[0]).content == elder);
		read(h);
		assertEquals(1, GameData.countItem(3));
		assertEquals(2, GameData.storyPhase);
		assertEquals(265, elder.posX);		// 30 px east in steps of 5
		walk(h, KeyEvent.KEYCODE_DPAD_LEFT);	// the villager stands west of the elder
		assertEquals(180, leader().posX);
		h.key("fire");
		until(h, () -> scene().dialogActive, 10000);
		assertTrue(scene().dialogSystem.messages[0].startsWith("3.你拿到"));
		read(h);
	}

	@Test
	public void refusingTheElderRunsTheOtherBlock() {
		Host h = enter();
		walk(h, KeyEvent.KEYCODE_DPAD_UP);
		h.key("fire");
		readToChoice(h);
		h.key("down");
		h.key("fire");						// 不愿意
		until(h, () -> scene().dialogActive, 10000);
		assertTrue(scene().dialogSystem.messages[0].startsWith("2.唉"));
		read(h);
		assertEquals(0, GameData.countItem(3));
		assertEquals(1, GameData.storyPhase);
		assertEquals(240, scene().findRole(2).posX);
		walk(h, KeyEvent.KEYCODE_DPAD_LEFT);
		h.key("fire");
		until(h, () -> scene().dialogActive, 10000);
		assertTrue(scene().dialogSystem.messages[0].startsWith("3.村长就在旁边"));
	}

	@Test
	public void theSignPostTalksOnContactOnce() {
		Host h = enter();
		assertTrue(GameData.isUnlocked(101));	// the auto event has played
		walk(h, KeyEvent.KEYCODE_DPAD_UP);
		walk(h, KeyEvent.KEYCODE_DPAD_RIGHT);	// into the sign post's ground
		assertTrue(scene().dialogActive);
		assertEquals(330, leader().posX);
		read(h);
		assertTrue(GameData.isUnlocked(201));
		walk(h, KeyEvent.KEYCODE_DPAD_LEFT);
		walk(h, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertFalse(scene().questManager.running);
	}

	@Test
	public void boxesGiveOnceAndTheLockedOneRefuses() {
		Host h = enter();
		int money = GameData.money, ore = GameData.countStuffItem(1), pills = GameData.countItem(2);
		walk(h, KeyEvent.KEYCODE_DPAD_RIGHT);	// to the herbalist
		walk(h, KeyEvent.KEYCODE_DPAD_DOWN);	// to the box below him
		h.key("fire");
		until(h, () -> GameCanvas.instance.messageBoxShown, 5000);
		assertEquals(money + 50, GameData.money);
		assertEquals(2, GameData.countItem(1));
		assertEquals(ore + 2, GameData.countStuffItem(1));
		assertTrue(ResourceUtil.containsShort(GameData.questIds, 1));
		read(h);
		h.key("fire");						// opened twice: nothing more
		read(h);
		assertEquals(money + 50, GameData.money);
		assertEquals(2, GameData.countItem(1));
		walk(h, KeyEvent.KEYCODE_DPAD_UP);		// the tree by the herbalist stops the walk
		walk(h, KeyEvent.KEYCODE_DPAD_LEFT);	// the house wall
		walk(h, KeyEvent.KEYCODE_DPAD_DOWN);	// the locked box
		h.key("fire");
		until(h, () -> GameCanvas.instance.messageBoxShown, 5000);
		read(h);
		assertFalse(ResourceUtil.containsShort(GameData.questIds, 2));
		assertEquals(pills, GameData.countItem(2));
	}

	@Test
	public void theHerbalistsQuestIsTakenFilledAndTurnedIn() {
		Host h = enter();
		int money = GameData.money;
		walk(h, KeyEvent.KEYCODE_DPAD_RIGHT);
		h.key("fire");
		readToChoice(h);
		h.key("fire");						// 好的
		read(h);
		assertTrue(Quest.indexOfActiveQuest(GameData.takenQuests, 1) >= 0);
		assertFalse(Quest.isReadyToTurnIn(1));
		walk(h, KeyEvent.KEYCODE_DPAD_DOWN);
		h.key("fire");						// the box holds the two herbs
		read(h);
		assertTrue(Quest.isReadyToTurnIn(1));
		walk(h, KeyEvent.KEYCODE_DPAD_UP);
		h.key("right");						// face the herbalist
		h.key("fire");
		readUntil(h, () -> GameCanvas.instance.messageBoxShown);
		assertEquals(money + 50 + 100, GameData.money);	// the box's silver and the reward
		read(h);
		assertTrue(Quest.indexOfActiveQuest(GameData.takenQuests, 1) < 0);
		assertEquals(0, GameData.countItem(1));
		assertTrue(GameData.isUnlocked(301));
		assertEquals(50, leader().statValues[1]);	// the reward's experience
		EquipItem ring = GameData.equipSlots[5][GameData.equipSlots[5].length - 1];
		assertEquals(6, ring.itemId);			// the reward's ring, of the quality its row gives
		assertEquals(3, ring.quality);
	}

	@Test
	public void theStoneBeforeTheHouseSavesToSlotZero() throws Exception {
		Host h = enter();
		walk(h, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(140, leader().posX);
		h.key("fire");
		readToChoice(h);
		h.key("fire");						// 记录进度
		until(h, () -> GameCanvas.instance.messageBoxShown, 10000);
		RecordStore store = RecordStore.openRecordStore("XD_BBX_Chit1", false);
		assertTrue(store.readRecordCount() > 0);
		store.closeRecordStore();
		read(h);
	}
}
