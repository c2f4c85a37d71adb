/*
 * Holds one learned skill of a combatant, with its saved stat fields, plus static tables that
 * loadData fills once from /bin/sk.txt and that every static helper looks up by skill id.
 * indexOfSkill turns an id into the row index shared by the parallel arrays. The formula helpers
 * damageOf, bonusOf, effectOf, levelBonus and costOf compute values for a given level from that
 * row's coefficients. drawSkillSlot and describe combine these results into a detail panel and a
 * one-line summary, caching wrapped text in static fields that onUse and the draw code clear when
 * it goes stale. readState and writeState share one fixed binary record layout, so their field
 * orders must match.
 */
package com.renrelix.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;

public class Skill {
   private short exp;
   /**
    * The base and bonus fields form pairs that the getters below add together. reset zeroes every
    * bonus and baseReserve but keeps the other base values and exp.
    */
   private short baseAttack;
   private short baseDefense;
   private short baseSpeed;
   private short baseCritical;
   private short basePower;
   private short baseMagic;
   private short baseHaste;
   private short baseAccuracy;
   private short baseEvasion;
   private short baseDodge;
   private short baseResist;
   private short baseReserve;
   private short attackBonus;
   private short defenseBonus;
   private short speedBonus;
   private short criticalBonus;
   private short powerBonus;
   private short magicBonus;
   private short hasteBonus;
   private short accuracyBonus;
   private short evasionBonus;
   private short dodgeBonus;
   private short resistBonus;
   byte tier;
   byte level;
   /**
    * Level cap tested by isMaxLevel. The int constructor takes it from levelSpacings (sk.txt
    * column 5); readState takes it from the save.
    */
   byte maxLevel;
   /**
    * Skill ids are held in a byte while the tables store shorts. Ids above 127 wrap negative, and
    * indexOfSkill then returns -1 because it only searches positive ids.
    */
   byte skillId;
   String name;
   /**
    * Copied from costs (sk.txt column 7) on construction and saved with the record.
    */
   private byte unitType;
   /**
    * describe labels 1 and 2 differently and adds nothing for other values; drawSkillSlot treats 1
    * as one case and every other value as the second.
    */
   byte bodyType;
   byte cooldown;
   // Rounds left before the skill can be used again in battle; set from cooldown on use, not saved
   byte cooldownLeft;
   /**
    * Parallel arrays filled row by row by loadData. The index returned by indexOfSkill is the row
    * into each of them.
    */
   static short[] skillIds;
   static String[] skillNames;
   // sk.txt column 3: 1 when the skill is offered in the battle skill menu
   static byte[] battleUsable;
   /**
    * sk.txt column 2 split on commas: element 0 is the type passed to EquipItem for the icon
    * sheet, element 1 is a 1-based frame number.
    */
   static byte[][] skillIcons;
   static byte[] maxLevels;
   static byte[] levelSpacings;
   /**
    * Rows of {skill id, value, value}; getLevelPair finds a row by its first column and returns
    * the other two.
    */
   static short[][] levelTable = new short[][]{
      {1, 40, 0}, {2, 0, 134}, {3, 40, 50},
      {4, 40, 113}, {5, 40, 169}, {6, 0, 82},
      {7, 0, 201}, {8, 40, 232}, {9, 0, 291},
      {10, 125, 0}, {11, 125, 50}, {12, 125, 124},
      {13, 85, 83}, {14, 125, 171}, {15, 125, 232},
      {16, 85, 213}, {17, 125, 291}, {18, 210, 0},
      {19, 210, 50}, {20, 210, 113}, {21, 170, 82},
      {22, 210, 169}, {23, 170, 196}, {24, 210, 232},
      {25, 210, 291}};
   static byte[][] layout = new byte[][]{
      {1, 1, 9}, {2, 1, 6}, {3, 1, 1},
      {4, 1, 3}, {5, 1, 4}, {6, 1, 3},
      {7, 1, 5}, {8, 1, 5}, {9, 1, 8},
      {10, 1, 17}, {11, 1, 10}, {12, 1, 11},
      {13, 1, 11}, {14, 1, 12}, {15, 1, 14},
      {16, 1, 14}, {17, 1, 15}, {18, 1, 25},
      {19, 1, 18}, {20, 1, 19}, {21, 1, 19},
      {22, 1, 20}, {23, 1, 21}, {24, 1, 22},
      {25, 1, 24}, {1, 6, 3}, {2, 6, 7},
      {3, 6, 4}, {4, 6, 5}, {5, 6, 8},
      {6, 6, 2}, {7, 6, 9}, {8, 6, 9},
      {9, 6, 1}, {10, 6, 11}, {11, 6, 12},
      {12, 6, 14}, {13, 6, 16}, {14, 6, 15},
      {15, 6, 17}, {16, 6, 10}, {17, 6, 10},
      {18, 6, 19}, {19, 6, 20}, {20, 6, 22},
      {21, 6, 23}, {22, 6, 24}, {23, 6, 18},
      {24, 6, 25}, {25, 6, 18}, {1, 2, 18},
      {2, 2, 2}, {3, 2, 6}, {4, 2, 6},
      {5, 2, 7}, {6, 2, 18}, {7, 2, 18},
      {8, 2, 9}, {9, 2, 18}, {10, 2, 1},
      {11, 2, 13}, {12, 2, 13}, {13, 2, 1},
      {14, 2, 16}, {15, 2, 16}, {16, 2, 1},
      {17, 2, 1}, {18, 2, 10}, {19, 2, 21},
      {20, 2, 21}, {21, 2, 10}, {22, 2, 23},
      {23, 2, 10}, {24, 2, 23}, {25, 2, 10},
      {1, 5, 10}, {2, 5, 4}, {3, 5, 10},
      {4, 5, 10}, {5, 5, 10}, {6, 5, 3},
      {7, 5, 5}, {8, 5, 10}, {9, 5, 10},
      {10, 5, 18}, {11, 5, 18}, {12, 5, 18},
      {13, 5, 11}, {14, 5, 18}, {15, 5, 18},
      {16, 5, 14}, {17, 5, 18}, {18, 5, 1},
      {19, 5, 1}, {20, 5, 1}, {21, 5, 19},
      {22, 5, 1}, {23, 5, 22}, {24, 5, 1},
      {25, 5, 1}};
   static byte[] bodyTypes;
   /**
    * sk.txt column 7, exposed through getCostByte and copied into unitType.
    */
   private static byte[] costs;
   /**
    * sk.txt column 6 split on commas: element 0 is the main type (1, 2 or 3), element 1 the sub
    * type that picks which stat a value is shown against.
    */
   private static byte[][] typeInfos;
   /**
    * sk.txt column 10 coefficients. Each formula reads its own slots: levelBonus reads 0 to 2,
    * bonusOf 0 to 3, damageOf 0 to 4, costOf 5 and 6.
    */
   private static short[][] powerTable;
   private static byte[] cooldowns;
   // sk.txt column 9: 1 turns the skill's battle effect the other way round (by default it is
   // mirrored for heroes and not for enemies)
   static byte[] mirrorFlag;
   /**
    * sk.txt column 11: four coefficients {flat, flat per level, percent, percent per level} read
    * by effectOf.
    */
   static short[][] damageFormulas;
   static byte[][] links = new byte[][]{
      {1, 3, 2, 1}, {3, 4, 2, 1}, {3, 6, 3, 1},
      {4, 5, 2, 1}, {5, 7, 3, 1}, {5, 8, 2, 1},
      {8, 9, 3, 1}, {10, 11, 2, 1}, {11, 12, 2, 1},
      {11, 13, 3, 1}, {12, 14, 2, 1}, {14, 15, 2, 1},
      {14, 16, 3, 1}, {15, 17, 2, 1}, {18, 19, 2, 1},
      {19, 20, 2, 1}, {19, 21, 3, 1}, {21, 23, 2, 1},
      {20, 22, 2, 1}, {22, 24, 2, 1}, {24, 25, 2, 1},
      {6, 2, 2, 1}};
   static String[] descriptions;
   // Per-skill condition rows: type 1 holds the learning item, type 3 the prerequisite skill and its level
   private static short[][][] conditionTable;
   /**
    * These come from the "special:" section of sk.txt; specialEffect (column 14) holds an id that
    * indexOfSpecial resolves into them.
    */
   static short[][] specialConditions;
   static byte[] specialEffect;
   static short[][] specialParams;
   private static short[] specialIds;
   private static String[] specialNames;
   private static String[] specialDescs;
   static String[] specialTypes;
   /**
    * Wrapped-text caches for drawSkillSlot, built only when null and then reused. The text stays
    * that of the skill and state that built it until something sets the field back to null.
    */
   static String[] descriptionLines;
   static String[] effectLines;
   static String[] upgradeHintLines;
   static String[] learnHintLines;
   static String[] upgradeLimitLines;

