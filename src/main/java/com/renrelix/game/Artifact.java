/*
 * Keeps the player's owned artifacts and the shared per-id data they draw on. loadTables fills
 * parallel static arrays from a text resource once, and findTableIndex turns an artifact id into
 * the row index those arrays share. Each instance stores level, spirit, active flag and slot. It
 * derives its bonus fields from its row's effect records and its level, first in applyLevelEffects
 * and again on each successful levelUp. The static sum and query methods scan GameData.artifacts
 * and count only non-null active entries, while loadArtifacts and saveArtifacts move the same five
 * persisted fields through a data stream.
 */
package com.renrelix.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One owned artifact with its level, spirit, active flag and slot. The static tables from
 * /bin/artifacts.txt hold names, texts, effect records and costs per id. Owned artifacts are kept
 * in GameData.artifacts.
 */
public class Artifact {

	/**
	 * Parallel tables filled by loadTables; index i of each belongs to the artifact whose id is
	 * artifactIds[i].
	 */
	public static short[] artifactIds;
	public static String[] artifactNames;
	public static String[] imagePaths;
	/**
	 * Per row, a list of effect records whose first two values are type and base; a row stays null
	 * when its effect column reads -1 or 0, which gives that artifact no bonuses and no level
	 * lines in drawInfo.
	 */
	public static short[][][] artifactEffects;
	public static short[][] artifactCosts;
	public static byte startLevel = 1;
	/**
	 * Cap checked by levelUp; drawInfo switches to its single max-level line once level reaches
	 * it.
	 */
	static byte maxLevel = 10;
	/**
	 * How many artifacts one hero may carry; the menu lays out two artifact images per hero.
	 */
	static byte maxPerHero = 2;
	private static String[] artifactTips;

	/**
	 * Persisted state, written and read in this order by saveArtifacts and loadArtifacts. The
	 * bonus fields below are not saved; they are rebuilt from id and level.
	 */
	short artifactId;
	byte level;
	short spirit;
	/**
	 * Only active artifacts count in the static sums, in hasIdentify and in ownedIdsBySlot.
	 */
	boolean active;
	byte slot;
	/**
	 * Derived bonuses, each set to an effect record's base value plus a level term by
	 * applyLevelEffects or levelUp.
	 */
	public short attackPercent;
	public short hpBonus;
	public short mpBonus;
	public short defenseBonus;
	public short agilityBonus;
	public short speedBonus;
	private short recoverPct;
	private short reviveRate;
	private short lootRate;
	private short critBonus;
	private short regenBonus;
	private short dropRate;
	private short healPower;
	private short skillCostReduce;
	/**
	 * Set by a type-15 record and never cleared in this class.
	 */
	private boolean canIdentify;

	/**
	 * Builds a fresh level-0 artifact, so its bonuses equal the table base values. loadTables runs
	 * first so the id lookup in applyLevelEffects can find its row.
	 */
	public Artifact(int artifactId) {
		loadTables();
		this.level = 0;
		this.artifactId = (short) artifactId;
		EquipItem.nextUid();
		applyLevelEffects();
	}

	/**
	 * Blank instance for loadArtifacts: artifactId stays 0, which findTableIndex never matches, so
	 * no bonuses are set until the caller fills the fields and calls applyLevelEffects.
	 */
	public Artifact() {
		loadTables();
		this.level = 0;
		EquipItem.nextUid();
	}

