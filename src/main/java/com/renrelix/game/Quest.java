/*
 * Tracks story tasks from a tab-separated table through accepting, progress, completion and reward
 * payout. loadTaskTable fills parallel static tables once. The private constructor copies one
 * table row into an instance through loadDefinition, and acceptQuest or readQuests add such
 * instances to GameData.takenQuests. updateKillProgress and isComplete read and advance progress,
 * and markFinished forces completion. claimReward pays the rewards, removes the quest and records
 * its id in finishedIds, and writeQuests and readQuests save both lists in the same binary layout.
 * levelUpText, drawRewardRow and drawDetails turn stat gains and quest details into panel rows,
 * message text or screen drawing.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Holds a task definition together with the player's progress on it. Definitions come from
 * /bin/task.txt into static tables that share one row index: row i of taskNames, taskDescriptions,
 * taskInfo, conditionTable, progressTable and rewardTable all describe taskIds[i]. Instances are
 * the active quests kept in GameData.takenQuests. Ids of claimed tasks are kept only in finishedIds.
 */
public class Quest {
    /**
     * Key of the quest: loadDefinition finds its table row by it, indexOfActiveQuest matches on
     * it, and writeQuests saves it first in each quest record.
     */
    short taskId;
    String name;
    private String description;
    /**
     * 0 as built by the constructor, 1 after acceptQuest, 2 after markFinished; readQuests
     * overwrites it with the saved byte. Only state 1 gains kill progress, and state 2 makes
     * isComplete true whatever the goals say.
     */
    byte state;
    /**
     * Taken from column 0 of the task's taskInfo row and narrowed to a byte, so table values above
     * 127 wrap.
     */
    byte level;
    /**
     * Fields 22 to 29 receive the accept-condition rows in loadDefinition: type 1 goes to
     * requiredStuff, 2 to requiredCurrency, 3 to requiredNpcs, 4 to prerequisiteTasks, 5 to
     * requiredSkills and 6 to requiredFlags; canAccept reads the static table directly instead.
     */
    private short[] requiredNpcs;
    private short[][] requiredStuff;
    private short[][] requiredStats;
    private short[][] requiredAttributes;
    private short[][] requiredCurrency;
    private short[][] requiredSkills;
    private short[] prerequisiteTasks;
    private short[] requiredFlags;
    /**
     * Rows of {enemy type, kills so far}, one per type, appended by updateKillProgress on the
     * first kill and restored from the save by readQuests; isComplete compares them against
     * killTargets.
     */
    private short[][] progress;
    /**
     * Goal type 1 rows of {enemy type, kills needed}; the needed count also caps the counter in
     * updateKillProgress.
     */
    private short[][] killTargets;
    /**
     * Goal type 2 rows of {item id, count}; isComplete compares the count with GameData.countItem
     * and nothing here removes the items.
     */
    short[][] requiredItems;
    /**
     * Goal type 5, read from a single short column, so it never exceeds the short range; the last
     * type-5 row wins.
     */
    private int requiredMoney;
    private short[] requiredTokens;
    private short[][] requiredReputation;
    /**
     * Index 0 is the experience amount and any further entries are role ids; without role ids
     * claimReward gives the amount to every visible team member instead.
     */
    private short[] expReward;
    private int moneyReward;
    /**
     * Reward rows: equipRewards {item id, count} from type 3, gearRewards {gear id, count,
     * optional quality} from type 4, skillRewards {role id, skill id} from type 5 and
     * materialRewards {material id, count} from type 6.
     */
    private short[][] equipRewards;
    private short[][] gearRewards;
    private short[][] skillRewards;
    private short[][] materialRewards;
    /**
     * Static tables filled by loadTaskTable; the same index i addresses every one of them, so they
     * must only ever grow together.
     */
    private static String[] taskNames;
    private static String[] taskDescriptions;
    static short[] taskIds;
    static short[][] taskInfo;
    private static short[][][] conditionTable;
    private static short[][][] progressTable;
    private static short[][][] rewardTable;
    static short tabCount = 2;
    /**
     * Wrapped description lines cached by drawDetails; being static, the cache is shared by all
     * quests and is rebuilt only after something sets it back to null.
     */
    static String[] wrappedLines;
    /**
     * Ids of claimed tasks, appended by claimReward and saved by writeQuests; canAccept and
     * acceptQuest in this class do not consult it.
     */
    static short[] finishedIds;

    /**
     * Only readQuests and acceptQuest call this; the table row is copied in at once, so
     * loadTaskTable runs first if it has not already, and an unknown id leaves every definition
     * field null or zero.
     */
    private Quest(int taskId) {
        EquipItem.nextUid();
        state = 0;
        this.taskId = (short)taskId;
        loadDefinition();
    }

        /**
         * Applies per-level stat gains to a combatant whose level has already been raised by
         * deltaLevel and describes them. With mode 0 and a panel it adds image rows through
         * drawRewardRow and returns an empty string; otherwise it returns markup text with a "|"
         * before each line. A deltaLevel of zero or less changes nothing and returns "".
         */
        public static String levelUpText(Combatant c, byte deltaLevel, TextFlowPanel panel, int mode) {
                StringBuffer text = new StringBuffer();
                if (deltaLevel > 0) {
                        if (mode == 0 && panel != null) {
                                HudRenderer.loadDigitImages(1);
                                // The level row shows statValues[0] minus deltaLevel as "before",
                                // which is only right because callers raise the level first; for
                                // example level 7 after two level-ups draws 5 then 7.
                                drawRewardRow(panel, new short[]{31, 24}, c.statValues[0] - deltaLevel, c.statValues[0], HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1);
                        } else {
                                text.append("|" + "<2>" + c.displayName + "</>\u5347\u5230" + "<2>" + c.statValues[0] + "\u7ea7</>");
                        }
                        // statBonus holds a per-level gain for each stat id; an entry of zero or
                        // less is skipped entirely, neither applied nor reported.
                        if (c.statBonus != null) {
                                for (byte statId = 0; statId < c.statBonus.length; ++statId) {
                                        if (c.statBonus[statId] <= 0) continue;
                                        // Gain scales with the number of levels gained: a bonus of
                                        // 3 over 2 levels adds 6, so for stat id 2 statValues[11]
                                        // rises by 6 and the row shows totalPowerA before and
                                        // after.
                                        int gain = c.statBonus[statId] * deltaLevel;
                                        int before;
                                        int after;
                                        // Each stat id maps to one slot of statValues, and for ids
                                        // 0 to 10 the before and after numbers come from the
                                        // matching total getter, so equipment or other bonuses
                                        // those getters add are included in the shown values.
                                        if (statId == 0) {
                                                before = c.totalMaxHpA();
                                                c.statValues[13] = c.statValues[13] + gain;
                                                after = c.totalMaxHpA();
                                        } else if (statId == 1) {
                                                before = c.totalMaxMpA();
                                                c.statValues[14] = c.statValues[14] + gain;
                                                after = c.totalMaxMpA();
                                        } else if (statId == 2) {
                                                before = c.totalPowerA();
                                                c.statValues[11] = c.statValues[11] + gain;
                                                after = c.totalPowerA();
                                        } else if (statId == 3) {
                                                before = c.totalDefenseA();
                                                c.statValues[12] = c.statValues[12] + gain;
                                                after = c.totalDefenseA();
                                        } else if (statId == 4) {
                                                before = c.totalSpeedA();
                                                c.statValues[15] = c.statValues[15] + gain;
                                                after = c.totalSpeedA();
                                        } else if (statId == 5) {
                                                before = c.totalAgilityA();
                                                c.statValues[16] = c.statValues[16] + gain;
                                                after = c.totalAgilityA();
                                        } else if (statId == 6) {
                                                before = c.totalCritA();
                                                c.statValues[30] = c.statValues[30] + gain;
                                                after = c.totalCritA();
                                        } else if (statId == 7) {
                                                before = c.totalHpBonus();
                                                c.statValues[23] += gain;
                                                after = c.totalHpBonus();
                                        } else if (statId == 8) {
                                                before = c.totalMpBonus();
                                                c.statValues[24] += gain;
                                                after = c.totalMpBonus();
                                        } else if (statId == 9) {
                                                before = c.totalAtkBonus();
                                                c.statValues[25] += gain;
                                                after = c.totalAtkBonus();
                                        } else if (statId == 10) {
                                                before = c.totalDefBonus();
                                                c.statValues[26] += gain;
                                                after = c.totalDefBonus();
                                        } else if (statId == 11) {
                                                before = c.statValues[27];
                                                // Stat id 11 also adds SmsShop.statUpgrade[1] per
                                                // level, so the gain reported in the text includes
                                                // that extra amount.
                                                gain += SmsShop.statUpgrade[1] * deltaLevel;
                                                c.statValues[27] += gain;
                                                after = c.statValues[27];
                                        } else if (statId == 12) {
                                                before = c.statValues[28];
                                                c.statValues[28] += gain;
                                                after = c.statValues[28];
                                        } else {
                                                // Ids past 12 change no stat, yet still produce a
                                                // row: 0 to 0 in panel mode or the raw gain in text
                                                // mode.
                                                after = 0;
                                                before = 0;
                                        }
                                        if (mode == 0 && panel != null) {
                                                // statIndexPairs supplies the label frames for this
                                                // stat, so it needs an entry for every index that
                                                // statBonus can have.
                                                short[] slices = Combatant.statIndexPairs[statId];
                                                HudRenderer.loadDigitImages(2);
                                                drawRewardRow(panel, slices, before, after, HudRenderer.digitImage2, HudRenderer.digitWidth2, HudRenderer.digitHeight2);
                                                // In panel mode the row replaces the text line, so
                                                // the returned string carries nothing for this stat.
                                                continue;
                                        }
                                        text.append("|" + Combatant.statNames[statId] + "<2>" + "+" + gain + "</>");
                                }
                        }
                        // After all gains, slots 3 and 5 are set to the new maximum HP and MP
                        // totals, so a level-up also restores both to full.
                        c.statValues[3] = c.totalMaxHpA();
                        c.statValues[5] = c.totalMaxMpA();
                }
                return text.toString();
        }