   /**
    * Leaves skillId and name unset; only level and the cap of 3 are given. The value from
    * EquipItem.nextUid is not kept.
    */
   public Skill() {
      this.level = 0;
      this.maxLevel = 3;
      EquipItem.nextUid();
   }

   /**
    * If the id is not in the table, name stays null and maxLevel stays 0, so isMaxLevel is true at
    * once because 0 >= 0.
    */
   public Skill(int skillId) {
      this.skillId = (byte)skillId;
      this.level = 0;
      EquipItem.nextUid();
      loadData();
      short idx = indexOfSkill((short)this.skillId);
      if (idx >= 0) {
         this.name = skillNames[idx];
         this.maxLevel = levelSpacings[idx];
         this.unitType = costs[idx];
         this.bodyType = bodyTypes[idx];
         this.cooldown = cooldowns[idx];
      }
   }

   /**
    * Returns powerTable slots 5 + level / slot 6 by integer division, or 0 for an unknown id or a
    * short row. Example: slot 5 = 2, slot 6 = 3, level 4 gives 2 + 1 = 3. describe and
    * drawSkillSlot show this as a turn count.
    */
   public static byte costOf(short skillId, byte level) {
      short idx = indexOfSkill(skillId);
      byte result = 0;
      if (idx >= 0 && powerTable[idx].length >= 7) {
         result = (byte)(result + powerTable[idx][5] + level / powerTable[idx][6]);
      }

      return result;
   }

   public static int damageOf(Combatant c, short skillId, byte skillLevel) {
      short idx = indexOfSkill(skillId);
      int effect = 0;
      if (idx >= 0 && powerTable[idx].length >= 5) {
         // Example: row {10, 5, 20, 2, 4}, level 3, totalDefBonus 50, totalPowerB 40 gives 10 + 15
         // + (20 + 6) * 50 / 100 = 25 + 13 = 38, then 40 / 4 = 10 is added below for 48.
         effect += powerTable[idx][0] + powerTable[idx][1] * skillLevel + (powerTable[idx][2] + powerTable[idx][3] * skillLevel) * c.totalDefBonus() / 100;
         effect += c.totalPowerB() / powerTable[idx][4];
      }

      return effect;
   }

   /**
    * sourceType 1 scales by totalMaxMpB, 2 by controller.ints[3], and anything else by 0, which
    * leaves only the flat part.
    */
   public static int effectOf(Combatant c, short skillId, byte skillLevel, byte sourceType) {
      short idx = indexOfSkill(skillId);
      int effect = 0;
      if (idx >= 0 && damageFormulas[idx].length >= 4) {
         int statVal = 0;
         if (sourceType == 1) {
            statVal = c.totalMaxMpB();
         } else if (sourceType == 2) {
            statVal = c.controller.ints[3];
         }

         // Example: coefficients {5, 2, 10, 1}, level 2, sourceType 1, totalMaxMpB 200 gives 5 + 4
         // = 9, then (10 + 2) * 200 / 100 = 24, so 33.
         effect += damageFormulas[idx][0] + 0 + damageFormulas[idx][1] * skillLevel;
         effect += (damageFormulas[idx][2] + damageFormulas[idx][3] * skillLevel) * statVal / 100;
         if (sourceType == 1) {
            // The percent reduction from the frame's artifacts applies only to sourceType 1. With
            // a 10 percent total, 33 loses 33 * 10 / 100 = 3 and becomes 30.
            effect -= Artifact.sumSkillCostReduce(c.frame) * effect / 100;
         }
      }

      return effect;
   }

