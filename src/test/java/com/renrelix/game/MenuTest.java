package com.renrelix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import storage.RecordStore;

/**
 * The in-game menu of a new game (soft key 1 on the map), its eight dock entries, saving and
 * loading. The bag of team.txt holds what the entries work on: a skill book, a cultivation pill,
 * a skill-point pill, the skill-cap pill 79, a special item, a spare piece for each of the eight
 * equipment slots and the material of the first pill recipe. Walks and dialogue go through
 * WorldTest's helpers, keys through ShopTest's (a toast holds the keys).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

	static MenuScreen menu() {
		return WorldTest.scene().menu;
	}

	static void keys(Host h, String... names) {
		for (String name : names)
			ShopTest.key(h, name);
	}

	static void until(Host h, java.util.function.BooleanSupplier done) {
		WorldTest.until(h, done, 10000);
	}

	/** The menu from the map, on dock entry 0 status, 1 skills, 2 equipment, 3 bag, 4 artifacts, 5 quests, 6 pills, 7 system. */
	static void open(Host h, int entry) {
		keys(h, "soft1");
		until(h, () -> menu() != null && menu().ready);
		for (int i = 0; i < entry; i++)
			keys(h, "right");
		keys(h, "fire");
		until(h, () -> MenuScreen.screenState == entry + 2);
	}

	/** A new game with the menu open on a dock entry. */
	static Host start(int entry) {
		Host h = WorldTest.enter();
		open(h, entry);
		return h;
	}

	/** Back to the dock, then from dock entry from to entry to. */
	static void change(Host h, int from, int to) {
		while (MenuScreen.screenState != 1)
			keys(h, "soft2");
		for (int i = from; i != to; i += to > from ? 1 : -1)
			keys(h, to > from ? "right" : "left");
		keys(h, "fire");
		until(h, () -> MenuScreen.screenState == to + 2);
	}

	/** In the bag's item list: the item's action menu (0 use, 1 drop). */
	static void pick(Host h, int itemId, int action) {
		if (MenuScreen.subState == 7)
			keys(h, "fire");
		for (int i = 0; i < 10 && menu().itemList.getSelectedValue() != itemId; i++)
			keys(h, "right");
		keys(h, "fire");
		for (int i = 0; i < action; i++)
			keys(h, "down");
		keys(h, "fire");
	}

	/** The bag's item on a hero (index into the party). */
	static void use(Host h, int itemId, int hero) {
		pick(h, itemId, 0);
		assertEquals(13, MenuScreen.subState);
		while (menu().targetIndices[0] != hero)	// the last target is remembered
			keys(h, "#");
		keys(h, "fire");
	}

	/** The message box now shown (a confirm of the given mode), its words. */
	static String message(Host h, int mode) throws Exception {
		until(h, () -> GameCanvas.instance.messageBoxShown && GameCanvas.instance.messageBox != null);
		assertEquals(mode, GameCanvas.instance.messageBox.mode);
		return ShopTest.message();
	}

	/** The first record of a store. */
	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		rs.closeRecordStore();
		return data;
	}

	@Test
	public void statusSwitchesHeroAndUpgradesAMeridianOnlyWithCultivation() throws Exception {
		Host h = start(0);
		Combatant hero = GameData.team[0];
		assertEquals(hero, MenuScreen.heroes[MenuScreen.heroIndex]);
		keys(h, "#");
		assertEquals(GameData.team[1], MenuScreen.heroes[MenuScreen.heroIndex]);
		keys(h, "*", "fire", "fire", "fire");		// meridians, node 1, upgrade
		assertEquals(10, MenuScreen.screenState);
		assertTrue(message(h, 0).startsWith("抱歉，当前修为不够"));
		WorldTest.read(h);
		assertEquals(0, hero.buffs[0].level);
		change(h, 0, 3);
		use(h, 5, 0);							// the cultivation pill: 修为 +10
		assertEquals(10, hero.statValues[27]);
		change(h, 3, 0);
		int attack = hero.totalAtkBonus();
		keys(h, "fire", "fire", "fire");
		assertTrue(message(h, 13).startsWith("升级该金丹或络脉需修为10点"));
		keys(h, "fire");
		assertEquals(1, hero.buffs[0].level);
		assertEquals(0, hero.statValues[27]);
		assertEquals(2, MenuScreen.screenState);	// back on the stats, the risen ones animated
		assertTrue(MenuScreen.useAltBar);
		assertTrue(hero.totalAtkBonus() + hero.totalHpBonus() > attack + 5);
	}

	@Test
	public void skillsLevelUpWithAPointRaiseTheCapAndLearnFromABook() throws Exception {
		Host h = start(3);
		Combatant hero = GameData.team[0];
		use(h, 6, 0);							// the skill-point pill
		assertEquals(1, hero.statValues[28]);
		change(h, 3, 1);
		Skill sword = hero.auxChildren[0];
		assertEquals(1, menu().selectedSkill);
		assertEquals(0, sword.level);
		keys(h, "fire", "fire");
		message(h, 7);
		keys(h, "fire");
		assertEquals(1, sword.level);
		assertEquals(0, hero.statValues[28]);
		keys(h, "fire", "fire");				// at the cap: pill 79 raises it
		assertTrue(message(h, 14).contains("提升该技能上限到6级"));
		keys(h, "fire");
		assertEquals(6, sword.maxLevel);
		assertEquals(0, GameData.countItem(79));
		keys(h, "fire");						// no point left: refused
		assertTrue(message(h, 0).endsWith("技能点不够，无法升级！"));
		WorldTest.read(h);
		keys(h, "soft2", "down");
		assertEquals(3, menu().selectedSkill);
		keys(h, "fire", "fire");
		assertTrue(message(h, 12).startsWith("学习需：御剑秘籍（有）"));
		keys(h, "fire");
		assertTrue(GameData.findSkillIndex(hero.auxChildren, 3) >= 0);
		assertEquals(0, GameData.countItem(4));
	}

	@Test
	public void equipmentShowsChangesPutsOnTakesOffAndDropsOverTheEightSlots() throws Exception {
		Host h = start(2);
		Combatant hero = GameData.team[0];
		assertEquals(8, menu().equippedList.getItemCount());
		keys(h, "fire", "fire");				// the sword: info
		assertEquals(4, MenuScreen.subState);
		keys(h, "soft2", "right", "fire", "down", "fire");	// the bag's sword: put on, a change
		assertEquals(9, hero.effects[0].itemId);
		assertEquals(1, GameData.equipSlots[0][0].itemId);
		keys(h, "down");
		for (int slot = 2; slot < 8; slot++) {	// hat to belt: an empty slot opens the bag's pieces
			keys(h, "down", "fire");
			assertEquals(5, MenuScreen.subState);
			keys(h, "fire", "down", "fire");
			assertEquals(slot + 1, hero.effects[slot].itemId);
		}
		for (int slot = 7; slot > 1; slot--)
			keys(h, "up");
		keys(h, "fire", "down", "fire");		// the clothes: take off
		assertNull(hero.effects[1]);
		assertEquals(2, GameData.equipSlots[1].length);
		keys(h, "up", "fire", "down", "down", "fire");
		assertEquals("是否丢弃该装备？", message(h, 6));
		keys(h, "fire");
		assertNull(hero.effects[0]);
		assertEquals(1, GameData.equipSlots[0].length);
	}

	@Test
	public void bagSortsUsesDropsAndEquipsOnAHero() throws Exception {
		Host h = start(3);
		assertEquals(5, menu().itemList.getItemCount());
		assertEquals(8, menu().equipList.getItemCount());
		assertEquals(2, menu().materialList.getItemCount());
		assertEquals(1, menu().specialList.getItemCount());
		use(h, 6, 1);							// the skill-point pill on the second hero
		assertEquals(1, GameData.team[1].statValues[28]);
		assertEquals(0, GameData.countItem(6));
		pick(h, 2, 1);							// drop the qi pills
		assertEquals("是否丢弃该道具？", message(h, 3));
		keys(h, "fire");
		assertEquals(0, GameData.countItem(2));
		keys(h, "soft2", "right", "fire", "fire", "fire");	// equipment: the first piece on the hero picked last
		assertEquals(12, MenuScreen.subState);
		keys(h, "fire");
		assertEquals(9, GameData.team[1].effects[0].itemId);
		assertEquals(7, menu().equipList.getItemCount());
	}

	@Test
	public void artifactsAreBoughtAttachedAndLimitedPerHero() throws Exception {
		Host h = start(4);
		assertEquals(5, GameData.artifacts.length);
		keys(h, "fire");						// 500 silver: too dear
		assertTrue(message(h, 0).endsWith("银两不够。"));
		WorldTest.read(h);
		for (int i = 1; i <= 3; i++) {
			keys(h, "down", "fire");
			assertTrue(message(h, 9).startsWith("获取此灵宝需要银两50"));
			keys(h, "fire");
			assertTrue(GameData.artifacts[i].active);
			assertEquals(200 - 50 * i, GameData.money);
			assertEquals("购买成功，已保存到第1个记录，谢谢支持！", message(h, 0));
			WorldTest.read(h);
			keys(h, "fire", "fire");			// attach to the first hero
			assertEquals(23, MenuScreen.subState);
			if (i < 3) {
				assertEquals(1, GameData.artifacts[i].slot);
				keys(h, "soft2");
			}
		}
		assertEquals("抱歉，当前每个人只能附2件灵宝", message(h, 0));
		WorldTest.read(h);
		assertEquals(0, GameData.artifacts[3].slot);
		keys(h, "#", "fire");
		assertEquals(5, GameData.artifacts[3].slot);
		assertNotNull(record("XD_BBX_Chit1"));
		while (MenuScreen.subState != 22)
			keys(h, "soft2");
		while (menu().artifactList.selectedIndex != 4)
			keys(h, "down");
		keys(h, "fire");						// 金光镜: by SMS, unpaid here
		SmsShop shop = WorldTest.scene().shopView;
		assertEquals(6, ShopTest.state(shop));
		keys(h, "fire");
		until(h, () -> ShopTest.state(shop) == 4);
		keys(h, "soft2", "soft2");
		assertEquals(1, WorldTest.scene().sceneSubState);
		assertFalse(GameData.artifacts[4].active);
	}

	@Test
	public void questsListByPageAndShowTheirDetail() {
		Host h = WorldTest.enter();
		WorldTest.walk(h, KeyEvent.KEYCODE_DPAD_RIGHT);	// the herbalist's quest (main)
		h.key("fire");
		WorldTest.readToChoice(h);
		h.key("fire");
		WorldTest.read(h);
		open(h, 5);
		assertEquals(14, MenuScreen.subState);
		assertEquals(1, menu().quests.length);
		assertEquals("寻找药草", menu().quests[0].name);
		keys(h, "right");						// the side quest of the start
		assertEquals(1, MenuScreen.questPage);
		assertEquals("樵夫的请托", menu().quests[0].name);
		keys(h, "fire");
		assertEquals(15, MenuScreen.subState);
		keys(h, "soft2");
		assertEquals(14, MenuScreen.subState);
	}

	@Test
	public void pillsAreCraftedFromMaterialsAndRefusedWithoutMaterialsOrExperience() throws Exception {
		Host h = start(6);
		keys(h, "fire", "fire", "fire");		// quantity, confirm, craft
		assertTrue(message(h, 0).startsWith("恭喜您,炼丹成功,炼丹经验+10"));
		WorldTest.read(h);
		assertEquals(4, GameData.countItem(2));
		assertEquals(0, GameData.countStuffItem(2));
		assertEquals(10, GameData.alchemyExp);
		keys(h, "fire");
		assertEquals("材料不足，无法炼制此丹药！", message(h, 0));
		WorldTest.read(h);
		keys(h, "down", "fire");				// pill 79 needs 20
		assertEquals("炼丹经验不足，无法炼制此丹药！", message(h, 0));
		assertEquals(1, GameData.countItem(79));
		WorldTest.read(h);
		GameData.addStuffItem(2, 13);
		keys(h, "up", "fire");					// thirteen of the first pill
		for (int i = 1; i < 13; i++)
			keys(h, "right");
		keys(h, "fire", "fire");
		assertTrue(message(h, 0).startsWith("恭喜您,炼丹成功,炼丹经验+130"));
		assertEquals(140, GameData.alchemyExp);
	}

	@Test
	public void systemSavesLoadsSetsAndHelps() throws Exception {
		Host h = start(7);
		assertArrayEquals(new String[] { "储存记录", "读取记录", "游戏设置", "游戏帮助", "离开游戏" }, menu().menuItems);
		keys(h, "fire", "down", "fire");		// save to record 2
		assertTrue(message(h, 0).startsWith("存储完成，已保存到第 2 个记录"));
		WorldTest.read(h);
		assertEquals("云飞", GameData.recordInfos[1][1]);
		java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(record("XD_BBX_Chit2")));
		assertEquals(GameData.recordInfos[1][0], saved.readUTF());	// the time
		saved.readLong();
		assertEquals(64 * 64, saved.readInt());						// the thumbnail
		keys(h, "soft2", "soft2", "soft2");		// off the menu, west to the house
		WorldTest.walk(h, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(140, GameData.team[0].posX);
		open(h, 7);
		keys(h, "down", "fire", "down", "down", "fire");	// record 3 is empty
		until(h, () -> GameCanvas.instance.messageActive);
		assertEquals("没有存档数据", ((String[]) ShopTest.field(GameCanvas.instance, "messageLines"))[0]);
		keys(h, "up", "fire");					// record 2
		until(h, () -> WorldTest.scene().sceneState == 2 && WorldTest.scene().sceneSubState == 0 && !MapScene.frozen && !WorldTest.scene().transition.isRunning());
		assertEquals(240, GameData.team[0].posX);
		open(h, 7);
		keys(h, "down", "down", "fire", "left");	// settings: the volume down 5
		assertEquals(17, MenuScreen.subState);
		assertEquals(75, GameSettings.maxProgress);
		keys(h, "soft2", "down", "fire", "fire");	// help: the list, the first topic
		assertEquals(21, MenuScreen.subState);
		assertTrue(menu().helpLines[0].startsWith("        方向键选择"));	// topic 操作 of help.txt
	}

	@Test
	public void leavingForTheTitleAndLoadingThereResumesSceneBagAndPlace() {
		Host h = WorldTest.enter();
		WorldTest.walk(h, KeyEvent.KEYCODE_DPAD_DOWN);	// into the forest
		WorldTest.until(h, () -> WorldTest.scene().mapId == 2 && WorldTest.scene().sceneState == 2 && !WorldTest.scene().transition.isRunning(), 30000);
		open(h, 3);
		pick(h, 2, 1);							// drop the qi pills first
		keys(h, "fire");
		change(h, 3, 7);
		keys(h, "fire", "fire");				// save to record 1
		WorldTest.read(h);
		int x = GameData.team[0].posX, y = GameData.team[0].posY;
		short[][] bag = GameData.itemBag;
		keys(h, "soft2", "up", "fire");			// leave the game
		WorldTest.until(h, () -> GameCanvas.state == 3 && GameCanvas.instance.sceneView.state == MainMenu.STATE_MENU, 30000);
		keys(h, "down", "fire");				// 忆往昔
		assertEquals(MainMenu.STATE_LOADGAME, GameCanvas.instance.sceneView.state);
		keys(h, "fire");
		WorldTest.until(h, () -> GameCanvas.state == 5 && WorldTest.scene().sceneState == 2 && !MapScene.frozen, 30000);
		assertEquals(2, WorldTest.scene().mapId);
		assertEquals(x, GameData.team[0].posX);
		assertEquals(y, GameData.team[0].posY);
		assertEquals(2, GameData.team.length);
		assertEquals(5, GameData.team[1].frame);
		assertTrue(Arrays.deepEquals(bag, GameData.itemBag));
		assertEquals(0, GameData.countItem(2));
	}

	@Test
	public void theSaveFormatComesBackFromTheRecordStore() throws Exception {
		Host h = WorldTest.enter();
		h.command("pause");						// the loop waits while the state is swapped
		Combatant hero = GameData.team[0];
		hero.auxChildren[0].level = 3;
		hero.buffs[0].level = 2;
		hero.effects[2] = GameData.equipSlots[2][0];
		GameData.artifacts[2].active = true;
		GameData.artifacts[2].slot = 1;
		GameData.money = 1234;
		GameData.addItem(79, 2);
		GameData.alchemyExp = 30;
		GameData.saveToSlot(2);
		byte[] saved = record("XD_BBX_Chit3");
		GameData.resetGameState();
		GameData.loadGameSettings();
		GameData.loadSaveSlot((byte) 2);
		hero = GameData.team[0];
		assertEquals(3, hero.auxChildren[0].level);
		assertEquals(2, hero.buffs[0].level);
		assertEquals(3, hero.effects[2].itemId);
		assertEquals(1, GameData.artifacts[2].slot);
		assertEquals(1234, GameData.money);
		assertEquals(3, GameData.countItem(79));
		assertEquals(30, GameData.alchemyExp);
		assertEquals(1, GameData.takenQuests.length);
		GameData.loadRecordInfos();
		assertEquals("LV 1", GameData.recordInfos[2][2]);
		Animation place = GameData.findRoleState(1);	// the map puts the leader back there
		assertEquals(240, place.startX);
		assertEquals(320, place.startY);
		hero.setPosition(place.startX, place.startY);
		hero.setFacing(place.flags);
		GameData.saveToSlot(2);					// written again, the body is the same
		assertArrayEquals(body(saved), body(record("XD_BBX_Chit3")));
	}

	/** A record past its header (time, play time, thumbnail, name, level): what serializeGame wrote. */
	static byte[] body(byte[] record) throws Exception {
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(record));
		in.readUTF();
		in.readLong();
		in.skipBytes(in.readInt() * 4);
		in.readUTF();
		in.readUTF();
		return in.readAllBytes();
	}
}
