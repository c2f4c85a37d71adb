/*
 * Holds the game's shared static state (party, bags, equipment, flags, scene and item tables) and
 * saves it to record stores and loads it back. Tables load from text resources under /bin into
 * parallel arrays, each guarded by a null check so it is read once, and are searched through the
 * find*Index lookups. A new game builds the team from team.txt through createRole, initRole and
 * addRoleToTeam. A load runs loadFromSlot first and then rebuilds each role, so initRole picks up
 * the restored roleStates. roleStates is shared by reference: syncRoleStates stores each role's
 * arrays there, and initRole and applyRoleStates hand them back. A save is a header (time, play
 * time, thumbnail, name, level) followed by the serializeGame body, and loadFromSlot reads the
 * body back field by field in the same order.
 */
package com.renrelix.game;

import com.renrelix.time.TimeSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;
import storage.RecordEnumeration;
import storage.RecordStore;
import storage.RecordStoreException;
import storage.RecordStoreFullException;
import storage.RecordStoreNotFoundException;
import storage.RecordStoreNotOpenException;

public class GameData {
	/**
	 * Written to saves as an int. Both saving and loading replace a negative value with 99999.
	 */
	public static int money;

	/**
	 * Reset to 0 by loadGameData and resetGameState, and saved as a short.
	 */
	public static short alchemyExp;

	/**
	 * The equipment bag, one row per slot kind, in the same order as equipSlotNames. serializeGame
	 * writes rows 0 to 7, so the outer array must exist with eight rows before a save.
	 */
	public static EquipItem[][] equipSlots;

	/**
	 * Saved and restored as a short count followed by the ids; resetGameState clears it.
	 */
	public static short[] flagIds;

	public static short[] questIds;

	/**
	 * Kept free of duplicates and of ids at or below 0 by addUnlockedId. Unlike the other id
	 * lists, it is saved as ints.
	 */
	public static int[] unlockedIds;

	/**
	 * Parallel to roleIds (column 1 of role.txt). loadFromSlot overwrites entries with names from
	 * roleRenames.
	 */
	public static String[] roleNames;

	/**
	 * Column 2 of role.txt. createRole loads a bare file name from /role/ and loads a name
	 * containing a slash as given.
	 */
	public static String[] roleFiles;

	public static String[] roleDescriptions;

	/**
	 * Rows of the changeBody section in gameSet.txt; findBodyChangeIndex matches column 0.
	 */
	public static String[][] bodyChanges;

	/**
	 * Saved per-role state, keyed by durationTicks holding the role id. pointsX holds stat values,
	 * pointsY stat bonuses, segments skills, effects worn equipment and sounds the NadiNode list,
	 * while startX, startY and flags hold position and facing.
	 */
	public static Animation[] roleStates;

	// Pairs of role id and the name the player gave that role
	public static String[][] roleRenames;

	/**
	 * Rows of {eventId, state}. setEventState updates an existing row or appends a new one.
	 */
	public static short[][] eventStates;

	public static String[][] emotions;

	/**
	 * Set by loadFromSlot whenever save bytes were found, even when parsing stopped partway.
	 */
	public static boolean loaded;

	/**
	 * Lines of the music section in gameSet.txt. While this is null, loadGameSettings does not
	 * read scene music column 7.
	 */
	static String[] musicPaths;

	public static String inBattleMusic;

	public static String winMusic;

	public static String loseMusic;

	static String pendingText;

	/**
	 * Doubles as the load guard of loadItemData: while it is null, item.txt is read again.
	 */
	public static String[] itemNames;

	/**
	 * Byte pairs from column 2 of item.txt, split on commas.
	 */
	public static byte[][] itemIcons;

	public static byte[] itemTypes;

	/**
	 * Per item, the comma list from column 4. Index 0 is the effect type that useItem switches on,
	 * and indexes 1 and 2 are its values, such as an amount, a percentage or a skill id.
	 */
	public static short[][] itemEffects;

	/**
	 * Column 5 of item.txt. checkItemUsable inspects only items where this is 1.
	 */
	public static byte[] itemTargets;

	public static Bitmap2 screen;

	/**
	 * Material rows of {matId, count}, managed like itemBag by addStuffItem and consumeStuffItem.
	 */
	static short[][] stuffBag;

	/**
	 * Per save slot {saveTime, playerName, levelText}, or null for an empty or unreadable slot.
	 */
	static String[][] recordInfos;

	/**
	 * The SceneNum list of sceneChange.txt. Its index also indexes sceneExitAreas and
	 * sceneArrivals.
	 */
	private static short[] sceneIds;

	/**
	 * Read from gameSet.txt by loadGameSettings. loadGameData falls back to role 1 when it is
	 * missing.
	 */
	private static byte[] defaultTeamIds;

	/**
	 * Saved and restored like variableIds and counterIds; resetGameState clears all three.
	 */
	private static short[] switchIds;

	private static short[] variableIds;

	private static short[] counterIds;

	/**
	 * Column 0 of role.txt, searched by findRoleIndex.
	 */
	private static short[] roleIds;

	/**
	 * Column 0 of item.txt. Its index is the row index into every other item array.
	 */
	private static short[] itemIds;

	/**
	 * Per save slot, thumbnail pixels of recordWidth by recordHeight, or null when a slot has
	 * none.
	 */
	private static int[][] recordPixels;

	/**
	 * Per save slot, accumulated play time in milliseconds, shown by drawRecordList.
	 */
	private static long[] playTimes;

	/**
	 * Milliseconds played, built up by saveToSlot from System.currentTimeMillis differences.
	 */
	private static long totalPlayTime;

	/**
	 * Column 0 of mat.txt, searched by findMatIndex.
	 */
	private static short[] matIds;

	/**
	 * Column 5 of mat.txt.
	 */
	private static short[] matTypes;

	/**
	 * Horizontal offset, zero or negative, applied to the selected row's text in drawRecordList so
	 * that long text scrolls left.
	 */
	private static short textScrollOffset;

	/**
	 * Column 6 of item.txt.
	 */
	public static byte[] itemBattleUsable;

	/**
	 * Column 7 of item.txt. checkItemUsable inspects only items where this is 1.
	 */
	public static byte[] itemEquippable;

	/**
	 * Column 8 of item.txt. When it is 1, useItem consumes one unit after a completed use.
	 */
	public static byte[] itemConsumable;

	/**
	 * Columns 9 and 10 of item.txt fill this and itemIconIds.
	 */
	public static short[] itemPrices;

	public static short[] itemIconIds;

	public static String[] itemDescriptions;

	/**
	 * Text between the itemDefaultAni markers of item.txt.
	 */
	public static String itemDefaultAni;

	/**
	 * Raw tab-separated rows of the data section of scene.txt. The scene arrays below are built
	 * from its columns.
	 */
	static String[][] sceneTable;

	/**
	 * Rows of the battleMap section in gameSet.txt. While this is null, loadGameSettings does not
	 * read scene column 6.
	 */
	static String[][] battleMaps;

	/**
	 * Read from gameSet.txt, then saved and restored together with liveBackPos.
	 */
	public static short liveBackScene;

	public static byte liveBackPos;

	public static byte debugEnemyCount;

	/**
	 * Record store names, one per slot. The array's length sets the size of every per-slot array:
	 * recordInfos, playTimes and recordPixels.
	 */
	public static String[] saveSlotNames;

	/**
	 * Saved and restored as a short count followed by the ids.
	 */
	public static short[] hintIds;

	/**
	 * The artifacts, one per entry of Artifact.artifactNames, owned or not.
	 */
	static Artifact[] artifacts;

	/**
	 * Values of the tip section in tips.txt.
	 */
	static String[] tips;

	/**
	 * The quests taken so far, in the order they were taken.
	 */
	static Quest[] takenQuests;

	/**
	 * Doubles as the load guard of loadMatData.
	 */
	static String[] matNames;

	/**
	 * The mat.txt columns fill these arrays in order: icon pair (column 2), type code (3), quality
	 * (4), type (5), skill (6), path (7).
	 */
	static byte[][] matIcons;

	static byte[] matTypeCodes;

	static byte[] matQualities;

	static short[] matSkills;

	static String[] matPaths;

	/**
	 * Column 0 of scene.txt, searched by findSceneCodeIndex and parallel to sceneNames, sceneKinds
	 * and sceneMapFiles.
	 */
	static short[] sceneCodes;

	/**
	 * Doubles as the load guard of loadGameSettings; resetGameState nulls it so settings are read
	 * again.
	 */
	static String[] sceneNames;

	static int[] sceneKinds;

	static String[] sceneMapFiles;

	/**
	 * Sized to the scene rows up front, so it always lines up with sceneTable. An entry stays null
	 * when column 4 is "-1" or "0".
	 */
	static String[] sceneObjectMapFiles;

	/**
	 * Appended only for rows with more than five columns.
	 */
	static byte[] sceneWeathers;

	static byte[] sceneBattleMaps;

	static byte[] sceneMusic;

	/**
	 * Rows of the Connect section in sceneChange.txt; also the load guard of loadSceneData.
	 */
	public static short[][] connections;

	public static short[][][] sceneExitAreas;

	public static short[][][] sceneArrivals;

	/**
	 * The "default" list from gameSet.txt.
	 */
	public static short[] defaultScene;

	public static byte defaultChapter;

	public static byte defaultAutoEvent;

	public static short currentSceneCode;

	public static byte pendingAutoEvent;

	/**
	 * resetGameState clears this along with pendingAutoEvent.
	 */
	public static short[] pendingArrival;

	/**
	 * The party. Index 0 is the leader: its trail places the followers, and saves record its live
	 * position. getActiveTeam reads only the first three members.
	 */
	public static Combatant[] team;

	/**
	 * Role ids of the party. addRoleToTeam appends without duplicates, saves write it as a byte
	 * count and bytes, and loadSaveSlot rebuilds team from it.
	 */
	public static byte[] teamIds;

	/**
	 * Rows of {itemId, count}. addItem merges by id, and consumeItem drops rows whose count falls
	 * to 0 or below.
	 */
	public static short[][] itemBag;

	public static byte currentChapter;

	/**
	 * Cell width and height in pixels of the icon sheet /sys/s_w11.png (GameData.screen).
	 */
	public static byte baseAnimFrames = 12;

	public static byte defaultAnimFrames = 12;

	/**
	 * Set to 1 for a new game and saved as a byte.
	 */
	public static byte storyPhase = 1;

	/**
	 * refreshTeamFollowers asks for a follower redraw only on frames where frameCounter is a
	 * multiple of this; with 3 that is every third frame.
	 */
	public static byte updateInterval = 3;

	/**
	 * Trail length that computeFollowerSpacing divides among the followers.
	 */
	private static byte followerTrailLength = 20;

	/**
	 * Trail index step between followers. Follower k, counting from 1, stands at trail entry k
	 * times this value.
	 */
	public static byte followerSpacing = 0;

	/**
	 * Starting values of the three bag capacities below.
	 */
	private static short defaultEquipBagCapacity = 80;

	private static short defaultItemBagCapacity = 100;

	private static short defaultMaterialBagCapacity = 100;

	/**
	 * Bag capacities: equipment pieces (countEquipSlots), item kinds (countVisibleItems) and
	 * material kinds (stuffBagSize).
	 */
	static short equipBagCapacity = defaultEquipBagCapacity;

	static short itemBagCapacity = defaultItemBagCapacity;

	static short materialBagCapacity = defaultMaterialBagCapacity;

	/**
	 * Pixel gap of the meridian cursor, which is four gaps wider than a meridian dot.
	 */
	static byte cellGap = 1;

	/**
	 * Thumbnail size passed to captureMapPixels when saving and to drawRGB when listing.
	 */
	private static short recordWidth = 64;

	private static short recordHeight = 64;

	/**
	 * Eight slot labels, one per equipSlots row and per padded role equipment slot.
	 */
	static String[] equipSlotNames = { "武器", "衣服", "帽子", "鞋子", "项链", "戒指", "护手", "腰饰" };

	/**
	 * Counts calls of drawRecordList up to 50 before the selected text starts scrolling or snaps
	 * back.
	 */
	private static short scrollDelay = 10;

	public static String movieStoreName = "XD_BBX_Movie";