   /**
    * Linear search of the special ids. Returns -1 for ids of 0 or less, or when no row matches.
    * Loads the tables only when the special list is still null.
    */
   public static short indexOfSpecial(int special) {
      if (specialIds == null) {
         loadData();
      }

      short result = -1;

      for(byte i = 0; special > 0 && specialIds != null && i < specialIds.length; ++i) {
         if (specialIds[i] == special) {
            result = i;
            break;
         }
      }

      return result;
   }

   /**
    * Draws the detail panel for one skill of a combatant from top to bottom and returns the height
    * used, measured from y. Each block advances cursorY, and NadiNode.inBounds decides whether a
    * block at that offset is actually painted. Values are shown for the owned level (0 if not
    * owned) next to level + 1. An unknown id draws nothing and returns 0.
    */
   public static short drawSkillSlot(Graphics g, Combatant c, short skillId, int x, int y, int width) {
      short[] prereq = getPrerequisite(skillId);
      short cursorY = 0;
      short idx = indexOfSkill(skillId);
      if (idx < 0) {
         return cursorY;
      } else {
         short ownedIdx = GameData.findSkillIndex(c.auxChildren, skillId);
         byte cap = 0;
         // cap is the owned level. An unowned skill is previewed as level 0.
         if (ownedIdx >= 0) {
            cap = c.auxChildren[ownedIdx].level;
         }

         byte skillType = skillIcons[idx][0];
         byte iconCode = EquipItem.getIconCode(skillType)[1];
         // The row is as tall as the larger of the font and the icon height.
         byte rowHeight = (byte)(ResourceUtil.fontHeight > iconCode ? ResourceUtil.fontHeight : iconCode);
         if (!NadiNode.inBounds((short)0, rowHeight)) {
            cursorY = (short)(cursorY + rowHeight);
         } else {
            // The real icon is used only when the skill is owned and canLearn passes; otherwise
            // the menu's locked icon is drawn.
            Bitmap2 iconImg = ownedIdx != -1 && canLearn(c, skillId) ? EquipItem.getImage(skillType) : GameCanvas.instance.menuView.menu.lockedSkillIcon;
            byte iconW = EquipItem.getIconCode(skillType)[0];
            // Column 2 frame numbers are 1-based, so 1 becomes frame 0.
            byte iconFrameIdx = (byte)(skillIcons[idx][1] - 1);
            ResourceUtil.drawTile(g, iconImg, iconW, iconCode, iconFrameIdx, x, y + (ResourceUtil.fontHeight - iconCode) / 2, 20, 0);
            StringBuffer titleBuf = new StringBuffer();
            titleBuf.append(skillNames[idx]);
            // The title adds the level and a target label. The label comes from the owned
            // instance's bodyType when owned, else from the table, and is left out for main type
            // 3.
            if (ownedIdx >= 0) {
               titleBuf.append((new StringBuffer()).append(cap).append("\u7ea7").toString());
               if (getTypeInfo(skillId)[0] != 3) {
                  titleBuf.append(c.auxChildren[ownedIdx].bodyType == 1 ? "\u5355\u4f53" : "\u5168\u4f53");
               }
            } else if (getTypeInfo(skillId)[0] != 3) {
               titleBuf.append(bodyTypes[idx] == 1 ? "\u5355\u4f53" : "\u5168\u4f53");
            }

            ResourceUtil.drawOutlinedText(g, titleBuf.toString(), x + iconW, y, 16769628, 15626775, 20);
            cursorY = (short)(cursorY + rowHeight);
         }

         if (descriptionLines == null) {
            descriptionLines = ResourceUtil.splitByWidth(descriptions[idx], width);
         }

         if (descriptionLines != null) {
            g.setColor(3618615);

            // Every text block advances cursorY by one font height per line even when the line is
            // outside the bounds and not painted, so the returned height stays the same while the
            // panel scrolls.
            for(byte line = 0; line < descriptionLines.length; ++line) {
               if (NadiNode.inBounds(cursorY, ResourceUtil.fontHeight)) {
                  g.drawString(descriptionLines[line], x, y + cursorY, 20);
               }

               cursorY = (short)(cursorY + ResourceUtil.fontHeight);
            }
         }

         // 3 pixels of gap, then an 8-pixel divider band.
         cursorY = (short)(cursorY + 3);
         if (NadiNode.inBounds(cursorY, (short)8)) {
            HudRenderer.drawLineBorder(g, x + 8, y + cursorY, width - 16);
         }

         cursorY = (short)(cursorY + 8);
         GameData.screen = HudRenderer.loadImage(GameData.screen, "/sys/s_w11.png");
         HudRenderer.loadDigitImages(2);
         // Row height for the value comparison rows: the font height, or the loaded image's frame
         // height + 2, raised to the arrow image height when that is taller.
         byte slotH = (byte)ResourceUtil.fontHeight;
         if (GameData.screen != null) {
            slotH = (byte)(GameData.defaultAnimFrames + 2);
         }

         if (NadiNode.arrowImage != null && slotH < NadiNode.arrowImage.getHeight()) {
            slotH = (byte)NadiNode.arrowImage.getHeight();
         }

         byte skillTypeId = getTypeInfo(skillId)[0];
         int curVal = 0;
         int nxtVal = 0;
         short[] labelPair = null;
         byte effType;
         // Unlike the text blocks, this row adds to cursorY only when it is in bounds and a label
         // pair was chosen. A main type other than 1 to 3, or an unmatched sub type, adds no
         // height.
         if (NadiNode.inBounds(cursorY, slotH)) {
            if (skillTypeId == 1) {
               curVal = bonusOf(c, skillId, cap, (byte)1);
               nxtVal = bonusOf(c, skillId, (byte)(cap + 1), (byte)1);
               labelPair = Combatant.statIndexPairs[2];
            } else if (skillTypeId == 2) {
               effType = getTypeInfo(skillId)[1];
               curVal = damageOf(c, skillId, cap);
               nxtVal = damageOf(c, skillId, (byte)(cap + 1));
               if (effType == 1) {
                  labelPair = Combatant.statIndexPairs[0];
               } else if (effType == 2) {
                  labelPair = Combatant.statIndexPairs[1];
               } else if (effType == 3) {
                  labelPair = Combatant.statIndexPairs[2];
               } else if (effType == 4) {
                  labelPair = Combatant.statIndexPairs[3];
               } else if (effType == 5) {
                  labelPair = Combatant.statIndexPairs[0];
               }
            } else if (skillTypeId == 3) {
               effType = getTypeInfo(skillId)[1];
               curVal = levelBonus(skillId, cap);
               nxtVal = levelBonus(skillId, (byte)(cap + 1));
               if (effType == 1) {
                  labelPair = Combatant.statIndexPairs[2];
               } else if (effType == 2) {
                  labelPair = Combatant.statIndexPairs[3];
               } else if (effType == 3) {
                  labelPair = Combatant.statIndexPairs[0];
               } else if (effType == 4) {
                  labelPair = Combatant.statIndexPairs[1];
               } else if (effType == 5) {
                  labelPair = Combatant.statIndexPairs[6];
               }
            }

            if (GameData.screen != null && labelPair != null) {
               NadiNode.drawArrowLabel(g, HudRenderer.digitImage2, HudRenderer.digitWidth2, HudRenderer.digitHeight2, curVal, nxtVal, x, y + cursorY, GameData.screen, GameData.baseAnimFrames, GameData.defaultAnimFrames, labelPair, (String)null, 4);
            }

            if (labelPair != null) {
               cursorY = (short)(cursorY + slotH);
            }
         }

         // Main types 1 and 2 get a second row comparing the effectOf cost at both levels. This
         // row always adds slotH, whether or not it is painted.
         if (skillTypeId == 1 || skillTypeId == 2) {
            if (NadiNode.inBounds(cursorY, slotH)) {
               curVal = effectOf(c, skillId, cap, (byte)1);
               nxtVal = effectOf(c, skillId, (byte)(cap + 1), (byte)1);
               if (GameData.screen != null) {
                  NadiNode.drawArrowLabel(g, HudRenderer.digitImage2, HudRenderer.digitWidth2, HudRenderer.digitHeight2, curVal, nxtVal, x, y + cursorY, GameData.screen, GameData.baseAnimFrames, GameData.defaultAnimFrames, new short[]{17, 18, 27, 28}, (String)null, 4);
               }
            }

            cursorY = (short)(cursorY + slotH);
         }

         StringBuffer extraBuf = new StringBuffer();
         // For main type 2 with sub type 3 or 4, costOf is shown as a turn count when positive.
         if (skillTypeId == 2) {
            effType = getTypeInfo(skillId)[1];
            if (effType == 3 || effType == 4) {
               byte activeCost = costOf(skillId, cap);
               if (activeCost > 0) {
                  extraBuf.append((new StringBuffer()).append("\u6301\u7eed").append(activeCost).append("\u56de\u5408").toString());
               }
            }
         }

         // An unowned skill shows the table cooldown; an owned one shows the instance's cooldown,
         // which reset and readState may have set.
         if (ownedIdx < 0) {
            if (cooldowns[idx] > 0) {
               // The leading "|" is the break marker later passed to splitLinesByWidth.
               extraBuf.append((new StringBuffer()).append("|\u51b7\u5374").append(cooldowns[idx]).append("\u56de\u5408").toString());
            }
         } else if (c.auxChildren[ownedIdx].cooldown > 0) {
            extraBuf.append((new StringBuffer()).append("|\u51b7\u5374").append(c.auxChildren[ownedIdx].cooldown).append("\u56de\u5408").toString());
         }

         byte specialId = specialEffect[idx];
         if (specialId > 0) {
            short specialIdx = indexOfSpecial(specialId);
            if (specialIdx >= 0) {
               extraBuf.append((new StringBuffer()).append("|\u7279\u6548\uff1a").append(specialNames[specialIdx]).toString());
            }
         }

         if (extraBuf.length() > 0) {
            if (effectLines == null) {
               // Built only once. onUse clears this cache so the next draw picks up the new
               // level's values.
               effectLines = ResourceUtil.splitLinesByWidth(extraBuf.toString(), "|", width);
            }

            if (effectLines != null) {
               g.setColor(3618615);

               for(byte line = 0; line < effectLines.length; ++line) {
                  if (NadiNode.inBounds(cursorY, ResourceUtil.fontHeight)) {
                     g.drawString(effectLines[line], x, y + cursorY, 20);
                  }

                  cursorY = (short)(cursorY + ResourceUtil.fontHeight);
               }
            }
         }

         if (ownedIdx < 0) {
            // Only unowned skills show the learning item, and only when column 13 gives a type-1
            // condition whose item id GameData can find.
            short costTypeId = getLearnCost(skillId);
            if (costTypeId > 0) {
               short costItemIdx = GameData.findItemIndex(costTypeId);
               if (costItemIdx >= 0) {
                  if (learnHintLines == null) {
                     learnHintLines = ResourceUtil.splitByWidth((new StringBuffer()).append("\u5b66\u4e60\u9700\uff1a").append(GameData.itemNames[costItemIdx]).append(GameData.countItem(costTypeId) > 0 ? "\uff08\u6709\uff09" : "\uff08\u65e0\uff09").toString(), width);
                  }

                  if (learnHintLines != null) {
                     g.setColor(3618615);

                     for(byte line = 0; line < learnHintLines.length; ++line) {
                        if (NadiNode.inBounds(cursorY, ResourceUtil.fontHeight)) {
                           g.drawString(learnHintLines[line], x, y + cursorY, 20);
                        }

                        cursorY = (short)(cursorY + ResourceUtil.fontHeight);
                     }
                  }
               }
            }
         } else {
            // Owning the skill discards the learn-hint cache so it is rebuilt if the panel later
            // shows an unowned skill.
            learnHintLines = null;
         }

         if (ownedIdx >= 0) {
            if (!canLearn(c, skillId)) {
               // The prerequisite must exist for this text, which also keeps learnStatus from
               // reading a null prerequisite.
               if (upgradeHintLines == null && prereq != null) {
                  upgradeHintLines = ResourceUtil.splitByWidth((new StringBuffer()).append("\u5347\u7ea7\uff0c\u9700\u6280\u80fd\u201c").append(skillNames[indexOfSkill(prereq[0])]).append("\u201d\u8fbe\uff1a").append(prereq[1]).append("\u7ea7\uff08\u76ee\u524d\u6b64\u6280\u80fd").append(learnStatus(c, skillId)).append("\uff09").toString(), width);
               }

               if (upgradeHintLines != null) {
                  g.setColor(3618615);

                  for(byte line = 0; line < upgradeHintLines.length; ++line) {
                     if (NadiNode.inBounds(cursorY, ResourceUtil.fontHeight)) {
                        g.drawString(upgradeHintLines[line], x, y + cursorY, 20);
                     }

                     cursorY = (short)(cursorY + ResourceUtil.fontHeight);
                  }
               }
            } else {
               // Cleared once the prerequisite is met, so a stale requirement line is not shown
               // again.
               upgradeHintLines = null;
            }
         }

         // Shows either the next level with the current points from statValues[28], or one of two
         // fixed messages at the cap; the first of those is chosen when maxLevel is 6 or 24.
         if (ownedIdx >= 0 && canLearn(c, skillId)) {
            if (upgradeLimitLines == null) {
               if (!c.auxChildren[ownedIdx].isMaxLevel()) {
                  upgradeLimitLines = ResourceUtil.splitByWidth((new StringBuffer()).append("\u5347\u5230").append(c.auxChildren[ownedIdx].level + 1).append("\u7ea7\u9700").append("1\u4e2a\u6280\u80fd\u70b9\uff08\u5f53\u524d\u6280\u80fd\u70b9").append(c.statValues[28]).append("\u70b9\uff09").toString(), width);
               } else if (c.auxChildren[ownedIdx].maxLevel == 6 || c.auxChildren[ownedIdx].maxLevel == 24) {
                  upgradeLimitLines = ResourceUtil.splitByWidth("\u8fbe\u5230\u6700\u9ad8\u7b49\u7ea7", width);
               } else {
                  upgradeLimitLines = ResourceUtil.splitByWidth("\u8fbe\u5230\u7b49\u7ea7\u9650\u5236\uff0c\u4f7f\u7528\u7edd\u6280\u4e39\u53ef\u7a81\u7834\u9650\u5236", width);
               }
            }

            if (upgradeLimitLines != null) {
               g.setColor(3618615);

               for(byte line = 0; line < upgradeLimitLines.length; ++line) {
                  if (NadiNode.inBounds(cursorY, ResourceUtil.fontHeight)) {
                     g.drawString(upgradeLimitLines[line], x, y + cursorY, 20);
                  }

                  cursorY = (short)(cursorY + ResourceUtil.fontHeight);
               }
            }
         }

         return cursorY;
      }
   }

