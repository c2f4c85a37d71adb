/*
 * Models a levelled node that belongs to a Combatant and draws its detail panel. loadData fills
 * static parallel tables once from a tab-separated text resource. loadFromTables then copies the
 * row whose id matches into an instance, so call it after construction, because the constructor
 * sets only the id. Nodes live in the owner's buffs array, which the lookup helpers search by id,
 * and both parent links and unlock rules name other nodes in that array. draw stacks its sections
 * top to bottom on a running offset, skips rows that inBounds reports off-panel, and returns the
 * height it used; levelUp raises levels and then resyncs the owner.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;

public class NadiNode {

   /**
    * Key for every lookup: buffs searches, the ids table, layout and links all match on this
    * value.
    */
   public short id;
   String name;
   short level;
   /**
    * Id of the node that also gains a level when this one is levelled; 0 (the default when the
    * prereq row has fewer than two entries) means no parent.
    */
   private byte parentId;
   /**
    * Raw level target from the table; 0 or less means the node never counts as reaching it, and
    * SmsShop.unlockedF doubles it (see scaledThreshold).
    */
   private short threshold;
   private String description;
   /**
    * Rows of {type, per-level amount, ...}; null when the table column was "-1" or "0". Assigned
    * by reference from effectTable, so nodes loaded from the same row share it.
    */
   private short[][] effects;
   short cost;
   /**
    * Rows of {kind, node id, required level}; only kind 1 rows with at least three entries are
    * read by meetsRequirements and draw.
    */
   private short[][] unlocks;
   /**
    * Loaded lazily on first draw; draw and drawArrowLabel use only the right half of the image.
    */
   static Bitmap2 arrowImage;
   /**
    * Wrapped-text caches shared by all nodes: each is built only while null and then reused as is
    * by every later draw call.
    */
   static String[] descLines;
   static String[] tipLines;
   static String[] childLines;


   public NadiNode(int nodeId) {
      // The value returned here is discarded; only the call is made.
      EquipItem.nextUid();
      this.id = (short)nodeId;
   }

   /**
    * Returns the position in owner.buffs of the node with this id, or -1 when it is absent or
    * buffs is null; levelUp relies on the -1 to skip a missing parent.
    */
   public static byte indexOfNode(Combatant owner, byte nodeId) {
      int found = -1;

      for(byte index = 0; owner.buffs != null && index < owner.buffs.length; index = (byte)(index + 1)) {
         if(owner.buffs[index].id == nodeId) {
            found = index;
            break;
         }
      }

      return (byte)found;
   }

   /**
    * Rows are {key, group, value}; returns the value of the first row matching both key and group,
    * or 0 when none matches or the table is null. For example, lookupGroup(attributes, 3, 6) stops
    * at {3, 6, 10} and returns 10.
    */
   public static byte lookupGroup(byte[][] table, int key, int group) {
      for(byte index = 0; table != null && index < table.length; index = (byte)(index + 1)) {
         if(table[index][0] == key && table[index][1] == group) {
            return table[index][2];
         }
      }

      return 0;
   }

   /**
    * Same linear search as indexOfNode, but returns the node itself, or null when it is missing,
    * so callers must handle null.
    */
   private static NadiNode findNode(Combatant owner, int nodeId) {
      for(byte index = 0; owner.buffs != null && index < owner.buffs.length; index = (byte)(index + 1)) {
         if(owner.buffs[index].id == nodeId) {
            return owner.buffs[index];
         }
      }

      return null;
   }

   // Draws "fromValue -> toValue" after an icon row (or an empty text cell when there is no icon)
   public static void drawArrowLabel(Graphics g, Bitmap2 digits, int digitWidth, int digitHeight, int fromValue, int toValue, int x, int y, Bitmap2 icon, int iconWidth, int iconHeight, short[] tiles, String label, int tileCount) {
      // Same lazy load as in draw, so this method also works when called on its own.
      arrowImage = HudRenderer.loadImage(arrowImage, "/sys/arrow05.png");
      int digitY;
      int arrowY;
      int fromX;
      // With an icon, numbers and arrow are centred vertically on the icon height; without one, on
      // the font height. In both cases the first number starts 30 px past the row of tileCount
      // cells.
      if(icon != null) {
         ResourceUtil.drawTileRow(g, icon, iconWidth, iconHeight, tiles, x, y, 0, 20);
         digitY = y + (iconHeight - digits.getHeight()) / 2;
         arrowY = y + (iconHeight - arrowImage.getHeight()) / 2;
         fromX = x + 30 + iconWidth * tileCount;
      } else {
         ResourceUtil.drawOutlinedText(g, (String)null, x, y, 16769628, 15626775, 20);
         digitY = y + (ResourceUtil.fontHeight - digits.getHeight()) / 2;
         arrowY = y + (ResourceUtil.fontHeight - arrowImage.getHeight()) / 2;
         fromX = x + 30 + ResourceUtil.fontWidth * tileCount;
      }

      // Worked layout: x 10, iconWidth 16, tileCount 2 gives fromX 72 and arrowX 75; a 20 px wide
      // arrow image then puts toX at 10 + 75 + 3 = 88.
      int arrowX = fromX + 3;
      int toX = arrowImage.getWidth() / 2 + arrowX + 3;
      // The source value is drawn with anchor 24 and the target value with anchor 20, so the two
      // numbers are positioned against their x in different ways.
      ResourceUtil.drawNumber(g, fromValue, fromX, digitY, digits, digitWidth, digitHeight, 24);
      // Copies only the right half of the arrow image (source x = width/2, width = width/2), which
      // is why toX adds half the width.
      HudRenderer.drawRegion(g, arrowImage, arrowImage.getWidth() / 2, 0, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, arrowX, arrowY, 20);
      ResourceUtil.drawNumber(g, toValue, toX, digitY, digits, digitWidth, digitHeight, 20);
   }

   // Draws the node's icon tiles centred in the given width, optionally followed by its level and a closing tile
   private static void drawIconRow(Graphics g, Bitmap2 tileImage, int tileWidth, int tileHeight, short[] tiles, Bitmap2 digits, int digitWidth, int digitHeight, int value, int x, int y, int width, boolean showValue) {
      // Draws nothing when the image or tile list is missing, so callers can pass getLinks results
      // without checking them.
      if(tileImage != null && tiles != null) {
         int rowWidth = tiles.length * tileWidth;
         // When showing the value, the width to centre also includes the digits, 5 px of padding
         // on each side of them, and one closing tile.
         if(showValue && tileImage != null && digits != null) {
            rowWidth += HudRenderer.digitCount(value) * digitWidth + 5 + 5 + tileWidth * 1;
         }

         // Example: 2 tiles of 16 px, value 12 with 6 px digits gives rowWidth 32 + 12 + 10 + 16 =
         // 70; in a width of 176 the row starts at x + 53 and ends at x + 123.
         int drawX = x + (width - rowWidth) / 2;
         ResourceUtil.drawTileRow(g, tileImage, tileWidth, tileHeight, tiles, drawX, y, 0, 20);
         if(showValue && tileImage != null && digits != null) {
            // Placement follows the same sum as rowWidth: tiles, 5 px gap, number, 5 px gap, then
            // tile 24 from the same image.
            drawX = tiles.length * tileWidth + drawX + 5;
            ResourceUtil.drawNumber(g, value, drawX, y + (tileHeight - digitHeight) / 2, digits, digitWidth, digitHeight, 20);
            drawX = HudRenderer.digitCount(value) * digitWidth + drawX + 5;
            ResourceUtil.drawTileRow(g, tileImage, tileWidth, tileHeight, new short[]{24}, drawX, y, 0, 20);
         }

      }
   }

   // Whether a row at this offset lies inside the visible scrolled panel
   public static boolean inBounds(short offset, int height) {
      // Tests only the row's bottom edge, scrollOffset + offset + height, against 0 and
      // panelHeight inclusive. A row cut off at the top is still drawn; one whose bottom falls
      // below the panel is not. Example: scrollOffset -40, offset 30, height 14 gives a bottom of
      // 4, so the row is drawn.
      return MenuScreen.scrollOffset + offset + height >= 0 && MenuScreen.panelHeight - (MenuScreen.scrollOffset + offset + height) >= 0;
   }

   /**
    * Returns a fresh {end x, end y} from layout columns 3 and 4, or null for an id with no layout
    * row.
    */
   public static short[] getEndPos(int nodeId) {
      if(layout != null) {
         for(byte index = 0; index < layout.length; index = (byte)(index + 1)) {
            if(layout[index][0] == nodeId) {
               return new short[]{layout[index][3], layout[index][4]};
            }
         }
      }

      return null;
   }

   /**
    * Same search as lookupGroup but returns column 3, so the table's rows need at least four
    * entries.
    */
   public static byte lookupGroupExtra(byte[][] table, int key, int group) {
      for(byte index = 0; table != null && index < table.length; index = (byte)(index + 1)) {
         if(table[index][0] == key && table[index][1] == group) {
            return table[index][3];
         }
      }

      return 0;
   }

   public static void loadData() {
      // Guarded on ids, so the tables load once; if the resource yields no rows, ids stays null
      // and the next call tries again.
      if(ids == null) {
         // Reads tab-separated rows between the "nadis:" and "end" markers: id, name, prereq list,
         // threshold, description, effects, cost and an optional unlocks column.
         String[][] rows = ResourceUtil.readStringTable(ResourceUtil.loadTextAuto("/bin/nadis.txt"), "nadis:", "end", (String)null, "\t");
         if(rows != null) {
            // These two tables are allocated to the row count and written by row index, while the
            // other tables grow one append per row, so every table stays aligned on the same row
            // index.
            effectTable = new short[rows.length][][];
            unlockTable = new short[rows.length][][];
         }

         for(byte row = 0; rows != null && row < rows.length; row = (byte)(row + 1)) {
            ids = ResourceUtil.appendShort(ids, ResourceUtil.parseShort(rows[row][0]));
            names = ResourceUtil.appendString(names, rows[row][1]);
            prereqs = ResourceUtil.appendByteRow(prereqs, ResourceUtil.getByteArrayValue(rows[row][2], ","));
            thresholds = ResourceUtil.appendByte(thresholds, ResourceUtil.parseByte(rows[row][3]));
            descriptions = ResourceUtil.appendString(descriptions, rows[row][4]);
            // Effects and unlocks are "|"-separated rows of ","-separated numbers; "-1" or "0"
            // (effects) and "0" or a missing eighth column (unlocks) leave the slot null.
            if(!rows[row][5].equals("-1") && !rows[row][5].equals("0")) {
               effectTable[row] = HudRenderer.parseShortRows(rows[row][5], "|", ",");
            }

            costs = ResourceUtil.appendShort(costs, ResourceUtil.parseShort(rows[row][6]));
            if(rows[row].length >= 8 && !rows[row][7].equals("0")) {
               unlockTable[row] = HudRenderer.parseShortRows(rows[row][7], "|", ",");
            }
         }

      }
   }

   /**
    * Returns a fresh {start x, start y} from layout columns 1 and 2, or null when the id has no
    * layout row.
    */
   public static short[] getStartPos(int nodeId) {
      if(layout != null) {
         for(byte index = 0; index < layout.length; index = (byte)(index + 1)) {
            if(layout[index][0] == nodeId) {
               return new short[]{layout[index][1], layout[index][2]};
            }
         }
      }

      return null;
   }

   /**
    * Collects, in buffs order, the owner's nodes whose parentId equals this id, growing the array
    * by one per match; returns null rather than an empty array when none match.
    */
   private NadiNode[] findChildren(Combatant owner) {
      NadiNode[] children = null;

      for(byte index = 0; owner.buffs != null && index < owner.buffs.length; index = (byte)(index + 1)) {
         if(owner.buffs[index].parentId == this.id) {
            NadiNode child = owner.buffs[index];
            if(children == null) {
               children = new NadiNode[]{child};
            } else {
               NadiNode[] grown = new NadiNode[children.length + 1];
               System.arraycopy(children, 0, grown, 0, children.length);
               grown[grown.length - 1] = child;
               children = grown;
            }
         }
      }

      return children;
   }

   /**
    * Strips the leading id from the links row, so id 3 gives {47, 43}; returns null for an unknown
    * id.
    */
   private static short[] getLinks(int nodeId) {
      if(links != null) {
         for(byte index = 0; index < links.length; index = (byte)(index + 1)) {
            if(links[index][0] == nodeId) {
               short[] result = new short[links[index].length - 1];
               System.arraycopy(links[index], 1, result, 0, result.length);
               return result;
            }
         }
      }

      return null;
   }

   /**
    * Returns the total height drawn, which the caller can use to size or scroll the panel. The
    * offset still advances for rows that inBounds skips, so the result does not depend on
    * scrolling.
    */
   public final short draw(Graphics g, Combatant owner, int x, int y, int width) {
      // The tile image and both digit sets are requested on every call; each section below checks
      // GameData.screen before drawing tiles, and a failed load removes the icon rows' height.
      GameData.screen = HudRenderer.loadImage(GameData.screen, "/sys/s_w11.png");
      HudRenderer.loadDigitImages(1);
      HudRenderer.loadDigitImages(2);
      short offset = 0;
      // Met requirements show the icon row with the current level; otherwise the row is drawn
      // without a value and a fixed status line follows it.
      if(this.meetsRequirements(owner)) {
         if(GameData.screen != null) {
            if(inBounds((short)0, GameData.defaultAnimFrames + 2)) {
               drawIconRow(g, GameData.screen, GameData.baseAnimFrames, GameData.defaultAnimFrames, getLinks(this.id), HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, this.level, x, y, width, true);
            }

            offset = (short)(GameData.defaultAnimFrames + 2 + 0);
         }
      } else {
         if(GameData.screen != null) {
            if(inBounds((short)0, GameData.defaultAnimFrames + 2)) {
               drawIconRow(g, GameData.screen, GameData.baseAnimFrames, GameData.defaultAnimFrames, getLinks(this.id), (Bitmap2)null, 0, 0, 0, x, y, width, false);
            }

            offset = (short)(GameData.defaultAnimFrames + 2 + 0);
         }

         if(inBounds(offset, ResourceUtil.fontHeight)) {
            g.setColor(3618615);
            g.drawString("\u5c1a\u672a\u6253\u901a", x, y + offset, 20);
         }

         offset = (short)(offset + ResourceUtil.fontHeight);
      }

      // Wrapped once to the width of the first call; later calls reuse these lines whatever this
      // node's description is.
      if(descLines == null) {
         descLines = ResourceUtil.splitByWidth(this.description, width);
      }

      if(descLines != null) {
         g.setColor(3618615);

         for(byte line = 0; line < descLines.length; line = (byte)(line + 1)) {
            if(inBounds(offset, ResourceUtil.fontHeight)) {
               g.drawString(descLines[line], x, y + offset, 20);
            }

            offset = (short)(offset + ResourceUtil.fontHeight);
         }
      }

      arrowImage = HudRenderer.loadImage(arrowImage, "/sys/arrow05.png");
      // Each effect row shows current total and next total. For type 2 with amount 5 at level 3,
      // effectTotal2 gives 15 and the label reads 15 then 20. Only this row's amount is added,
      // while the current value sums every row of that type.
      if(this.effects != null) {
         for(byte index = 0; index < this.effects.length; index++) {
            boolean shown = false;
            byte type = (byte)this.effects[index][0];
            short[] icon;
            short nextValue;
            short currentValue;
            if(type == 1) {
               currentValue = this.effectTotal1();
               nextValue = (short)(this.effects[index][1] + currentValue);
               icon = Combatant.statIndexPairs[7];
               shown = true;
            } else if(type == 2) {
               currentValue = this.effectTotal2();
               nextValue = (short)(this.effects[index][1] + currentValue);
               icon = Combatant.statIndexPairs[8];
               shown = true;
            } else if(type == 3) {
               currentValue = this.effectTotal3();
               nextValue = (short)(this.effects[index][1] + currentValue);
               icon = Combatant.statIndexPairs[9];
               shown = true;
            } else if(type == 4) {
               currentValue = this.effectTotal4();
               nextValue = (short)(this.effects[index][1] + currentValue);
               icon = Combatant.statIndexPairs[10];
               shown = true;
            } else if(type == 5) {
               currentValue = this.effectTotal5();
               nextValue = (short)(this.effects[index][1] + currentValue);
               icon = Combatant.statIndexPairs[0];
               shown = true;
            } else if(type == 6) {
               currentValue = this.effectTotal6();
               nextValue = (short)(this.effects[index][1] + currentValue);
               icon = Combatant.statIndexPairs[1];
               shown = true;
            } else if(type == 7) {
               currentValue = this.effectTotal7();
               nextValue = (short)(this.effects[index][1] + currentValue);
               icon = Combatant.statIndexPairs[2];
               shown = true;
            } else if(type == 8) {
               currentValue = this.effectTotal8();
               nextValue = (short)(this.effects[index][1] + currentValue);
               icon = Combatant.statIndexPairs[3];
               shown = true;
            } else if(type == 9) {
               currentValue = this.effectTotal9();
               nextValue = (short)(this.effects[index][1] + currentValue);
               icon = Combatant.statIndexPairs[5];
               shown = true;
            } else if(type == 10) {
               currentValue = this.effectTotal10();
               nextValue = (short)(this.effects[index][1] + currentValue);
               icon = Combatant.statIndexPairs[6];
               shown = true;
            } else if(type == 11) {
               currentValue = this.effectTotal11();
               nextValue = (short)(this.effects[index][1] + currentValue);
               icon = Combatant.statIndexPairs[4];
               shown = true;
            } else {
               icon = null;
               nextValue = 0;
               currentValue = 0;
            }

            if(shown) {
               if(inBounds(offset, GameData.defaultAnimFrames + 2)) {
                  drawArrowLabel(g, HudRenderer.digitImage2, HudRenderer.digitWidth2, HudRenderer.digitHeight2, currentValue, nextValue, x, y + offset, GameData.screen, GameData.baseAnimFrames, GameData.defaultAnimFrames, icon, (String)null, 2);
               }

               offset = (short)(GameData.defaultAnimFrames + 2 + offset);
            }
         }
      }

      if(this.meetsRequirements(owner)) {
         // The condition reduces to "threshold not reached or unlockedF off", so the cost prompt
         // is hidden only when both the scaled threshold is reached and unlockedF is set.
         if(this.cost > 0 && (!this.isThresholdReached() || !SmsShop.unlockedF && this.isThresholdReached())) {
            g.setColor(3618615);
            if(inBounds(offset, ResourceUtil.fontHeight)) {
               // Anchor 17 with x + width / 2 is used for these two lines, while the surrounding
               // text uses anchor 20 at x.
               g.drawString("\u9700\u4fee\u4e3a\uff1a" + this.cost, x + width / 2, y + offset, 17);
            }

            offset = (short)(offset + ResourceUtil.fontHeight);
            if(inBounds(offset, ResourceUtil.fontHeight)) {
               g.drawString("\u5347\u7ea7\u5417\uff1f", x + width / 2, y + offset, 17);
            }

            offset = (short)(offset + ResourceUtil.fontHeight);
         }
      } else if(this.unlocks != null) {
         StringBuffer tip = new StringBuffer();
         tip.append("\u6253\u901a\u6b64\u91d1\u4e39\u6216\u8109\u7edc\u9700\uff1a");

         for(byte index = 0; index < this.unlocks.length; index = (byte)(index + 1)) {
            if(this.unlocks[index][0] == 1 && this.unlocks[index].length >= 3) {
               NadiNode required = findNode(owner, this.unlocks[index][1]);
               if(required != null) {
                  tip.append("|" + required.name + "\u8fbe\u5230" + this.unlocks[index][2] + "\u7ea7\uff08\u5f53\u524d" + required.level + "\u7ea7\uff09");
               }
            }
         }

         if(tipLines == null) {
            // Split on "|" and wrapped; cached like descLines, so only the first built tip text is
            // ever used.
            tipLines = ResourceUtil.splitLinesByWidth(tip.toString(), "|", width);
         }

         if(tipLines != null) {
            g.setColor(3618615);

            for(byte line = 0; line < tipLines.length; line = (byte)(line + 1)) {
               if(inBounds(offset, ResourceUtil.fontHeight)) {
                  g.drawString(tipLines[line], x, y + offset, 20);
               }

               offset = (short)(offset + ResourceUtil.fontHeight);
            }
         }
      }

      // Only nodes with no cost list their children: met children get an icon row with their
      // level, the others a centred outlined name with a fixed suffix.
      if(this.cost <= 0) {
         NadiNode[] children = this.findChildren(owner);
         if(children != null) {
            if(childLines == null) {
               childLines = ResourceUtil.splitLinesByWidth("\u6b64\u91d1\u4e39\u5305\u62ec\u4ee5\u4e0b\u7edc\u8109\uff1a", "|", width);
            }

            if(childLines != null) {
               g.setColor(3618615);

               for(byte line = 0; line < childLines.length; line = (byte)(line + 1)) {
                  if(inBounds(offset, ResourceUtil.fontHeight)) {
                     g.drawString(childLines[line], x, y + offset, 20);
                  }

                  offset = (short)(offset + ResourceUtil.fontHeight);
               }
            }

            for(byte index = 0; index < children.length; index++) {
               if(children[index].meetsRequirements(owner)) {
                  if(GameData.screen != null) {
                     if(inBounds(offset, ResourceUtil.fontHeight)) {
                        drawIconRow(g, GameData.screen, GameData.baseAnimFrames, GameData.defaultAnimFrames, getLinks(children[index].id), HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, children[index].level, x, y + offset, width, true);
                     }

                     offset = (short)(GameData.defaultAnimFrames + 2 + offset);
                  }
               } else {
                  if(inBounds(offset, ResourceUtil.fontHeight)) {
                     ResourceUtil.drawOutlinedText(g, children[index].name + "(\u672a\u6253\u901a)", x + width / 2, y + offset, 16769628, 15626775, 17);
                  }

                  offset = (short)(ResourceUtil.fontHeight + offset);
               }
            }
         }
      }

      return offset;
   }

   public final void loadFromTables() {
      // Loads the tables if needed and retries once more when the first attempt left ids null.
      loadData();
      short nodeId = this.id;
      if(ids == null) {
         loadData();
      }

      int row = -1;

      // An id of 0 or less never matches, and an unmatched id leaves every field at its default.
      for(byte index = 0; nodeId > 0 && ids != null && index < ids.length; index = (byte)(index + 1)) {
         if(ids[index] == nodeId) {
            row = index;
            break;
         }
      }

      if(row >= 0) {
         this.name = names[row];
         // Only the second prereq entry is read, as the parent id.
         if(prereqs[row].length >= 2) {
            this.parentId = prereqs[row][1];
         }

         this.threshold = (short)thresholds[row];
         this.description = descriptions[row];
         this.cost = costs[row];
         this.effects = effectTable[row];
         this.unlocks = unlockTable[row];
      }

   }

   /**
    * The SmsShop.unlockedG flag bypasses all checks. Otherwise a kind 1 rule fails only when the
    * named node exists in buffs below the required level: rule {1, 4, 3} with node 4 at level 2
    * returns false, and a missing node 4 does not block.
    */
   public final boolean meetsRequirements(Combatant owner) {
      if(SmsShop.unlockedG) {
         return true;
      } else {
         if(this.unlocks != null) {
            for(byte index = 0; index < this.unlocks.length; index = (byte)(index + 1)) {
               if(this.unlocks[index][0] == 1 && this.unlocks[index].length >= 3) {
                  NadiNode required = findNode(owner, this.unlocks[index][1]);
                  if(required != null && required.level < this.unlocks[index][2]) {
                     return false;
                  }
               }
            }
         }

         return true;
      }
   }

   public final void levelUp(Combatant owner) {
      // The level rises even when the owner cannot pay; the cost is deducted from statValues[27]
      // only when it is at least the cost, so it never goes negative here.
      this.level = (short)(this.level + 1);
      if(owner.statValues[27] >= this.cost) {
         owner.statValues[27] = (short)(owner.statValues[27] - this.cost);
      }

      // The parent gains one level per child level-up, but pays no cost and does not cascade to
      // its own parent.
      if(this.parentId > 0) {
         byte parentIndex = indexOfNode(owner, this.parentId);
         if(parentIndex >= 0) {
            owner.buffs[parentIndex].level = (short)(owner.buffs[parentIndex].level + 1);
         }
      }

      // Runs after every level change so the sync sees both the new node level and the new parent
      // level.
      GameData.syncRoleStates(new Combatant[]{owner});
   }

   /**
    * Sums level times amount over every effect row of type 1; the byte cast on the type and the
    * short cast on the total both wrap on large values.
    */
   public final short effectTotal1() {
      short total = 0;

      for(byte index = 0; this.effects != null && index < this.effects.length; index = (byte)(index + 1)) {
         if((byte)this.effects[index][0] == 1) {
            total = (short)(total + this.level * this.effects[index][1]);
         }
      }

      return total;
   }

   public final short effectTotal10() {
      // Base is half of the type 4 total, truncated: a type 4 total of 7 gives 3 before the type
      // 10 rows are added.
      short total = (short)(this.effectTotal4() / 2);

      for(byte index = 0; this.effects != null && index < this.effects.length; index = (byte)(index + 1)) {
         if((byte)this.effects[index][0] == 10) {
            total = (short)(total + this.level * this.effects[index][1]);
         }
      }

      return total;
   }

   public final short effectTotal11() {
      // Starts from the full type 3 total, so type 11 always includes it.
      short total = this.effectTotal3();

      for(byte index = 0; this.effects != null && index < this.effects.length; index = (byte)(index + 1)) {
         if((byte)this.effects[index][0] == 11) {
            total = (short)(total + this.level * this.effects[index][1]);
         }
      }

      return total;
   }

   public final short effectTotal2() {
      short total = 0;

      for(byte index = 0; this.effects != null && index < this.effects.length; index = (byte)(index + 1)) {
         if((byte)this.effects[index][0] == 2) {
            total = (short)(total + this.level * this.effects[index][1]);
         }
      }

      return total;
   }

   public final short effectTotal3() {
      short total = 0;

      for(byte index = 0; this.effects != null && index < this.effects.length; index = (byte)(index + 1)) {
         if((byte)this.effects[index][0] == 3) {
            total = (short)(total + this.level * this.effects[index][1]);
         }
      }

      return total;
   }

   public final short effectTotal4() {
      short total = 0;

      for(byte index = 0; this.effects != null && index < this.effects.length; index = (byte)(index + 1)) {
         if((byte)this.effects[index][0] == 4) {
            total = (short)(total + this.level * this.effects[index][1]);
         }
      }

      return total;
   }

   public final short effectTotal5() {
      // Base is ten times the type 2 total: at level 4 with rows {2, 5} and {5, 3}, this gives 200
      // + 12 = 212.
      short total = (short)(this.effectTotal2() * 10);

      for(byte index = 0; this.effects != null && index < this.effects.length; index = (byte)(index + 1)) {
         if((byte)this.effects[index][0] == 5) {
            total = (short)(total + this.level * this.effects[index][1]);
         }
      }

      return total;
   }

   public final short effectTotal6() {
      // The left shift by 3 multiplies the type 4 total by 8 before the type 6 rows are added.
      short total = (short)(this.effectTotal4() << 3);

      for(byte index = 0; this.effects != null && index < this.effects.length; index = (byte)(index + 1)) {
         if((byte)this.effects[index][0] == 6) {
            total = (short)(total + this.level * this.effects[index][1]);
         }
      }

      return total;
   }

   public final short effectTotal7() {
      // Doubles the type 1 total as the base for type 7.
      short total = (short)(this.effectTotal1() << 1);

      for(byte index = 0; this.effects != null && index < this.effects.length; index = (byte)(index + 1)) {
         if((byte)this.effects[index][0] == 7) {
            total = (short)(total + this.level * this.effects[index][1]);
         }
      }

      return total;
   }

   public final short effectTotal8() {
      // Base is three times the type 2 total.
      short total = (short)(this.effectTotal2() * 3);

      for(byte index = 0; this.effects != null && index < this.effects.length; index = (byte)(index + 1)) {
         if((byte)this.effects[index][0] == 8) {
            total = (short)(total + this.level * this.effects[index][1]);
         }
      }

      return total;
   }

   public final short effectTotal9() {
      // Base is half of the type 3 total, truncated toward zero.
      short total = (short)(this.effectTotal3() / 2);

      for(byte index = 0; this.effects != null && index < this.effects.length; index = (byte)(index + 1)) {
         if((byte)this.effects[index][0] == 9) {
            total = (short)(total + this.level * this.effects[index][1]);
         }
      }

      return total;
   }

   public final boolean isThresholdReached() {
      // A threshold of 0 or less always yields false; otherwise the level is compared with the
      // possibly doubled threshold.
      return this.threshold > 0 ? this.level >= this.scaledThreshold() : false;
   }

   public final short scaledThreshold() {
      // With unlockedF set a threshold of 5 becomes 10; the doubling is cast to short.
      return SmsShop.unlockedF?(short)(this.threshold * 2):this.threshold;
   }


   /**
    * Parallel per-row tables filled by loadData; one row index selects the same node in each of
    * them, and ids is the column searched.
    */
   private static short[][][] unlockTable;
   private static short[] costs;
   private static short[][][] effectTable;
   private static byte[] thresholds;
   private static String[] descriptions;
   private static String[] names;
   private static byte[][] prereqs;
   static short[] ids;
   // Per node: id, start x, start y, end x, end y
   private static short[][] layout = new short[][]{{1, 27, 137, 36, 142}, {2, 129, 68, 137, 72}, {3, 27, 25, 37, 30}, {4, 4, 109, 18, 114}, {5, 5, 169, 16, 173}, {6, 94, 116, 107, 121}, {7, 63, 189, 75, 193}, {8, 137, 36, 148, 41}, {9, 161, 91, 176, 95}, {10, 1, 48, 14, 52}, {11, 48, 67, 60, 72}, {12, 62, 7, 74, 11}, {13, 140, 155, 148, 160}};
   // Per node: id followed by its icon tile indices
   private static short[][] links = new short[][]{{1, 43, 44}, {2, 45, 46}, {3, 47, 43}, {4, 48, 49}, {5, 50, 51}, {6, 52, 53}, {7, 54, 55}, {8, 56, 57}, {9, 58, 59}, {10, 60, 61}, {11, 62, 63}, {12, 64, 54}, {13, 65, 66}};
   /**
    * Rows of {key, group, value} read by lookupGroup. It holds groups 1, 6, 2 and 5, each with
    * keys 1 to 13, and each group's values are a permutation of 1 to 13.
    */
   static byte[][] attributes = new byte[][]{{1, 1, 4}, {2, 1, 8}, {3, 1, 12}, {4, 1, 11}, {5, 1, 1}, {6, 1, 9}, {7, 1, 5}, {8, 1, 13}, {9, 1, 2}, {10, 1, 3}, {11, 1, 10}, {12, 1, 7}, {13, 1, 6}, {1, 6, 5}, {2, 6, 9}, {3, 6, 10}, {4, 6, 1}, {5, 6, 7}, {6, 6, 13}, {7, 6, 12}, {8, 6, 2}, {9, 6, 6}, {10, 6, 11}, {11, 6, 4}, {12, 6, 3}, {13, 6, 8}, {1, 2, 4}, {2, 2, 11}, {3, 2, 8}, {4, 2, 13}, {5, 2, 7}, {6, 2, 1}, {7, 2, 5}, {8, 2, 12}, {9, 2, 2}, {10, 2, 9}, {11, 2, 10}, {12, 2, 3}, {13, 2, 6}, {1, 5, 6}, {2, 5, 9}, {3, 5, 12}, {4, 5, 1}, {5, 5, 7}, {6, 5, 13}, {7, 5, 5}, {8, 5, 3}, {9, 5, 10}, {10, 5, 11}, {11, 5, 2}, {12, 5, 8}, {13, 5, 4}};
}