	/**
	 * Builds a Combatant for a role id from role.txt and fills it through initRole. A file ending
	 * in ".av" is loaded as a Cloud sheet with its pics folder next to it: "hero.av" loads
	 * "/role/hero.av" with "/role/pics", and "/a/b/hero.av" loads with "/a/b/pics". Any other file
	 * is loaded as an image. Returns null for an unknown id or on any exception.
	 */
	public static Combatant createRole(int roleId, String teamText) {
		Combatant role;

		try {
			short roleIndex = findRoleIndex(roleId);

			if (roleIndex >= 0) {
				String roleFile = roleFiles[roleIndex];

				if (roleFile.toLowerCase().endsWith(".av")) {
					Cloud animation = new Cloud();

					if (roleFile != null && roleFile.indexOf("/") < 0) {
						animation.loadSheet("/role/" + roleFile, "/role/pics");
					} else {
						String folder = roleFile.substring(0, roleFile.lastIndexOf('/') + 1);
						animation.loadSheet(roleFile, folder + "pics");
					}

					role = new Combatant(animation);
				} else {
					String path = roleFile != null && roleFile.indexOf("/") < 0 ? "/role/" + roleFile : roleFile;
					role = new Combatant(ResourceCache.loadImage(path));
				}

				role.setFacing(0);
				// frame carries the role id, and the rest of this class matches roles by frame.
				role.frame = (short) roleId;
				role.displayName = roleNames[roleIndex];
				role.kind = 1;
				// With a null teamText, initRole reads team.txt itself.
				initRole(role, teamText);
			} else {
				role = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			role = null;
		}

		return role;
	}

	/**
	 * Returns a refusal message, "" when the refusal has already been shown through showMessage,
	 * or null when nothing blocks use. null also covers items that are unknown, not held, or not
	 * flagged both equippable and single-target (item.txt column 5). Only targets[0] is checked.
	 */
	public static String checkItemUsable(Combatant[] targets, int itemId) {
		// Makes sure the item arrays exist before findItemIndex and the column lookups.
		loadItemData();

		short itemCount = countItem(itemId);
		short itemIndex = findItemIndex(itemId);

		if (itemIndex >= 0 && itemCount > 0 && itemEquippable[itemIndex] == 1 && itemTargets[itemIndex] == 1) {
			// Index 0 of the effect row is the effect type; for type 5, index 1 is the skill id
			// being taught.
			short effectType = itemEffects[itemIndex][0];

			if (effectType == 5) {
				// Unless SmsShop.unlockedH is set, a skill book fits only the role whose id equals
				// the skill's cost byte. The message is shown here, and the empty string tells the
				// caller it has already been shown.
				if (!SmsShop.unlockedH && Skill.getCostByte(itemEffects[itemIndex][1]) != targets[0].frame) {
					String message = "该技能不是“" + targets[0].displayName + "”所能学习的技能系。";
					GameCanvas.instance.showMessage(message, (byte) 0, 0);

					return "";
				}

				// statValues[3] is current HP throughout this class; zero or below counts as dead.
				if (targets[0].statValues[3] <= 0) {
					return "抱歉，死亡者不可用该技能书";
				}

				if (findSkillIndex(targets[0].auxChildren, itemEffects[itemIndex][1]) >= 0) {
					return "抱歉，此人物已习得该技能";
				}
			} else if (effectType == 4) {
				if (targets[0].statValues[3] > 0) {
					return "抱歉，活人不可用该道具";
				}
			} else if (targets[0].statValues[3] <= 0) {
				return "抱歉，死亡者不可用该道具";
			}
		}

		return null;
	}

	/**
	 * Scans the whole list without stopping, so a duplicated id returns its last index. Returns -1
	 * for ids at or below 0 and before loadSceneData has run.
	 */
	public static short findSceneIndex(int sceneId) {
		short index = -1;

		for (int i = 0; sceneId > 0 && sceneIds != null && i < sceneIds.length; i++) {
			if (sceneIds[i] == sceneId) {
				index = (short) i;
			}
		}

		return index;
	}

	/**
	 * Returns the first index whose skill has this id and skips null entries; -1 when there is
	 * none or the array is null.
	 */
	public static short findSkillIndex(Skill[] skills, int skillId) {
		for (short i = 0; skills != null && i < skills.length; i++) {
			if (skills[i] != null && skills[i].skillId == skillId) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Starts a new game. Tables load first, then the default team is built from team.txt; when
	 * gameSet.txt names no team, role 1 is used alone. Visible members start with statValues[3]
	 * and [5] at totalMaxHpA() and totalMaxMpA(). Bags and money come from team.txt, and the
	 * equipment bag falls back to 8 empty slots. An exception is printed and leaves whatever had
	 * been set so far.
	 */
	public static void loadGameData() {
		try {
			EquipItem.loadData();

			Skill.loadData();

			loadItemData();

			loadMatData();

			Artifact.loadTables();

			// Builds one Artifact per table entry, using the id at the same index.
			if (Artifact.artifactNames != null) {
				artifacts = new Artifact[Artifact.artifactNames.length];

				for (byte i = 0; i < artifacts.length; i++) {
					artifacts[i] = new Artifact(Artifact.artifactIds[i]);
				}
			}

			if (defaultTeamIds == null) {
				defaultTeamIds = new byte[] { 1 };
			}

			currentChapter = 0;

			String teamText = ResourceUtil.loadTextAuto("/bin/team.txt");

			// team[i] is read at the same index as defaultTeamIds[i], so the two line up only
			// while each id adds a new member.
			for (byte i = 0; defaultTeamIds != null && i < defaultTeamIds.length; i++) {
				loadRole(defaultTeamIds[i], teamText);

				if (team != null && team[i] != null && team[i].visible2) {
					team[i].statValues[3] = team[i].totalMaxHpA();
					team[i].statValues[5] = team[i].totalMaxMpA();
					// Each role's section in team.txt runs from "roleN:" to "roleNend", where N is
					// the role id.
					String roleText = ResourceUtil.substringBetween(teamText, "role" + defaultTeamIds[i] + ":", "role" + defaultTeamIds[i] + "end");
					loadRoleBattleInfo(team[i], roleText);
				}
			}

			if (team != null && team[0] != null) {
				team[0].inBattle = true;
			}

			storyPhase = 1;

			itemBag = ResourceUtil.readShortRows(teamText, "itemBag:", "end", "=");

			// Materials are merged through addStuffItem into any stuffBag that already exists,
			// while itemBag above is replaced outright.
			short[][] stuffRows = ResourceUtil.readShortRows(teamText, "stuffBag:", "end", "=");

			if (stuffRows != null) {
				for (int i = 0; i < stuffRows.length; i++) {
					addStuffItem(stuffRows[i][0], stuffRows[i][1]);
				}
			}

			short[][] equipRows = ResourceUtil.readShortRows(teamText, "equipBag:", "end", "=");

			if (equipRows != null) {
				// Each id listed in equipBag becomes a rank 1 EquipItem; ids unknown to the
				// equipment table leave null gaps.
				equipSlots = buildEquipBag(equipRows);
			} else {
				equipSlots = new EquipItem[8][];
			}

			money = ResourceUtil.getIntValue(teamText, "money");

			alchemyExp = 0;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Loads a save slot. Tables load first, then loadFromSlot restores teamIds and roleStates, and
	 * only then is each role built. That order lets initRole find the saved roleStates entry and
	 * reuse its arrays instead of team.txt defaults.
	 */
	public static void loadSaveSlot(byte slotIndex) {
		EquipItem.loadData();
		Skill.loadData();
		loadItemData();
		loadMatData();
		currentChapter = 0;
		loadFromSlot(slotIndex);
		String teamText = ResourceUtil.loadTextAuto("/bin/team.txt");

		// Roles whose ids are already in team are skipped by addRoleToTeam. team[i] is assumed to
		// match teamIds[i].
		for (int i = 0; teamIds != null && i < teamIds.length; i++) {
			loadRole(teamIds[i], teamText);
			String roleText = ResourceUtil.substringBetween(teamText, "role" + teamIds[i] + ":", "role" + teamIds[i] + "end");
			loadRoleBattleInfo(team[i], roleText);
		}

		// A save must contain at least one team member, because team[0] is used directly.
		team[0].inBattle = true;
	}

	/**
	 * Adds count to the first row with this id, or appends a new row. For example, 3 of id 7 added
	 * to [[7,2]] gives [[7,5]], while added to [[5,1]] it gives [[5,1],[7,3]]. Counts are narrowed
	 * to short.
	 */
	public static void addItem(int itemId, int count) {
		if (itemBag != null) {
			boolean found = false;

			for (int i = 0; itemBag != null && i < itemBag.length; i++) {
				if (itemBag[i][0] == itemId) {
					itemBag[i][1] += count;
					found = true;

					break;
				}
			}

			if (!found) {
				short[][] rows = new short[itemBag.length + 1][2];
				System.arraycopy(itemBag, 0, rows, 0, itemBag.length);
				rows[rows.length - 1][0] = (short) itemId;
				rows[rows.length - 1][1] = (short) count;
				itemBag = rows;
			}

			return;
		}

		itemBag = new short[1][2];
		itemBag[0][0] = (short) itemId;
		itemBag[0][1] = (short) count;
	}

	/**
	 * Draws one row per save slot with an optional thumbnail, the slot label, name and level, the
	 * save time and the play time. Only the selected row scrolls.
	 */
	public static void drawRecordList(Graphics g, int selectedIndex, int left, int top, int width) {
		short rowTop = (short) top;
		short thumbWidth = 0;
		short thumbHeight = recordHeight;

		// Three text lines: label with name and level, save time, play time.
		short textHeight = (short) (ResourceUtil.fontHeight * 3);
		short rowHeight;

		if (thumbHeight > textHeight) {
			rowHeight = thumbHeight;
		} else {
			rowHeight = textHeight;
		}

		// 1 when the thumbnail is at least as tall as the three text lines
		int offset = textHeight > thumbHeight ? 0 : 1;

		// Half the height difference centers the shorter block. With fontHeight 16, textHeight is
		// 48; against a 64 pixel thumbnail that gives offsetY 8, so the text starts 8 pixels below
		// the row top while the thumbnail sits at the top.
		byte offsetY = (byte) (Math.abs(textHeight - thumbHeight) >> 1);

		// saveSlotNames must be set; the other per-slot arrays are checked for null before use.
		for (byte i = 0; i < saveSlotNames.length; i++) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();

			String timeText;

			// Before loadRecordInfos has run, only the label is shown.
			if (playTimes != null) {
				timeText = "游戏时间：" + HudRenderer.formatTime(playTimes[i]);
			} else {
				timeText = "游戏时间：";
			}

			short lineLeft = (short) (left + 5);
			short textTop = (short) (offset == 1 ? rowTop + offsetY : rowTop);
			short textLeft = (short) (lineLeft + 5);

			// Draws a separator below every row except the last.
			if (i + 1 != saveSlotNames.length) {
				HudRenderer.drawLineBorder(g, lineLeft, rowTop + rowHeight + 2, GameCanvas.instance.screenWidth - lineLeft * 2);
			}

			// Text clip width; a thumbnail takes its width out of it.
			short clip = (short) (width - left);
			thumbWidth = 0;

			if (recordPixels != null && recordPixels[i] != null) {
				thumbWidth = recordWidth;
				clip = (short) (width - left - thumbWidth);
				short thumbTop = (short) (offset == 1 ? rowTop : rowTop + offsetY);
				g.drawRGB(recordPixels[i], 0, thumbWidth, lineLeft, thumbTop, thumbWidth, thumbHeight, true);

				g.setColor(0xf8f4ee);
				g.drawRect(lineLeft, thumbTop, thumbWidth - 1, thumbHeight - 1);
			}

			// Clips the text to its own column, so that scrolled text cannot draw over the
			// thumbnail. The saved clip is restored afterwards.
			g.setClip(textLeft + thumbWidth, rowTop, clip, rowHeight);

			g.setColor(0xf8f4ee);

			String tips = "记录" + (i + 1) + " :";
			short scroll;

			if (selectedIndex == i) {
				scroll = textScrollOffset;
			} else {
				scroll = 0;
			}

			g.drawString(tips, scroll + thumbWidth + textLeft, textTop, 20);

			// recordInfos[i] holds {saveTime, playerName, levelText}. Name and level follow the
			// label on the first line, the time goes on the second and the play time on the third.
			if (recordInfos != null && recordInfos[i] != null) {
				g.drawString(recordInfos[i][1] + " " + recordInfos[i][2], scroll + thumbWidth + textLeft + ResourceUtil.font.measureText(tips), textTop, 20);

				g.drawString(recordInfos[i][0], scroll + thumbWidth + textLeft, ResourceUtil.fontHeight + textTop, 20);

				g.drawString(timeText, scroll + thumbWidth + textLeft, (ResourceUtil.fontHeight << 1) + textTop, 20);
			}

			g.setClip(clipX, clipY, clipW, clipH);

			if (selectedIndex == i) {
				MenuScreen.drawPanelBorder(g, left, rowTop - 3, width, thumbHeight + 6);

				if (recordInfos != null && recordInfos[i] != null) {
					// The scroll distance uses the widest of the three lines.
					short recordInfosWidth = (short) ResourceUtil.font.measureText(tips + recordInfos[i][1] + " " + recordInfos[i][2]);
					short recordInfosWidth1 = (short) ResourceUtil.font.measureText(recordInfos[i][0]);
					short recordInfosWidth2 = (short) ResourceUtil.font.measureText(timeText);

					if (recordInfosWidth <= recordInfosWidth1) {
						recordInfosWidth = recordInfosWidth1;
					}

					if (recordInfosWidth2 > recordInfosWidth) {
						recordInfosWidth = recordInfosWidth2;
					}

					if (recordInfosWidth <= clip) {
						textScrollOffset = 0;
					}

					// While the text overflows, scrollDelay first counts up to 50, then the offset
					// moves one pixel per call. For example, with a clip of 100 and a widest line
					// of 130, the offset steps from -1 down to -30. There the text fits, and the
					// delay is reset.
					if (textScrollOffset + recordInfosWidth > clip) {
						if (scrollDelay < 50) {
							scrollDelay++;
						} else {
							textScrollOffset--;

							if (textScrollOffset + recordInfosWidth <= clip) {
								scrollDelay = 0;
							}
						}
					} else {
						// Once the end has been reached, the delay counts to 50 again and the
						// offset snaps back to 0, restarting the cycle.
						if (scrollDelay < 50) {
							scrollDelay++;
						} else if (textScrollOffset < 0) {
							textScrollOffset = 0;
							scrollDelay = 0;
						}
					}
				} else {
					textScrollOffset = 0;
				}
			}

			// The next row starts rowHeight plus 4 pixels lower.
			rowTop = (short) (rowHeight + 4 + rowTop);
		}
	}

	/**
	 * Appends a new Skill only if the combatant does not already know the id.
	 */
	public static void addSkill(Combatant combatant, int skillId) {
		if (findSkillIndex(combatant.auxChildren, skillId) < 0) {
			Skill skill = new Skill(skillId);

			Skill[] skills = combatant.auxChildren;
			Skill[] newSkills;

			if (skills == null) {
				newSkills = new Skill[] { skill };
			} else {
				newSkills = new Skill[skills.length + 1];
				System.arraycopy(skills, 0, newSkills, 0, skills.length);
				newSkills[newSkills.length - 1] = skill;
			}

			combatant.auxChildren = newSkills;

			// auxChildren is now a new array, so roleStates must be pointed at it or the saved
			// state would keep the old list.
			syncRoleStates(new Combatant[] { combatant });
		}
	}

	/**
	 * Despite the parameter name, callers pass the role's own section of team.txt. The attack
	 * script falls back to the attackDefault section when no attack section is present.
	 */
	public static void loadRoleBattleInfo(Combatant role, String teamText) {
		if (teamText != null) {
			role.smallBody = ResourceUtil.getValueByKey(teamText, "smallBody");
			role.battleAnimation = ResourceUtil.getValueByKey(teamText, "battleAni");
			role.attackScript = ResourceUtil.substringBetween(teamText, "attack:", "attackEnd");

			if (role.attackScript == null) {
				role.attackScript = ResourceUtil.substringBetween(teamText, "attackDefault:", "attackDefaultEnd");
			}
		}
	}

	/**
	 * A null list leaves the current skills unchanged.
	 */
	private static void setSkills(Combatant role, short[] skillIds) {
		if (skillIds != null) {
			role.auxChildren = new Skill[skillIds.length];

			for (byte i = 0; i < skillIds.length; i++) {
				role.auxChildren[i] = new Skill(skillIds[i]);
			}
		}
	}

	/**
	 * Removes the member with this role id from team and teamIds. team must be non-null.
	 */
	public static void removeRole(short roleId) {
		for (byte i = 0; i < team.length; i++) {
			if (team[i].frame == roleId) {
				// Syncing first keeps the departing role's latest values in roleStates for a later
				// rejoin.
				syncRoleStates(new Combatant[] { team[i] });

				Combatant role = team[i];

				boolean removed = false;

				// Shifts the later members left. For team [A,B,C], removing B gives [A,C,null],
				// and the copy below keeps [A,C]. When the removed member is last, nothing shifts,
				// and the truncation drops it.
				for (byte j = 0; team != null && j < team.length; j++) {
					if (removed) {
						if (j < team.length - 1) {
							team[j] = team[j + 1];
						} else {
							team[j] = null;
						}
					} else {
						if (team[j] == role && j < team.length - 1) {
							team[j] = team[j + 1];
							removed = true;
						}
					}
				}

				Combatant[] remaining = new Combatant[team.length - 1];
				System.arraycopy(team, 0, remaining, 0, team.length - 1);

				team = remaining;

				// The new first member is told to end its turn.
				remaining[0].endTurn();

				for (byte j = 0; j < teamIds.length; j++) {
					if (teamIds[j] == role.frame) {
						teamIds = ResourceUtil.removeByteAt(teamIds, j);

						return;
					}
				}

				return;
			}
		}
	}

	/**
	 * Finds the row for eventId, setting its state or appending {eventId, state} when none exists.
	 */
	public static void setEventState(short eventId, byte state) {
		boolean updated = false;
		byte i = 0;

		for (; eventStates != null && i < eventStates.length; i++) {
			if (eventStates[i][0] == eventId) {
				updated = true;

				break;
			}
		}

		if (updated) {
			eventStates[i][1] = state;
		} else {
			eventStates = ResourceUtil.appendShortRow(eventStates, new short[] { eventId, state });
		}
	}

	/**
	 * The reverse of syncRoleStates: it hands each stored entry's arrays to the team member with
	 * the same id, shared rather than copied. Entries without a member are ignored, and position
	 * is not applied.
	 */
	public static void applyRoleStates(Animation[] states) {
		for (byte i = 0; states != null && i < states.length; i++) {
			for (byte j = 0; team != null && j < team.length; j++) {
				if (team[j].frame == states[i].durationTicks) {
					team[j].statValues = states[i].pointsX;

					team[j].statBonus = states[i].pointsY;

					team[j].auxChildren = states[i].segments;

					team[j].effects = states[i].effects;

					team[j].buffs = states[i].sounds;

					break;
				}
			}
		}
	}

	/**
	 * Stores each role's stat, bonus, skill, equipment and buff arrays in the roleStates entry
	 * whose durationTicks equals the role id. The arrays are assigned, not copied, so a role and
	 * its entry share them and a later change to either shows in both. Current statValues[3] and
	 * [5] are first lowered to totalMaxHpA() and totalMaxMpA() if above. A newly appended entry
	 * also records position and facing, and needs roleId > 0.
	 */
	public static void syncRoleStates(Combatant[] roles) {
		boolean found = false;

		for (byte i = 0; roles != null && i < roles.length; i++) {
			// found is reset for each role, so every role gets its own lookup.
			found = false;

			for (byte j = 0; roleStates != null && j < roleStates.length; j++) {
				if (roleStates[j].durationTicks == roles[i].frame) {
					if (roles[i].statValues[3] > roles[i].totalMaxHpA()) {
						roles[i].statValues[3] = roles[i].totalMaxHpA();
					}

					if (roles[i].statValues[5] > roles[i].totalMaxMpA()) {
						roles[i].statValues[5] = roles[i].totalMaxMpA();
					}

					roleStates[j].pointsX = roles[i].statValues;

					roleStates[j].pointsY = roles[i].statBonus;

					roleStates[j].segments = roles[i].auxChildren;

					roleStates[j].effects = roles[i].effects;

					roleStates[j].sounds = roles[i].buffs;

					found = true;

					break;
				}
			}

			// Roles with an id at or below 0 never get an entry.
			if (!found && roles[i].frame > 0) {

				if (roleStates == null) {
					roleStates = new Animation[1];
				} else {
					Animation[] newRoleStates = new Animation[roleStates.length + 1];

					System.arraycopy(roleStates, 0, newRoleStates, 0, roleStates.length);

					roleStates = newRoleStates;
				}

				roleStates[roleStates.length - 1] = new Animation();

				roleStates[roleStates.length - 1].durationTicks = roles[i].frame;

				if (roles[i].statValues[3] > roles[i].totalMaxHpA()) {
					roles[i].statValues[3] = roles[i].totalMaxHpA();
				}

				if (roles[i].statValues[5] > roles[i].totalMaxMpA()) {
					roles[i].statValues[5] = roles[i].totalMaxMpA();
				}

				roleStates[roleStates.length - 1].pointsX = roles[i].statValues;

				roleStates[roleStates.length - 1].pointsY = roles[i].statBonus;

				roleStates[roleStates.length - 1].segments = roles[i].auxChildren;

				roleStates[roleStates.length - 1].effects = roles[i].effects;

				roleStates[roleStates.length - 1].sounds = roles[i].buffs;

				// Position and facing are recorded only when the entry is created; serializeGame
				// refreshes them for the leader alone.
				roleStates[roleStates.length - 1].startX = roles[i].posX;

				roleStates[roleStates.length - 1].startY = roles[i].posY;

				roleStates[roleStates.length - 1].flags = roles[i].facing;
			}
		}
	}

	/**
	 * True when any artifact whose artifactId equals type is active and has slot equal to
	 * targetId. Every entry is checked.
	 */
	public static boolean isArtifactActive(int targetId, byte type) {
		boolean active;

		if (artifacts != null) {
			byte count = (byte) artifacts.length;
			active = false;

			for (byte i = 0; i < count; i++) {
				if (artifacts[i] != null && artifacts[i].artifactId == type && artifacts[i].active && artifacts[i].slot == targetId) {
					active = true;
				}
			}
		} else {
			active = false;
		}

		return active;
	}

	// mode 0 checks the bag and the team, 1 only the role's equipment, 2 only the bag
	public static boolean hasItemOrEquip(int roleId, int itemId, byte mode) {
		if (mode == 2 || mode == 0) {
			// The bag check walks every row of equipSlots.
			for (int i = 0; equipSlots != null && i < equipSlots.length; i++) {
				for (int j = 0; equipSlots[i] != null && j < equipSlots[i].length; j++) {
					if (equipSlots[i][j].itemId == itemId) {
						return true;
					}
				}
			}
		}

		if (mode == 1 || mode == 0) {
			for (int i = 0; team != null && i < team.length; i++) {
				// A role's worn equipment lives in its effects array; only the member with roleId
				// is checked. A mode other than 0, 1 or 2 returns false.
				if (team[i] != null && team[i].frame == roleId && team[i].effects != null) {
					boolean found = false;
					EquipItem[] roleEquips = team[i].effects;

					for (short slotIndex = 0; roleEquips != null && slotIndex < roleEquips.length; slotIndex++) {
						if (roleEquips[slotIndex] != null && roleEquips[slotIndex].itemId == itemId) {
							found = true;

							break;
						}
					}

					if (found) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Compares by identity, so a different object with the same role id does not count.
	 */
	public static boolean isInTeam(Layer layer) {
		boolean present = false;

		for (byte i = 0; team != null && i < team.length; i++) {
			if (layer == team[i]) {
				present = true;

				break;
			}
		}
		return present;
	}

	/**
	 * Opens an existing store without creating it and returns its first record, or null. A missing
	 * store gives null without printing anything, and the store is always closed in finally.
	 */
	private static byte[] readSaveBytes(String recordStoreName) {
		byte[] data = null;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(recordStoreName, false);

			if (store != null) {
				RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

				if (enumeration.hasNextElement()) {
					data = store.getRecord(enumeration.nextRecordId());
				}
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();

			data = null;
		} catch (RecordStoreNotFoundException e) {
			data = null;
		} catch (RecordStoreException e) {
			e.printStackTrace();

			data = null;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
					store = null;
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}

		if (data == null) {
			return null;
		}

		return data;
	}

	/**
	 * Shifts the later entries left inside the given array, which is changed in place, then
	 * returns a copy one shorter. For example, [a,b,c] at index 0 leaves the input as [b,c,c] and
	 * returns [b,c]. A null or one-element array gives null.
	 */
	public static EquipItem[] removeEquipAt(EquipItem[] equips, int index) {
		EquipItem[] result = null;

		if (equips != null && equips.length != 1) {
			while (index < equips.length - 1) {
				equips[index] = equips[index + 1];

				index++;
			}

			result = new EquipItem[equips.length - 1];
			System.arraycopy(equips, 0, result, 0, equips.length - 1);
		}

		return result;
	}

	/**
	 * Returns a new array one longer with item at the end; a null input gives a one-element array.
	 */
	public static EquipItem[] appendEquip(EquipItem[] equips, EquipItem item) {
		EquipItem[] result;

		if (equips == null) {
			result = new EquipItem[] { item };
		} else {
			result = new EquipItem[equips.length + 1];
			System.arraycopy(equips, 0, result, 0, equips.length);
			result[result.length - 1] = item;
		}

		return result;
	}

	/**
	 * Pairs each id with the rank at the same index; lists of different lengths give null. Ids at
	 * or below 0, or unknown to the equipment table, leave null entries, so every item keeps its
	 * position, which is its slot.
	 */
	private static EquipItem[] buildEquipList(short[] itemIds, byte[] rankValues) {
		EquipItem[] list = null;

		if (itemIds == null) {
			list = null;
		} else if (itemIds.length != rankValues.length) {
			list = null;
		} else {
			list = new EquipItem[itemIds.length];

			for (int i = 0; i < itemIds.length; i++) {
				short equipIndex = EquipItem.findIndex(itemIds[i]);

				if (itemIds[i] > 0 && equipIndex >= 0) {
					list[i] = new EquipItem(itemIds[i], rankValues[i]);
				}
			}
		}

		return list;
	}

	/**
	 * Turns each row of ids into rank 1 EquipItems. Unknown ids leave null entries, and a null row
	 * stays null.
	 */
	private static EquipItem[][] buildEquipBag(short[][] bagRows) {
		EquipItem[][] result = null;

		if (bagRows == null) {
			result = null;
		} else {
			byte count = (byte) bagRows.length;
			result = new EquipItem[count][];

			for (int i = 0; i < count; i++) {
				if (bagRows[i] != null) {
					byte len = (byte) bagRows[i].length;
					result[i] = new EquipItem[len];

					for (int j = 0; j < len; j++) {
						if (EquipItem.findIndex(bagRows[i][j]) >= 0) {
							result[i][j] = new EquipItem(bagRows[i][j], 1);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Reads role.txt into the parallel role arrays: id, name, file and description, tab-separated.
	 * Rows with fewer columns leave the later entries null. emotion.txt and tips.txt are read as
	 * well.
	 */
	public static void loadRoleData() {
		String[][] nameTable = ResourceUtil.readStringTable(ResourceUtil.loadTextAuto("/bin/role.txt"), "role:", "roleEnd", null, "\t");

		if (nameTable != null) {
			roleIds = new short[nameTable.length];
			roleNames = new String[nameTable.length];
			roleFiles = new String[nameTable.length];
			roleDescriptions = new String[nameTable.length];

			for (int i = 0; i < nameTable.length; i++) {
				if (nameTable[i] != null) {
					roleIds[i] = ResourceUtil.parseShort(nameTable[i][0]);

					if (nameTable[i].length > 1) {
						roleNames[i] = nameTable[i][1];
					}

					if (nameTable[i].length > 2) {
						roleFiles[i] = nameTable[i][2];
					}

					if (nameTable[i].length > 3) {
						roleDescriptions[i] = nameTable[i][3];
					}
				}
			}
		}

		emotions = ResourceUtil.readStringRows(ResourceUtil.loadTextAuto("/bin/emotion.txt"), "em:", "emEnd", null);

		tips = ResourceUtil.readSectionValues(ResourceUtil.loadTextAuto("/bin/tips.txt"), "tip:", "end", "=");
	}

	/**
	 * Ceiling division of followerTrailLength by followerCount, which must be above zero. For
	 * example, 20 shared among 3 gives 6 with remainder 2, rounded up to 7.
	 */
	public static void computeFollowerSpacing(byte followerCount) {
		byte spacing = (byte) (followerTrailLength / followerCount);

		if ((byte) (followerTrailLength % followerCount) > 0) {
			spacing++;
		}

		followerSpacing = spacing;
	}

	/**
	 * Drops the whole first row with this id, whatever its count. itemBag must be non-null.
	 */
	public static void removeFromItemBag(int itemId) {
		for (short i = 0; i < itemBag.length; i++) {
			if (itemBag[i][0] == itemId) {
				itemBag = ResourceUtil.removeShortRow(itemBag, i);

				break;
			}
		}
	}

	/**
	 * Same merge-or-append rule as addItem, applied to stuffBag.
	 */
	public static void addStuffItem(int itemId, int count) {
		if (stuffBag != null) {
			boolean found = false;

			for (int i = 0; stuffBag != null && i < stuffBag.length; i++) {
				if (stuffBag[i][0] == itemId) {
					stuffBag[i][1] += count;
					found = true;

					break;
				}
			}

			if (!found) {
				short[][] rows = new short[stuffBag.length + 1][2];
				System.arraycopy(stuffBag, 0, rows, 0, stuffBag.length);
				rows[rows.length - 1][0] = (short) itemId;
				rows[rows.length - 1][1] = (short) count;
				stuffBag = rows;
			}

			return;
		}

		stuffBag = new short[1][2];
		stuffBag[0][0] = (short) itemId;
		stuffBag[0][1] = (short) count;
	}

	/**
	 * A null result from createRole is ignored by addRoleToTeam.
	 */
	private static void loadRole(int roleId, String teamText) {
		addRoleToTeam(createRole(roleId, teamText), teamText);
	}

	/**
	 * Removes a known skill by shifting the later skills left in place and shrinking the array.
	 * Removing the only skill leaves auxChildren null, and roleStates is re-synced because the
	 * array changed.
	 */
	public static void removeSkill(Combatant combatant, int skillId) {
		int skillIndex = findSkillIndex(combatant.auxChildren, skillId);

		if (skillIndex >= 0) {
			Skill[] skills = combatant.auxChildren;
			Skill[] newSkills;

			if (skills != null && skills.length != 1) {
				while (skillIndex < skills.length - 1) {
					skills[skillIndex] = skills[skillIndex + 1];
					skillIndex++;
				}

				newSkills = new Skill[skills.length - 1];
				System.arraycopy(skills, 0, newSkills, 0, skills.length - 1);
			} else {
				newSkills = null;
			}

			combatant.auxChildren = newSkills;

			syncRoleStates(new Combatant[] { combatant });
		}
	}

	/**
	 * Fills a role from its team.txt section. A role without a section is marked hidden and left
	 * without stats. A saved roleStates entry takes priority: its arrays are shared with the role.
	 * Otherwise stats, growth, skills, equipment and nadi nodes come from the section. Exceptions
	 * are printed and leave the role partly filled.
	 */
	public static void initRole(Combatant role, String teamText) {
		try {
			if (teamText == null) {
				teamText = ResourceUtil.loadTextAuto("/bin/team.txt");
			}

			String teamRecord = ResourceUtil.substringBetween(teamText, "role" + role.frame + ":", "role" + role.frame + "end");

			if (teamRecord != null) {
				role.visible2 = true;

				Animation roleState = findRoleState(role.frame);

				if (roleState != null) {
					role.statValues = roleState.pointsX;

					role.statBonus = roleState.pointsY;

					role.auxChildren = roleState.segments;

					role.effects = roleState.effects;

					// Role 1 uses behaviorMode 1, and every other role uses 2.
					if (role.frame == 1) {
						role.behaviorMode = 1;
					} else {
						role.behaviorMode = 2;
					}

					role.buffs = roleState.sounds;
				} else {
					int[] baseValues = ResourceUtil.readIntRecords(teamRecord, "baseInfo:", "end", "=");
					role.statValues = new int[Combatant.statCount];
					// Values missing from baseInfo stay 0 up to Combatant.statCount.
					System.arraycopy(baseValues, 0, role.statValues, 0, baseValues.length);

					int[] growthTable = ResourceUtil.readIntRecords(teamRecord, "lvUPAdd:", "end", "=");
					if (growthTable != null) {
						role.statBonus = new int[Combatant.bonusCount];
						System.arraycopy(growthTable, 0, role.statBonus, 0, growthTable.length);
					}

					setSkills(role, ResourceUtil.parseShortArray(teamRecord, "skill"));

					short[] equipIds = ResourceUtil.readShortTable(teamRecord, "equip:", "end", "=");
					byte[] equipRanks = ResourceUtil.readByteValues(teamRecord, "equipRank:", "end", "=");
					role.effects = buildEquipList(equipIds, equipRanks);

					if (role.frame == 1) {
						role.behaviorMode = 1;
					} else {
						role.behaviorMode = 2;
					}

					// Every role starts with one NadiNode per id in the NadiNode table, each
					// filled from that table.
					NadiNode.loadData();

					if (NadiNode.ids != null) {
						role.buffs = new NadiNode[NadiNode.ids.length];
						for (int i = 0; i < NadiNode.ids.length; i++) {
							role.buffs[i] = new NadiNode(NadiNode.ids[i]);
							role.buffs[i].loadFromTables();
						}
					}
				}

				Skill.loadData();

				for (byte i = 0; Skill.skillNames != null && i < Skill.skillNames.length; i++) {
					short skillId = Skill.skillIds[i];

					short learnInfo = Skill.getLearnCost(skillId);

					byte charId = Skill.getCostByte(skillId);

					// Skills with a learn cost of 0 and a non-zero cost byte are granted when the
					// byte equals this role's id, or for any role while SmsShop.unlockedH is set.
					// addSkill skips skills already known.
					if (learnInfo == 0 && charId != 0 && (role.frame == charId || SmsShop.unlockedH)) {
						addSkill(role, skillId);
					}
				}

				// Equipment is padded to eight slots, one per equipSlotNames entry, keeping
				// existing items in place.
				if (role.effects == null) {
					role.effects = new EquipItem[8];
				} else if (role.effects.length < 8) {
					EquipItem[] padded = new EquipItem[8];

					System.arraycopy(role.effects, 0, padded, 0, role.effects.length);

					role.effects = null;

					role.effects = padded;
				}

				// Ensures roleStates has an entry sharing this role's arrays.
				syncRoleStates(new Combatant[] { role });
			} else {
				role.visible2 = false;

				role.behaviorMode = 2;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Applies an item's effect to each target, then syncs the targets and consumes one unit if the
	 * item is consumable. Returning early skips both, so a refused use costs nothing, though
	 * targets handled earlier in the loop keep their changes. Unknown or unheld items do nothing.
	 */
	public static void useItem(Combatant[] targets, int itemId) {
		loadItemData();

		short itemCount = countItem(itemId);
		short itemIndex = findItemIndex(itemId);

		if (itemIndex >= 0 && itemCount > 0) {
			byte effectType = (byte) itemEffects[itemIndex][0];

			for (byte i = 0; i < targets.length; i++) {
				// Types 1 and 10 restore HP, as a fixed amount or as a percentage of the total.
				if (effectType == 1 || effectType == 10) {
					if (targets[i].statValues[3] <= 0) {
						GameCanvas.instance.setMessage("道具使用无效，死亡者不可用该道具", true, false, 110);

						return;
					}

					int hpRecover = itemEffects[itemIndex][1];

					// Type 10 reads the value as a percentage of totalMaxHpA(). For example, 30
					// with a total of 200 gives 60 before the artifact bonus in healHp.
					if (effectType == 10) {
						hpRecover = targets[i].totalMaxHpA() * itemEffects[itemIndex][1] / 100;
					}

					healHp(targets[i], hpRecover);
				} else if (effectType == 2 || effectType == 11) {
					if (targets[i].statValues[3] <= 0) {
						GameCanvas.instance.setMessage("道具使用无效，死亡者不可用该道具", true, false, 110);
						return;
					}

					int spRecover = itemEffects[itemIndex][1];

					if (effectType == 11) {
						// Type 11 is the same percentage rule applied to totalMaxMpA().
						spRecover = targets[i].totalMaxMpA() * itemEffects[itemIndex][1] / 100;
					}

					restoreSp(targets[i], spRecover);
				} else if (effectType == 3 || effectType == 12) {
					if (targets[i].statValues[3] > 0) {
						short hpRecover = itemEffects[itemIndex][1];
						short spRecover = itemEffects[itemIndex][2];
						int hpRecover2;
						int spRecover2;

						if (effectType == 12) {
							hpRecover2 = targets[i].totalMaxHpA() * itemEffects[itemIndex][1] / 100;
							spRecover2 = targets[i].totalMaxMpA() * itemEffects[itemIndex][2] / 100;
						} else {
							hpRecover2 = hpRecover;
							spRecover2 = spRecover;
						}

						healHp(targets[i], hpRecover2);

						restoreSp(targets[i], spRecover2);
					} else {
						GameCanvas.instance.setMessage("道具使用无效，死亡者不可用该道具", true, false, 110);

						return;
					}
				} else if (effectType == 4) {
					if (targets[i].statValues[3] > 0) {
						GameCanvas.instance.setMessage("道具使用无效，活人不可用该道具", true, false, 110);

						return;
					}

					// Revives to (bonus + item value) percent of totalMaxHpA(), capped at that
					// total. For example, a bonus of 10 and a value of 50 with a total of 200 give
					// 120.
					short recoverRate = Artifact.sumHealBySlot(targets[i].frame);

					targets[i].statValues[3] = (recoverRate + itemEffects[itemIndex][1]) * targets[i].totalMaxHpA() / 100;

					int maxHp = targets[i].totalMaxHpA();

					if (targets[i].statValues[3] > maxHp) {
						targets[i].statValues[3] = maxHp;
					}

					GameCanvas.instance.showText("人物复活", true);
				} else if (effectType == 5) {
					if (targets[i].statValues[3] <= 0 || findSkillIndex(targets[i].auxChildren, itemEffects[itemIndex][1]) >= 0) {
						return;
					}

					short skillIndex = Skill.indexOfSkill(itemEffects[itemIndex][1]);

					if (skillIndex >= 0) {
						addSkill(targets[i], itemEffects[itemIndex][1]);

						GameCanvas.instance.showText("习得“" + Skill.skillNames[skillIndex] + "”", true);
					}
				} else if (effectType == 6) {
					if (targets[i].statValues[3] <= 0) {
						return;
					}

					// Type 6 adds to statValues[27], and type 7 adds to statValues[28].
					short leveUpPoint = itemEffects[itemIndex][1];
					targets[i].statValues[27] += leveUpPoint;
					GameCanvas.instance.showText("加修为" + leveUpPoint, true);
				} else if (effectType == 7) {
					if (targets[i].statValues[3] <= 0) {
						return;
					}

					short addTalentPoint = itemEffects[itemIndex][1];
					targets[i].statValues[28] += addTalentPoint;
					GameCanvas.instance.showText("加技能点" + addTalentPoint, true);
				} else if (effectType == 8) {
					if (targets[i].statValues[3] <= 0) {
						return;
					}

					// Type 8 refunds each nadi node's level times its cost into statValues[27] and
					// zeroes the levels. For example, nodes at level 2 with cost 5 and level 1
					// with cost 3 refund 13.
					int refundedPoints = 0;

					for (byte buffIndex = 0; targets[i].buffs != null && buffIndex < targets[i].buffs.length; buffIndex++) {
						if (targets[i].buffs[buffIndex] != null) {
							refundedPoints += targets[i].buffs[buffIndex].level * targets[i].buffs[buffIndex].cost;
							targets[i].buffs[buffIndex].level = 0;
						}
					}

					targets[i].statValues[27] += refundedPoints;

					GameCanvas.instance.setMessage("洗髓成功，获得" + refundedPoints + "点修为", true, false, 110);
				} else if (effectType == 9) {
					if (targets[i].statValues[3] <= 0) {
						return;
					}

					// Type 9 refunds the sum of skill levels into statValues[28] and resets every
					// skill.
					if (targets[i].auxChildren != null) {
						byte skillCount = (byte) targets[i].auxChildren.length;
						short refundedPoints = 0;

						for (byte skillIndex = 0; skillIndex < skillCount; skillIndex++) {
							if (targets[i].auxChildren[skillIndex] != null) {
								refundedPoints += targets[i].auxChildren[skillIndex].level;
								targets[i].auxChildren[skillIndex].reset();
							}
						}

						targets[i].statValues[28] += refundedPoints;

						GameCanvas.instance.setMessage("洗髓成功，获得" + refundedPoints + "个技能点", true, false, 110);
					}
				}
			}

			// The targets' arrays may be new objects, so roleStates is refreshed before the item
			// is used up.
			syncRoleStates(targets);

			if (itemConsumable[itemIndex] == 1) {
				consumeItem(itemId, 1);
			}
		}
	}

	/**
	 * Loads scene links once, guarded by connections. Each scene id has two sections. For id 12,
	 * "S12A:" to "S12AEnd" fills sceneExitAreas and "S12P:" to "S12PEnd" fills sceneArrivals, both
	 * at that id's index in sceneIds.
	 */
	public static void loadSceneData() {
		if (connections == null) {
			String sceneText = ResourceUtil.loadTextAuto("/bin/sceneChange.txt");
			connections = ResourceUtil.readShortRows(sceneText, "Connect:", "ConnectEnd", "=");
			sceneIds = ResourceUtil.parseShortArray(sceneText, "SceneNum");

			if (sceneIds != null) {
				sceneExitAreas = new short[sceneIds.length][][];
				sceneArrivals = new short[sceneIds.length][][];

				for (short sceneIndex = 0; sceneIndex < sceneIds.length; sceneIndex++) {
					sceneExitAreas[sceneIndex] = ResourceUtil.readShortRows(sceneText, "S" + sceneIds[sceneIndex] + "A:", "S" + sceneIds[sceneIndex] + "AEnd",
							"=");

					sceneArrivals[sceneIndex] = ResourceUtil.readShortRows(sceneText, "S" + sceneIds[sceneIndex] + "P:", "S" + sceneIds[sceneIndex] + "PEnd",
							"=");
				}
			}
		}
	}

	/**
	 * Drops the whole first stuffBag row with this id; stuffBag must be non-null.
	 */
	public static void removeStuffItem(int itemId) {
		for (short i = 0; i < stuffBag.length; i++) {
			if (stuffBag[i][0] == itemId) {
				stuffBag = ResourceUtil.removeShortRow(stuffBag, i);

				break;
			}
		}
	}

	/**
	 * Subtracts count from rows with this id in order, then removes every row whose count is 0 or
	 * below, whatever its id. For example, [[7,2],[7,5]] less 4 becomes [[7,0],[7,3]] and then
	 * [[7,3]]. Asking for more than is held just empties those rows.
	 */
	public static void consumeItem(int itemId, int count) {
		if (itemBag != null) {
			short rowIndex = 0;

			for (; count > 0 && rowIndex < itemBag.length; rowIndex++) {
				if (itemBag[rowIndex][0] == itemId) {
					if (itemBag[rowIndex][1] >= count) {
						itemBag[rowIndex][1] -= count;

						count = 0;
					} else {
						count -= itemBag[rowIndex][1];
						itemBag[rowIndex][1] = 0;
					}
				}
			}

			// Walking backwards keeps the indexes still to be checked valid as rows are removed.
			for (int removeIndex = itemBag.length - 1; removeIndex >= 0; removeIndex--) {
				if (itemBag[removeIndex][1] <= 0) {
					itemBag = ResourceUtil.removeShortRow(itemBag, removeIndex);
				}
			}
		}
	}

	/**
	 * The artifact bonus is a percentage added on top: 100 with a bonus of 20 gives 120. Integer
	 * division drops fractions, so 9 with a bonus of 10 gets nothing extra (9 * 10 / 100 = 0). The
	 * result is capped at totalMaxHpA(). The floating text appears only while menuView has no
	 * battleScene.
	 */
	private static void healHp(Combatant combatant, int healAmount) {
		// sumHealBySlot is the artifact bonus percentage for this role id.
		int totalHp = Artifact.sumHealBySlot(combatant.frame) * healAmount / 100 + healAmount;
		combatant.statValues[3] += totalHp;

		int maxHp = combatant.totalMaxHpA();

		if (combatant.statValues[3] > maxHp) {
			combatant.statValues[3] = maxHp;
		}

		if (GameCanvas.instance.menuView != null && GameCanvas.instance.menuView.battleScene == null) {
			GameCanvas.instance.showText(Combatant.statNames[0] + "+" + totalHp, true);
		}
	}

	/**
	 * Appends the role only if no member already has its id; a null role is ignored. The leader's
	 * trail is created on first use; later calls rebuild it for the new team size. All followers are then
	 * placed on the trail, and teamIds gains the id once.
	 */
	public static void addRoleToTeam(Combatant role, String teamText) {
		if (role != null) {
			try {
				boolean inTeam = false;

				for (byte i = 0; team != null && i < team.length; i++) {
					if (team[i].frame == role.frame) {
						inTeam = true;

						break;
					}
				}

				if (!inTeam) {
					if (team == null) {
						team = new Combatant[1];
					} else {
						Combatant[] grownTeam = new Combatant[team.length + 1];

						System.arraycopy(team, 0, grownTeam, 0, team.length);

						team = grownTeam;
					}

					team[team.length - 1] = role;
				}

				// A role built by createRole already has stats; this covers roles handed in
				// without them.
				if (role.statValues == null) {
					initRole(role, teamText);
				}

				role.resetState();
				role.visible = true;

				// Followers are placed on the leader's trail, so the trail must exist before
				// refreshTeamFollowers.
				if (team[0].trail == null) {
					team[0].buildTrail();
				} else {
					team[0].buildSmoothTrail();
				}

				refreshTeamFollowers();

				if (!ResourceUtil.containsByte(teamIds, role.frame)) {
					teamIds = ResourceUtil.appendByte(teamIds, role.frame);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Returns the first index with this item id; -1 for ids at or below 0 or before loadItemData.
	 */
	public static short findItemIndex(int itemId) {
		short index = -1;

		for (int i = 0; itemId > 0 && itemIds != null && i < itemIds.length; i++) {
			if (itemIds[i] == itemId) {
				index = (short) i;

				break;
			}
		}

		return index;
	}

	/**
	 * Reads gameSet.txt and scene.txt once per game. The guard is sceneNames, which resetGameState
	 * nulls. Scene columns in order: code, name, kind, map file, object map file, weather, battle
	 * map and music.
	 */
	public static void loadGameSettings() {
		if (sceneNames == null) {
			String settingsText = ResourceUtil.loadTextAuto("/bin/gameSet.txt");
			defaultScene = ResourceUtil.parseShortArray(settingsText, "default");
			defaultChapter = ResourceUtil.getByteValue(settingsText, "defaultChapter");
			defaultAutoEvent = ResourceUtil.getByteValue(settingsText, "defaultAutoEvent");
			defaultTeamIds = ResourceUtil.readByteArrayByKey(settingsText, "defaultTeamIds");
			inBattleMusic = ResourceUtil.getValueByKey(settingsText, "inbattle");
			winMusic = ResourceUtil.getValueByKey(settingsText, "win");
			loseMusic = ResourceUtil.getValueByKey(settingsText, "lose");
			musicPaths = ResourceUtil.readSectionLines(settingsText, "music:", "end", "\t", null);
			battleMaps = ResourceUtil.readStringTable(settingsText, "battleMap:", "end", null, "\t");
			liveBackScene = ResourceUtil.getShortValue(settingsText, "liveBackScene");
			liveBackPos = ResourceUtil.getByteValue(settingsText, "liveBackPos");
			debugEnemyCount = ResourceUtil.getByteValue(settingsText, "debugEnemyCount");
			bodyChanges = ResourceUtil.readStringTable(settingsText, "changeBody:", "end", null, "\t");

			sceneTable = ResourceUtil.readStringTable(ResourceUtil.loadTextAuto("/bin/scene.txt"), "data:", "dataEnd", null, "\t");

			if (sceneTable != null) {
				sceneObjectMapFiles = new String[sceneTable.length];

				for (int i = 0; i < sceneTable.length; i++) {
					// The appended scene arrays grow one row at a time in row order, so index i
					// matches sceneTable row i.
					sceneCodes = ResourceUtil.appendShort(sceneCodes, ResourceUtil.parseInt(sceneTable[i][0]));
					sceneNames = ResourceUtil.appendString(sceneNames, sceneTable[i][1]);
					sceneKinds = ResourceUtil.appendInt(sceneKinds, ResourceUtil.parseInt(sceneTable[i][2]));
					sceneMapFiles = ResourceUtil.appendString(sceneMapFiles, sceneTable[i][3]);

					if (!sceneTable[i][4].equals("-1") && !sceneTable[i][4].equals("0")) {
						sceneObjectMapFiles[i] = sceneTable[i][4];
					}

					// Column 6 is read only when battleMaps exists and column 7 only when
					// musicPaths exists. sceneBattleMaps and sceneMusic therefore line up with
					// sceneTable rows only if every row has more than 5 columns.
					if (sceneTable[i].length > 5) {
						sceneWeathers = ResourceUtil.appendByte(sceneWeathers, ResourceUtil.parseByte(sceneTable[i][5]));

						if (battleMaps != null) {
							sceneBattleMaps = ResourceUtil.appendByte(sceneBattleMaps, ResourceUtil.parseByte(sceneTable[i][6]));
						}

						if (musicPaths != null) {
							sceneMusic = ResourceUtil.appendByte(sceneMusic, ResourceUtil.parseByte(sceneTable[i][7]));
						}
					}
				}
			}
		}
	}

	/**
	 * Same rules as consumeItem, applied to stuffBag.
	 */
	public static void consumeStuffItem(int itemId, int count) {
		if (stuffBag != null) {
			short rowIndex = 0;

			for (; count > 0 && rowIndex < stuffBag.length; rowIndex++) {
				if (stuffBag[rowIndex][0] == itemId) {
					if (stuffBag[rowIndex][1] >= count) {
						stuffBag[rowIndex][1] -= count;

						count = 0;
					} else {
						count -= stuffBag[rowIndex][1];
						stuffBag[rowIndex][1] = 0;
					}
				}
			}

			for (int removeIndex = stuffBag.length - 1; removeIndex >= 0; removeIndex--) {
				if (stuffBag[removeIndex][1] <= 0) {
					stuffBag = ResourceUtil.removeShortRow(stuffBag, removeIndex);
				}
			}
		}
	}

	/**
	 * Same rules as healHp, applied to statValues[5] and capped at totalMaxMpA().
	 */
	private static void restoreSp(Combatant combatant, int restoreAmount) {
		int totalSp = Artifact.sumHealBySlot(combatant.frame) * restoreAmount / 100 + restoreAmount;
		combatant.statValues[5] += totalSp;

		int maxSp = combatant.totalMaxMpA();

		if (combatant.statValues[5] > maxSp) {
			combatant.statValues[5] = maxSp;
		}

		if (GameCanvas.instance.menuView != null && GameCanvas.instance.menuView.battleScene == null) {
			GameCanvas.instance.showText(Combatant.statNames[1] + "+" + totalSp, true);
		}
	}

	/**
	 * Loads mat.txt on first use, then returns the first index with this id, or -1 for ids at or
	 * below 0.
	 */
	public static short findMatIndex(int matId) {
		int index = -1;

		if (matIds == null) {
			loadMatData();
		}

		for (short i = 0; matId > 0 && matIds != null && i < matIds.length; i++) {
			if (matIds[i] == matId) {
				index = i;

				break;
			}
		}

		return (short) index;
	}

	/**
	 * Loads item.txt once. After that every item array is parallel and indexed through
	 * findItemIndex. Columns in order: id, icon pair, type, effects, targets, battle use, equippable,
	 * consumable, price, icon and description, with the name second. A table without rows leaves
	 * itemNames null, so the file is read again on the next call.
	 */
	public static void loadItemData() {
		if (itemNames == null) {
			String itemText = ResourceUtil.loadTextAuto("/bin/item.txt");
			String[][] itemRows = ResourceUtil.readStringTable(itemText, "item:", "end", null, "\t");

			// Read on every load attempt, even when the table has no rows.
			itemDefaultAni = ResourceUtil.substringBetween(itemText, "itemDefaultAni:", "itemDefaultAniEnd");

			for (int i = 0; itemRows != null && i < itemRows.length; i++) {
				itemIds = ResourceUtil.appendShort(itemIds, ResourceUtil.parseShort(itemRows[i][0]));

				itemNames = ResourceUtil.appendString(itemNames, itemRows[i][1]);

				itemIcons = ResourceUtil.appendByteRow(itemIcons, ResourceUtil.getByteArrayValue(itemRows[i][2], ","));

				itemTypes = ResourceUtil.appendByte(itemTypes, ResourceUtil.parseByte(itemRows[i][3]));

				itemEffects = ResourceUtil.appendShortRow(itemEffects, ResourceUtil.getShortArrayValue(itemRows[i][4], ","));

				itemTargets = ResourceUtil.appendByte(itemTargets, ResourceUtil.parseByte(itemRows[i][5]));

				itemBattleUsable = ResourceUtil.appendByte(itemBattleUsable, ResourceUtil.parseByte(itemRows[i][6]));

				itemEquippable = ResourceUtil.appendByte(itemEquippable, ResourceUtil.parseByte(itemRows[i][7]));

				itemConsumable = ResourceUtil.appendByte(itemConsumable, ResourceUtil.parseByte(itemRows[i][8]));

				itemPrices = ResourceUtil.appendShort(itemPrices, ResourceUtil.parseShort(itemRows[i][9]));

				itemIconIds = ResourceUtil.appendShort(itemIconIds, ResourceUtil.parseShort(itemRows[i][10]));

				itemDescriptions = ResourceUtil.appendString(itemDescriptions, itemRows[i][11]);
			}
		}
	}

	/**
	 * Adds a new EquipItem to the bag row given by its table tier minus one, so tier 1 goes to row
	 * 0. A missing bag is created with eight empty rows, and ids unknown to the equipment table
	 * are ignored.
	 */
	public static void equipItem(int itemId, int rank) {
		EquipItem.loadData();
		short itemIndex = EquipItem.findIndex(itemId);

		if (itemIndex >= 0) {
			if (equipSlots == null) {
				equipSlots = new EquipItem[8][];
			}

			EquipItem equip = new EquipItem(itemId, rank);
			equipSlots[EquipItem.tiers[itemIndex] - 1] = appendEquip(equipSlots[EquipItem.tiers[itemIndex] - 1], equip);
		}
	}

	/**
	 * Sums every row with this id, narrowed to short; 0 when none match or the bag is null.
	 */
	public static short countItem(int itemId) {
		short count = 0;

		for (short i = 0; itemBag != null && i < itemBag.length; i++) {
			if (itemBag[i] != null && itemBag[i][0] == itemId) {
				count = (short) (count + itemBag[i][1]);
			}
		}

		return count;
	}

	/**
	 * Reads mat.txt once into the parallel material arrays; matNames is the guard.
	 */
	public static void loadMatData() {
		if (matNames == null) {
			String matText = ResourceUtil.loadTextAuto("/bin/mat.txt");

			String[][] matRows = ResourceUtil.readStringTable(matText, "mat:", "end", null, "\t");

			for (short i = 0; (matRows != null) && (i < matRows.length); i++) {
				matIds = ResourceUtil.appendShort(matIds, ResourceUtil.parseShort(matRows[i][0]));
				matNames = ResourceUtil.appendString(matNames, matRows[i][1]);
				matIcons = ResourceUtil.appendByteRow(matIcons, ResourceUtil.getByteArrayValue(matRows[i][2], ","));
				matTypeCodes = ResourceUtil.appendByte(matTypeCodes, ResourceUtil.parseByte(matRows[i][3]));
				matQualities = ResourceUtil.appendByte(matQualities, ResourceUtil.parseByte(matRows[i][4]));
				matTypes = ResourceUtil.appendShort(matTypes, ResourceUtil.parseShort(matRows[i][5]));
				matSkills = ResourceUtil.appendShort(matSkills, ResourceUtil.parseShort(matRows[i][6]));
				matPaths = ResourceUtil.appendString(matPaths, matRows[i][7]);
			}
		}
	}

	/**
	 * Loads the item and material tables that bag lists are built from. Both loaders run only
	 * once, so calling this before every list costs nothing.
	 */
	public static void refreshInventory() {
		loadItemData();
		loadMatData();
	}

	/**
	 * Counts bag entries with this id across all rows, skipping null gaps.
	 */
	public static int countEquipped(int itemId) {
		int count = 0;

		for (int i = 0; equipSlots != null && i < equipSlots.length; i++) {
			for (int j = 0; equipSlots[i] != null && j < equipSlots[i].length; j++) {
				if (equipSlots[i][j] != null && equipSlots[i][j].itemId == itemId) {
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * Returns the members among the first three of team whose visible2 is set, in order, or null
	 * when there are none. For example, if member 1 is hidden, members 0 and 2 are returned.
	 */
	public static Combatant[] getActiveTeam() {
		Vector activeTeamVector = new Vector();
		Combatant[] addInTeam;

		byte i = 0;

		for (; i < 3 && i < team.length; i++) {
			if (team[i].visible2) {
				activeTeamVector.addElement(team[i]);
			}
		}

		if (activeTeamVector.size() > 0) {
			addInTeam = new Combatant[activeTeamVector.size()];

			activeTeamVector.copyInto(addInTeam);
		} else {
			addInTeam = null;
		}

		return addInTeam;
	}

	public static short countStuffItem(int itemId) {
		short count = 0;

		for (short i = 0; stuffBag != null && i < stuffBag.length; i++) {
			if (stuffBag[i] != null && stuffBag[i][0] == itemId) {
				count = (short) (count + stuffBag[i][1]);
			}
		}

		return count;
	}

	/**
	 * Places each follower on the leader's trail, spaced followerSpacing entries apart. With
	 * spacing 7, the second member takes trail entry 7 and the third entry 14. The trail must have
	 * more than (team size minus 1) times spacing entries.
	 */
	public static void refreshTeamFollowers() {
		short[][] trail = team[0].trail;
		int slot = 0;

		for (byte i = 0; trail != null && team != null && i < team.length; i++) {
			if (i != 0) {
				team[i].posX = trail[(slot + 1) * followerSpacing][0];

				team[i].posY = trail[(slot + 1) * followerSpacing][1];

				team[i].setFacing(trail[(slot + 1) * followerSpacing][2]);

				if (GameCanvas.instance != null && GameCanvas.instance.frameCounter % updateInterval == 0) {
					team[i].requestRedraw(true);
				}

				slot++;
			}
		}
	}

	/**
	 * Clears progress before a new game or a load. Nulling sceneNames makes the next
	 * loadGameSettings reread gameSet.txt and scene.txt. Item, role, skill and mat tables are
	 * kept, except that role.txt is reread when roles were renamed.
	 */
	public static void resetGameState() {
		// loadFromSlot writes renamed names into roleNames, so role.txt is read again to restore
		// the originals.
		if (roleRenames != null) {
			loadRoleData();
		}

		roleRenames = null;

		totalPlayTime = 0;

		flagIds = null;

		questIds = null;

		switchIds = null;

		unlockedIds = null;

		variableIds = null;

		counterIds = null;

		teamIds = null;

		team = null;

		itemBag = null;

		money = 0;

		alchemyExp = 0;

		roleStates = null;

		stuffBag = null;

		takenQuests = null;

		hintIds = null;

		equipSlots = null;

		sceneCodes = null;

		sceneNames = null;

		sceneKinds = null;

		sceneMapFiles = null;

		sceneObjectMapFiles = null;

		sceneWeathers = null;

		sceneBattleMaps = null;

		sceneMusic = null;

		pendingArrival = null;

		pendingAutoEvent = 0;

		defaultChapter = 0;

		defaultAutoEvent = 0;

		defaultScene = null;

		// -1 marks no track as playing.
		MapScene.playingTrack = -1;

		eventStates = null;

		SmsShop.swordLevel = 0;

		if (MapScene.flightEnabled) {
			SmsShop.swordLevel = 0;

			MapScene.flightEnabled = false;
		}

		MapScene.showSmsHint = true;
	}

	/**
	 * Ignores ids at or below 0 and ids already present.
	 */
	public static void addUnlockedId(int unlockedId) {
		if (unlockedId > 0 && !ResourceUtil.containsInt(unlockedIds, unlockedId)) {
			unlockedIds = ResourceUtil.appendInt(unlockedIds, unlockedId);
		}
	}

	/**
	 * Sums row lengths, so null gaps left by unknown ids are counted too.
	 */
	public static short countEquipSlots() {
		short count = 0;

		for (int i = 0; equipSlots != null && i < equipSlots.length; i++) {
			if (equipSlots[i] != null) {
				count += equipSlots[i].length;
			}
		}

		return count;
	}

	/**
	 * Only positive ids that are present are removed.
	 */
	public static void removeUnlockedId(int unlockedId) {
		if (unlockedId > 0 && ResourceUtil.containsInt(unlockedIds, unlockedId)) {
			unlockedIds = ResourceUtil.removeInt(unlockedIds, unlockedId);
		}
	}

	// Counts bag entries whose item type is not 4
	public static short countVisibleItems() {
		int count = 0;

		for (short i = 0; itemBag != null && i < itemBag.length; i++) {
			short itemIndex = findItemIndex(itemBag[i][0]);

			// The value compared with 4 is column 3 of item.txt, held in itemTypes. Ids unknown
			// to the item table are not counted.
			if (itemIndex >= 0 && itemTypes[itemIndex] != 4) {
				count++;
			}
		}

		return (short) count;
	}

	public static boolean isUnlocked(int unlockedId) {
		return ResourceUtil.containsInt(unlockedIds, unlockedId);
	}

	public static short stuffBagSize() {
		return stuffBag != null ? (short) stuffBag.length : (short) 0;
	}

	/**
	 * Returns the first index with this role id; -1 for ids at or below 0 or before loadRoleData.
	 */
	public static short findRoleIndex(int roleId) {
		int index = -1;

		for (short i = 0; roleId > 0 && roleIds != null && i < roleIds.length; i++) {
			if (roleIds[i] == roleId) {
				index = i;

				break;
			}
		}

		return (short) index;
	}

	/**
	 * Returns the first index in sceneCodes; -1 for codes at or below 0 or before
	 * loadGameSettings.
	 */
	public static short findSceneCodeIndex(int sceneCode) {
		int index = -1;

		for (short i = 0; sceneCode > 0 && sceneCodes != null && i < sceneCodes.length; i++) {
			if (sceneCodes[i] == sceneCode) {
				index = i;

				break;
			}
		}

		return (short) index;
	}

	/**
	 * Allocates fresh per-slot arrays and reads each slot's header. readSaveSlotInfo fills
	 * playTimes and recordPixels as it goes, and slots without a readable store get null info.
	 */
	public static void loadRecordInfos() {
		recordInfos = new String[saveSlotNames.length][];
		playTimes = new long[saveSlotNames.length];
		recordPixels = new int[saveSlotNames.length][];

		for (int i = 0; i < saveSlotNames.length; i++) {
			recordInfos[i] = readSaveSlotInfo(i);
		}
	}

	/**
	 * Returns the first entry whose durationTicks equals the role id, or null.
	 */
	public static Animation findRoleState(int roleId) {
		Animation result = null;
		for (byte i = 0; roleStates != null && i < roleStates.length; i++) {
			if (roleStates[i] != null && roleStates[i].durationTicks == roleId) {
				result = roleStates[i];
				break;
			}
		}

		return result;
	}

	/**
	 * Writes the save body. loadFromSlot reads it back in exactly this order, so any field added
	 * or moved here must be changed there at the same place.
	 */
	private static byte[] serializeGame() throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		DataOutputStream dos = new DataOutputStream(output);

		dos.writeByte(storyPhase);

		// Written as a byte, so only the low 8 bits of currentSceneCode survive a save and load.
		dos.writeByte(currentSceneCode);

		// The progress byte is written as 0 when music is off.
		dos.writeByte(GameSettings.playMusic ? 1 : 0);

		dos.writeByte(GameSettings.playMusic ? GameSettings.maxProgress : 0);

		int count = 0;

		if (flagIds != null) {
			count = flagIds.length;
		}

		// Each id list is a short count followed by its entries; an empty or null list writes a
		// count of 0.
		dos.writeShort(count);

		if (count > 0) {
			for (int i = 0; i < flagIds.length; i++) {
				dos.writeShort(flagIds[i]);
			}
		}

		count = 0;

		if (hintIds != null) {
			count = hintIds.length;
		}

		dos.writeShort(count);

		if (count > 0) {
			for (int i = 0; i < hintIds.length; i++) {
				dos.writeShort(hintIds[i]);
			}
		}

		count = 0;

		if (questIds != null) {
			count = questIds.length;
		}

		dos.writeShort(count);

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				dos.writeShort(questIds[i]);
			}
		}

		count = 0;

		if (switchIds != null) {
			count = switchIds.length;
		}

		dos.writeShort(count);

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				dos.writeShort(switchIds[i]);
			}
		}

		count = 0;

		if (unlockedIds != null) {
			count = unlockedIds.length;
		}

		dos.writeShort(count);

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				dos.writeInt(unlockedIds[i]);
			}
		}

		count = 0;

		if (variableIds != null) {
			count = variableIds.length;
		}

		dos.writeShort(count);

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				dos.writeShort(variableIds[i]);
			}
		}

		count = 0;

		if (counterIds != null) {
			count = counterIds.length;
		}

		dos.writeShort(count);

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				dos.writeShort(counterIds[i]);
			}
		}

		// Quests write their own block; readQuests reads it at the same point.
		Quest.writeQuests(dos);

		// teamIds must be non-null: a byte count, then the raw id bytes.
		dos.writeByte(teamIds.length);
		dos.write(teamIds);
		count = 0;

		if (itemBag != null) {
			count = itemBag.length;
		}

		dos.writeShort(count);

		if (count > 0) {
			for (short i = 0; i < itemBag.length; i++) {
				dos.writeShort(itemBag[i][0]);
				dos.writeShort(itemBag[i][1]);
			}
		}

		count = 0;

		if (stuffBag != null) {
			count = stuffBag.length;
		}

		dos.writeShort(count);

		if (count > 0) {
			for (short i = 0; i < stuffBag.length; i++) {
				dos.writeShort(stuffBag[i][0]);
				dos.writeShort(stuffBag[i][1]);
			}
		}

		// Exactly eight equipment rows. Each entry is an id; a positive id is followed by three
		// bytes, 22 shorts and a boolean, 50 bytes in all with the id.
		for (int i = 0; i < 8; i++) {
			count = 0;

			if (equipSlots[i] != null) {
				count = equipSlots[i].length;
			}

			dos.writeShort(count);

			if (count > 0) {
				for (int j = 0; j < count; j++) {
					short itemId = equipSlots[i][j].itemId;

					dos.writeShort(itemId);

					if (itemId > 0) {
						dos.writeByte(equipSlots[i][j].quality);

						dos.writeByte(equipSlots[i][j].enhanceLevel);

						dos.writeByte(equipSlots[i][j].marker);

						dos.writeShort(equipSlots[i][j].baseAttack);

						dos.writeShort(equipSlots[i][j].enhanceAttack);

						dos.writeShort(equipSlots[i][j].enhanceDefense);

						dos.writeShort(equipSlots[i][j].enhanceHp);

						dos.writeShort(equipSlots[i][j].enhanceMp);

						dos.writeShort(equipSlots[i][j].critBonus);

						dos.writeShort(equipSlots[i][j].dodgeBonus);

						dos.writeShort(equipSlots[i][j].hitBonus);

						dos.writeShort(equipSlots[i][j].blockBonus);

						dos.writeShort(equipSlots[i][j].baseHp);

						dos.writeShort(equipSlots[i][j].baseMp);

						dos.writeShort(equipSlots[i][j].magicBonus);

						dos.writeShort(equipSlots[i][j].speedBonus);

						dos.writeShort(equipSlots[i][j].luckBonus);

						dos.writeShort(equipSlots[i][j].bonusStatOne);

						dos.writeShort(equipSlots[i][j].bonusStatTwo);

						dos.writeShort(equipSlots[i][j].bonusStatThree);

						dos.writeShort(equipSlots[i][j].bonusStatFour);

						dos.writeShort(equipSlots[i][j].rareStatOne);

						dos.writeShort(equipSlots[i][j].rareStatTwo);

						dos.writeShort(equipSlots[i][j].rareStatThree);

						dos.writeShort(equipSlots[i][j].rareStatFour);

						dos.writeBoolean(equipSlots[i][j].showRequirements);
					}
				}
			}
		}

		// The replacement also changes the live money value, not only the saved one.
		if (money < 0) {
			money = 99999;
		}

		dos.writeInt(money);

		dos.writeBoolean(MapScene.showSmsHint);

		dos.writeBoolean(MapScene.flightEnabled);

		dos.writeByte(SmsShop.swordLevel);

		dos.writeShort(alchemyExp);

		// Role states: a byte count, then per role its id as a byte, stats, bonuses, skills,
		// equipment, nadi nodes and position.
		dos.writeByte(roleStates != null ? roleStates.length : 0);

		for (int i = 0; roleStates != null && i < roleStates.length; i++) {
			dos.writeByte(roleStates[i].durationTicks);

			dos.writeByte(roleStates[i].pointsX.length);

			for (int j = 0; j < roleStates[i].pointsX.length; j++) {
				dos.writeInt(roleStates[i].pointsX[j]);
			}

			dos.writeByte(roleStates[i].pointsY.length);

			for (int j = 0; j < roleStates[i].pointsY.length; j++) {
				dos.writeInt(roleStates[i].pointsY[j]);
			}

			count = 0;
			if (roleStates[i].segments != null) {
				count = roleStates[i].segments.length;
			}

			dos.writeByte(count);

			// Each Skill writes its own state; Skill.readState reads it back.
			if (count > 0) {
				for (int j = 0; j < roleStates[i].segments.length; j++) {
					roleStates[i].segments[j].writeState(dos);
				}
			}

			count = 0;

			if (roleStates[i].effects != null) {
				count = roleStates[i].effects.length;
			}

			// Worn equipment uses a short count, and a null slot is written as id 0, so padded
			// slots survive the round trip.
			dos.writeShort(count);

			if (count > 0) {
				for (int j = 0; j < roleStates[i].effects.length; j++) {
					short itemId;

					if (roleStates[i].effects[j] != null) {
						itemId = roleStates[i].effects[j].itemId;
					} else {
						itemId = 0;
					}

					dos.writeShort(itemId);

					if (itemId > 0) {
						dos.writeByte(roleStates[i].effects[j].quality);

						dos.writeByte(roleStates[i].effects[j].enhanceLevel);

						dos.writeByte(roleStates[i].effects[j].marker);

						dos.writeShort(roleStates[i].effects[j].baseAttack);

						dos.writeShort(roleStates[i].effects[j].enhanceAttack);

						dos.writeShort(roleStates[i].effects[j].enhanceDefense);

						dos.writeShort(roleStates[i].effects[j].enhanceHp);

						dos.writeShort(roleStates[i].effects[j].enhanceMp);

						dos.writeShort(roleStates[i].effects[j].critBonus);

						dos.writeShort(roleStates[i].effects[j].dodgeBonus);

						dos.writeShort(roleStates[i].effects[j].hitBonus);

						dos.writeShort(roleStates[i].effects[j].blockBonus);

						dos.writeShort(roleStates[i].effects[j].baseHp);

						dos.writeShort(roleStates[i].effects[j].baseMp);

						dos.writeShort(roleStates[i].effects[j].magicBonus);

						dos.writeShort(roleStates[i].effects[j].speedBonus);

						dos.writeShort(roleStates[i].effects[j].luckBonus);

						dos.writeShort(roleStates[i].effects[j].bonusStatOne);

						dos.writeShort(roleStates[i].effects[j].bonusStatTwo);

						dos.writeShort(roleStates[i].effects[j].bonusStatThree);

						dos.writeShort(roleStates[i].effects[j].bonusStatFour);

						dos.writeShort(roleStates[i].effects[j].rareStatOne);

						dos.writeShort(roleStates[i].effects[j].rareStatTwo);

						dos.writeShort(roleStates[i].effects[j].rareStatThree);

						dos.writeShort(roleStates[i].effects[j].rareStatFour);

						dos.writeBoolean(roleStates[i].effects[j].showRequirements);
					}
				}
			}

			count = 0;

			if (roleStates[i].sounds != null) {
				count = roleStates[i].sounds.length;
			}

			dos.writeShort(count);

			// Each nadi node is saved as id and level only; loading rebuilds the rest from the
			// tables.
			if (count > 0) {
				for (byte j = 0; j < roleStates[i].sounds.length; j++) {
					dos.writeShort(roleStates[i].sounds[j].id);
					dos.writeShort(roleStates[i].sounds[j].level);
				}
			}

			// Only the leader's position is refreshed from live values; other roles keep the
			// position recorded when their entry was created.
			if (roleStates[i].durationTicks == team[0].frame) {
				roleStates[i].startX = team[0].posX;
				roleStates[i].startY = team[0].posY;
				roleStates[i].flags = team[0].facing;
			}

			dos.writeShort(roleStates[i].startX);

			dos.writeShort(roleStates[i].startY);

			dos.writeByte(roleStates[i].flags);
		}

		dos.writeShort(liveBackScene);

		dos.writeByte(liveBackPos);

		count = 0;

		if (roleRenames != null) {
			count = roleRenames.length;
		}

		dos.writeShort(count);

		// Renames are pairs of UTF strings: role id text and new name.
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				dos.writeUTF(roleRenames[i][0]);
				dos.writeUTF(roleRenames[i][1]);
			}
		}

		// Artifacts write their own block, read back by Artifact.loadArtifacts.
		Artifact.saveArtifacts(dos);

		dos.writeBoolean(MapScene.flying);

		dos.writeBoolean(MapScene.highFlight);

		count = 0;

		if (eventStates != null) {
			count = eventStates.length;
		}

		dos.writeShort(count);

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				dos.writeShort(eventStates[i][0]);
				dos.writeShort(eventStates[i][1]);
			}
		}

		return output.toByteArray();
	}

	/**
	 * Returns the first bag entry with this uid, or null.
	 */
	public static EquipItem findEquipByUid(int uid) {
		for (int i = 0; equipSlots != null && i < equipSlots.length; i++) {
			for (int j = 0; equipSlots[i] != null && j < equipSlots[i].length; j++) {
				if (equipSlots[i][j] != null && equipSlots[i][j].uid == uid) {
					return equipSlots[i][j];
				}
			}
		}

		return null;
	}

	/**
	 * Names the slot stores "XD_BBX_Chit1", "XD_BBX_Chit2" and so on, one per slot. A count at or
	 * below 0 leaves the names unchanged.
	 */
	public static void initSaveSlots(int slotCount) {
		if (slotCount > 0) {
			saveSlotNames = new String[slotCount];

			for (int i = 0; i < saveSlotNames.length; i++) {
				saveSlotNames[i] = "XD_BBX_Chit" + (i + 1);
			}
		}
	}

	public static void saveToSlot(int slotIndex) {
		try {
			RenreLixMidlet.instance2.nowMillis = System.currentTimeMillis();
			// Adds the time since lastInputTime, then resets lastInputTime below so the same span
			// is not counted twice.
			totalPlayTime = Math.abs(RenreLixMidlet.instance2.nowMillis - RenreLixMidlet.instance2.lastInputTime) + totalPlayTime;
			playTimes[slotIndex] = totalPlayTime;
			RenreLixMidlet.instance2.lastInputTime = System.currentTimeMillis();

			if (recordPixels == null) {
				recordPixels = new int[saveSlotNames.length][];
			}

			recordPixels[slotIndex] = GameCanvas.instance.menuView.captureMapPixels(recordWidth, recordHeight, GameCanvas.instance.menuView.mapId);

			// Calendar field indices: 1 year, 2 month, 5 day, 11 hour, 12 minute, 13 second
			TimeSource time = TimeSource.create();
			int year = time.getField(1);
			int month = time.getField(2) + 1;
			int day = time.getField(5);
			int hour = time.getField(11);
			int minute = time.getField(12);
			int second = time.getField(13);
			// Fields are not zero-padded, so minute 5 shows as "5" rather than "05".
			String saveTime = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;

			// The body is built before the store is touched, so an exception while serializing
			// leaves the slot unchanged.
			byte[] saveData = serializeGame();

			ByteArrayOutputStream output = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(output);

			// Header order: UTF time, long play time, int pixel count and pixels, UTF name, UTF
			// level; the body follows. readSaveSlotInfo reads only this header, and loadFromSlot
			// skips it.
			dos.writeUTF(saveTime);

			dos.writeLong(totalPlayTime);

			if (recordPixels[slotIndex] != null) {
				dos.writeInt(recordPixels[slotIndex].length);

				for (int i = 0; i < recordPixels[slotIndex].length; i++) {
					dos.writeInt(recordPixels[slotIndex][i]);
				}
			} else {
				dos.writeInt(0);
			}

			String playerName = team[0].displayName;
			dos.writeUTF(playerName);

			String levelText = "LV " + team[0].statValues[0];

			dos.writeUTF(levelText);

			dos.write(saveData);

			saveData = output.toByteArray();

			String storeName = saveSlotNames[slotIndex];

			RecordStore store = null;

			// Creating, deleting and recreating the store leaves it empty, so the slot holds only
			// the record added next, which readers take as the first record.
			try {
				store = RecordStore.openRecordStore(storeName, true);
				store.closeRecordStore();

				RecordStore.deleteRecordStore(storeName);

				store = RecordStore.openRecordStore(storeName, true);
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreNotFoundException e) {
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}

			// Failures here are printed, and recordInfos below is updated either way.
			try {
				store.addRecord(saveData, 0, saveData.length);
				store.closeRecordStore();
				store = null;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (store != null) {
						store.closeRecordStore();

						store = null;
					}
				} catch (RecordStoreNotOpenException e) {
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}

			// Updates the cached list row so the menu shows the new save without a reread.
			if (recordInfos == null) {
				recordInfos = new String[saveSlotNames.length][];
				recordInfos[slotIndex] = new String[] { saveTime, playerName, levelText };
			} else {
				recordInfos[slotIndex] = new String[] { saveTime, playerName, levelText };
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans every row and returns the last whose column 0 parses to this id, or -1.
	 */
	public static byte findBodyChangeIndex(int smallBodyId) {
		int flag = -1;
		for (byte i = 0; smallBodyId > 0 && bodyChanges != null && i < bodyChanges.length; i++) {
			if (ResourceUtil.parseByte(bodyChanges[i][0]) == smallBodyId) {
				flag = i;
			}
		}

		return (byte) flag;
	}

	/**
	 * Reads only a slot's header and returns {saveTime, playerName, levelText}, or null for a
	 * missing or unreadable store. As side effects it fills playTimes and recordPixels for the
	 * slot, so both arrays must already be allocated.
	 */
	private static String[] readSaveSlotInfo(int slotIndex) {
		byte[] data = null;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(saveSlotNames[slotIndex], false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

			if (enumeration.hasNextElement()) {
				data = store.getRecord(enumeration.nextRecordId());
			}

			if (data != null) {
				ByteArrayInputStream input = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(input);

				String saveTime = dis.readUTF();

				playTimes[slotIndex] = dis.readLong();

				int pixelLength = dis.readInt();

				if (pixelLength > 0) {
					recordPixels[slotIndex] = new int[pixelLength];

					for (int i = 0; i < recordPixels[slotIndex].length; i++) {
						recordPixels[slotIndex][i] = dis.readInt();
					}
				}

				String playerName = dis.readUTF();

				String levelText = dis.readUTF();

				String[] info = new String[] { saveTime, playerName, levelText };

				return info;
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
					store = null;
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Restores state from a slot's save body. A zero count does not assign its field, so an
	 * earlier value survives unless it was cleared before the load.
	 */
	private static boolean loadFromSlot(int slotIndex) {
		boolean result;

		try {
			byte[] data = readSaveBytes(saveSlotNames[slotIndex]);

			if (data != null) {
				try {
					ByteArrayInputStream input = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(input);

					dis.readUTF();

					totalPlayTime = dis.readLong();

					// The thumbnail is read and thrown away only to move the stream past it.
					int pixelCount = dis.readInt();

					if (pixelCount > 0) {
						int[] pixels = new int[pixelCount];

						for (int i1 = 0; i1 < pixels.length; i1++) {
							pixels[i1] = dis.readInt();
						}
					}

					dis.readUTF();
					dis.readUTF();

					storyPhase = dis.readByte();

					currentSceneCode = (short) dis.readByte();

					GameSettings.playMusic = dis.readByte() == 1;
					GameSettings.maxProgress = dis.readByte();
					short count = dis.readShort();

					if (count > 0) {
						flagIds = new short[count];
						for (int i1 = 0; i1 < count; i1++) {
							flagIds[i1] = dis.readShort();
						}
					}

					count = dis.readShort();

					if (count > 0) {
						hintIds = new short[count];
						for (int i1 = 0; i1 < count; i1++) {
							hintIds[i1] = dis.readShort();
						}
					}

					count = dis.readShort();
					if (count > 0) {
						questIds = new short[count];
						for (int i1 = 0; i1 < count; i1++) {
							questIds[i1] = dis.readShort();
						}
					}

					count = dis.readShort();
					if (count > 0) {
						switchIds = new short[count];
						for (int i1 = 0; i1 < count; i1++) {
							switchIds[i1] = dis.readShort();
						}
					}

					count = dis.readShort();
					if (count > 0) {
						unlockedIds = new int[count];
						for (int i1 = 0; i1 < count; i1++) {
							unlockedIds[i1] = dis.readInt();
						}
					}

					count = dis.readShort();
					if (count > 0) {
						variableIds = new short[count];
						for (int i1 = 0; i1 < count; i1++) {
							variableIds[i1] = dis.readShort();
						}
					}

					count = dis.readShort();
					if (count > 0) {
						counterIds = new short[count];
						for (int i1 = 0; i1 < count; i1++) {
							counterIds[i1] = dis.readShort();
						}
					}

					Quest.readQuests(dis);

					byte teamCount = dis.readByte();

					if (teamCount > 0) {
						teamIds = new byte[teamCount];
						for (byte i1 = 0; i1 < teamIds.length; i1++) {
							teamIds[i1] = dis.readByte();
						}
					}

					count = dis.readShort();

					if (count > 0) {
						itemBag = new short[count][2];

						for (short i1 = 0; i1 < itemBag.length; i1++) {
							itemBag[i1][0] = dis.readShort();
							itemBag[i1][1] = dis.readShort();
						}
					}
					count = dis.readShort();

					if (count > 0) {
						stuffBag = new short[count][2];

						for (short i1 = 0; i1 < stuffBag.length; i1++) {
							stuffBag[i1][0] = dis.readShort();
							stuffBag[i1][1] = dis.readShort();
						}
					}

					// Equipment rows mirror serializeGame: eight rows, and id 0 leaves a null
					// entry.
					equipSlots = new EquipItem[8][];

					for (int i1 = 0; i1 < 8; i1++) {
						count = dis.readShort();

						if (count > 0) {
							equipSlots[i1] = new EquipItem[count];

							for (int j = 0; j < count; j++) {
								short itemId = dis.readShort();

								short index = EquipItem.findIndex(itemId);

								if (itemId > 0 && index >= 0) {
									equipSlots[i1][j] = new EquipItem(itemId);

									equipSlots[i1][j].quality = dis.readByte();

									equipSlots[i1][j].enhanceLevel = dis.readByte();

									equipSlots[i1][j].marker = dis.readByte();

									equipSlots[i1][j].baseAttack = dis.readShort();

									equipSlots[i1][j].enhanceAttack = dis.readShort();

									equipSlots[i1][j].enhanceDefense = dis.readShort();

									equipSlots[i1][j].enhanceHp = dis.readShort();

									equipSlots[i1][j].enhanceMp = dis.readShort();

									equipSlots[i1][j].critBonus = dis.readShort();

									equipSlots[i1][j].dodgeBonus = dis.readShort();

									equipSlots[i1][j].hitBonus = dis.readShort();

									equipSlots[i1][j].blockBonus = dis.readShort();

									equipSlots[i1][j].baseHp = dis.readShort();

									equipSlots[i1][j].baseMp = dis.readShort();

									equipSlots[i1][j].magicBonus = dis.readShort();

									equipSlots[i1][j].speedBonus = dis.readShort();

									equipSlots[i1][j].luckBonus = dis.readShort();

									equipSlots[i1][j].bonusStatOne = dis.readShort();

									equipSlots[i1][j].bonusStatTwo = dis.readShort();

									equipSlots[i1][j].bonusStatThree = dis.readShort();

									equipSlots[i1][j].bonusStatFour = dis.readShort();

									equipSlots[i1][j].rareStatOne = dis.readShort();

									equipSlots[i1][j].rareStatTwo = dis.readShort();

									equipSlots[i1][j].rareStatThree = dis.readShort();

									equipSlots[i1][j].rareStatFour = dis.readShort();

									equipSlots[i1][j].showRequirements = dis.readBoolean();
								}
							}
						}
					}
					money = dis.readInt();

					if (money < 0) {
						money = 99999;
					}

					MapScene.showSmsHint = dis.readBoolean();

					MapScene.flightEnabled = dis.readBoolean();

					SmsShop.swordLevel = dis.readByte();

					// With flight enabled, swordLevel is forced to 2 whatever was saved.
					if (MapScene.flightEnabled) {
						SmsShop.swordLevel = 2;
					}

					alchemyExp = dis.readShort();

					byte roleStateCount = dis.readByte();

					if (roleStateCount > 0) {
						roleStates = new Animation[roleStateCount];

						for (int i1 = 0; roleStates != null && i1 < roleStates.length; i1++) {
							roleStates[i1] = new Animation();

							// The role id is read as a byte, matching the write.
							roleStates[i1].durationTicks = (short) dis.readByte();

							byte valueCount = dis.readByte();

							if (valueCount > 0) {
								roleStates[i1].pointsX = new int[valueCount];

								for (int j = 0; j < valueCount; j++) {
									roleStates[i1].pointsX[j] = dis.readInt();
								}
							}

							valueCount = dis.readByte();

							if (valueCount > 0) {
								roleStates[i1].pointsY = new int[valueCount];

								for (int j = 0; j < valueCount; j++) {
									roleStates[i1].pointsY[j] = dis.readInt();
								}
							}

							valueCount = dis.readByte();

							if (valueCount > 0) {
								roleStates[i1].segments = new Skill[valueCount];

								for (int j = 0; j < roleStates[i1].segments.length; j++) {
									roleStates[i1].segments[j] = new Skill();
									roleStates[i1].segments[j].readState(dis);
								}
							}

							// Worn equipment keeps its slot positions; id 0 restores a null slot.
							count = dis.readShort();
							if (count > 0) {
								roleStates[i1].effects = new EquipItem[count];

								for (int j = 0; j < roleStates[i1].effects.length; j++) {
									short itemId = dis.readShort();

									short index = EquipItem.findIndex(itemId);

									if (itemId > 0 && index >= 0) {
										roleStates[i1].effects[j] = new EquipItem(itemId);

										roleStates[i1].effects[j].quality = dis.readByte();

										roleStates[i1].effects[j].enhanceLevel = dis.readByte();

										roleStates[i1].effects[j].marker = dis.readByte();

										roleStates[i1].effects[j].baseAttack = dis.readShort();

										roleStates[i1].effects[j].enhanceAttack = dis.readShort();

										roleStates[i1].effects[j].enhanceDefense = dis.readShort();

										roleStates[i1].effects[j].enhanceHp = dis.readShort();

										roleStates[i1].effects[j].enhanceMp = dis.readShort();

										roleStates[i1].effects[j].critBonus = dis.readShort();

										roleStates[i1].effects[j].dodgeBonus = dis.readShort();

										roleStates[i1].effects[j].hitBonus = dis.readShort();

										roleStates[i1].effects[j].blockBonus = dis.readShort();

										roleStates[i1].effects[j].baseHp = dis.readShort();

										roleStates[i1].effects[j].baseMp = dis.readShort();

										roleStates[i1].effects[j].magicBonus = dis.readShort();

										roleStates[i1].effects[j].speedBonus = dis.readShort();

										roleStates[i1].effects[j].luckBonus = dis.readShort();

										roleStates[i1].effects[j].bonusStatOne = dis.readShort();

										roleStates[i1].effects[j].bonusStatTwo = dis.readShort();

										roleStates[i1].effects[j].bonusStatThree = dis.readShort();

										roleStates[i1].effects[j].bonusStatFour = dis.readShort();

										roleStates[i1].effects[j].rareStatOne = dis.readShort();

										roleStates[i1].effects[j].rareStatTwo = dis.readShort();

										roleStates[i1].effects[j].rareStatThree = dis.readShort();

										roleStates[i1].effects[j].rareStatFour = dis.readShort();

										roleStates[i1].effects[j].showRequirements = dis.readBoolean();
									}
								}
							}

							count = dis.readShort();

							if (count > 0) {
								roleStates[i1].sounds = new NadiNode[count];

								for (byte j = 0; j < roleStates[i1].sounds.length; j++) {
									short buffId = dis.readShort();

									roleStates[i1].sounds[j] = new NadiNode(buffId);
									// Only the level comes from the save; loadFromTables fills the
									// rest from the nadi tables.
									roleStates[i1].sounds[j].level = dis.readShort();

									roleStates[i1].sounds[j].loadFromTables();
								}
							}

							roleStates[i1].startX = dis.readShort();

							roleStates[i1].startY = dis.readShort();

							roleStates[i1].flags = dis.readByte();
						}
					}
					liveBackScene = dis.readShort();

					liveBackPos = dis.readByte();

					count = dis.readShort();
					if (count > 0) {
						roleRenames = new String[count][];
						for (short i1 = 0; i1 < count; i1++) {
							roleRenames[i1] = new String[2];

							roleRenames[i1][0] = dis.readUTF();

							roleRenames[i1][1] = dis.readUTF();

							// Applies each rename to roleNames for the role id it names.
							short index = findRoleIndex(ResourceUtil.parseShort(roleRenames[i1][0]));

							if (index >= 0) {
								roleNames[index] = roleRenames[i1][1];
							}
						}
					}

					Artifact.loadArtifacts(dis);

					MapScene.flying = dis.readBoolean();

					MapScene.highFlight = dis.readBoolean();

					count = dis.readShort();

					if (count > 0) {
						eventStates = new short[count][];

						for (short i1 = 0; i1 < count; i1++) {
							eventStates[i1] = new short[2];

							eventStates[i1][0] = dis.readShort();

							eventStates[i1][1] = dis.readShort();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				loaded = true;
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e1) {
			e1.printStackTrace();

			result = false;
		}

		return result;
	}
}
