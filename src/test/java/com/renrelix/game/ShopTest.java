package com.renrelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import com.renrelix.stubs.BillingStandIn;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The shops of a new game: the peddler in the forest (scene 2, east of the entrance) opens the
 * NPC shops and the enhancement by his script; the silver shop and (key 0) the SMS shop open
 * from the map; key 9 asks for flight; in a battle of the forest's clearing, command 3 (party restore) opens the SMS
 * confirmation. The walks, the dialogue and the battle go through WorldTest's and BattleTest's
 * helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {

	static MapScene scene() {
		return GameCanvas.instance.menuView;
	}

	/** A private field of the game's (static when owner is a class). */
	static Object field(Object owner, String name) {
		try {
			Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The words a text panel holds. */
	static String text(Object panel) {
		StringBuilder s = new StringBuilder();
		for (Object o : (java.util.Vector<?>) field(panel, "contents"))
			if (o instanceof String)
				s.append(o);
		return s.toString();
	}

	/** The words of the message box now shown. */
	static String message() {
		return text(field(GameCanvas.instance.messageBox, "panel"));
	}

	static byte state(SmsShop shop) {
		return (Byte) field(shop, "state");
	}

	/** Messages sent so far for a service (the shop counts them a service apiece). */
	static int sentFor(int service) {
		try {
			Method m = SmsShop.class.getDeclaredMethod("findPurchaseCount", byte.class);
			m.setAccessible(true);
			return (Byte) m.invoke(null, (byte) service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A key, once the toast of the last deal has gone (the toast holds the keys). */
	static void key(Host h, String key) {
		WorldTest.until(h, () -> !GameCanvas.instance.messageActive, 10000);
		h.key(key);
	}

	/** From a new game down into the forest and east to the peddler. */
	static Host peddler() {
		Host h = WorldTest.enter();
		WorldTest.walk(h, KeyEvent.KEYCODE_DPAD_DOWN);
		WorldTest.until(h, () -> scene().mapId == 2 && scene().sceneState == 2 && !scene().transition.isRunning(), 30000);
		WorldTest.walk(h, KeyEvent.KEYCODE_DPAD_RIGHT);
		return h;
	}

	/** Talks to the peddler and picks an option: 0 buy items, 1 sell items, 2 buy equipment, 3 sell equipment, 4 enhance. */
	static void talk(Host h, int option) {
		key(h, "fire");
		WorldTest.readToChoice(h);
		for (int i = 0; i < option; i++)
			h.key("down");
		h.key("fire");
		WorldTest.until(h, () -> scene().tradeView != null || scene().upgradeView != null, 10000);
	}

	/** Leaves the shop screen; the script ends. */
	static void leave(Host h) {
		key(h, "soft2");
		WorldTest.until(h, () -> scene().sceneSubState == 0 && !scene().questManager.running, 10000);
	}

	@Test
	public void thePeddlerBuysAndSellsForSilverWithinTheBag() {
		Host h = peddler();
		talk(h, 0);								// 买道具
		ShopPanel shop = scene().tradeView;
		assertEquals(1, shop.shopType);
		int money = GameData.money, herbs = GameData.countItem(1), price = GameData.itemPrices[GameData.findItemIndex(1)] / 2;
		h.key("fire");
		h.key("right");
		h.key("right");							// three herbs
		assertEquals(3, shop.count);
		h.key("fire");
		h.key("fire");							// 一共…银两，是否购买？ yes
		assertEquals(herbs + 3, GameData.countItem(1));
		assertEquals(money - 3 * price, GameData.money);
		short room = GameData.itemBagCapacity;
		GameData.itemBagCapacity = GameData.countVisibleItems();
		try {
			key(h, "fire");
			h.key("fire");
			h.key("fire");
			assertEquals("包裹中道具格子已满，无法购买，请及时清理", message());
		} finally {
			GameData.itemBagCapacity = room;
		}
		h.key("fire");							// the quantity is still asked
		money = GameData.money;
		GameData.money = price - 1;
		h.key("fire");
		assertEquals("银两不够", message());
		assertEquals(herbs + 3, GameData.countItem(1));
		GameData.money = money;
		h.key("fire");
		h.key("soft2");
		leave(h);

		talk(h, 1);								// 卖道具: the first row is an item, then a material
		shop = scene().tradeView;
		int[][] rows = (int[][]) field(shop, "entries");
		int item = rows[0][0], held = GameData.countItem(item);
		money = GameData.money;
		h.key("fire");
		h.key("fire");
		h.key("fire");
		assertEquals(held - 1, GameData.countItem(item));
		assertEquals(money + rows[0][1], GameData.money);
		rows = (int[][]) field(shop, "entries");
		while (rows[(Short) field(shop, "selected")][3] != 2)
			key(h, "right");
		int[] mat = rows[(Short) field(shop, "selected")];
		held = GameData.countStuffItem(mat[0]);
		money = GameData.money;
		h.key("fire");
		h.key("fire");
		h.key("fire");
		assertEquals(held - 1, GameData.countStuffItem(mat[0]));
		assertEquals(money + mat[1], GameData.money);
		leave(h);

		talk(h, 2);								// 买装备
		int pieces = GameData.countEquipSlots();
		money = GameData.money;
		price = ((int[][]) field(scene().tradeView, "entries"))[0][1];
		h.key("fire");
		h.key("fire");
		h.key("fire");
		assertEquals(pieces + 1, GameData.countEquipSlots());
		assertEquals(money - price, GameData.money);
		leave(h);

		talk(h, 3);								// 卖装备: no quantity, one piece a row
		money = GameData.money;
		price = ((int[][]) field(scene().tradeView, "entries"))[0][1];
		h.key("fire");
		h.key("fire");
		assertEquals(pieces, GameData.countEquipSlots());
		assertEquals(money + price, GameData.money);
		leave(h);
	}

	@Test
	public void enhancementTakesThreeOresGivesThemBackAndStopsAtTen() {
		Host h = peddler();
		GameData.equipItem(1, 1);				// a sword in the bag, and six ores (mat type 2)
		GameData.addStuffItem(1, 6 - GameData.countStuffItem(1));
		talk(h, 4);								// 升级装备,2
		EnhanceMenu menu = scene().upgradeView;
		h.key("fire");
		h.key("fire");							// the first weapon of the bag
		for (int i = 0; i < 3; i++) {
			h.key("down");
			h.key("fire");
			h.key("fire");
		}
		assertEquals(3, GameData.countStuffItem(1));
		leave(h);								// placed ores and the weapon go back
		assertEquals(6, GameData.countStuffItem(1));
		assertNull(scene().upgradeView);

		talk(h, 4);
		menu = scene().upgradeView;
		h.key("fire");
		h.key("fire");
		EquipItem sword = menu.selectedItem;
		int level = sword.enhanceLevel, money = GameData.money;
		for (int i = 0; i < 3; i++) {
			h.key("down");
			h.key("fire");
			h.key("fire");
		}
		int cost = sword.enhanceGain(menu.slots);
		h.key("down");
		h.key("fire");							// 强化该装备需花费银两…，是否强化？
		h.key("fire");
		assertEquals(level + 1, sword.enhanceLevel);
		assertEquals(money - cost, GameData.money);
		assertEquals(3, GameData.countStuffItem(1));
		WorldTest.until(h, () -> { if (GameCanvas.instance.messageBoxShown) h.key("fire"); return !GameCanvas.instance.messageBoxShown; }, 10000);

		sword.enhanceLevel = EquipItem.maxEnhance;
		for (int i = 0; i < 3; i++) {
			h.key("down");
			h.key("fire");
			h.key("fire");
		}
		h.key("down");
		h.key("fire");
		assertEquals("抱歉，每件装备只能强化到+10", message());
		assertEquals(EquipItem.maxEnhance, sword.enhanceLevel);
		h.key("fire");
		leave(h);
		assertEquals(3, GameData.countStuffItem(1));
	}

	@Test
	public void theSilverShopSellsFromASubListForSilver() {
		Host h = WorldTest.enter();
		int money = GameData.money, pills = GameData.countItem(2);
		h.key("soft2");							// 商城
		SmsShop shop = scene().shopView;
		assertEquals(2, shop.shopType);
		h.key("fire");							// 道具: the sub-list
		h.key("down");
		h.key("fire");							// 回气丹: the prompt, 40 silver
		assertEquals(1, state(shop));
		h.key("fire");
		assertEquals(3, state(shop));
		assertEquals(pills + 1, GameData.countItem(2));
		assertEquals(money - 40, GameData.money);
		h.key("soft2");
		GameData.money = 39;
		h.key("fire");
		assertEquals("银两不够", message());
		assertEquals(0, state(shop));
		assertEquals(pills + 1, GameData.countItem(2));
		h.key("fire");
		h.key("soft2");							// up to the top list
		h.key("soft2");							// and out
		assertNull(scene().shopView);
		assertEquals(0, scene().sceneSubState);
	}

	@Test
	public void flightIsRefusedInTheVillageAndUnpaidElseUntilTheTestAnswersSent() {
		Host h = WorldTest.enter();
		h.key("9");								// the village is a scene of kind 0
		assertEquals("抱歉，该场景不可使用", message());
		WorldTest.read(h);
		WorldTest.walk(h, KeyEvent.KEYCODE_DPAD_DOWN);
		WorldTest.until(h, () -> scene().mapId == 2 && scene().sceneState == 2 && !scene().transition.isRunning(), 30000);
		key(h, "9");							// the forest allows it: the talisman is offered by SMS
		SmsShop shop = scene().shopView;
		assertEquals(6, state(shop));
		h.key("fire");
		WorldTest.until(h, () -> state(shop) == 4, 10000);
		assertEquals(0, SmsShop.swordLevel);
		h.key("soft2");
		h.key("soft2");							// declined: back to the map, still on foot
		assertNull(scene().shopView);
		assertEquals(0, scene().sceneSubState);
		assertFalse(MapScene.flying);
		BillingStandIn.answerSent(2);
		h.key("9");
		h.key("fire");
		WorldTest.until(h, () -> sentFor(17) == 1 && !(Boolean) field(scene().shopView, "sending"), 10000);
		h.key("fire");
		WorldTest.until(h, () -> scene().shopView == null, 10000);
		assertEquals(1, SmsShop.swordLevel);	// 神行符术
		key(h, "9");							// takes off
		assertTrue(MapScene.flying);
		WorldTest.until(h, () -> !MapScene.busy, 10000);
		h.key("9");								// and lands where nothing is in the way
		WorldTest.until(h, () -> !MapScene.flying, 10000);
	}

	@Test
	public void theSmsShopListIsUnpaidUntilTheTestAnswersSent() {
		Host h = WorldTest.enter();
		int money = GameData.money;
		h.key("0");
		SmsShop shop = scene().shopView;
		assertEquals(1, shop.shopType);
		h.key("fire");							// 银两一千: the prompt with the SMS price
		assertEquals(1, state(shop));
		assertTrue(text(field(shop, "buyPanel")).contains("本次购买需支付信息费4元"));
		h.key("fire");
		WorldTest.until(h, () -> state(shop) == 4, 10000);
		assertEquals(money, GameData.money);
		h.key("soft2");							// back to the list
		assertEquals(0, state(shop));
		BillingStandIn.answerSent(2);
		h.key("fire");
		h.key("fire");
		WorldTest.until(h, () -> sentFor(8) == 1 && !(Boolean) field(shop, "sending"), 10000);
		assertEquals(1, state(shop));
		h.key("fire");
		WorldTest.until(h, () -> state(shop) == 3, 10000);
		assertEquals(money + 1000, GameData.money);
		h.key("soft2");
		h.key("soft2");
		assertNull(scene().shopView);
	}

	@Test
	public void theBillingStandInAnswersThePaymentSmsAsFailedAndNothingIsGranted() {
		Host h = BattleTest.forest();
		Combatant hero = BattleTest.encounter(h).heroes[0];
		hero.statValues[3] = 1;
		int spent = (Integer) field(SmsShop.class, "totalSpent");
		BattleTest.command(h, 3);				// 回复: the one-item confirmation, its list never loaded
		SmsShop shop = scene().shopView;
		assertEquals(6, state(shop));
		h.key("fire");							// pay
		WorldTest.until(h, () -> state(shop) == 4, 10000);
		assertEquals("发送失败,请检查:1.手机欠费停机", text(field(shop, "failPanel")));
		assertEquals(1, hero.statValues[3]);
		assertEquals(spent, field(SmsShop.class, "totalSpent"));
		assertEquals(0, sentFor(0));
		h.key("soft2");							// back to the confirmation
		assertEquals(6, state(shop));
		h.key("soft2");							// declined: back to the battle
		assertNull(scene().shopView);
		assertEquals(2, scene().sceneSubState);
		assertEquals(1, hero.statValues[3]);
		assertTrue(BillingStandIn.sentTexts().isEmpty());
	}

	@Test
	public void onlyTheTestsOwnCallMakesItAnswerSentAndThePurchaseCountsItsMessages() {
		Host h = BattleTest.forest();
		Combatant hero = BattleTest.encounter(h).heroes[0];
		hero.statValues[3] = 1;
		int spent = (Integer) field(SmsShop.class, "totalSpent");
		BattleTest.command(h, 3);
		SmsShop shop = scene().shopView;
		BillingStandIn.answerSent(1);
		h.key("fire");							// the first of sendTimes (2) messages
		WorldTest.until(h, () -> sentFor(0) == 1 && !(Boolean) field(shop, "sending"), 10000);
		assertEquals(6, state(shop));
		assertTrue(text(field(shop, "confirmPanel")).contains("已成功发送1条，还需发送1条"));
		assertEquals(1, hero.statValues[3]);	// not granted before the last message
		assertEquals(spent + SmsConfig.price, field(SmsShop.class, "totalSpent"));
		h.key("fire");							// the stand-in refuses again: nothing counts
		WorldTest.until(h, () -> state(shop) == 4, 10000);
		assertEquals(1, sentFor(0));
		h.key("soft2");
		BillingStandIn.answerSent(1);
		h.key("fire");							// the second
		WorldTest.until(h, () -> scene().shopView == null, 10000);
		assertEquals(hero.totalMaxHpB(), hero.statValues[3]);	// the party is restored
		assertEquals(2, scene().sceneSubState);
		assertEquals(0, sentFor(0));			// the next purchase counts from 0
		assertEquals(spent + 2 * SmsConfig.price, field(SmsShop.class, "totalSpent"));
		assertEquals(2, BillingStandIn.sentTexts().size());
	}
}