	/**
	 * The record layout must match saveArtifacts: a count byte, then for each artifact an id
	 * short, level byte, spirit short, active boolean and slot byte. A count of zero or less
	 * leaves GameData.artifacts unchanged. Read errors are only printed, so a short stream leaves the
	 * later entries null.
	 */
	public static void loadArtifacts(DataInputStream r) {
		try {
			byte count = r.readByte();
			if (count > 0) {
				// Replaces the whole array, so artifacts held before the load are dropped.
				GameData.artifacts = new Artifact[count];
				for (byte i = 0; i < count; i = (byte) (i + 1)) {
					GameData.artifacts[i] = new Artifact();
					GameData.artifacts[i].artifactId = r.readShort();
					GameData.artifacts[i].level = r.readByte();
					GameData.artifacts[i].spirit = r.readShort();
					GameData.artifacts[i].active = r.readBoolean();
					GameData.artifacts[i].slot = r.readByte();
					// Bonus fields are not in the stream, so they are rebuilt here from the loaded
					// id and level.
					GameData.artifacts[i].applyLevelEffects();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the count of non-null entries, then their records in array order, so null gaps
	 * vanish: an array [A, null, B] saves as count 2 and loads back as [A, B].
	 */
	public static void saveArtifacts(DataOutputStream w) {
		try {
			// Length and counter are bytes, matching the single count byte the format stores.
			byte len = (byte) (GameData.artifacts != null ? GameData.artifacts.length : 0);
			byte count = 0;
			for (byte i = 0; i < len; i = (byte) (i + 1)) {
				if (GameData.artifacts[i] != null) {
					count = (byte) (count + 1);
				}
			}
			w.writeByte(count);
			if (count > 0) {
				for (byte i = 0; i < len; i = (byte) (i + 1)) {
					if (GameData.artifacts[i] != null) {
						w.writeShort(GameData.artifacts[i].artifactId);
						w.writeByte(GameData.artifacts[i].level);
						w.writeShort(GameData.artifacts[i].spirit);
						w.writeBoolean(GameData.artifacts[i].active);
						w.writeByte(GameData.artifacts[i].slot);
					}
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Collects the ids of active artifacts in the given slot, in array order, through
	 * ResourceUtil.appendByte. Returns null, not an empty array, when nothing matches or
	 * GameData.artifacts is null.
	 */
	public static byte[] ownedIdsBySlot(int slot) {
		byte len = (byte) (GameData.artifacts != null ? GameData.artifacts.length : 0);
		byte[] ids = null;
		for (byte i = 0; i < len; i = (byte) (i + 1)) {
			if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == slot) {
				ids = ResourceUtil.appendByte(ids, GameData.artifacts[i].artifactId);
			}
		}
		return ids;
	}

	/**
	 * Totals reviveRate of active artifacts in the given slot, 0 when none match. The running
	 * total is cast to short each step, so a sum above 32767 wraps to a negative value.
	 */
	public static short sumReviveRate(int slot) {
		short total = 0;
		if (GameData.artifacts != null) {
			byte len = (byte) GameData.artifacts.length;
			for (byte i = 0; i < len; i = (byte) (i + 1)) {
				if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == slot) {
					total = (short) (total + GameData.artifacts[i].reviveRate);
				}
			}
		}
		return total;
	}

	/**
	 * Parsed only once: the artifactNames check skips the work on later calls. Each tab-separated
	 * row holds id, name, image path, tip, effect records and costs, and every table shares the
	 * row index.
	 */
	public static void loadTables() {
		try {
			if (artifactNames == null) {
				String text = ResourceUtil.loadTextAuto("/bin/artifacts.txt");
				String[][] rs = ResourceUtil.readStringTable(text, "artifacts:", "end", null, "\t");
				// Allocated to the row count up front because effect rows are stored by index
				// rather than appended, leaving null entries for rows without effects.
				if (rs != null)
					artifactEffects = new short[rs.length][][];
				for (int i = 0; rs != null && i < rs.length; i++) {
					artifactIds = ResourceUtil.appendShort(artifactIds, ResourceUtil.parseShort(rs[i][0]));
					artifactNames = ResourceUtil.appendString(artifactNames, rs[i][1]);
					imagePaths = ResourceUtil.appendString(imagePaths, rs[i][2]);
					artifactTips = ResourceUtil.appendString(artifactTips, rs[i][3]);
					// A value of -1 or 0 means no effects; any other text is split with '|' and
					// ',' into the row's effect records.
					if (!rs[i][4].equals("-1") && !rs[i][4].equals("0")) {
						artifactEffects[i] = ResourceUtil.parseShortRows(rs[i][4], "|", ",");
					}
					artifactCosts = ResourceUtil.appendShortRow(artifactCosts, ResourceUtil.getShortArrayValue(rs[i][5], ","));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Totals lootRate over every active artifact regardless of slot; 0 when there are none.
	 */
	public static short sumLootRate() {
		short total = 0;
		if (GameData.artifacts != null) {
			byte len = (byte) GameData.artifacts.length;
			for (byte i = 0; i < len; i = (byte) (i + 1)) {
				if (GameData.artifacts[i] != null && GameData.artifacts[i].active) {
					total = (short) (total + GameData.artifacts[i].lootRate);
				}
			}
		}
		return total;
	}

	/**
	 * Same slot-filtered scan as sumReviveRate, over regenBonus.
	 */
	public static short sumRegenBySlot(int slot) {
		short total = 0;
		if (GameData.artifacts != null) {
			byte len = (byte) GameData.artifacts.length;
			for (byte i = 0; i < len; i = (byte) (i + 1)) {
				if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == slot) {
					total = (short) (total + GameData.artifacts[i].regenBonus);
				}
			}
		}
		return total;
	}

	/**
	 * Like sumLootRate, totals dropRate across all slots.
	 */
	public static short sumDropRate() {
		short total = 0;
		if (GameData.artifacts != null) {
			byte len = (byte) GameData.artifacts.length;
			for (byte i = 0; i < len; i = (byte) (i + 1)) {
				if (GameData.artifacts[i] != null && GameData.artifacts[i].active) {
					total = (short) (total + GameData.artifacts[i].dropRate);
				}
			}
		}
		return total;
	}

	/**
	 * Totals recoverPct of active artifacts in the slot.
	 */
	public static short sumRecoverBySlot(int slot) {
		short total = 0;
		if (GameData.artifacts != null) {
			byte len = (byte) GameData.artifacts.length;
			for (byte i = 0; i < len; i = (byte) (i + 1)) {
				if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == slot) {
					total = (short) (total + GameData.artifacts[i].recoverPct);
				}
			}
		}
		return total;
	}

	/**
	 * Totals skillCostReduce of active artifacts in the slot.
	 */
	public static short sumSkillCostReduce(int slot) {
		short total = 0;
		if (GameData.artifacts != null) {
			byte len = (byte) GameData.artifacts.length;
			for (byte i = 0; i < len; i = (byte) (i + 1)) {
				if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == slot) {
					total = (short) (total + GameData.artifacts[i].skillCostReduce);
				}
			}
		}
		return total;
	}

	/**
	 * True as soon as one active artifact has canIdentify; inactive ones are ignored even when
	 * they carry the flag.
	 */
	public static boolean hasIdentify() {
		if (GameData.artifacts != null) {
			byte len = (byte) GameData.artifacts.length;
			for (byte i = 0; i < len; i = (byte) (i + 1)) {
				if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].canIdentify) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Totals critBonus of active artifacts in the slot.
	 */
	public static short sumCritBonus(int slot) {
		short total = 0;
		if (GameData.artifacts != null) {
			byte len = (byte) GameData.artifacts.length;
			for (byte i = 0; i < len; i = (byte) (i + 1)) {
				if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == slot) {
					total = (short) (total + GameData.artifacts[i].critBonus);
				}
			}
		}
		return total;
	}

	/**
	 * Each listed bonus is recomputed from its table base plus a level term, so repeated calls do
	 * not stack. Types absent from the artifact's records keep their current value, which is 0 on
	 * a fresh instance. For example, type 2 with base 30 at level 3 gives hpBonus 30 + 3*10 =
	 * 60.
	 */
	private void applyLevelEffects() {
		short[][] effects = null;
		if (artifactEffects != null) {
			// A missing table or unknown id leaves effects null, so no field changes.
			short artIdx = findTableIndex(artifactId);
			if (artIdx >= 0) {
				effects = artifactEffects[artIdx];
			}
		}
		for (int i = 0; effects != null && i < effects.length; i++) {
			// Level terms by type: 1, 7, 8, 12 and 13 add level*2; 2 and 3 add level*10; 5 and 9
			// add level*5; 4, 6, 10, 11 and 14 add level; 15 only sets canIdentify. Other types
			// are ignored.
			byte type = (byte) effects[i][0];
			if (type == 1) {
				attackPercent = (short) (effects[i][1] + (level << 1));
			} else if (type == 2) {
				hpBonus = (short) (effects[i][1] + level * 10);
			} else if (type == 3) {
				mpBonus = (short) (effects[i][1] + level * 10);
			} else if (type == 4) {
				recoverPct = (short) (effects[i][1] + level);
			} else if (type == 5) {
				defenseBonus = (short) (effects[i][1] + level * 5);
			} else if (type == 6) {
				agilityBonus = (short) (effects[i][1] + level);
			} else if (type == 7) {
				reviveRate = (short) (effects[i][1] + (level << 1));
			} else if (type == 8) {
				lootRate = (short) (effects[i][1] + (level << 1));
			} else if (type == 9) {
				speedBonus = (short) (effects[i][1] + level * 5);
			} else if (type == 10) {
				critBonus = (short) (effects[i][1] + level);
			} else if (type == 11) {
				regenBonus = (short) (effects[i][1] + level);
			} else if (type == 12) {
				dropRate = (short) (effects[i][1] + (level << 1));
			} else if (type == 13) {
				healPower = (short) (effects[i][1] + (level << 1));
			} else if (type == 14) {
				skillCostReduce = (short) (effects[i][1] + level);
			} else if (type == 15) {
				canIdentify = true;
			}
		}
	}

	/**
	 * Spirit needed to reach the next level: level 0 needs 10, level 3 needs 40, level 9 needs
	 * 100.
	 */
	private short nextLevelCost() {
		return (short) ((level + 1) * 10);
	}

	/**
	 * Totals healPower of active artifacts in the slot.
	 */
	public static short sumHealBySlot(int slot) {
		short total = 0;
		if (GameData.artifacts != null) {
			byte len = (byte) GameData.artifacts.length;
			for (byte i = 0; i < len; i = (byte) (i + 1)) {
				if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == slot) {
					total = (short) (total + GameData.artifacts[i].healPower);
				}
			}
		}
		return total;
	}

	/**
	 * Linear search where the first matching row wins. Loads the tables on first use and returns
	 * -1 for ids of 0 or less, for unknown ids, or when the tables did not load.
	 */
	public static short findTableIndex(int artifactId) {
		if (artifactIds == null) {
			loadTables();
		}
		short result = -1;
		for (byte i = 0; artifactId > 0 && artifactIds != null && i < artifactIds.length; i = (byte) (i + 1)) {
			if (artifactIds[i] == artifactId) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Appends lines to the panel in this order: name, level lines, one line per effect record,
	 * tip. Effect lines print the current bonus fields, not table values, so they reflect the
	 * level only after applyLevelEffects or levelUp has run.
	 */
	public final void drawInfo(TextFlowPanel panel) {
		short idx = findTableIndex(artifactId);
		if (idx >= 0) {
			panel.setText(artifactNames[idx], null, 0x8E0808);
		}
		short[][] effects;
		if (artifactEffects != null && idx >= 0) {
			effects = artifactEffects[idx];
		} else {
			effects = null;
		}
		if (effects != null) {
			// At the cap only the level is shown; below it the spirit held and nextLevelCost are
			// listed too, e.g. level 4 with 25 spirit shows a cost of 50.
			if (level >= maxLevel) {
				panel.setText("已达顶级：" + level + "级", null, 0x373737);
			} else {
				panel.setText("等级：" + level, null, 0x373737);
				panel.setText("当前灵力点：" + spirit, null, 0x373737);
				panel.setText("升级需灵力点：" + nextLevelCost(), null, 0x373737);
			}
			// Lines follow the record order of the row; a record whose type is not listed here
			// adds no line.
			for (int i = 0; i < effects.length; i++) {
				byte type = (byte) effects[i][0];
				if (type == 1) {
					panel.setText("+ " + attackPercent + "% 基础" + Combatant.statNames[2], null, 0x373737);
				} else if (type == 2) {
					panel.setText("+ " + Combatant.statNames[0] + hpBonus, null, 0x373737);
				} else if (type == 3) {
					panel.setText("+ " + Combatant.statNames[1] + mpBonus, null, 0x373737);
				} else if (type == 4) {
					panel.setText("每回合回复" + Combatant.statNames[1] + recoverPct + " %", null, 0x373737);
				} else if (type == 5) {
					panel.setText("+ " + Combatant.statNames[3] + defenseBonus, null, 0x373737);
				} else if (type == 6) {
					panel.setText("+ " + Combatant.statNames[5] + agilityBonus, null, 0x373737);
				} else if (type == 7) {
					panel.setText("+ " + reviveRate + "% 复活率", null, 0x373737);
				} else if (type == 8) {
					panel.setText("+ 掉钱和经验 " + lootRate + "%", null, 0x373737);
				} else if (type == 9) {
					panel.setText("+ " + speedBonus + "战斗出手" + Combatant.statNames[4], null, 0x373737);
				} else if (type == 10) {
					panel.setText("+ " + critBonus + Combatant.statNames[6], null, 0x373737);
				} else if (type == 11) {
					panel.setText("每回合回复" + Combatant.statNames[0] + regenBonus + " %", null, 0x373737);
				} else if (type == 12) {
					panel.setText("+ " + dropRate + "% 掉装备、道具、材料的几率", null, 0x373737);
				} else if (type == 13) {
					panel.setText("使用恢复或复活药效果 + " + healPower + " %", null, 0x373737);
				} else if (type == 14) {
					panel.setText("减少使用技能消耗的" + Combatant.statNames[1] + skillCostReduce + " %", null, 0x373737);
				} else if (type == 15) {
					panel.setText("可识破怪物的等级和" + Combatant.statNames[0], null, 0x373737);
				}
			}
		}
		// The tip closes the panel whenever the id is known, even for rows without effects.
		if (idx >= 0) {
			panel.setText(artifactTips[idx], null, 0x373737);
		}
	}

	/**
	 * Spends nextLevelCost spirit to raise the level by one and refreshes the bonuses; at maxLevel
	 * or with too little spirit it returns false and changes nothing. Example: level 2 with 35
	 * spirit costs 30, leaving level 3 and 5 spirit.
	 */
	public final boolean levelUp() {
		if (level < maxLevel) {
			short cost = nextLevelCost();
			if (spirit >= cost) {
				level = (byte) (level + 1);
				spirit = (short) (spirit - cost);
				short[][] effects = null;
				if (artifactEffects != null) {
					short idx = findTableIndex(artifactId);
					if (idx >= 0) {
						effects = artifactEffects[idx];
					}
				}
				// Same formulas as applyLevelEffects with the new level; type 15 is absent because
				// canIdentify does not depend on level and is set by applyLevelEffects.
				for (byte i = 0; effects != null && i < effects.length; i = (byte) (i + 1)) {
					byte type = (byte) effects[i][0];
					if (type == 1) {
						attackPercent = (short) (effects[i][1] + (level << 1));
					} else if (type == 2) {
						hpBonus = (short) (effects[i][1] + level * 10);
					} else if (type == 3) {
						mpBonus = (short) (effects[i][1] + level * 10);
					} else if (type == 4) {
						recoverPct = (short) (effects[i][1] + level);
					} else if (type == 5) {
						defenseBonus = (short) (effects[i][1] + level * 5);
					} else if (type == 6) {
						agilityBonus = (short) (effects[i][1] + level);
					} else if (type == 7) {
						reviveRate = (short) (effects[i][1] + (level << 1));
					} else if (type == 8) {
						lootRate = (short) (effects[i][1] + (level << 1));
					} else if (type == 9) {
						speedBonus = (short) (effects[i][1] + level * 5);
					} else if (type == 10) {
						critBonus = (short) (effects[i][1] + level);
					} else if (type == 11) {
						regenBonus = (short) (effects[i][1] + level);
					} else if (type == 12) {
						dropRate = (short) (effects[i][1] + (level << 1));
					} else if (type == 13) {
						healPower = (short) (effects[i][1] + (level << 1));
					} else if (type == 14) {
						skillCostReduce = (short) (effects[i][1] + level);
					}
				}
				return true;
			}
		}
		return false;
	}
}