    /**
     * Returns the shared table row for a task id, or -1. Ids of zero or less always give -1
     * without scanning. The table is loaded on first use; if loading yields nothing, taskIds stays
     * null and every later call tries to load it again.
     */
    public static short indexOfTask(int taskId) {
        int found = -1;
        if (taskIds == null) {
            Quest.loadTaskTable();
        }
        for (int i = 0; taskId > 0 && taskIds != null && i < taskIds.length; ++i) {
            if (taskIds[i] != taskId) continue;
            found = i;
            break;
        }
        return (short)found;
    }

    /**
     * Linear search of the active quests by task id, returning the array slot or -1; a null array
     * gives -1, but a null entry inside it would throw, so the array must not hold nulls.
     */
    public static short indexOfActiveQuest(Quest[] quests, int taskId) {
        for (int i = 0; quests != null && i < quests.length; ++i) {
            if (quests[i].taskId != taskId) continue;
            return (short)i;
        }
        return -1;
    }

    /**
     * Returns the first progress row whose column 0 equals targetId, skipping null or empty rows;
     * -1 when there is no match or no progress at all.
     */
    private static short indexOfProgressEntry(short[][] progressArr, byte type, short targetId) {
        if (progressArr != null) {
            for (short i = 0; i < progressArr.length; ++i) {
                if (progressArr[i] == null || progressArr[i].length <= 0 || progressArr[i][0] != targetId) continue;
                return i;
            }
            return -1;
        }
        return -1;
    }

    // Columns: id, name, description, info, accept conditions, completion goals, rewards
    public static void loadTaskTable() {
        // The null check makes loading happen once; every column is appended row by row, keeping
        // index i the same in all tables.
        if (taskIds == null) {
            String fileText = ResourceUtil.loadTextAuto("/bin/task.txt");
            String[][] lines = ResourceUtil.readStringTable(fileText, "task:", "end", null, "\t");
            if (lines != null) {
                // The three goal tables are sized up front because they are assigned by index,
                // while the other tables grow one row at a time through the append helpers.
                conditionTable = new short[lines.length][][];
                progressTable = new short[lines.length][][];
                rewardTable = new short[lines.length][][];
            }
            for (short i = 0; lines != null && i < lines.length; ++i) {
                Quest.taskIds = ResourceUtil.appendShort(taskIds, ResourceUtil.parseShort(lines[i][0]));
                Quest.taskNames = ResourceUtil.appendString(taskNames, lines[i][1]);
                Quest.taskDescriptions = ResourceUtil.appendString(taskDescriptions, lines[i][2]);
                Quest.taskInfo = ResourceUtil.appendShortRow(taskInfo, ResourceUtil.getShortArrayValue(lines[i][3], ","));
                // "-1" or "0" in a column means no entries, leaving that table row null;
                // loadDefinition and canAccept test for null before reading it.
                if (!lines[i][4].equals("-1") && !lines[i][4].equals("0")) {
                    // The cell is split on "|" and then ",", giving rows whose column 0 is the
                    // type code that canAccept and loadDefinition switch on.
                    conditionTable[i] = HudRenderer.parseShortRows(lines[i][4], "|", ",");
                }
                if (!lines[i][5].equals("-1") && !lines[i][5].equals("0")) {
                    progressTable[i] = HudRenderer.parseShortRows(lines[i][5], "|", ",");
                }
                if (lines[i][6].equals("-1") || lines[i][6].equals("0")) continue;
                rewardTable[i] = HudRenderer.parseShortRows(lines[i][6], "|", ",");
            }
        }
    }

        // Adds a "label  before -> after" row of images to the panel
        private static void drawRewardRow(TextFlowPanel panel, short[] framePairs, int before, int after, Bitmap2 digits, int digitWidth, int digitHeight) {
                // Any missing input skips the row silently rather than adding a partial one.
                if (panel == null || framePairs == null || digits == null) {
                        return;
                }
                NadiNode.arrowImage = HudRenderer.loadImage(NadiNode.arrowImage, "/sys/arrow05.png");
                GameData.screen = HudRenderer.loadImage(GameData.screen, "/sys/s_w11.png");
                // With cutImg above zero, every image is sliced into separate pieces before it is
                // added; otherwise the whole sheet is added with frame or digit codes that the
                // panel crops at draw time.
                if (GameSettings.cutImg > 0) {
                        panel.addImages(HudRenderer.sliceImages(GameData.screen, GameData.baseAnimFrames, GameData.defaultAnimFrames, framePairs));
                } else {
                        panel.addImage(GameData.screen, GameData.baseAnimFrames, GameData.defaultAnimFrames, framePairs);
                }
                // Row layout from left to right: label, 20 spacing, old value, 10 spacing, arrow,
                // 10 spacing, new value.
                panel.addSpacer(20);
                if (GameSettings.cutImg > 0) {
                        panel.addImages(HudRenderer.splitDigitImages(before, digits, digitWidth, digitHeight));
                } else {
                        panel.addImage(digits, digitWidth, digitHeight, HudRenderer.toDigitCodes(before));
                }
                panel.addSpacer(10);
                if (NadiNode.arrowImage != null) {
                        Bitmap2 image = NadiNode.arrowImage;
                        int centerX = NadiNode.arrowImage.getWidth() / 2;
                        int centerY = NadiNode.arrowImage.getHeight();
                        if (image != null) {
                                // The arrow is pushed straight into the panel's lists; queue,
                                // itemParams and itemTypes must stay the same length, so a fresh
                                // queue also resets the other two.
                                if (panel.queue == null) {
                                        panel.queue = new Vector();
                                        panel.itemParams = null;
                                        panel.itemTypes = null;
                                }
                                panel.queue.addElement(image);
                                // Arrow parameters are half its width and its full height,
                                // followed by 1, stored with item type 2.
                                panel.itemParams = ResourceUtil.appendIntRow(panel.itemParams, new int[]{centerX, centerY, 1});
                                panel.itemTypes = ResourceUtil.appendByte(panel.itemTypes, (byte)2);
                        }
                }
                panel.addSpacer(10);
                if (GameSettings.cutImg > 0) {
                        panel.addImages(HudRenderer.splitDigitImages(after, digits, digitWidth, digitHeight));
                } else {
                        panel.addImage(digits, digitWidth, digitHeight, HudRenderer.toDigitCodes(after));
                }
                // Hands the panel its own lists back, so the whole row built above takes effect at
                // once.
                panel.setItems(panel.queue, panel.itemParams, panel.itemTypes);
        }

