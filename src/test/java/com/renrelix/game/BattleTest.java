package com.renrelix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Battles in the forest of the assets (scene 2): the clearing in its south is an encounter area
 * of wolves (101, faster than the heroes) and bandits (102, slower, with a skill on the whole
 * party); the bandit chief west of the entrance starts a battle with two bandits and tests its
 * result; the man in black on the path below the entrance starts a battle that must be lost.
 * Where a rule is checked the game's dice are fixed (GameCanvas.random).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {

	static MapScene scene() {
		return GameCanvas.instance.menuView;
	}

	static BattleController battle() {
		return scene().battleScene;
	}

	static Combatant hero(int i) {
		return GameData.team[i];
	}

	/** The dice give v every throw. */
	static void dice(int v) {
		GameCanvas.random = new Random() {
			@Override
			public int nextInt() {
				return v;
			}
		};
	}

	@After
	public void freeDice() {
		GameCanvas.random = new Random();
		GameData.itemBagCapacity = 100;
		GameData.materialBagCapacity = 100;
	}

	/** A new game, down the village path into the forest: the party at its entrance (160,40). */
	static Host forest() {
		Host h = WorldTest.enter();
		WorldTest.walk(h, KeyEvent.KEYCODE_DPAD_DOWN);
		WorldTest.until(h, () -> scene().mapId == 2 && scene().sceneState == 2 && !scene().transition.isRunning(), 30000);
		return h;
	}

	/** From the entrance east to the peddler, down into the clearing and up and down until an encounter. */
	static BattleController encounter(Host h) {
		WorldTest.walk(h, KeyEvent.KEYCODE_DPAD_RIGHT);
		WorldTest.walk(h, KeyEvent.KEYCODE_DPAD_DOWN);
		for (int i = 0; battle() == null; i++) {
			assertTrue("no encounter", i < 60);
			int code = i % 2 == 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN;
			long t = SystemClock.uptimeMillis();
			h.activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
			h.waitMs(1000);
			h.activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
		}
		return ring(h);
	}

	/** Fire to the NPC in front until its script starts a battle. */
	static BattleController talkIntoBattle(Host h) {
		WorldTest.until(h, () -> {
			if (battle() != null)
				return true;
			h.key("fire");
			return false;
		}, 30000);
		return ring(h);
	}

	/** Until a hero waits at the command ring. */
	static BattleController ring(Host h) {
		WorldTest.until(h, () -> battle() != null && scene().sceneSubState == 2 && battle().loadState != 0 && battle().mode == 1
				&& battle().displayMode == 0 && BattleController.animPhase == battle().animIdle && !scene().transition.isRunning(), 60000);
		return battle();
	}

	/** Turns the ring to a command (0 attack, 1 skill, 2 item, 4 auto) and picks it. */
	static void command(Host h, int command) {
		BattleController b = ring(h);
		while (b.animIdle != command) {
			h.key("left");
			WorldTest.until(h, () -> BattleController.animPhase == b.animIdle, 5000);
		}
		h.key("fire");
	}

	/** Until the battle is over (the result page shown). */
	static BattleController result(Host h) {
		BattleController b = battle();
		WorldTest.until(h, () -> b.mode == 4 || b.mode == 5, 120000);
		return b;
	}

	/** Fire through the result pages back to the map. */
	static void leave(Host h) {
		WorldTest.until(h, () -> {
			if (battle() == null)
				return !scene().transition.isRunning();
			h.key("fire");
			return false;
		}, 30000);
	}

	/** A private field of the game's. */
	static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The words of the result page. */
	static String words(TextFlowPanel panel) {
		StringBuilder s = new StringBuilder();
		for (Object o : (Vector<?>) field(panel, "contents"))
			if (o instanceof String)
				s.append(o);
		return s.toString();
	}

	@Test
	public void walkingInTheClearingMeetsItsEnemies() {
		Host h = forest();
		BattleController b = encounter(h);
		assertEquals(0, scene().areaIndex);
		assertFalse(b.specialBattle);
		assertEquals(b.enemyIds.length, b.enemies.length);
		for (short id : b.enemyIds)
			assertTrue(id == 101 || id == 102);
		assertEquals(0xFF4A7A3A, h.screen().getPixel(120 + 120, 240 + 60));	// the battle ground
		assertEquals("battle.mid", RenreLixMidlet.currentMusic);
	}

	@Test
	public void theChiefsScriptFightsAndTestsTheResult() {
		Host h = forest();
		WorldTest.walk(h, KeyEvent.KEYCODE_DPAD_LEFT);	// the bandit chief
		BattleController b = talkIntoBattle(h);
		assertArrayEquals(new short[] { 102, 102 }, b.enemyIds);
		assertTrue(b.specialBattle);
		command(h, 4);
		assertEquals(4, result(h).mode);
		leave(h);
		assertEquals(1, scene().questManager.battleResult);
		WorldTest.read(h);						// 战斗结果,1: the chief gives way
		assertTrue(GameData.isUnlocked(401));
	}

	@Test
	public void commandsAttackAChosenEnemyASkillForSpAnItemOnAHeroAndAutoBattle() {
		Host h = forest();
		WorldTest.walk(h, KeyEvent.KEYCODE_DPAD_LEFT);
		BattleController b = talkIntoBattle(h);
		hero(0).statValues[5] = 10;				// too little SP for 剑气 (30)
		command(h, 1);
		h.key("fire");
		assertEquals(2, b.displayMode);			// refused
		assertTrue(Arrays.asList((String[]) field(GameCanvas.instance, "messageLines")).contains("精元不够"));
		WorldTest.until(h, () -> !GameCanvas.instance.messageActive, 10000);
		h.key("soft2");
		short pills = GameData.countItem(2);
		command(h, 2);
		assertEquals(2, b.itemList[b.itemCursor][0]);	// 回气丹, on the hero himself
		h.key("fire");
		assertEquals(5, b.displayMode);
		h.key("fire");
		command(h, 0);							// the second hero: the second bandit
		h.key("down");
		assertArrayEquals(new byte[] { 11 }, b.heroes[1].stepDirs);
		h.key("fire");
		ring(h);
		assertEquals(30, hero(0).statValues[5]);
		assertEquals(pills - 1, GameData.countItem(2));
		assertEquals(b.enemies[0].controller.ints[1], b.enemies[0].controller.ints[0]);
		assertTrue(b.enemies[1].controller.ints[0] < b.enemies[1].controller.ints[1]);
		command(h, 1);
		h.key("fire");
		assertEquals(3, b.displayMode);			// 剑气 now aims at a bandit
		h.key("fire");
		command(h, 0);
		h.key("fire");
		ring(h);
		assertEquals(0, hero(0).statValues[5]);	// 剑气 took its 30 SP
		command(h, 4);
		assertTrue(b.autoBattle);
		assertEquals(4, result(h).mode);		// the rest plays by itself
	}

	@Test
	public void turnsGoByDescendingSpeedAndEnemiesAct() {
		Host h = forest();
		scene().showDialogLines(new String[] { "战斗", "102", "101" }, 1);
		BattleController b = ring(h);
		short[][] order = (short[][]) field(b, "turnOrder");
		assertArrayEquals(new short[] { 11, 12 }, order[0]);	// the wolf first
		for (int i = 1; i < order.length; i++)
			assertTrue(order[i - 1][1] >= order[i][1]);
		assertEquals(b.heroes[0].totalSpeedB(), order[1][1]);
		int hp = hero(0).statValues[3] + hero(1).statValues[3];
		command(h, 0);
		h.key("fire");
		command(h, 0);
		h.key("fire");
		WorldTest.until(h, () -> b.mode != 1, 5000);
		assertEquals(3, b.mode);				// the wolf acts before the heroes
		assertEquals((byte) 0, field(b, "turnCounter"));
		ring(h);
		assertTrue(hero(0).statValues[3] + hero(1).statValues[3] < hp);
	}

	@Test
	public void victoryGivesExperienceALevelSilverAndDropsAndLeavesForTheMap() {
		Host h = forest();
		dice(0);								// one wolf
		BattleController b = encounter(h);
		assertArrayEquals(new short[] { 101 }, b.enemyIds);
		int money = GameData.money;
		short herbs = GameData.countItem(1), ores = GameData.countStuffItem(1);
		command(h, 4);
		assertEquals(4, result(h).mode);
		assertEquals("win.mid", RenreLixMidlet.currentMusic);
		assertEquals(2, hero(0).statValues[0]);	// 34 x 3 = 102: level 2 with 2 over
		assertEquals(2, hero(0).statValues[1]);
		assertEquals(BattleController.expForLevel(2), hero(0).statValues[2]);
		assertEquals(money + 30, GameData.money);	// 10 a living hero, shared, x 3
		assertEquals(herbs + 1, GameData.countItem(1));
		assertEquals(ores + 1, GameData.countStuffItem(1));
		leave(h);
		assertEquals(0, scene().sceneSubState);
		assertEquals(2, scene().mapId);
	}

	@Test
	public void defeatCostsHalfTheSilverAndSomeExperienceAndReturnsToTheRevivePoint() {
		Host h = forest();
		dice(0);
		encounter(h);
		hero(0).statValues[3] = hero(1).statValues[3] = 1;
		hero(0).statValues[1] = 40;
		int money = GameData.money;
		command(h, 4);
		assertEquals(5, result(h).mode);
		assertEquals("lose.mid", RenreLixMidlet.currentMusic);
		assertEquals(money - money / 2, GameData.money);
		assertEquals(38, hero(0).statValues[1]);	// 5% of 40
		leave(h);
		WorldTest.until(h, () -> scene().mapId == 1 && scene().sceneState == 2 && !scene().transition.isRunning(), 30000);
		assertEquals(240, hero(0).posX);		// liveBackScene 1, liveBackPos 1
		assertEquals(320, hero(0).posY);
		assertEquals(hero(0).totalMaxHpA(), hero(0).statValues[3]);
	}

	@Test
	public void theMustLoseBattleCostsNothingAndTheScriptGoesOn() {
		Host h = forest();
		WorldTest.walk(h, KeyEvent.KEYCODE_DPAD_DOWN);	// the man in black
		int money = GameData.money;
		assertArrayEquals(new short[] { 103 }, talkIntoBattle(h).enemyIds);
		assertTrue(scene().questManager.forceDefeat);
		command(h, 4);
		assertEquals(5, result(h).mode);
		assertEquals(money, GameData.money);
		leave(h);
		assertEquals(2, scene().mapId);
		assertEquals(2, scene().questManager.battleResult);
		assertTrue(scene().questManager.running);	// 战斗结果,2 and the hero's words follow
		WorldTest.read(h);
		assertEquals(hero(0).totalMaxHpA(), hero(0).statValues[3]);
	}

	@Test
	public void damageFollowsAttackOverDefenceAndADodgeTakesNone() {
		Host h = forest();
		dice(0);								// the wolf strikes the first hero
		scene().showDialogLines(new String[] { "战斗", "101" }, 1);
		BattleController b = ring(h);
		Combatant wolf = b.enemies[0];
		hero(0).statValues[10] += 600;			// a dodge chance of 60%: the throw of 0 dodges
		int hp = hero(0).statValues[3];
		int def = wolf.controller.ints[5];
		int scale = SmsShop.damageScale;
		int dealt = hero(0).totalPowerB() * scale * 2000 / (2000 + def) + hero(1).totalPowerB() * scale * 2000 / (2000 + def);
		for (int i = 0; i < 2; i++) {
			command(h, 0);
			h.key("fire");
		}
		ring(h);
		assertEquals(wolf.controller.ints[1] - dealt, wolf.controller.ints[0]);
		assertEquals(hp, hero(0).statValues[3]);
		hero(0).statValues[10] -= 600;
		for (int i = 0; i < 2; i++) {
			command(h, 0);
			h.key("fire");
		}
		WorldTest.until(h, () -> hero(0).statValues[3] != hp, 30000);
		assertEquals(hp - wolf.controller.ints[4] * 2000 / (2000 + hero(0).totalDefenseB() * scale), hero(0).statValues[3]);
	}

	@Test
	public void experienceGoesToTheLivingAndCanRaiseSeveralLevels() {
		Host h = forest();
		dice(0);
		hero(1).statValues[3] = 0;
		hero(0).statValues[1] = 130;
		scene().showDialogLines(new String[] { "战斗", "101" }, 1);
		BattleController b = ring(h);
		b.enemies[0].controller.ints[9] = 5;	// more than three levels above: 120%
		int money = GameData.money;
		command(h, 4);
		assertEquals(4, result(h).mode);
		assertEquals(3, hero(0).statValues[0]);	// 130 + 34 x 1.2 x 3 = 250: 100 to level 2, 132 to 3
		assertEquals(18, hero(0).statValues[1]);
		assertEquals(BattleController.expForLevel(3), hero(0).statValues[2]);
		assertEquals(1, hero(1).statValues[0]);
		assertEquals(0, hero(1).statValues[1]);
		assertEquals(money + 18, GameData.money);	// 12 for the one living hero, shared by two, x 3
	}

	@Test
	public void dropsStayOutOfAFullBag() {
		Host h = forest();
		dice(0);
		GameData.itemBagCapacity = GameData.countVisibleItems();
		GameData.materialBagCapacity = GameData.stuffBagSize();
		short herbs = GameData.countItem(1), ores = GameData.countStuffItem(1);
		scene().showDialogLines(new String[] { "战斗", "101" }, 1);
		ring(h);
		command(h, 4);
		BattleController b = result(h);
		assertEquals(herbs, GameData.countItem(1));
		assertEquals(ores, GameData.countStuffItem(1));
		assertTrue(words(b.resultDialog).contains("包裹中材料格子不够"));
	}
}
