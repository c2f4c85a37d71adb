/*
 * Runs a trade screen that either sells goods from a shop list or buys back the player's items,
 * materials and equipment, with a quantity picker and a money total. open() builds the entry rows
 * with buildEntries (buy lists come from shop.txt through loadTables and indexOf), then
 * refreshList turns them into PagedMenu cells, and draw paints the list, the money, the selected
 * entry and its price. onKey moves between stage 0 (browsing) and stage 1 (picking a count) and
 * raises a confirmation message. buy() and sell() then apply the selected row's price times count
 * to GameData.money. The entries, selected, count and stage fields are the state these methods
 * share, and they must agree on the row layout of entries.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;
import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Each instance holds one shop session's state, while the two static tables are shared by every
 * instance and filled by loadTables.
 */
public class ShopPanel
{
  /**
   * Rows parsed from the item: section of shop.txt: [row][0] is a key list whose first value is
   * matched against itemId by indexOf, and [row][1] lists the item ids on sale.
   */
  private static short[][][] itemTable;
  /**
   * Same layout as itemTable, from the equip: section, used when shopType is 3.
   */
  private static short[][][] equipTable;
  /**
   * Index into entries; onKey copies it from itemList.selected after navigation, and draw and
   * buy/sell read entries through it.
   */
  private short selected = 0;
  /**
   * 0 while browsing the list and 1 while choosing a count, as onKey and draw test it.
   */
  byte stage;
  /**
   * Key of the shop row to offer; indexOf only matches positive values.
   */
  public byte itemId;
  /**
   * Quantity being traded; it is set back to 1 after each completed trade and on leaving stage 1.
   */
  public short count = 1;
  // each entry: id, unit price, available count, kind (1 item / 2 material) or equipment uid
  private int[][] entries;
  // 1 buy items, 2 sell items, 3 buy equipment, 4 sell equipment
  byte shopType;
  private PagedMenu itemList;
  /**
   * Two-frame tile drawn beside the count in stage 1.
   */
  private Bitmap2 arrowLeft;
  /**
   * Two-frame tile drawn above and below the list as bouncing scroll arrows.
   */
  private Bitmap2 arrowRight;
  /**
   * Loaded only while null, so the first shop type this instance opens with fixes the icon for
   * later openings.
   */
  private Bitmap2 coinIcon;