        // Save format: active quests (id, state, progress rows), then finished task ids
        public static void readQuests(DataInputStream in) {
                try {
                        byte count = in.readByte();
                        // A count of zero or less leaves GameData.takenQuests as it was rather than
                        // clearing it.
                        if (count > 0) {
                                GameData.takenQuests = new Quest[count];
                                for (short i = 0; i < count; ++i) {
                                        short taskId = in.readShort();
                                        // The constructor loads the table definition first; the
                                        // saved state and progress then overwrite the fresh
                                        // values.
                                        GameData.takenQuests[i] = new Quest(taskId);
                                        GameData.takenQuests[i].state = in.readByte();
                                        byte rows = in.readByte();
                                        if (rows > 0) {
                                                GameData.takenQuests[i].progress = new short[rows][];
                                                for (byte r = 0; r < rows; ++r) {
                                                        byte cols = in.readByte();
                                                        // A saved column count of 0 makes an empty row, not
                                                        // null; indexOfProgressEntry skips empty rows.
                                                        GameData.takenQuests[i].progress[r] = new short[cols];
                                                        if (cols <= 0) continue;
                                                        for (byte c = 0; c < cols; ++c) {
                                                                GameData.takenQuests[i].progress[r][c] = in.readShort();
                                                        }
                                                }
                                        }
                                }
                        }
                        short finishedCount = in.readShort();
                        // As with the quest count, zero finished ids leaves the previous
                        // finishedIds in place.
                        if (finishedCount > 0) {
                                Quest.finishedIds = new short[finishedCount];
                                for (short i = 0; i < finishedCount; ++i) {
                                        Quest.finishedIds[i] = in.readShort();
                                }
                        }
                }
                catch (Exception e) {
                        // Any read failure is only printed, so quests read before the failure stay
                        // in GameData.takenQuests and the rest of the save is ignored.
                        e.printStackTrace();
                }
        }

        /**
         * Writes the layout that readQuests expects, field for field, so the two methods must
         * change together.
         */
        public static void writeQuests(DataOutputStream out) {
                try {
                        // Null entries are counted out first and skipped below, so the written
                        // count matches the records that follow.
                        byte count = 0;
                        for (short i = 0; GameData.takenQuests != null && i < GameData.takenQuests.length; ++i) {
                                if (GameData.takenQuests[i] != null) ++count;
                        }
                        out.writeByte(count);
                        if (count > 0) {
                                for (short i = 0; i < GameData.takenQuests.length; ++i) {
                                        if (GameData.takenQuests[i] == null) continue;
                                        out.writeShort(GameData.takenQuests[i].taskId);
                                        out.writeByte(GameData.takenQuests[i].state);
                                        byte rows = (byte)(GameData.takenQuests[i].progress != null ? GameData.takenQuests[i].progress.length : 0);
                                        out.writeByte(rows);
                                        if (rows <= 0) continue;
                                        for (byte r = 0; r < rows; ++r) {
                                                // A null progress row is written as zero columns and
                                                // reads back as an empty array.
                                                byte cols = (byte)(GameData.takenQuests[i].progress[r] != null ? GameData.takenQuests[i].progress[r].length : 0);
                                                out.writeByte(cols);
                                                if (cols <= 0) continue;
                                                for (byte c = 0; c < cols; ++c) {
                                                        out.writeShort(GameData.takenQuests[i].progress[r][c]);
                                                }
                                        }
                                }
                        }
                        // Zero finished ids is written as a count of 0 with nothing after it.
                        int finishedCount = Quest.finishedIds != null ? Quest.finishedIds.length : 0;
                        out.writeShort(finishedCount);
                        if (finishedCount > 0) {
                                for (short i = 0; i < finishedCount; ++i) {
                                        out.writeShort(Quest.finishedIds[i]);
                                }
                        }
                }
                catch (Exception e) {
                        e.printStackTrace();
                }
        }

    /**
     * Counts one kill of enemyType for every accepted (state 1) quest that targets it. Only the
     * first matching target in each quest is used. Entries of takenQuests must not be null.
     */
    public static void updateKillProgress(short enemyType) {
        for (short i = 0; GameData.takenQuests != null && i < GameData.takenQuests.length; ++i) {
            if (GameData.takenQuests[i].state != 1 || GameData.takenQuests[i].killTargets == null) continue;
            for (byte k = 0; k < GameData.takenQuests[i].killTargets.length; ++k) {
                // Example: a target row {42, 5} with progress {42, 3} moves to 4; at {42, 5} the
                // counter stays at 5, and with no row yet {42, 1} is appended.
                if (GameData.takenQuests[i].killTargets[k][0] != enemyType) continue;
                short existingIndex = Quest.indexOfProgressEntry(GameData.takenQuests[i].progress, (byte)0, enemyType);
                if (existingIndex >= 0) {
                    if (GameData.takenQuests[i].progress[existingIndex][1] < GameData.takenQuests[i].killTargets[k][1]) {
                        short[] entry = GameData.takenQuests[i].progress[existingIndex];
                        entry[1] = (short)(entry[1] + 1);
                    }
                } else {
                    GameData.takenQuests[i].progress = ResourceUtil.appendShortRow(GameData.takenQuests[i].progress, new short[]{enemyType, 1});
                }
                // Stops after the first target that matches, so a quest listing the same enemy
                // twice counts the kill only once.
                break;
            }
        }
    }

    /**
     * Always builds a new array one longer, with the new quest last; a null array gives a
     * one-element array.
     */
    public static Quest[] appendQuest(Quest[] active, Quest newQuest) {
        Quest[] updated;
        if (active == null) {
            updated = new Quest[]{newQuest};
        } else {
            updated = new Quest[active.length + 1];
            System.arraycopy(active, 0, updated, 0, active.length);
            updated[updated.length - 1] = newQuest;
        }
        return updated;
    }

    /**
     * Shifts the passed array left over index in place and then copies all but the last slot, so
     * the caller's old array ends with its last quest twice. Removing the only quest returns null
     * rather than an empty array, which the null checks on GameData.takenQuests elsewhere rely on.
     */
    private static Quest[] removeQuest(Quest[] quests, short index) {
        Quest[] updated = null;
        if (quests == null || quests.length == 1) {
            return null;
        }
        for (int i = index; i < quests.length - 1; ++i) {
            quests[i] = quests[i + 1];
        }
        updated = new Quest[quests.length - 1];
        System.arraycopy(quests, 0, updated, 0, quests.length - 1);
        return updated;
    }