   /**
    * Linear search over skillIds. Returns -1 when the id is 0 or less, or when no row matches.
    * Every call goes through loadData, which does nothing once the tables exist.
    */
   public static short indexOfSkill(short skillId) {
      loadData();
      short result = -1;

      for(byte i = 0; skillId > 0 && skillIds != null && i < skillIds.length; ++i) {
         if (skillIds[i] == skillId) {
            result = i;
            break;
         }
      }

      return result;
   }

   /**
    * Returns true when the skill has no prerequisite. Returns false when the required skill is not
    * owned (findSkillIndex gives -1) or is owned below the required level.
    */
   public static boolean canLearn(Combatant c, short skillId) {
      short[] prereq = getPrerequisite(skillId);
      if (prereq != null) {
         short ownedIndex = GameData.findSkillIndex(c.auxChildren, prereq[0]);
         if (ownedIndex == -1) {
            return false;
         }

         if (ownedIndex >= 0 && c.auxChildren[ownedIndex].level < prereq[1]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Same shape as effectOf but reads powerTable, with target 1 using totalPowerB and target 2
    * using controller.ints[4].
    */
   public static int bonusOf(Combatant c, short skillId, byte skillLevel, byte targetType) {
      short idx = indexOfSkill(skillId);
      int effect = 0;
      if (idx >= 0 && powerTable[idx].length >= 4) {
         int statVal = 0;
         if (targetType == 1) {
            statVal = c.totalPowerB();
         } else if (targetType == 2) {
            statVal = c.controller.ints[4];
         }

         // Example: row {4, 3, 10, 5}, level 2, targetType 1, totalPowerB 300 gives 4 + 6 = 10,
         // then (10 + 10) * 300 / 100 = 60, so 70. With targetType other than 1 or 2, only the 10
         // remains.
         effect += powerTable[idx][0] + 0 + powerTable[idx][1] * skillLevel;
         effect += (powerTable[idx][2] + powerTable[idx][3] * skillLevel) * statVal / 100;
      }

      return effect;
   }

   /**
    * Flat plus a per-level term plus a squared-level term. Example: row {3, 2, 1} at level 4 gives
    * 3 + 8 + 1 * 16 = 27.
    */
   private static int levelBonus(short skillId, byte skillLevel) {
      short idx = indexOfSkill(skillId);
      int effect = 0;
      if (idx >= 0 && powerTable[idx].length >= 3) {
         effect += powerTable[idx][0] + 0 + powerTable[idx][1] * skillLevel;
         effect += powerTable[idx][2] * skillLevel * skillLevel;
      }

      return effect;
   }

   /**
    * Reads prereq[0] without a null check, so it is only called for skills whose getPrerequisite
    * is non-null, as drawSkillSlot does.
    */
   public static String learnStatus(Combatant c, short skillId) {
      String status = "";
      short[] prereq = getPrerequisite(skillId);
      short idx = GameData.findSkillIndex(c.auxChildren, prereq[0]);
      if (idx == -1) {
         status = "尚未学习";
      } else if (idx >= 0) {
         status = (new StringBuffer()).append("为").append(c.auxChildren[idx].level).append("级").toString();
      }

      return status;
   }

   /**
    * Loads both sections of /bin/sk.txt once; the guard is skillNames being null. Rows are
    * tab-separated between the "skill:" or "special:" marker and "end". Column values are appended
    * in order, so the row index is the same across all per-skill arrays.
    */
   public static void loadData() {
      if (skillNames == null) {
         String raw = ResourceUtil.loadTextAuto("/bin/sk.txt");
         String[][] table = ResourceUtil.readStringTable(raw, "skill:", "end", (String)null, "\t");
         if (table != null) {
            // conditionTable is sized up front and written by row index i, so it matches skillIds
            // even where rows lack that column.
            conditionTable = new short[table.length][][];
         }

         for(byte i = 0; table != null && i < table.length; ++i) {
            skillIds = ResourceUtil.appendShort(skillIds, ResourceUtil.parseShort(table[i][0]));
            skillNames = ResourceUtil.appendString(skillNames, table[i][1]);
            skillIcons = ResourceUtil.appendByteRow(skillIcons, ResourceUtil.getByteArrayValue(table[i][2], ","));
            battleUsable = ResourceUtil.appendByte(battleUsable, ResourceUtil.parseByte(table[i][3]));
            maxLevels = ResourceUtil.appendByte(maxLevels, ResourceUtil.parseByte(table[i][4]));
            levelSpacings = ResourceUtil.appendByte(levelSpacings, ResourceUtil.parseByte(table[i][5]));
            typeInfos = ResourceUtil.appendByteRow(typeInfos, ResourceUtil.getByteArrayValue(table[i][6], ","));
            costs = ResourceUtil.appendByte(costs, ResourceUtil.parseByte(table[i][7]));
            bodyTypes = ResourceUtil.appendByte(bodyTypes, ResourceUtil.parseByte(table[i][8]));
            mirrorFlag = ResourceUtil.appendByte(mirrorFlag, ResourceUtil.parseByte(table[i][9]));
            powerTable = ResourceUtil.appendShortRow(powerTable, ResourceUtil.getShortArrayValue(table[i][10], ","));
            damageFormulas = ResourceUtil.appendShortRow(damageFormulas, ResourceUtil.getShortArrayValue(table[i][11], ","));
            // These trailing columns are optional and are appended only when present.
            // descriptions, specialEffect and cooldowns line up with skillIds only if every row
            // has the column.
            if (table[i].length >= 13) {
               descriptions = ResourceUtil.appendString(descriptions, table[i][12]);
            }

            // A "0" in column 13 means no conditions; that row's entry stays null.
            if (table[i].length >= 14 && !table[i][13].equals("0")) {
               // Conditions are rows split on "|" then ",", each starting with a type code read by
               // getLearnCost and getPrerequisite.
               conditionTable[i] = HudRenderer.parseShortRows(table[i][13], "|", ",");
            }

            if (table[i].length >= 15) {
               specialEffect = ResourceUtil.appendByte(specialEffect, ResourceUtil.parseByte(table[i][14]));
            }

            if (table[i].length >= 16) {
               cooldowns = ResourceUtil.appendByte(cooldowns, ResourceUtil.parseByte(table[i][15]));
            }
         }

         // The same raw text is scanned again for the special-effect section.
         table = ResourceUtil.readStringTable(raw, "special:", "end", (String)null, "\t");

         for(byte j = 0; table != null && j < table.length; ++j) {
            specialIds = ResourceUtil.appendShort(specialIds, ResourceUtil.parseShort(table[j][0]));
            specialNames = ResourceUtil.appendString(specialNames, table[j][1]);
            specialDescs = ResourceUtil.appendString(specialDescs, table[j][2]);
            specialTypes = ResourceUtil.appendString(specialTypes, table[j][3]);
            specialConditions = ResourceUtil.appendShortRow(specialConditions, ResourceUtil.getShortArrayValue(table[j][4], ","));
            specialParams = ResourceUtil.appendShortRow(specialParams, ResourceUtil.getShortArrayValue(table[j][5], ","));
         }

      }
   }

   /**
    * Returns {0, 0} for an unknown id or a main type outside 1 to 3. Main type 1 always reports
    * sub type 0.
    */
   public static byte[] getTypeInfo(short skillId) {
      byte[] info = new byte[]{0,0};
      short idx = indexOfSkill(skillId);
      if (idx >= 0) {
         byte mainType = typeInfos[idx][0];
         if (mainType == 1) {
            info = new byte[]{mainType, 0};
         } else if (mainType == 2 || mainType == 3) {
            // For types 2 and 3 the stored row itself is returned, so writing into the result
            // changes the table.
            info = typeInfos[idx];
         }
      }

      return info;
   }

   /**
    * Returns a new two-element array with columns 1 and 2 of the first levelTable row whose id
    * matches, or null when there is none.
    */
   public static short[] getLevelPair(int skillId) {
      short[] result = null;
      if (levelTable == null) {
         return result;
      } else {
         for(byte i = 0; i < levelTable.length; ++i) {
            if (levelTable[i][0] == skillId) {
               return new short[]{levelTable[i][1], levelTable[i][2]};
            }
         }

         return result;
      }
   }

   /**
    * Returns the value after the first condition of type 1, which drawSkillSlot looks up as an
    * item id; 0 when there is no such condition.
    */
   public static short getLearnCost(short skillId) {
      loadData();
      if (conditionTable != null) {
         short idx = indexOfSkill(skillId);
         if (idx >= 0 && conditionTable[idx] != null) {
            for(byte i = 0; i < conditionTable[idx].length; ++i) {
               if (conditionTable[idx][i] != null && conditionTable[idx][i].length >= 2 && conditionTable[idx][i][0] == 1) {
                  return conditionTable[idx][i][1];
               }
            }
         }
      }

      return 0;
   }

   /**
    * Returns {skill id, level} from the first condition of type 3, or null when the skill has
    * none. canLearn, learnStatus and drawSkillSlot rely on null meaning no requirement.
    */
   public static short[] getPrerequisite(short skillId) {
      short[] result = null;
      loadData();
      if (conditionTable != null) {
         short idx = indexOfSkill(skillId);
         if (idx >= 0 && conditionTable[idx] != null) {
            for(byte i = 0; i < conditionTable[idx].length; ++i) {
               if (conditionTable[idx][i] != null && conditionTable[idx][i].length >= 2 && conditionTable[idx][i][0] == 3) {
                  return new short[]{conditionTable[idx][i][1], conditionTable[idx][i][2]};
               }
            }

            return result;
         }
      }

      return result;
   }

   public static byte getCostByte(short skillId) {
      short idx = indexOfSkill(skillId);
      return idx >= 0 ? costs[idx] : 0;
   }

   /**
    * Takes one point from statValues[28] when any remain, raises the level by one either way, and
    * resyncs the combatant. It then drops the cached upgrade-limit and effect text, whose numbers
    * depend on the level.
    */
   public final void onUse(Combatant c) {
      if (c.statValues[28] > 0) {
         --c.statValues[28];
      }

      ++this.level;
      GameData.syncRoleStates(new Combatant[]{c});
      upgradeLimitLines = null;
      effectLines = null;
   }

   /**
    * Reads the record in writeState's order: six bytes, then the 24 shorts from exp to
    * resistBonus, 54 bytes in all. name is not stored; it is looked up again from the id.
    * cooldownLeft is not restored.
    */
   public final void readState(DataInputStream stream) {
      try {
         this.skillId = stream.readByte();
         loadData();
         short idx = indexOfSkill((short)this.skillId);
         if (idx >= 0) {
            this.name = skillNames[idx];
         }

         this.level = stream.readByte();
         this.maxLevel = stream.readByte();
         this.unitType = stream.readByte();
         this.bodyType = stream.readByte();
         this.cooldown = stream.readByte();
         this.exp = stream.readShort();
         this.baseAttack = stream.readShort();
         this.baseDefense = stream.readShort();
         this.baseSpeed = stream.readShort();
         this.baseCritical = stream.readShort();
         this.basePower = stream.readShort();
         this.baseMagic = stream.readShort();
         this.baseHaste = stream.readShort();
         this.baseAccuracy = stream.readShort();
         this.baseEvasion = stream.readShort();
         this.baseDodge = stream.readShort();
         this.baseResist = stream.readShort();
         this.baseReserve = stream.readShort();
         this.attackBonus = stream.readShort();
         this.defenseBonus = stream.readShort();
         this.speedBonus = stream.readShort();
         this.criticalBonus = stream.readShort();
         this.powerBonus = stream.readShort();
         this.magicBonus = stream.readShort();
         this.hasteBonus = stream.readShort();
         this.accuracyBonus = stream.readShort();
         this.evasionBonus = stream.readShort();
         this.dodgeBonus = stream.readShort();
         this.resistBonus = stream.readShort();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Field order must stay the same as in readState or saved records will load into the wrong
    * fields.
    */
   public final void writeState(DataOutputStream stream) {
      try {
         stream.writeByte(this.skillId);
         stream.writeByte(this.level);
         stream.writeByte(this.maxLevel);
         stream.writeByte(this.unitType);
         stream.writeByte(this.bodyType);
         stream.writeByte(this.cooldown);
         stream.writeShort(this.exp);
         stream.writeShort(this.baseAttack);
         stream.writeShort(this.baseDefense);
         stream.writeShort(this.baseSpeed);
         stream.writeShort(this.baseCritical);
         stream.writeShort(this.basePower);
         stream.writeShort(this.baseMagic);
         stream.writeShort(this.baseHaste);
         stream.writeShort(this.baseAccuracy);
         stream.writeShort(this.baseEvasion);
         stream.writeShort(this.baseDodge);
         stream.writeShort(this.baseResist);
         stream.writeShort(this.baseReserve);
         stream.writeShort(this.attackBonus);
         stream.writeShort(this.defenseBonus);
         stream.writeShort(this.speedBonus);
         stream.writeShort(this.criticalBonus);
         stream.writeShort(this.powerBonus);
         stream.writeShort(this.magicBonus);
         stream.writeShort(this.hasteBonus);
         stream.writeShort(this.accuracyBonus);
         stream.writeShort(this.evasionBonus);
         stream.writeShort(this.dodgeBonus);
         stream.writeShort(this.resistBonus);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final boolean isMaxLevel() {
      return this.level >= this.maxLevel;
   }

   /**
    * Builds a comma-separated summary: name and level, a cap marker, target label, the type's main
    * value, cooldown, special effect name, and for main types 1 and 2 the effectOf cost.
    */
   public final String describe(Combatant c) {
      StringBuffer buf = new StringBuffer();
      short idx = indexOfSkill((short)this.skillId);
      buf.append((new StringBuffer()).append(this.name).append(this.level).append("级").toString());
      if (this.isMaxLevel()) {
         buf.append(",已达顶级");
      }

      if (this.bodyType == 1) {
         buf.append(",单体");
      } else if (this.bodyType == 2) {
         buf.append(",全体");
      }

      if (idx >= 0) {
         byte mainType = getTypeInfo((short)this.skillId)[0];
         if (mainType == 1) {
            buf.append((new StringBuffer()).append(", ").append(Combatant.statNames[2]).append(bonusOf(c, (short)this.skillId, this.level, (byte)1)).toString());
         } else if (mainType == 2) {
            byte subType = getTypeInfo((short)this.skillId)[1];
            if (subType == 1) {
               // For main type 2, sub types 1 to 4 show damageOf against statNames[0] to [3]; sub
               // types 3 and 4 also show costOf as a turn count.
               buf.append((new StringBuffer()).append(",加 ").append(Combatant.statNames[0]).append(damageOf(c, (short)this.skillId, this.level)).toString());
            } else if (subType == 2) {
               buf.append((new StringBuffer()).append(",加 ").append(Combatant.statNames[1]).append(damageOf(c, (short)this.skillId, this.level)).toString());
            } else if (subType == 3) {
               buf.append((new StringBuffer()).append(",加 ").append(Combatant.statNames[2]).append(damageOf(c, (short)this.skillId, this.level)).toString());
               byte duration = costOf((short)this.skillId, this.level);
               if (duration > 0) {
                  buf.append((new StringBuffer()).append(",持续").append(duration).append("回合").toString());
               }
            } else if (subType == 4) {
               buf.append((new StringBuffer()).append(",加 ").append(Combatant.statNames[3]).append(damageOf(c, (short)this.skillId, this.level)).toString());
               byte duration = costOf((short)this.skillId, this.level);
               if (duration > 0) {
                  buf.append((new StringBuffer()).append(",持续").append(duration).append("回合").toString());
               }
            }
         } else if (mainType == 3) {
            byte subType = getTypeInfo((short)this.skillId)[1];
            // For main type 3, the sub type picks the statNames entry in the same way the getters
            // below pick which value levelBonus adds to.
            if (subType == 1) {
               buf.append((new StringBuffer()).append(",加 ").append(Combatant.statNames[2]).append(levelBonus((short)this.skillId, this.level)).toString());
            } else if (subType == 2) {
               buf.append((new StringBuffer()).append(",加 ").append(Combatant.statNames[3]).append(levelBonus((short)this.skillId, this.level)).toString());
            } else if (subType == 3) {
               buf.append((new StringBuffer()).append(",加").append(Combatant.statNames[0]).append("上限 ").append(levelBonus((short)this.skillId, this.level)).toString());
            } else if (subType == 4) {
               buf.append((new StringBuffer()).append(",加").append(Combatant.statNames[1]).append("上限 ").append(levelBonus((short)this.skillId, this.level)).toString());
            }
         }

         if (this.cooldown > 0) {
            buf.append((new StringBuffer()).append(",冷却").append(this.cooldown).append("回合").toString());
         }

         byte specialId = specialEffect[idx];
         if (specialId > 0) {
            short specialIdx = indexOfSpecial(specialId);
            if (specialIdx >= 0) {
               buf.append((new StringBuffer()).append(",特效： ").append(specialNames[specialIdx]).toString());
            }
         }

         if (mainType == 1 || mainType == 2) {
            buf.append((new StringBuffer()).append(",消耗 ").append(Combatant.statNames[1]).append(effectOf(c, (short)this.skillId, this.level, (byte)1)).toString());
         }
      }

      return buf.toString();
   }

   /**
    * This getter and the three below add base and bonus and cast back to short, so a sum past
    * 32767 wraps negative.
    */
   public final short getAttack() {
      return (short)(this.baseAttack + this.attackBonus);
   }

   public final short getDefense() {
      return (short)(this.baseDefense + this.defenseBonus);
   }

   public final short getSpeed() {
      return (short)(this.baseSpeed + this.speedBonus);
   }

   public final short getCritical() {
      return (short)(this.baseCritical + this.criticalBonus);
   }

   /**
    * Example: basePower 5, powerBonus 1, defense 4 gives 6 + 40 = 46, plus levelBonus when the
    * skill is main type 3, sub type 3.
    */
   public final short getPhysicalPower() {
      short value = (short)(this.basePower + this.powerBonus + 0);
      // Compound assignment on a short narrows the result back to short, so overflow wraps here
      // and in the getters below.
      value += (short)(this.getDefense() * 10);
      if (getTypeInfo((short)this.skillId)[0] == 3 && getTypeInfo((short)this.skillId)[1] == 3) {
         value += levelBonus((short)this.skillId, this.level);
      }

      return value;
   }

   /**
    * critical << 3 is critical * 8; levelBonus is added for main type 3, sub type 4.
    */
   public final short getMagicPower() {
      short value = (short)(this.baseMagic + this.magicBonus + 0);
      value += (short)(this.getCritical() << 3);
      if (getTypeInfo((short)this.skillId)[0] == 3 && getTypeInfo((short)this.skillId)[1] == 4) {
         value += levelBonus((short)this.skillId, this.level);
      }

      return value;
   }

   /**
    * attack << 1 is attack * 2; levelBonus is added for main type 3, sub type 1.
    */
   public final short getHaste() {
      short value = (short)(this.baseHaste + this.hasteBonus + 0);
      value += (short)(this.getAttack() << 1);
      if (getTypeInfo((short)this.skillId)[0] == 3 && getTypeInfo((short)this.skillId)[1] == 1) {
         value += levelBonus((short)this.skillId, this.level);
      }

      return value;
   }

   /**
    * Adds defense * 3, plus levelBonus for main type 3, sub type 2.
    */
   public final short getAccuracy() {
      short value = (short)(this.baseAccuracy + this.accuracyBonus + 0);
      value += (short)(this.getDefense() * 3);
      if (getTypeInfo((short)this.skillId)[0] == 3 && getTypeInfo((short)this.skillId)[1] == 2) {
         value += levelBonus((short)this.skillId, this.level);
      }

      return value;
   }

   /**
    * Adds half of speed, rounded toward zero. No skill type adds levelBonus here.
    */
   public final short getEvasion() {
      short value = (short)(this.baseEvasion + this.evasionBonus + 0);
      value += (short)(this.getSpeed() / 2);
      return value;
   }

   /**
    * Adds half of critical, plus levelBonus for main type 3, sub type 5.
    */
   public final short getDodge() {
      short value = (short)(this.baseDodge + this.dodgeBonus + 0);
      value += (short)(this.getCritical() / 2);
      if (getTypeInfo((short)this.skillId)[0] == 3 && getTypeInfo((short)this.skillId)[1] == 5) {
         value += levelBonus((short)this.skillId, this.level);
      }

      return value;
   }

   /**
    * Adds speed in full. No skill type adds levelBonus here.
    */
   public final short getResist() {
      short value = (short)(this.baseResist + this.resistBonus + 0);
      value += this.getSpeed();
      return value;
   }

   /**
    * Returns the skill to level 0 with the table's body type and cooldown, and clears every bonus
    * and baseReserve.
    */
   public final void reset() {
      try {
         this.level = 0;
         short idx = indexOfSkill((short)this.skillId);
         // For an id not in the table, idx is -1 and this lookup throws. The exception is printed,
         // and only level has been cleared by then.
         this.bodyType = bodyTypes[idx];
         this.cooldown = cooldowns[idx];
         this.baseReserve = 0;
         this.attackBonus = 0;
         this.defenseBonus = 0;
         this.speedBonus = 0;
         this.criticalBonus = 0;
         this.powerBonus = 0;
         this.magicBonus = 0;
         this.hasteBonus = 0;
         this.accuracyBonus = 0;
         this.evasionBonus = 0;
         this.dodgeBonus = 0;
         this.resistBonus = 0;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