  /**
   * Dispatches a key by stage; any exception, such as an index error when entries is empty or
   * shorter than selected, is caught and printed, so the key is simply lost.
   */
  public final void onKey(int keyCode)
  {
    try
    {
      HudRenderer.clearScrollState();
      if (this.stage == 0) {
        // keyCode 8 is handled the same as the left soft key.
        if ((keyCode == KeyMap.softKeyLeftCode) || (keyCode == 8)) {
          // With no entries the confirm key does nothing; selling equipment skips the count stage
          // and asks at once, since each equipment row has count 1.
          if (this.entries != null)
            if (this.shopType == 4) {
              StringBuffer l_str = new StringBuffer();
              l_str.append("一共").append(this.entries[this.selected][1] * this.count).append("银两，是否卖出？");
              GameCanvas.instance.showMessage(l_str.toString(), (byte)1, 8);
            } else {
              this.stage = 1;
            }
        }
        else if (keyCode == KeyMap.softKeyRightCode) {
          // In sub-state 2 with battleScene set, leaving calls battleScene.refreshItems() and sets its displayMode to 0
          // rather than running the reset path below.
          if (GameCanvas.instance.menuView.sceneSubState == 2) {
            if (GameCanvas.instance.menuView.battleScene != null) {
              GameCanvas.instance.menuView.battleScene.refreshItems();
              GameCanvas.instance.menuView.battleScene.displayMode = 0;
            }
          }
          else
          {
            // Closing the shop outside sub-state 2 drops the trade view, refreshes roles, resumes
            // the scene, clears cached resources when direct loading is on, and advances the quest
            // script.
            GameCanvas.instance.menuView.tradeView = null;
            GameCanvas.instance.menuView.refreshRoles();
            GameCanvas.instance.menuView.resumeScene();
            if (GameSettings.useDirectLoad) {
              ResourceCache.clear();
            }
            GameCanvas.instance.menuView.questManager.advanceScript(0);
          }
        } else if ((keyCode == 2) || (keyCode == 5) || (keyCode == 1) || (keyCode == 6))
        {
          // Keys 2, 5, 1 and 6 move the highlight in the list, and the new index is copied back so
          // entries are read at the highlighted row.
          this.itemList.onKey(keyCode);
          this.selected = this.itemList.selected;
        }
      }
      else if (this.stage == 1) {
        // Equipment selling never reaches stage 1 through this method, so for it only the right
        // soft key below applies.
        if (this.shopType != 4) {
          if ((keyCode == KeyMap.softKeyLeftCode) || (keyCode == 8))
          {
            // Buying is refused before the confirmation when the total exceeds the money: price 60
            // × count 3 = 180 against 150 shows the message and keeps stage 1.
            if (((this.shopType == 1) || (this.shopType == 3)) && (this.count * this.entries[this.selected][1] > GameData.money))
            {
              GameCanvas.instance.showMessage("银两不够", (byte)0, 0);
              return;
            }
            StringBuffer l_str = new StringBuffer();
            l_str.append("一共").append(this.entries[this.selected][1] * this.count).append("银两");
            if ((this.shopType != 1) && (this.shopType != 3))
            {
              if (this.shopType == 2) {
                l_str.append("，是否卖出？");
              }
            }
            else l_str.append("，是否购买？");

            GameCanvas.instance.showMessage(l_str.toString(), (byte)1, 8);
          }
          else if (keyCode == 2) {
            // Key 2 lowers the count but never below 1.
            if (this.count > 1)
              this.count = (short)(this.count - 1);
          }
          else if (keyCode == 5) {
            // Key 5 raises the count only if the next total is affordable: price 60, count 2,
            // money 150 gives 3 × 60 = 180, so the count stays 2 and the message shows; selling
            // items is capped at the held quantity in column 2.
            if ((this.shopType == 1) || (this.shopType == 3)) {
              if ((this.count + 1) * this.entries[this.selected][1] <= GameData.money)
                this.count = (short)(this.count + 1);
              else
                GameCanvas.instance.showMessage("银两不够", (byte)0, 0);
            }
            else if ((this.shopType == 2) && (this.count < this.entries[this.selected][2]))
              this.count = (short)(this.count + 1);
          }
        }
        // The right soft key leaves the count stage in any shop type and forgets the chosen count.
        if (keyCode == KeyMap.softKeyRightCode) {
          this.stage = 0;
          this.count = 1;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Applies a purchase of count units of the selected row; the cost is recomputed, and when money
   * is short nothing changes and no message appears. Entries and the list are not rebuilt here.
   */
  public final void buy() {
    if (this.entries != null)
      if (this.shopType == 1)
      {
        // Cost is unit price times count, for example 50 × 4 = 200 taken from GameData.money.
        int l_needMoney = this.entries[this.selected][1] * this.count;
        if (GameData.money >= l_needMoney) {
          GameData.addItem(this.entries[this.selected][0], this.count);
          GameData.money -= l_needMoney;
          this.count = 1;
          GameCanvas.instance.showText("购买成功", true);
        }
      } else if (this.shopType == 3) {
        int l_needMoney = this.entries[this.selected][1] * this.count;
        if (GameData.money >= l_needMoney) {
          int l_equipId = this.entries[this.selected][0];
          // Equipment is added one piece per unit, each through equipItem with the menu's selected
          // equipment slot.
          for (int i = 0; i < this.count; i++) {
            GameData.equipItem(l_equipId, GameCanvas.instance.menuView.selectedEquip);
          }
          GameData.money -= l_needMoney;
          this.count = 1;
          GameCanvas.instance.showText("购买成功", true);
        }
      }
  }

  /**
   * Applies a sale of the selected row, rebuilds entries from the changed bags, then refreshes the
   * list and keeps the selection inside it.
   */
  public final void sell()
  {
    if (this.entries != null)
      if (this.shopType == 2) {
        int l_getMoney = this.entries[this.selected][1] * this.count;
        // Column 3 tells which bag the row came from: 1 removes from the item bag, 2 from the
        // material bag.
        if (this.entries[this.selected][3] == 1) {
          GameData.consumeItem(this.entries[this.selected][0], this.count);
        } else if (this.entries[this.selected][3] == 2) {
          GameData.consumeStuffItem(this.entries[this.selected][0], this.count);
        }
        GameData.money += l_getMoney;
        this.count = 1;
        // The bag has changed, so rows are rebuilt to drop sold-out goods and update held counts.
        buildEntries();
        GameCanvas.instance.showText("物品已卖出", true);
      }
      else if (this.shopType == 4)
      {
        int l_getMoney = this.entries[this.selected][1] * this.count;
        int l_equipId = this.entries[this.selected][0];
        // Stays -1 when no piece in the tier group carries the listed uid.
        int l_index = -1;
        short l_typeIndex = EquipItem.findIndex(l_equipId);
        if (l_typeIndex >= 0) {
          // Equipment is grouped by tier at index tier − 1. The piece is matched by uid, so
          // the exact copy listed is removed, not just any piece of that type.
          for (int i = 0; (GameData.equipSlots != null) && (GameData.equipSlots[(EquipItem.tiers[l_typeIndex] - 1)] != null) && (i < GameData.equipSlots[(EquipItem.tiers[l_typeIndex] - 1)].length); i++) {
            if (GameData.equipSlots[(EquipItem.tiers[l_typeIndex] - 1)][i].uid == this.entries[this.selected][3]) {
              l_index = i;
              break;
            }
          }
          // The tier group is replaced by the array removeEquipAt returns; money is paid only when
          // the equipment type was found.
          GameData.equipSlots[(EquipItem.tiers[l_typeIndex] - 1)] = GameData.removeEquipAt(GameData.equipSlots[(EquipItem.tiers[l_typeIndex] - 1)], l_index);
          GameData.money += l_getMoney;
          GameCanvas.instance.showText("装备已卖出", true);
        }

        this.count = 1;
        buildEntries();
      }
  
    // Runs for every shop type, so the list always reflects entries after this call.
    refreshList();
    // Keeps the highlight valid after a row disappears: with 5 rows, selected 4 and that row sold
    // out, 4 rows remain and selected becomes 3; otherwise the old index is kept.
    if (this.itemList.getItemCount() > 0) {
      this.itemList.selected = 0;
      if (this.selected >= this.itemList.getItemCount())
        this.selected = (short)(this.itemList.getItemCount() - 1);
      else
        this.itemList.selected = this.selected;
      this.itemList.selected = this.selected;
    }
  }

  /**
   * Fills entries with rows of four ints (id, price, count, kind or uid) for the current shop
   * type. The buy types take ids from the shop table row for itemId, and the sell types scan the
   * player's bags.
   */
  private void buildEntries() {
    if (this.shopType == 1) {
      GameData.loadItemData();
      loadTables();
      int l_index = indexOf(this.itemId);
      if (l_index >= 0) {
        short[] l_arr = itemTable[l_index][1];
        if (l_arr != null) {
          int[] iArr = new int[2];
          iArr[1] = 4;
          iArr[0] = l_arr.length;
          // Builds an l_arr.length × 4 int matrix, the same shape as new int[n][4].
          this.entries = ((int[][])Array.newInstance(Integer.TYPE, iArr));
          // Rows whose id is not found keep all zeros, so entries can be longer than the number of
          // list cells refreshList adds.
          for (int i = 0; i < l_arr.length; i = (short)(i + 1)) {
            short l_itemIndex = GameData.findItemIndex(l_arr[i]);
            if (l_itemIndex >= 0) {
              this.entries[i][0] = l_arr[i];
              // The buy price is half the table value, plus 20% when battleScene is set: 100 → 50 → 60
              // (integer math, 50 × 20 / 100 = 10).
              this.entries[i][1] = (GameData.itemPrices[l_itemIndex] / 2);
              if (GameCanvas.instance.menuView.battleScene != null) {
                this.entries[i][1] += this.entries[i][1] * 20 / 100;
              }
              // Buy rows list a count of 1; how many can be bought is limited by money in onKey
              // instead.
              this.entries[i][2] = 1;
            } 
          }
        }
      }
    } else if (this.shopType == 3) {
      EquipItem.loadData();
      loadTables();
      int l_index = indexOf(this.itemId);
      if (l_index >= 0) {
        short[] l_arr = equipTable[l_index][1];
        if (l_arr != null) {
          int[] iArr = new int[2];
          iArr[1] = 4;
          iArr[0] = l_arr.length;
          this.entries = ((int[][])Array.newInstance(Integer.TYPE, iArr));
          for (int i = 0; i < l_arr.length; i = (short)(i + 1)) {
            short l_index2 = EquipItem.findIndex(l_arr[i]);
            if (l_index2 >= 0) {
              this.entries[i][0] = l_arr[i];
              // The equipment buy price is half of buyPrice, with no battleScene surcharge.
              this.entries[i][1] = (EquipItem.buyPrice[l_index2] / 2);
              this.entries[i][2] = 1;
            } 
          }
        }
      }
    } else if (this.shopType == 2) {
      GameData.loadItemData();
      // Reset first, so a bag with nothing sellable leaves entries null and the list empty.
      this.entries = null;
      Vector localVector = new Vector();
      short l_row;
      short l_itemIndex;
      short sellPrice;
      if (GameData.itemBag != null) {
        for (l_row = 0; l_row < GameData.itemBag.length; l_row = (short)(l_row + 1)) {
          int l_itemId = GameData.itemBag[l_row][0];
          l_itemIndex = GameData.findItemIndex(l_itemId);
          if (l_itemIndex >= 0) {
            // Items sell for half the table price, and those that come to 0 are not listed: table
            // 1 gives 0 and is skipped, table 60 gives 30.
            sellPrice = (short)(GameData.itemPrices[l_itemIndex] / 2);
            if (sellPrice > 0)
            {
              if (SmsShop.unlockedE) {
                // With the shop perk unlockedE, sale prices rise by half in integer math: 30 → 45, 7 →
                // 10.
                sellPrice = (short)(sellPrice + sellPrice / 2);
              }
              // The row records the bag quantity in column 2 and kind 1, which onKey uses as the
              // sell cap and sell uses to pick the bag.
              localVector.addElement(new int[] { l_itemId, sellPrice, GameData.itemBag[l_row][1], 1 });
            }
          }
        }
      }
      // Materials take their price from matSkills and are listed even when the halved price is 0.
      for (l_row = 0; (GameData.stuffBag != null) && (l_row < GameData.stuffBag.length); l_row = (short)(l_row + 1)) {
        int l_itemId = GameData.stuffBag[l_row][0];
        l_itemIndex = GameData.findMatIndex(l_itemId);
        sellPrice = (short)(GameData.matSkills[l_itemIndex] / 2);
        if (SmsShop.unlockedE) {
          sellPrice = (short)(sellPrice + sellPrice / 2);
        }
        localVector.addElement(new int[] { l_itemId, sellPrice, GameData.stuffBag[l_row][1], 2 });
      }
      if (localVector.size() > 0) {
        int[] iArr = new int[2];
        iArr[1] = 4;
        iArr[0] = localVector.size();
        this.entries = ((int[][])Array.newInstance(Integer.TYPE, iArr));
        // Copies the collected int[4] rows into the newly sized entries array.
        localVector.copyInto(this.entries);
      }
    } else if (this.shopType == 4) {
      // Scans every tier group of owned equipment and lists each piece separately, even when
      // several share a type.
      EquipItem.loadData();
      this.entries = null;
      Vector localVector = new Vector();
      short l_level;
      short l_typeIndex;
      if (GameData.equipSlots != null) {
        for (l_level = 0; l_level < GameData.equipSlots.length; l_level = (short)(l_level + 1)) {
          short sellPrice;
          if (GameData.equipSlots[l_level] != null) {
            for (l_typeIndex = 0; l_typeIndex < GameData.equipSlots[l_level].length; l_typeIndex = (short)(l_typeIndex + 1)) {
              short l_itemIndex = EquipItem.findIndex(GameData.equipSlots[l_level][l_typeIndex].itemId);
              if (l_itemIndex >= 0) {
                sellPrice = EquipItem.sellPrice[l_itemIndex];
                // Grade 1 halves the price, grade 3 adds half, and other grades keep it. The
                // shop perk then adds half again: 100 at grade 3 → 150 → 225.
                byte l_quality = GameData.equipSlots[l_level][l_typeIndex].quality;
                if (l_quality == 1) {
                  sellPrice = (short)(sellPrice / 2);
                } else if (l_quality == 3) {
                  sellPrice = (short)(sellPrice + sellPrice / 2);
                }
                if (SmsShop.unlockedE) {
                  sellPrice = (short)(sellPrice + sellPrice / 2);
                }
                // Count is fixed at 1 and column 3 holds the piece's uid, which sell and draw use
                // to find that exact piece.
                localVector.addElement(new int[] { GameData.equipSlots[l_level][l_typeIndex].itemId, sellPrice, 1, GameData.equipSlots[l_level][l_typeIndex].uid });
              }
            }
          }
        }
      }
      if (localVector.size() > 0) {
        int[] iArr = new int[2];
        iArr[1] = 4;
        iArr[0] = localVector.size();
        this.entries = ((int[][])Array.newInstance(Integer.TYPE, iArr));
        localVector.copyInto(this.entries);
      }
    }
  }

  // row of the shop table whose first value is key, or -1
  private short indexOf(int key) {
    short i = -1;
    if (this.shopType == 1) {
      // The key must be positive and the table loaded; any shop type other than 1 or 3 always gets
      // -1.
      for (int j = 0; (key > 0) && (itemTable != null) && (j < itemTable.length); j++) {
        if (itemTable[j][0][0] == key) {
          return (short)j;
        }
      }
    } else if (this.shopType == 3) {
      for (int j = 0; (key > 0) && (equipTable != null) && (j < equipTable.length); j++) {
        if (equipTable[j][0][0] == key) {
          return (short)j;
        }
      }
    }
    return i;
  }

  /**
   * Parses shop.txt only while either table is null, and then re-reads both sections. Each section
   * runs from its label to end, with tab-separated columns holding comma-separated short lists.
   */
  private static void loadTables() {
    String l_raw;
    String[][] l_parts;
    if ((itemTable == null) || (equipTable == null)) {
      l_raw = ResourceUtil.loadTextAuto("/bin/shop.txt");
      l_parts = ResourceUtil.readStringTable(l_raw, "item:", "end", null, "\t");
      // If a section is missing, its table stays null and the next call parses the file again.
      if (l_parts != null) {
        int[] iArr = new int[2];
        iArr[1] = 2;
        iArr[0] = l_parts.length;
        // Creates a short[n][2][] array; each row is replaced with a fresh pair on the next lines.
        itemTable = (short[][][])Array.newInstance(short[].class, iArr);
        for (int i = 0; i < l_parts.length; i++) {
          itemTable[i] = new short[2][];
          itemTable[i][0] = ResourceUtil.getShortArrayValue(l_parts[i][0], ",");
          itemTable[i][1] = ResourceUtil.getShortArrayValue(l_parts[i][1], ",");
        }
      }
      l_parts = ResourceUtil.readStringTable(l_raw, "equip:", "end", null, "\t");
      if (l_parts != null) {
        int[] iArr = new int[2];
        iArr[1] = 2;
        iArr[0] = l_parts.length;
        equipTable = (short[][][])Array.newInstance(short[].class, iArr);
        for (int i = 0; i < l_parts.length; i++) {
          equipTable[i] = new short[2][];
          equipTable[i][0] = ResourceUtil.getShortArrayValue(l_parts[i][0], ",");
          equipTable[i][1] = ResourceUtil.getShortArrayValue(l_parts[i][1], ",");
        }
      }
    }
  }

  /**
   * Builds entries before refreshList, since the list cells are made from them; the cache is
   * cleared before and after when direct loading is on.
   */
  public final void open()
  {
    if (GameSettings.useDirectLoad) {
      ResourceCache.clear();
    }
    buildEntries();
    HudRenderer.loadDigitImages(4);
    arrowLeft = HudRenderer.loadImage(arrowLeft, "/sys/arrow05.png");

    arrowRight = HudRenderer.loadImage(arrowRight, "/sys/arrow02.png");

    if (coinIcon == null) {
      // Equipment shops (types 3 and 4) use icon 8 and item shops (types 1 and 2) use icon 9.
      byte l_id = (byte)(this.shopType > 2 ? 8 : 9);
      coinIcon = ResourceCache.loadImage(new StringBuffer().append("/sys/s_w").append(l_id).append(".png").toString(), 1);
    }
    MenuScreen.counterLabels = HudRenderer.loadImage(MenuScreen.counterLabels, "/sys/wenzi12.png");

    MenuScreen.battleIcon = HudRenderer.loadImage(MenuScreen.battleIcon, "/battle/pics/s_d3.png");

    HudRenderer.loadDigitImages(1);
    // Only the selection is reset here; count and stage keep whatever values they had.
    this.selected = 0;
    refreshList();
    if (GameSettings.useDirectLoad)
      ResourceCache.clear();
  }

  /**
   * Rebuilds the PagedMenu cells from entries, one cell per row whose id resolves; rows that do
   * not resolve are skipped, so cell positions can differ from entry indexes.
   */
  private void refreshList()
  {
    try {
      Bitmap2 l_bmp = null;
      byte l_frame = 0;
      byte l_levelH = 0;
      byte l_levelW = 0;
      if (this.itemList == null) {
        // The menu is created once, and later calls clear it and refill it.
        this.itemList = new PagedMenu();

        this.itemList.kind = GameSettings.panShowType;
      }
      else {
        this.itemList.clear();
      }

      if ((this.shopType == 1) || (this.shopType == 3) || (this.shopType == 4))
      {
        this.itemList.showCount = 0;
      }
      else if (this.shopType == 2)
      {
        // Only the sell-items list turns on showCount, and there column 2 holds real bag
        // quantities.
        this.itemList.showCount = 1;
      }
      for (int i = 0; (this.entries != null) && (i < this.entries.length); i++) {
        short l_index;
        short l_typeIndex;
        byte l_iconId;
        if (this.shopType == 1) {
          l_index = GameData.findItemIndex(this.entries[i][0]);
          if (l_index >= 0) {
            l_iconId = GameData.itemIcons[l_index][0];
            l_bmp = EquipItem.getImage(l_iconId);
            l_levelW = EquipItem.getIconCode(l_iconId)[0];
            l_levelH = EquipItem.getIconCode(l_iconId)[1];
            l_frame = (byte)(GameData.itemIcons[l_index][1] - 1);
            // 3618615 is the same plain color draw uses for the selected item's name.
            this.itemList.addItem(GameData.itemNames[l_index], l_bmp, l_levelW, l_levelH, l_frame, this.entries[i][0], this.entries[i][2], 3618615);
          }
        } else if (this.shopType == 2) {
          // Column 3 chooses the lookup: kind 1 uses the item tables, kind 2 the material tables,
          // and any other kind adds no cell.
          if (this.entries[i][3] == 1) {
            l_index = GameData.findItemIndex(this.entries[i][0]);
            l_typeIndex = 0;
          } else if (this.entries[i][3] == 2) {
            l_typeIndex = GameData.findMatIndex(this.entries[i][0]);
            l_index = -1;
          } else {
            l_typeIndex = 0;
            l_index = -1;
          }
          if (this.entries[i][3] == 1) {
            if (l_index >= 0) {
              l_iconId = GameData.itemIcons[l_index][0];
              l_bmp = EquipItem.getImage(l_iconId);
              l_levelW = EquipItem.getIconCode(l_iconId)[0];
              l_levelH = EquipItem.getIconCode(l_iconId)[1];
              l_frame = (byte)(GameData.itemIcons[l_index][1] - 1);
            }
          } else if (this.entries[i][3] == 2) {
            l_iconId = GameData.matIcons[l_typeIndex][0];
            l_bmp = EquipItem.getImage(l_iconId);
            l_levelW = EquipItem.getIconCode(l_iconId)[0];
            l_levelH = EquipItem.getIconCode(l_iconId)[1];
            l_frame = (byte)(GameData.matIcons[l_typeIndex][1] - 1);
          }
          if (this.entries[i][3] == 1) {
            if (l_index >= 0)
              this.itemList.addItem(GameData.itemNames[l_index], l_bmp, l_levelW, l_levelH, l_frame, this.entries[i][0], this.entries[i][2], 3618615);
          }
          else if (this.entries[i][3] == 2)
          {
            // Materials of quality 1 or lower use the plain color; higher ones use
            // qualityColors[quality − 1], so quality 3 reads index 2.
            if (GameData.matQualities[l_typeIndex] <= 1)
              this.itemList.addItem(GameData.matNames[l_typeIndex], l_bmp, l_levelW, l_levelH, l_frame, this.entries[i][0], this.entries[i][2], 3618615);
            else
              this.itemList.addItem(GameData.matNames[l_typeIndex], l_bmp, l_levelW, l_levelH, l_frame, this.entries[i][0], this.entries[i][2], EquipItem.qualityColors[(GameData.matQualities[l_typeIndex] - 1)]);
          }
        }
        else
        {
          if ((this.shopType == 3) || (this.shopType == 4)) {
            l_index = EquipItem.findIndex(this.entries[i][0]);
            if (l_index >= 0) {
              l_iconId = EquipItem.equipIcons[l_index][0];
              l_bmp = EquipItem.getImage(l_iconId);
              l_levelW = EquipItem.getIconCode(l_iconId)[0];
              l_levelH = EquipItem.getIconCode(l_iconId)[1];
              l_frame = (byte)(EquipItem.equipIcons[l_index][1] - 1);
              int l_color = 3618615;
              if (this.shopType == 4) {
                // When selling equipment, the cell color comes from that piece's own quality,
                // found through the uid in column 3.
                EquipItem l_equip = GameData.findEquipByUid(this.entries[i][3]);
                l_color = EquipItem.qualityColors[(l_equip.quality - 1)];
              }
              this.itemList.addItem(EquipItem.names[l_index], l_bmp, l_levelW, l_levelH, l_frame, this.entries[i][0], this.entries[i][2], l_color);
            }
          }
        }
      }
      // Selection restarts at the first cell; sell() sets it again afterwards.
      if (this.itemList.getItemCount() > 0)
        this.itemList.selected = 0;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Lays out the screen from the font height and screen size, then paints the list, the money row,
   * scroll arrows, the selected entry's icon and name, the count picker, the price and a
   * description. Any exception is caught and printed, so a frame can be left partly drawn.
   */
  public final void draw(Graphics g2)
  {
    try
    {
      // Height of the bottom band, two text lines less 6: a font height of 16 gives 26.
      short l_tempH1 = (short)((ResourceUtil.fontHeight << 1) - 6);
      short l_tempTop = 30;
      // Height of the middle panel, for example 320 − 26 − 30 − 20 = 244 with a top margin of 20.
      short l_tempH2 = (short)(GameCanvas.instance.screenHeight - l_tempH1 - l_tempTop - MenuScreen.topMargin);
      short l_tempH3 = (short)(MenuScreen.topMargin + l_tempTop);
      short l_tempH4 = (short)(GameCanvas.instance.screenHeight - l_tempH1);
      MenuScreen.drawPanelBackgrounds(g2, l_tempTop, l_tempH2, l_tempH1, l_tempH3, l_tempH4);

      if (this.coinIcon != null) {
        g2.drawImage(this.coinIcon, GameCanvas.instance.screenWidth >> 1, MenuScreen.topMargin + 10, 17);
      }
      byte l_xOffset = (byte)(MenuScreen.margin + 5);
      byte l_yOffset = (byte)(MenuScreen.topMargin + l_tempTop + 5);
      this.itemList.setOrigin(l_xOffset, l_yOffset);
      short l_wAvailable = (short)(GameCanvas.instance.screenWidth - l_xOffset * 2);
      short l_hAvailable = (short)(l_tempH2 - 5 - 45);
      short l_wUsed = (short)(6 * HudRenderer.fontWidth);
      // Columns fit six characters each into the usable width: 220 wide less 10 of margins leaves
      // 210, and with 12-pixel characters 210 / 72 gives 2 columns, each 105 wide.
      this.itemList.setColumns((l_wAvailable - (this.itemList.innerMargin * 2 + PagedMenu.cellSpacing)) / l_wUsed);
      this.itemList.setCellWidth((l_wAvailable - (this.itemList.innerMargin * 2 + PagedMenu.cellSpacing)) / this.itemList.cols);
      this.itemList.setRows((l_hAvailable - this.itemList.innerMargin * 2 + PagedMenu.rowSpace) / this.itemList.rowHeight);
      this.itemList.setSize(this.itemList.cellWidth * this.itemList.cols + this.itemList.innerMargin * 2 + PagedMenu.cellSpacing, this.itemList.rowHeight * this.itemList.rows + this.itemList.innerMargin * 2);

      this.itemList.paint(g2);

      // The separator sits 45 pixels above the bottom band, the space that was left out of
      // l_hAvailable for the money row.
      short l_lineY = (short)(GameCanvas.instance.screenHeight - l_tempH1 - 45);
      HudRenderer.drawLineBorder(g2, l_xOffset, l_lineY, GameCanvas.instance.screenWidth - l_xOffset * 2);

      if (MenuScreen.counterLabels != null) {
        // The counter label sheet holds two frames stacked vertically, and frame 1 is drawn before
        // the money figure.
        g2.drawImage(MenuScreen.battleIcon, GameCanvas.instance.screenWidth / 2 - MenuScreen.counterLabels.getWidth() + 2, l_lineY - 3, 20);
        ResourceUtil.drawTile(g2, MenuScreen.counterLabels, MenuScreen.counterLabels.getWidth(), MenuScreen.counterLabels.getHeight() >> 1, 1, GameCanvas.instance.screenWidth / 2 + 5, l_lineY + 8, 20, 0);
        ResourceUtil.drawNumber(g2, GameData.money, GameCanvas.instance.screenWidth / 2 + MenuScreen.counterLabels.getWidth() + 7, l_lineY + 12, HudRenderer.digitImage4, HudRenderer.digitWidth4, HudRenderer.digitHeight4, 20);
      }

      if (this.arrowRight != null) {
        byte l_arrowW = (byte)this.arrowRight.getWidth();
        byte l_arrowH = (byte)(this.arrowRight.getHeight() >> 1);
        short l_arrowX = (short)(GameCanvas.instance.screenWidth / 2);
        // blinkPhase moves the two scroll arrows toward and away from each other to animate them.
        byte l_bounceY = GameCanvas.instance.blinkPhase;
        ResourceUtil.drawTile(g2, this.arrowRight, l_arrowW, l_arrowH, 0, l_arrowX, 30 + MenuScreen.topMargin + l_arrowH / 2 - l_bounceY, 33, 0);

        ResourceUtil.drawTile(g2, this.arrowRight, l_arrowW, l_arrowH, 1, l_arrowX, l_lineY - MenuScreen.topMargin - l_arrowW / 2 + l_bounceY, 17, 0);
      }

      byte l_msgX = (byte)(MenuScreen.margin + 10);
      short l_msgY = (short)(GameCanvas.instance.screenHeight - l_tempH1 - 5);

      byte l_itemIconW = 0;
      byte l_itemIconH = 0;
      byte l_itemIconFrame = 0;
      Bitmap2 l_itemIconBmp = null;
      String l_itemName = "";

      if (this.entries != null) {
        // Selling materials reads the material tables; every other item row reads the item tables.
        if ((this.selected < this.entries.length) && ((this.shopType == 1) || (this.shopType == 2))) {
          int l_itemCode;
          short l_itemIndex2;
          if ((this.shopType != 2) || (this.entries[this.selected][3] != 2))
          {
            l_itemCode = this.entries[this.selected][0];
            l_itemIndex2 = GameData.findItemIndex(l_itemCode);
            if (l_itemIndex2 >= 0) {
              byte l_iconId = GameData.itemIcons[l_itemIndex2][0];
              l_itemIconBmp = EquipItem.getImage(l_iconId);
              l_itemIconW = EquipItem.getIconCode(l_iconId)[0];
              l_itemIconH = EquipItem.getIconCode(l_iconId)[1];
              l_itemIconFrame = (byte)(GameData.itemIcons[l_itemIndex2][1] - 1);
              l_itemName = GameData.itemNames[l_itemIndex2];
            }
          }
          else if ((this.shopType == 2) && (this.entries[this.selected][3] == 2))
          {
            l_itemCode = this.entries[this.selected][0];
            l_itemIndex2 = GameData.findMatIndex(l_itemCode);
            byte l_iconId = GameData.matIcons[l_itemIndex2][0];
            l_itemIconBmp = EquipItem.getImage(l_iconId);
            l_itemIconW = EquipItem.getIconCode(l_iconId)[0];
            l_itemIconH = EquipItem.getIconCode(l_iconId)[1];
            l_itemIconFrame = (byte)(GameData.matIcons[l_itemIndex2][1] - 1);
            l_itemName = GameData.matNames[l_itemIndex2];
          }

        }
        else if (((this.shopType == 3) || (this.shopType == 4)) && 
          (this.selected < this.entries.length)) {
          short l_typeIndex = EquipItem.findIndex(this.entries[this.selected][0]);
          if (l_typeIndex >= 0) {
            byte l_iconId = EquipItem.equipIcons[l_typeIndex][0];
            l_itemIconBmp = EquipItem.getImage(l_iconId);
            l_itemIconW = EquipItem.getIconCode(l_iconId)[0];
            l_itemIconH = EquipItem.getIconCode(l_iconId)[1];
            l_itemIconFrame = (byte)(EquipItem.equipIcons[l_typeIndex][1] - 1);
            l_itemName = EquipItem.names[l_typeIndex];
          }
        }

      }

      if (l_itemIconBmp != null) {
        ResourceUtil.drawTile(g2, l_itemIconBmp, l_itemIconW, l_itemIconH, l_itemIconFrame, l_msgX, l_msgY - (ResourceUtil.fontHeight - l_itemIconH) / 2, 36, 0);

        g2.setColor(3618615);
        g2.drawString(l_itemName, l_msgX + l_itemIconW + 3, l_msgY, 36);
      }

      // The count picker appears only in stage 1 and never when selling equipment, with the left
      // and right frames placed on either side of the number.
      if ((this.shopType != 4) && (HudRenderer.digitImage4 != null))
      {
        byte l_countW = (byte)(HudRenderer.digitCount(this.count) * HudRenderer.digitWidth4);
        byte l_halfW = (byte)(this.arrowLeft.getWidth() >> 1);
        byte l_countH = (byte)this.arrowLeft.getHeight();
        short l_centerX = (short)(GameCanvas.instance.screenWidth >> 1);
        byte l_pulse = GameCanvas.instance.blinkPhase;
        if (this.stage == 1) {
          ResourceUtil.drawTile(g2, this.arrowLeft, l_halfW, l_countH, 0, l_centerX - l_pulse, l_msgY, 36, 0);

          ResourceUtil.drawNumber(g2, this.count, l_centerX + l_halfW + 2, l_msgY, HudRenderer.digitImage4, HudRenderer.digitWidth4, HudRenderer.digitHeight4, 36);

          ResourceUtil.drawTile(g2, this.arrowLeft, l_halfW, l_countH, 1, l_centerX + l_pulse + (l_halfW << 1) + 4 + l_countW, l_msgY, 40, 0);
        }

      }

      // Stage 0 shows the unit price and stage 1 shows the total, for example 30 × 4 = 120.
      if ((this.entries != null) && (this.selected < this.entries.length)) {
        int l_price = 1;
        if (this.stage == 1)
          l_price = this.count;
        ResourceUtil.drawNumber(g2, this.entries[this.selected][1] * l_price, GameCanvas.instance.screenWidth - l_msgX, l_msgY, HudRenderer.digitImage4, HudRenderer.digitWidth4, HudRenderer.digitHeight4, 40);
      }

      StringBuffer l_str = new StringBuffer();
      if ((this.entries != null) && (this.selected < this.entries.length) && ((this.stage == 0) || (this.stage == 1))) {
        short l_index;
        if (this.shopType == 1) {
          l_index = GameData.findItemIndex(this.entries[this.selected][0]);
          if (l_index >= 0) {
            if (this.entries[this.selected][1] > 0)
              l_str.append(GameData.itemDescriptions[l_index]);
            else {
              // A zero price adds the not-for-sale marker after the description.
              l_str.append(GameData.itemDescriptions[l_index]).append("(非卖品)");
            }
            // Buying items also tells how many of that item are already in the bag.
            short l_count = GameData.countItem(this.entries[this.selected][0]);
            l_str.append("（当前包裹中有 ").append(l_count).append(" 个）");
          }
        } else if (this.shopType == 2) {
          if (this.entries[this.selected][3] == 1) {
            l_index = GameData.findItemIndex(this.entries[this.selected][0]);
            if (l_index >= 0) {
              if (this.entries[this.selected][1] > 0)
                l_str.append(GameData.itemDescriptions[l_index]);
              else
                l_str.append(GameData.itemDescriptions[l_index]).append("(非卖品)");
            }
          } else if (this.entries[this.selected][3] == 2) {
            short l_typeIndex = GameData.findMatIndex(this.entries[this.selected][0]);
            l_str.append(GameData.matPaths[l_typeIndex]);
          }
        } else if (this.shopType == 3) {
          l_index = EquipItem.findIndex(this.entries[this.selected][0]);
          if (l_index >= 0) {
            l_str.append(EquipItem.describe(l_index));
            short l_count = (short)GameData.countEquipped(this.entries[this.selected][0]);
            l_str.append("（当前包裹中有 ").append(l_count).append(" 个）");
          }
        } else if (this.shopType == 4) {
          // Equipment being sold is described from the owned piece found by uid, not from its
          // type.
          l_str.append(GameData.findEquipByUid(this.entries[this.selected][3]).render(null, 1));
        }

      }

      MenuScreen.drawText(g2, l_str.toString(), l_tempH4);

      // drawBottomTiles is skipped while a message box is showing.
      if (!GameCanvas.instance.messageBoxShown) {
        MenuScreen.drawBottomTiles(g2);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