    /**
     * True when every accept condition of the task holds. A task with no conditions is always
     * acceptable, and an unknown task never is. Condition types: 1 item count at least, 2 equipped
     * count at least, 3 role found by MapScene.findPartyRole, 4 another task ready to turn in, 5
     * role state level at least, 6 id present in GameData.unlockedIds. Other types are ignored.
     * Whether the task is already active or finished is not checked here.
     */
    public static boolean canAccept(int taskId) {
        short[] requestedFlags = null;
        short[] requiredNpcIds = null;
        short[] readyTaskIds = null;
        short[][] requiredEquippedItems = null;
        short[][] requiredItemCounts = null;
        short[][] requiredRoleAttributes = null;
        loadTaskTable();
        // The table is loaded just above, so an index below zero here means the id is absent from
        // the table or not positive.
        short taskIndex = Quest.indexOfTask(taskId);
        if (taskIndex < 0) {
            return false;
        }
        if (Quest.conditionTable != null && taskIndex < Quest.conditionTable.length && Quest.conditionTable[taskIndex] != null) {
            short[][] conditionRows = Quest.conditionTable[taskIndex];
            // Rows are first gathered by type and then checked one type at a time, so the first
            // failing type ends the check whatever order the rows had in the table.
            for (short i = 0; conditionRows != null && i < conditionRows.length; ++i) {
                byte conditionType = (byte)conditionRows[i][0];
                if (conditionType == 1) {
                    requiredItemCounts = ResourceUtil.appendShortRow(requiredItemCounts, new short[]{conditionRows[i][1], conditionRows[i][2]});
                    continue;
                }
                if (conditionType == 2) {
                    requiredEquippedItems = ResourceUtil.appendShortRow(requiredEquippedItems, new short[]{conditionRows[i][1], conditionRows[i][2]});
                    continue;
                }
                if (conditionType == 3) {
                    requiredNpcIds = ResourceUtil.appendShort(requiredNpcIds, conditionRows[i][1]);
                    continue;
                }
                if (conditionType == 4) {
                    readyTaskIds = ResourceUtil.appendShort(readyTaskIds, conditionRows[i][1]);
                    continue;
                }
                if (conditionType == 5) {
                    requiredRoleAttributes = ResourceUtil.appendShortRow(requiredRoleAttributes, new short[]{conditionRows[i][1], conditionRows[i][2]});
                    continue;
                }
                if (conditionType != 6) continue;
                requestedFlags = ResourceUtil.appendShort(requestedFlags, conditionRows[i][1]);
            }
        }
        if (requiredItemCounts != null) {
            for (byte i = 0; i < requiredItemCounts.length; ++i) {
                // Example: the condition row {1, 305, 2} passes only while GameData.countItem(305)
                // is at least 2.
                if (GameData.countItem(requiredItemCounts[i][0]) >= requiredItemCounts[i][1]) continue;
                return false;
            }
        }
        if (requiredEquippedItems != null) {
            for (byte i = 0; i < requiredEquippedItems.length; ++i) {
                if (GameData.countEquipped(requiredEquippedItems[i][0]) >= requiredEquippedItems[i][1]) continue;
                return false;
            }
        }
        if (requiredNpcIds != null) {
            for (byte i = 0; i < requiredNpcIds.length; ++i) {
                if (MapScene.findPartyRole(requiredNpcIds[i]) != null) continue;
                return false;
            }
        }
        if (readyTaskIds != null) {
            for (byte i = 0; i < readyTaskIds.length; ++i) {
                // Type 4 recursively requires another task to be active and complete right now,
                // not merely claimed earlier.
                if (Quest.isReadyToTurnIn(readyTaskIds[i])) continue;
                return false;
            }
        }
        if (requiredRoleAttributes != null) {
            for (byte i = 0; i < requiredRoleAttributes.length; ++i) {
                short roleId = requiredRoleAttributes[i][0];
                short roleLevel = 0;
                boolean found = false;
                // Roles are matched by durationTicks and pointsX[0] is taken as their level; a
                // role missing from roleStates fails the condition even when the required level is
                // 0.
                for (byte j = 0; GameData.roleStates != null && j < GameData.roleStates.length; ++j) {
                    if (GameData.roleStates[j].durationTicks != roleId) continue;
                    roleLevel = (short)GameData.roleStates[j].pointsX[0];
                    found = true;
                    break;
                }
                if (!found) {
                    return false;
                }
                if (roleLevel >= requiredRoleAttributes[i][1]) continue;
                return false;
            }
        }
        if (requestedFlags != null) {
            for (byte i = 0; i < requestedFlags.length; ++i) {
                // Passes only when the id is present in GameData.unlockedIds.
                if (ResourceUtil.containsInt(GameData.unlockedIds, requestedFlags[i])) continue;
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the task as accepted, state 1, and notifies the menu view. Unknown ids and tasks
     * already active are ignored; canAccept is not called here, so callers decide eligibility.
     */
    public static void acceptQuest(int taskId) {
        if (Quest.indexOfTask(taskId) < 0) {
            return;
        }
        if (Quest.indexOfActiveQuest(GameData.takenQuests, (short)taskId) >= 0) {
            return;
        }
        Quest newQuest = new Quest(taskId);
        newQuest.state = 1;
        GameData.takenQuests = Quest.appendQuest(GameData.takenQuests, newQuest);
        GameCanvas.instance.menuView.onTaskUpdated(taskId);
    }

    /**
     * Sets state 2, which makes isComplete true regardless of goals, and notifies the menu view;
     * tasks that are not active are ignored.
     */
    public static void markFinished(int taskId) {
        short index;
        if (Quest.indexOfTask(taskId) < 0) {
            return;
        }
        if ((index = Quest.indexOfActiveQuest(GameData.takenQuests, (short)taskId)) >= 0) {
            GameData.takenQuests[index].state = 2;
            GameCanvas.instance.menuView.onTaskUpdated(taskId);
        }
    }

        /**
         * Pays the rewards of an active quest, shows them in one message, removes the quest,
         * records its id as finished and clears the halo of the role named in taskInfo column 1. A
         * task that is not active does nothing; completion is not checked here, and required items
         * or money are not taken away.
         */
        public static void claimReward(int taskId) {
                short taskIndex = Quest.indexOfTask(taskId);
                if (taskIndex < 0) {
                        return;
                }
                short questIndex = Quest.indexOfActiveQuest(GameData.takenQuests, (short)taskId);
                if (questIndex >= 0) {
                        Quest quest = GameData.takenQuests[questIndex];
                        // A quest with no rewards shows no message but is still removed and
                        // recorded below.
                        if (quest.hasRewards()) {
                                StringBuffer rewardText = new StringBuffer();
                                rewardText.append("\u4efb\u52a1\u5b8c\u6210\uff0c\u5956\u52b1\u5982\u4e0b\uff1a|");
                                if (quest.moneyReward > 0) {
                                        GameData.money += quest.moneyReward;
                                        rewardText.append("\u94f6\u4e24" + "<2>" + "+" + quest.moneyReward + "</>|");
                                }
                                if (quest.equipRewards != null) {
                                        for (byte i = 0; i < quest.equipRewards.length; ++i) {
                                                short itemIndex = GameData.findItemIndex(quest.equipRewards[i][0]);
                                                // Item ids missing from the item table are skipped,
                                                // so they are neither granted nor listed.
                                                if (itemIndex < 0) continue;
                                                rewardText.append("|\u83b7\u5f97" + "<2>" + GameData.itemNames[itemIndex] + quest.equipRewards[i][1] + "\u4e2a" + "</>");
                                                GameData.addItem(quest.equipRewards[i][0], quest.equipRewards[i][1]);
                                        }
                                }
                                if (quest.gearRewards != null) {
                                        for (byte i = 0; i < quest.gearRewards.length; ++i) {
                                                short gearIndex = EquipItem.findIndex(quest.gearRewards[i][0]);
                                                if (gearIndex < 0) continue;
                                                rewardText.append("|\u83b7\u5f97" + "<2>" + EquipItem.names[gearIndex] + quest.gearRewards[i][1] + "\u4ef6" + "</>");
                                                // Gear is granted one piece at a time; the quality
                                                // column is passed when the row has one, otherwise
                                                // -1.
                                                for (byte c = 0; c < quest.gearRewards[i][1]; ++c) {
                                                        if (quest.gearRewards[i].length >= 3) {
                                                                GameData.equipItem(quest.gearRewards[i][0], quest.gearRewards[i][2]);
                                                                continue;
                                                        }
                                                        GameData.equipItem(quest.gearRewards[i][0], -1);
                                                }
                                        }
                                }
                                if (quest.materialRewards != null) {
                                        for (byte i = 0; i < quest.materialRewards.length; ++i) {
                                                short matIndex = GameData.findMatIndex(quest.materialRewards[i][0]);
                                                if (matIndex < 0) continue;
                                                rewardText.append("|\u83b7\u5f97" + "<2>" + GameData.matNames[matIndex] + quest.materialRewards[i][1] + "\u4e2a" + "</>");
                                                GameData.addStuffItem(quest.materialRewards[i][0], quest.materialRewards[i][1]);
                                        }
                                }
                                if (quest.skillRewards != null) {
                                        for (byte i = 0; i < quest.skillRewards.length; ++i) {
                                                // Skills go only to roles currently in the party;
                                                // the skill id is narrowed to a byte, and it is
                                                // granted even when no skill name is found, in which
                                                // case only the message line is left out.
                                                Combatant role = MapScene.findPartyRole(quest.skillRewards[i][0]);
                                                if (role == null) continue;
                                                byte skillId = (byte)quest.skillRewards[i][1];
                                                GameData.addSkill(role, skillId);
                                                short skillIndex = Skill.indexOfSkill((short)skillId);
                                                if (skillIndex < 0) continue;
                                                rewardText.append("|" + "<2>" + role.displayName + "</>\u5b66\u5230\u6b66\u529f" + "<2>" + Skill.skillNames[skillIndex] + "</>");
                                        }
                                }
                                if (quest.expReward != null && quest.expReward[0] > 0) {
                                        // expReward[0] is the amount; further entries name the roles that receive it
                                        if (quest.expReward.length > 1) {
                                                // Each listed role gets the full amount; ids without
                                                // a role state are skipped.
                                                for (byte i = 1; i < quest.expReward.length; ++i) {
                                                        Animation role = GameData.findRoleState(quest.expReward[i]);
                                                        if (role == null) continue;
                                                        role.pointsX[1] += quest.expReward[0];
                                                        short startLevel = (short)role.pointsX[0];
                                                        // Levels up while stored experience reaches the
                                                        // threshold, carrying the rest over and fetching the
                                                        // next threshold for the new level. Example: 80
                                                        // stored, threshold 100, reward 150 gives 230; one
                                                        // level leaves 130, and if expForLevel then returns
                                                        // 120 a second level leaves 10.
                                                        while (role.pointsX[1] >= role.pointsX[2]) {
                                                                int n = 0;
                                                                role.pointsX[n] = role.pointsX[n] + 1;
                                                                role.pointsX[1] -= role.pointsX[2];
                                                                role.pointsX[2] = BattleController.expForLevel(role.pointsX[0]);
                                                        }
                                                        short roleIndex = GameData.findRoleIndex(role.durationTicks);
                                                        String roleName = roleIndex >= 0 ? GameData.roleNames[roleIndex] : "";
                                                        rewardText.append("|" + "<2>" + roleName + "</>\u83b7\u5f97\u7ecf\u9a8c" + "<2>" + quest.expReward[0] + "</>");
                                                        byte deltaLevel = (byte)(role.pointsX[0] - startLevel);
                                                        StringBuffer levelUp = new StringBuffer();
                                                        if (deltaLevel > 0) {
                                                                levelUp.append("|" + "<3>" + roleName + "</>\u5347\u5230" + "<3>" + role.pointsX[0] + "\u7ea7</>");
                                                                // pointsX and pointsY are handled like a combatant's
                                                                // statValues and statBonus in levelUpText, with the
                                                                // same slots and the same extra for id 11, but text
                                                                // only, in the <3> style; only index 0 is checked
                                                                // for length, so a non-null pointsY needs at least
                                                                // 13 entries.
                                                                if (role.pointsY != null) {
                                                                        int gain;
                                                                        if (role.pointsY.length > 0 && role.pointsY[0] > 0) {
                                                                                gain = role.pointsY[0] * deltaLevel;
                                                                                role.pointsX[13] = role.pointsX[13] + gain;
                                                                                levelUp.append("|" + Combatant.statNames[0] + "<3>" + "+" + gain + "</>");
                                                                        }
                                                                        if (role.pointsY[1] > 0) {
                                                                                gain = role.pointsY[1] * deltaLevel;
                                                                                role.pointsX[14] = role.pointsX[14] + gain;
                                                                                levelUp.append("|" + Combatant.statNames[1] + "<3>" + "+" + gain + "</>");
                                                                        }
                                                                        if (role.pointsY[2] > 0) {
                                                                                gain = role.pointsY[2] * deltaLevel;
                                                                                role.pointsX[11] = role.pointsX[11] + gain;
                                                                                levelUp.append("|" + Combatant.statNames[2] + "<3>" + "+" + gain + "</>");
                                                                        }
                                                                        if (role.pointsY[3] > 0) {
                                                                                gain = role.pointsY[3] * deltaLevel;
                                                                                role.pointsX[12] = role.pointsX[12] + gain;
                                                                                levelUp.append("|" + Combatant.statNames[3] + "<3>" + "+" + gain + "</>");
                                                                        }
                                                                        if (role.pointsY[4] > 0) {
                                                                                gain = role.pointsY[4] * deltaLevel;
                                                                                role.pointsX[15] = role.pointsX[15] + gain;
                                                                                levelUp.append("|" + Combatant.statNames[4] + "<3>" + "+" + gain + "</>");
                                                                        }
                                                                        if (role.pointsY[5] > 0) {
                                                                                gain = role.pointsY[5] * deltaLevel;
                                                                                role.pointsX[16] = role.pointsX[16] + gain;
                                                                                levelUp.append("|" + Combatant.statNames[5] + "<3>" + "+" + gain + "</>");
                                                                        }
                                                                        if (role.pointsY[6] > 0) {
                                                                                gain = role.pointsY[6] * deltaLevel;
                                                                                role.pointsX[30] = role.pointsX[30] + gain;
                                                                                levelUp.append("|" + Combatant.statNames[6] + "<3>" + "+" + gain + "</>");
                                                                        }
                                                                        if (role.pointsY[7] > 0) {
                                                                                gain = role.pointsY[7] * deltaLevel;
                                                                                role.pointsX[23] += gain;
                                                                                levelUp.append("|" + Combatant.statNames[7] + "<3>" + "+" + gain + "</>");
                                                                        }
                                                                        if (role.pointsY[8] > 0) {
                                                                                gain = role.pointsY[8] * deltaLevel;
                                                                                role.pointsX[24] += gain;
                                                                                levelUp.append("|" + Combatant.statNames[8] + "<3>" + "+" + gain + "</>");
                                                                        }
                                                                        if (role.pointsY[9] > 0) {
                                                                                gain = role.pointsY[9] * deltaLevel;
                                                                                role.pointsX[25] += gain;
                                                                                levelUp.append("|" + Combatant.statNames[9] + "<3>" + "+" + gain + "</>");
                                                                        }
                                                                        if (role.pointsY[10] > 0) {
                                                                                gain = role.pointsY[10] * deltaLevel;
                                                                                role.pointsX[26] += gain;
                                                                                levelUp.append("|" + Combatant.statNames[10] + "<3>" + "+" + gain + "</>");
                                                                        }
                                                                        if (role.pointsY[11] > 0) {
                                                                                gain = (role.pointsY[11] + SmsShop.statUpgrade[1]) * deltaLevel;
                                                                                role.pointsX[27] += gain;
                                                                                levelUp.append("|" + Combatant.statNames[11] + "<3>" + "+" + gain + "</>");
                                                                        }
                                                                        if (role.pointsY[12] > 0) {
                                                                                gain = role.pointsY[12] * deltaLevel;
                                                                                role.pointsX[28] += gain;
                                                                                levelUp.append("|" + Combatant.statNames[12] + "<3>" + "+" + gain + "</>");
                                                                        }
                                                                }
                                                        }
                                                        rewardText.append(levelUp.toString());
                                                        // Pushes the changed role state back through
                                                        // GameData after its text is done.
                                                        GameData.applyRoleStates(new Animation[]{role});
                                                }
                                        } else {
                                                // With no role ids listed, every team member that is
                                                // non-null and visible2 gains the amount, and
                                                // levelUpText in text mode applies and describes the
                                                // stat gains.
                                                for (byte i = 0; GameData.team != null && i < GameData.team.length; ++i) {
                                                        Combatant role = GameData.team[i];
                                                        if (role == null || !role.visible2) continue;
                                                        role.statValues[1] += quest.expReward[0];
                                                        short startLevel = (short)role.statValues[0];
                                                        while (role.statValues[1] >= role.statValues[2]) {
                                                                int n = 0;
                                                                role.statValues[n] = role.statValues[n] + 1;
                                                                role.statValues[1] -= role.statValues[2];
                                                                role.statValues[2] = BattleController.expForLevel(role.statValues[0]);
                                                        }
                                                        rewardText.append("|" + "<2>" + role.displayName + "</>\u83b7\u5f97\u7ecf\u9a8c" + "<2>" + quest.expReward[0] + "</>|");
                                                        rewardText.append(Quest.levelUpText(role, (byte)(role.statValues[0] - startLevel), null, 1));
                                                }
                                                // Copies the team's new numbers back into the stored
                                                // role states.
                                                GameData.syncRoleStates(GameData.team);
                                        }
                                }
                                GameCanvas.instance.showMessage(rewardText.toString(), (byte)0, 1);
                        }
                        // The index is searched again right before removal rather than reusing
                        // questIndex.
                        short activeIndex = Quest.indexOfActiveQuest(GameData.takenQuests, (short)taskId);
                        if (activeIndex >= 0) {
                                GameData.takenQuests = Quest.removeQuest(GameData.takenQuests, activeIndex);
                        }
                        // Appended without a duplicate check.
                        Quest.finishedIds = ResourceUtil.appendShort(finishedIds, (short)taskId);
                        // taskInfo column 1, when positive, names a role found through the menu
                        // view whose halo is cleared on claim.
                        if (Quest.taskInfo != null && Quest.taskInfo[taskIndex] != null && Quest.taskInfo[taskIndex].length >= 2) {
                                short halo = Quest.taskInfo[taskIndex][1];
                                if (halo > 0) {
                                        Combatant builder = GameCanvas.instance.menuView.findRole(halo);
                                        if (builder != null) {
                                                builder.halo = null;
                                        }
                                }
                        }
                }
        }

    /**
     * True only while the task is active and isComplete holds; claimed tasks are no longer active,
     * so they give false.
     */
    public static boolean isReadyToTurnIn(int taskId) {
        if (Quest.indexOfTask(taskId) < 0) {
            return false;
        }
        short questIndex = Quest.indexOfActiveQuest(GameData.takenQuests, (short)taskId);
        if (questIndex >= 0 && GameData.takenQuests[questIndex].isComplete()) {
            return true;
        }
        return false;
    }

        /**
         * Draws the description, status and rewards downward from y and returns the total height
         * used. Each row is drawn only when NadiNode.inBounds accepts its offset and height, but
         * the offset advances either way, so the returned height stays the same however the view
         * is scrolled.
         */
        public final short drawDetails(Graphics g, int x, int y, int maxWidth) {
                String line;
                short offset = 0;
                if (NadiNode.inBounds((short)0, ResourceUtil.fontHeight)) {
                        ResourceUtil.drawOutlinedText(g, "\u8bf4\u660e\uff1a", x, y, 16769628, 15626775, 20);
                }
                offset = (short)(offset + ResourceUtil.fontHeight);
                // The cache is built from this quest's description on first use and then reused,
                // so showing another quest needs wrappedLines set to null first; the eight leading
                // spaces indent the first line.
                if (Quest.wrappedLines == null) {
                        wrappedLines = ResourceUtil.splitByWidth("        " + description, maxWidth);
                }
                if (wrappedLines != null) {
                        g.setColor(16315630);
                        for (byte i = 0; i < wrappedLines.length; ++i) {
                                if (NadiNode.inBounds(offset, ResourceUtil.fontHeight)) {
                                        g.drawString(wrappedLines[i], x, y + offset, 20);
                                }
                                offset = (short)(offset + ResourceUtil.fontHeight);
                        }
                }
                // Status follows isComplete, so a quest in state 2 always shows the first of the
                // two texts.
                String status = this.isComplete() ? "\u72b6\u6001\uff1a\u5df2\u5b8c\u6210\u3002" : "\u72b6\u6001\uff1a\u672a\u5b8c\u6210\u3002";
                if (NadiNode.inBounds(offset, ResourceUtil.fontHeight)) {
                        ResourceUtil.drawOutlinedText(g, status, x, y + offset, 16769628, 15626775, 20);
                }
                offset = (short)(offset + ResourceUtil.fontHeight);
                if (this.hasRewards()) {
                        if (NadiNode.inBounds(offset, ResourceUtil.fontHeight)) {
                                ResourceUtil.drawOutlinedText(g, "\u5956\u52b1\uff1a", x, y + offset, 16769628, 15626775, 20);
                        }
                        offset = (short)(offset + ResourceUtil.fontHeight);
                        g.setColor(16315630);
                        // Rewards are drawn in the order gear, items, materials, experience,
                        // money, skills, which differs from the order claimReward lists them in.
                        if (this.gearRewards != null) {
                                for (byte i = 0; i < this.gearRewards.length; ++i) {
                                        short equipIndex = EquipItem.findIndex(this.gearRewards[i][0]);
                                        if (equipIndex < 0) continue;
                                        byte roleId = EquipItem.equipIcons[equipIndex][0];
                                        Bitmap2 image = EquipItem.getImage(roleId);
                                        byte iconWidth = EquipItem.getIconCode(roleId)[0];
                                        byte iconHeight = EquipItem.getIconCode(roleId)[1];
                                        // Icon frames are stored counting from 1 in the icon
                                        // tables, so 1 is subtracted before drawing.
                                        short frame = (short)(EquipItem.equipIcons[equipIndex][1] - 1);
                                        byte textOffset = 0;
                                        // Example: font height 16 and icon height 24 give a row
                                        // height of 24, and the icon is drawn (16 - 24) / 2 = 4
                                        // pixels above the text line.
                                        byte rowHeight = (byte)(ResourceUtil.fontHeight > iconHeight ? ResourceUtil.fontHeight : iconHeight);
                                        if (image != null) {
                                                if (NadiNode.inBounds(offset, rowHeight)) {
                                                        ResourceUtil.drawTile(g, image, iconWidth, iconHeight, frame, x, y + offset + (ResourceUtil.fontHeight - iconHeight) / 2, 20, 0);
                                                }
                                                // Without an image the text starts at x; with one it
                                                // starts 2 pixels past the icon width.
                                                textOffset = (byte)(iconWidth + 2);
                                        }
                                        if (NadiNode.inBounds(offset, rowHeight)) {
                                                g.drawString(EquipItem.names[equipIndex] + " x " + this.gearRewards[i][1], x + textOffset, y + offset, 20);
                                        }
                                        offset = (short)(offset + rowHeight);
                                }
                        }
                        if (this.equipRewards != null) {
                                for (byte i = 0; i < this.equipRewards.length; ++i) {
                                        short itemIndex = GameData.findItemIndex(this.equipRewards[i][0]);
                                        // Unknown ids take no row, matching claimReward, which
                                        // also skips them.
                                        if (itemIndex < 0) continue;
                                        byte roleId = GameData.itemIcons[itemIndex][0];
                                        Bitmap2 image = EquipItem.getImage(roleId);
                                        byte iconWidth = EquipItem.getIconCode(roleId)[0];
                                        byte iconHeight = EquipItem.getIconCode(roleId)[1];
                                        short frame = (short)(GameData.itemIcons[itemIndex][1] - 1);
                                        byte textOffset = 0;
                                        byte rowHeight = (byte)(ResourceUtil.fontHeight > iconHeight ? ResourceUtil.fontHeight : iconHeight);
                                        if (image != null) {
                                                if (NadiNode.inBounds(offset, rowHeight)) {
                                                        ResourceUtil.drawTile(g, image, iconWidth, iconHeight, frame, x, y + offset + (ResourceUtil.fontHeight - iconHeight) / 2, 20, 0);
                                                }
                                                textOffset = (byte)(iconWidth + 2);
                                        }
                                        if (NadiNode.inBounds(offset, rowHeight)) {
                                                g.drawString(GameData.itemNames[itemIndex] + " x " + this.equipRewards[i][1], x + textOffset, y + offset, 20);
                                        }
                                        offset = (short)(offset + rowHeight);
                                }
                        }
                        if (this.materialRewards != null) {
                                for (byte i = 0; i < this.materialRewards.length; ++i) {
                                        short matIndex = GameData.findMatIndex(this.materialRewards[i][0]);
                                        if (matIndex < 0) continue;
                                        byte roleId = GameData.matIcons[matIndex][0];
                                        Bitmap2 image = EquipItem.getImage(roleId);
                                        byte iconWidth = EquipItem.getIconCode(roleId)[0];
                                        byte iconHeight = EquipItem.getIconCode(roleId)[1];
                                        short frame = (short)(GameData.matIcons[matIndex][1] - 1);
                                        byte textOffset = 0;
                                        byte rowHeight = (byte)(ResourceUtil.fontHeight > iconHeight ? ResourceUtil.fontHeight : iconHeight);
                                        if (image != null) {
                                                if (NadiNode.inBounds(offset, rowHeight)) {
                                                        ResourceUtil.drawTile(g, image, iconWidth, iconHeight, frame, x, y + offset + (ResourceUtil.fontHeight - iconHeight) / 2, 20, 0);
                                                }
                                                textOffset = (byte)(iconWidth + 2);
                                        }
                                        if (NadiNode.inBounds(offset, rowHeight)) {
                                                g.drawString(GameData.matNames[matIndex] + " x " + this.materialRewards[i][1], x + textOffset, y + offset, 20);
                                        }
                                        offset = (short)(offset + rowHeight);
                                }
                        }
                        // Experience shows only when the amount is positive, the same test
                        // hasRewards uses.
                        if (this.expReward != null && this.expReward[0] > 0) {
                                if (NadiNode.inBounds(offset, ResourceUtil.fontHeight)) {
                                        g.drawString("\u7ecf\u9a8c\uff1a" + this.expReward[0], x, y + offset, 20);
                                }
                                offset = (short)(offset + ResourceUtil.fontHeight);
                        }
                        if (this.moneyReward > 0) {
                                if (NadiNode.inBounds(offset, ResourceUtil.fontHeight)) {
                                        g.drawString("\u94f6\u4e24\uff1a" + this.moneyReward, x, y + offset, 20);
                                }
                                offset = (short)(offset + ResourceUtil.fontHeight);
                        }
                        if (this.skillRewards != null) {
                                for (byte i = 0; i < this.skillRewards.length; ++i) {
                                        // Roles are looked up in the full role list here, while
                                        // claimReward only grants skills to party members, so a
                                        // listed skill may not be granted at claim time.
                                        short roleIndex = GameData.findRoleIndex(this.skillRewards[i][0]);
                                        if (roleIndex < 0) continue;
                                        short skillIndex = Skill.indexOfSkill((short)(byte)this.skillRewards[i][1]);
                                        if (skillIndex < 0) continue;
                                        line = GameData.roleNames[roleIndex] + "\u5b66\u5230\u6280\u80fd\uff1a" + Skill.skillNames[skillIndex];
                                        if (NadiNode.inBounds(offset, ResourceUtil.fontHeight)) {
                                                g.drawString(line, x, y + offset, 20);
                                        }
                                        offset = (short)(offset + ResourceUtil.fontHeight);
                                }
                        }
                }
                return offset;
        }

        public final boolean isComplete() {
                short progressIndex;
                // state 2: marked finished directly
                if (this.state == 2) {
                        return true;
                }
                // A quest with no goals at all counts as complete only through markFinished.
                if (this.killTargets == null && this.requiredItems == null && this.requiredStats == null && this.requiredAttributes == null && this.requiredMoney <= 0 && this.requiredTokens == null && this.requiredReputation == null) {
                        return false;
                }
                if (this.killTargets != null) {
                        for (byte i = 0; i < this.killTargets.length; ++i) {
                                short targetId = this.killTargets[i][0];
                                // A target without any progress row yet fails at once; otherwise
                                // the kill count must reach the required count.
                                progressIndex = Quest.indexOfProgressEntry(this.progress, (byte)0, targetId);
                                if (progressIndex < 0) {
                                        return false;
                                }
                                if (this.progress[progressIndex][1] >= this.killTargets[i][1]) continue;
                                return false;
                        }
                }
                if (this.requiredItems != null) {
                        for (byte i = 0; i < this.requiredItems.length; ++i) {
                                if (GameData.countItem(this.requiredItems[i][0]) >= this.requiredItems[i][1]) continue;
                                return false;
                        }
                }
                if (this.requiredStats != null) {
                        for (byte i = 0; i < this.requiredStats.length; ++i) {
                                // Goal type 3 compares equipped counts through
                                // GameData.countEquipped.
                                if (GameData.countEquipped(this.requiredStats[i][0]) >= this.requiredStats[i][1]) continue;
                                return false;
                        }
                }
                // Goal type 4 needs the role to be in roleStates with pointsX[0] at least the
                // required value, as in canAccept's type 5.
                if (this.requiredAttributes != null) {
                        for (byte i = 0; i < this.requiredAttributes.length; ++i) {
                                short roleId = this.requiredAttributes[i][0];
                                short roleLevel = 0;
                                boolean found = false;
                                for (byte j = 0; GameData.roleStates != null && j < GameData.roleStates.length; ++j) {
                                        if (GameData.roleStates[j].durationTicks != roleId) continue;
                                        roleLevel = (short)GameData.roleStates[j].pointsX[0];
                                        found = true;
                                        break;
                                }
                                if (!found) {
                                        return false;
                                }
                                if (roleLevel >= this.requiredAttributes[i][1]) continue;
                                return false;
                        }
                }
                // Money is only compared here; nothing in this class deducts it.
                if (this.requiredMoney > 0 && GameData.money < this.requiredMoney) {
                        return false;
                }
                if (this.requiredTokens != null) {
                        for (byte i = 0; i < this.requiredTokens.length; ++i) {
                                if (ResourceUtil.containsInt(GameData.unlockedIds, this.requiredTokens[i])) continue;
                                return false;
                        }
                }
                if (this.requiredReputation != null) {
                        for (byte i = 0; i < this.requiredReputation.length; ++i) {
                                // Goal type 7 is counted with GameData.countStuffItem.
                                if (GameData.countStuffItem(this.requiredReputation[i][0]) >= this.requiredReputation[i][1]) continue;
                                return false;
                        }
                }
                return true;
        }

        public final boolean hasRewards() {
                // The experience reward counts only with a positive amount, while any non-null
                // item, gear, skill or material list counts even when it is empty.
                return this.expReward != null && this.expReward[0] > 0 || this.moneyReward > 0 || this.equipRewards != null || this.gearRewards != null || this.skillRewards != null || this.materialRewards != null;
        }

        /**
         * Copies one table row into the quest's fields: fixed columns first, then accept
         * conditions, goals and rewards, each row sorted by its type code in column 0. An unknown
         * id returns before anything is set, so name stays null and the quest has no goals or
         * rewards.
         */
        private void loadDefinition() {
                Quest.loadTaskTable();
                short taskIndex = Quest.indexOfTask(this.taskId);
                if (taskIndex < 0) {
                        return;
                }
                this.name = taskNames[taskIndex];
                this.description = taskDescriptions[taskIndex];
                this.level = (byte)taskInfo[taskIndex][0];
                if (conditionTable != null && taskIndex < conditionTable.length && Quest.conditionTable[taskIndex] != null) {
                        short[][] conditionRows = conditionTable[taskIndex];
                        // Rows with unknown type codes are skipped in each of the three loops.
                        for (short i = 0; conditionRows != null && i < conditionRows.length; ++i) {
                                byte conditionType = (byte)conditionRows[i][0];
                                if (conditionType == 1) {
                                        this.requiredStuff = ResourceUtil.appendShortRow(this.requiredStuff, new short[]{conditionRows[i][1], conditionRows[i][2]});
                                        continue;
                                }
                                if (conditionType == 2) {
                                        this.requiredCurrency = ResourceUtil.appendShortRow(this.requiredCurrency, new short[]{conditionRows[i][1], conditionRows[i][2]});
                                        continue;
                                }
                                if (conditionType == 3) {
                                        this.requiredNpcs = ResourceUtil.appendShort(this.requiredNpcs, conditionRows[i][1]);
                                        continue;
                                }
                                if (conditionType == 4) {
                                        this.prerequisiteTasks = ResourceUtil.appendShort(this.prerequisiteTasks, conditionRows[i][1]);
                                        continue;
                                }
                                if (conditionType == 5) {
                                        this.requiredSkills = ResourceUtil.appendShortRow(this.requiredSkills, new short[]{conditionRows[i][1], conditionRows[i][2]});
                                        continue;
                                }
                                if (conditionType != 6) continue;
                                this.requiredFlags = ResourceUtil.appendShort(this.requiredFlags, conditionRows[i][1]);
                        }
                }
                if (progressTable != null && taskIndex < progressTable.length && Quest.progressTable[taskIndex] != null) {
                        short[][] progressRows = progressTable[taskIndex];
                        for (short i = 0; progressRows != null && i < progressRows.length; ++i) {
                                byte progressType = (byte)progressRows[i][0];
                                if (progressType == 1) {
                                        this.killTargets = ResourceUtil.appendShortRow(this.killTargets, new short[]{progressRows[i][1], progressRows[i][2]});
                                        continue;
                                }
                                if (progressType == 2) {
                                        this.requiredItems = ResourceUtil.appendShortRow(this.requiredItems, new short[]{progressRows[i][1], progressRows[i][2]});
                                        continue;
                                }
                                if (progressType == 3) {
                                        this.requiredStats = ResourceUtil.appendShortRow(this.requiredStats, new short[]{progressRows[i][1], progressRows[i][2]});
                                        continue;
                                }
                                if (progressType == 4) {
                                        this.requiredAttributes = ResourceUtil.appendShortRow(this.requiredAttributes, new short[]{progressRows[i][1], progressRows[i][2]});
                                        continue;
                                }
                                if (progressType == 5) {
                                        // Only column 1 is read, and a later type-5 row replaces
                                        // an earlier one.
                                        this.requiredMoney = progressRows[i][1];
                                        continue;
                                }
                                if (progressType == 6) {
                                        this.requiredTokens = ResourceUtil.appendShort(this.requiredTokens, progressRows[i][1]);
                                        continue;
                                }
                                if (progressType != 7) continue;
                                this.requiredReputation = ResourceUtil.appendShortRow(this.requiredReputation, new short[]{progressRows[i][1], progressRows[i][2]});
                        }
                }
                if (rewardTable != null && taskIndex < rewardTable.length && Quest.rewardTable[taskIndex] != null) {
                        short[][] rewardRows = rewardTable[taskIndex];
                        for (short i = 0; rewardRows != null && i < rewardRows.length; ++i) {
                                byte rewardType = (byte)rewardRows[i][0];
                                if (rewardType == 1) {
                                        // Works on a clone so that removing the type column leaves
                                        // the shared rewardTable row as loaded; a row "1,300,2,5"
                                        // gives {300, 2, 5}, that is 300 experience for roles 2
                                        // and 5. A later type-1 row replaces this one.
                                        this.expReward = ResourceUtil.removeShortAt((short[]) rewardRows[i].clone(), 0);
                                        continue;
                                }
                                if (rewardType == 2) {
                                        // Like requiredMoney, a single short column; the last
                                        // type-2 row wins.
                                        this.moneyReward = rewardRows[i][1];
                                        continue;
                                }
                                if (rewardType == 3) {
                                        this.equipRewards = ResourceUtil.appendShortRow(this.equipRewards, new short[]{rewardRows[i][1], rewardRows[i][2]});
                                        continue;
                                }
                                if (rewardType == 4) {
                                        // Columns 1 and 2 are the gear id and count; a third
                                        // column, the quality, is kept when the row has one.
                                        this.gearRewards = ResourceUtil.appendShortRow(this.gearRewards, rewardRows[i].length > 3 ? new short[]{rewardRows[i][1], rewardRows[i][2], rewardRows[i][3]} : new short[]{rewardRows[i][1], rewardRows[i][2]});
                                        continue;
                                }
                                if (rewardType == 5) {
                                        // Column 2 is read as a skill id and narrowed to a byte
                                        // where it is used.
                                        this.skillRewards = ResourceUtil.appendShortRow(this.skillRewards, new short[]{rewardRows[i][1], rewardRows[i][2]});
                                        continue;
                                }
                                if (rewardType != 6) continue;
                                // Rows of {material id, count}, granted through
                                // GameData.addStuffItem and looked up in GameData.matNames for
                                // display.
                                this.materialRewards = ResourceUtil.appendShortRow(this.materialRewards, new short[]{rewardRows[i][1], rewardRows[i][2]});
                        }
                }
        }
}
