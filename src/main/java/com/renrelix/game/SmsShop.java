/*
 * Runs an in-game shop whose menu comes from a text config: rows are grouped by parent category,
 * and the player walks between categories and picks a service to buy. Buying goes through a small
 * state machine. The list is state 0, a buy prompt is 1, a result page is 3, a failure message is
 * 4, and a confirm page opened from outside the list is 6. loadConfig parses the sections and
 * buildMenuList then buildItemPage fill the paged list. handleKey moves between states and, on
 * confirm, either pays in silver or starts an SMS send; the send result arrives in onKey, which
 * counts multi-message purchases before applyPurchase applies the effect. Bought boosts, unlocks
 * and spending totals live in static fields, so they outlive each shop instance.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;
import java.util.Vector;

public class SmsShop implements KeyListener {
    /**
     * Panel rectangle shared by the list, prompt, result and failure panels; the constructor
     * computes it from screen size and font height.
     */
    private short panelX;
    private short panelWidth;
    private short panelY;
    private short panelHeight;
    /**
     * Rows of the "menu:" section. Column 0 is the row id, 1 is the parent category id, 2 is the
     * display name, 3 is the service code and 4 is the item, equipment or material id.
     */
    private String[][] menuRows;
    /**
     * Rows of menuRows whose parent column equals category. It keeps its old contents when a
     * category has no children, because buildMenuList assigns it only for a non-empty match.
     */
    private String[][] visibleRows;
    /**
     * Quantity per purchase, indexed like menuRows (by rowIndex, not by the visible position).
     */
    private short[] buyCounts;
    /**
     * Silver prices, loaded only for shopType 2 and halved in loadConfig; indexed by rowIndex.
     */
    private short[] buyPrices;
    private PagedMenu itemMenu;
    /**
     * Id of the category being shown; it starts at 0, and rows whose column 1 equals it are
     * listed.
     */
    private short category;
    /**
     * 1 bills by SMS through SmsConfig and SmsSender, 2 charges in-game silver (GameData.money).
     */
    byte shopType;
    /**
     * 0 list, 1 buy prompt, 3 purchase result, 4 failure message, 6 confirm opened through
     * openConfirm.
     */
    private byte state;
    // Per service code: how many SMS messages have already been sent for it
    private static byte[][] purchaseCounts;
    /**
     * Position in visibleRows, kept equal to itemMenu.selected by the up and down keys.
     */
    private short selectedIndex;
    /**
     * Index into menuRows for the selected visible row. Only paint in state 0 resolves it, so the
     * key handler relies on a frame having been drawn since the selection moved.
     */
    private int rowIndex;
    private TextFlowPanel buyPanel;
    private TextFlowPanel resultPanel;
    private TextFlowPanel failPanel;
    /**
     * Optional per-row texts from "note:" and "buyOK:"; an empty or missing entry falls back to
     * generated text.
     */
    private String[] notes;
    private String[] okTexts;
    private byte[] itemCodes;
    /**
     * Prize tables for the lottery service (code 12), read from the ErnieMoneyList,
     * ErnieGetItemList and ErnieGetEquipList keys.
     */
    private short[] moneyAmounts;
    private short[] itemIds;
    private short[] equipIds;
    /**
     * Sprite and layout for the flying animation shown above the prompt of service 17;
     * contentOffset is how far the prompt text is pushed down to make room for it.
     */
    private short flyY;
    private Cloud flyAnim;
    private short contentOffset;
    /**
     * Index 1 counts purchases, and index 2 is the current multiplier, starting at 1 and capped at
     * 5.
     */
    private static short[] expBoost = new short[3];
    static short[] dropBoost = new short[3];
    /**
     * True while an SMS send is outstanding: handleKey drops every key and paint overlays a wait
     * notice until onKey clears it.
     */
    private boolean sending;
    /**
     * Description text for a confirm opened from outside; showConfirmPanel puts it above the price
     * notice.
     */
    private String pendingText;
    /**
     * Lottery odds in percent; together they cover 70 + 23 + 7 = 100 of the roll range.
     */
    private int equipChance;
    private int itemChance;
    private int moneyChance;
    /**
     * Values stored in rollTypes; the money branch writes a literal 0.
     */
    private byte ROLL_NONE;
    private byte ROLL_ITEM;
    private byte ROLL_EQUIP;
    private static boolean unlockedA;
    private static boolean unlockedB;
    private static boolean unlockedC;
    private static boolean unlockedD;
    static boolean unlockedE;
    static boolean unlockedF;
    static boolean unlockedG;
    static boolean unlockedH;
    /**
     * Sum of SmsConfig.price over every successful send; once it reaches a positive
     * SmsConfig.maxPayTotal, purchases skip SMS and apply for free.
     */
    private static int totalSpent;
    /**
     * Index 0 counts purchases of service 7 (at most 2), and index 1 is the extra points per
     * level, raised by 50 each time.
     */
    static byte[] statUpgrade;
    /**
     * Two rows of five stat bonuses; row 1 is quoted in the service 17 prompt.
     */
    static final short[][] rankBonuses;
    // Purchasable services; the first column of each row is the service code
    static final byte[][] serviceTable = {{0, 2, 2, 1}, {1, 3, 3, 0}, {2, 4, 4, 0}, {3, 13, 13, 2}, {4, 14, 10, 5},
            {5, 21, 17, 0}, {6, 22, 17, 2}, {7, 23, 17, 5}, {8, 6, 6, 4}, {9, 24, 17, 5}, {10, 38, 3, 0},
            {11, 25, 17, 0}, {12, 26, 17, 1}, {13, 39, 17, 0}, {14, 27, 17, 0}, {15, 3, 3, 0}, {16, 25, 17, 5},
            {17, 36, 17, 5}, {18, 11, 11, 5}, {19, 15, 15, 2}, {20, 9, 9, 0}, {21, 28, 17, 0}, {22, 1, 1, 3},
            {23, 1, 1, 0}, {24, 17, 17, 0}, {25, 10, 17, 5}, {26, 18, 17, 5}};
    static byte damageScale;
    /**
     * Raised by 3 for each purchase of service 21.
     */
    private static short bonusCount;
    /**
     * 0 before any purchase; the outside confirm for code 17 adds 1, and buying it from the list
     * sets 2, which blocks buying again.
     */
    static byte swordLevel;
    /**
     * Each purchase adds 20 percentage points to the "天赐" equipment chance, up to level 3 (60%).
     */
    static short heavenLevel;
    /**
     * One entry per lottery roll: the prize kind and a 1-based index into the matching prize
     * table.
     */
    private byte[] rollTypes;
    private byte[] rollIndices;
    private byte selectedCode;
    /**
     * Built by showConfirmPanel for state 6; while set, leaving a failure message returns to state
     * 6 instead of the list.
     */
    private TextFlowPanel confirmPanel;

    /**
     * Linear search of purchaseCounts rows {code, count}; returns 0 when the code has no row or
     * the table is null, as it is before any multi-message send.
     */
    private static byte findPurchaseCount(final byte v) {
        for (int i = 0; purchaseCounts != null && i < purchaseCounts.length; ++i) {
            if (purchaseCounts[i][0] == v) {
                return purchaseCounts[i][1];
            }
        }
        return 0;
    }

    /**
     * Collects the rows of the current category and then rebuilds the paged list from them.
     * Example: with category 0, only rows whose column 1 parses to 0 become visibleRows.
     */
    private void buildMenuList() {
        final Vector vector = new Vector(1, 1);
        for (int i = 0; menuRows != null && i < menuRows.length; ++i) {
            if (ResourceUtil.parseShort(menuRows[i][1]) == this.category) {
                vector.addElement(menuRows[i]);
            }
        }
        if (vector.size() > 0) {
            vector.copyInto(this.visibleRows = new String[vector.size()][]);
        }
        this.buildItemPage();
    }

    /**
     * Writes the SMS price notice into a panel. Below the spending cap (or with no cap,
     * maxPayTotal <= 0), it shows the total fee, the message count and the unit price. Example:
     * price 2 and sendTimes 3 give a fee of 6 and 3 messages; after one success the progress line
     * reads 1 sent, 2 still to send. At or over the cap it only says that every paid point is now
     * free.
     */
    private static void showPurchaseInfo(final TextFlowPanel textFlowPanel, final byte b) {
        if (SmsShop.totalSpent < SmsConfig.maxPayTotal || SmsConfig.maxPayTotal <= 0) {
            textFlowPanel.setText(new StringBuffer().append("本次购买需支付信息费").append(SmsConfig.sendTimes * SmsConfig.price).append("元，需发送").append(SmsConfig.sendTimes).append("条短信，").append(SmsConfig.price).append("元/条（不含通信费），是否购买？").toString(), null, 16767526);
            textFlowPanel.setText(new StringBuffer().append("已成功发送").append(findPurchaseCount(b)).append("条，还需发送").append(SmsConfig.sendTimes - findPurchaseCount(b)).append("条").toString(), null, 16767526);
            if (SmsConfig.smsMsg != null && !"".equals(SmsConfig.smsMsg)) {
                textFlowPanel.setText(SmsConfig.smsMsg, null, 0);
            }
            // The spending note appears only when a positive cap is configured.
            if (SmsConfig.maxPayTotal > 0) {
                textFlowPanel.setText(new StringBuffer().append("注：您已消费").append(SmsShop.totalSpent).append("元，本游戏上限").append(SmsConfig.maxPayTotal).append("元，超过").append(SmsConfig.maxPayTotal).append("元所有功能免费，谢谢支持！").toString(), null, 16752407);
            }
        } else {
            textFlowPanel.setText("注：您已消费到" + SmsConfig.maxPayTotal + "元，现在所有的计费点都是免费的，谢谢支持！", null, 16752407);
        }
    }

    /**
     * Builds the PagedMenu for visibleRows. The first visible row carrying code 1 (item), 2
     * (equipment) or 15 (material) decides whether the list shows goods with icons and quantities.
     * Otherwise every row is plain text.
     */
    private void buildItemPage() {
        byte b = 0;
        if (this.visibleRows != null) {
            for (int i = 0; i < this.visibleRows.length; ++i) {
                // Rows with fewer than four columns have no service code and are skipped.
                if (this.visibleRows[i].length >= 4) {
                    if (ResourceUtil.parseByte(this.visibleRows[i][3]) == serviceTable[1][0]) {
                        b = serviceTable[1][0];
                        break;
                    }
                    if (ResourceUtil.parseByte(this.visibleRows[i][3]) == serviceTable[2][0]) {
                        b = serviceTable[2][0];
                        break;
                    }
                    if (ResourceUtil.parseByte(this.visibleRows[i][3]) == serviceTable[15][0]) {
                        b = serviceTable[15][0];
                        break;
                    }
                }
            }
        }
        // The menu object is reused across rebuilds and only cleared, so its layout fields stay
        // valid.
        if (this.itemMenu == null) {
            this.itemMenu = new PagedMenu();
        } else {
            this.itemMenu.clear();
        }
        // Goods lists load item data, and they use the icon style only when
        // GameSettings.panShowType is 3.
        if (b == serviceTable[1][0] || b == serviceTable[2][0] || b == serviceTable[15][0]) {
            GameData.loadItemData();
            this.itemMenu.kind = (byte) ((GameSettings.panShowType == 3) ? 3 : 1);
            this.itemMenu.showCount = 1;
        } else {
            this.itemMenu.kind = 1;
            this.itemMenu.showCount = 0;
        }
        Bitmap2 img = null;
        short n = 0;
        byte bb = 0;
        byte cc = 0;
        for (short n2 = 0; this.visibleRows != null && n2 < this.visibleRows.length; n2 = (short) (n2 + 1)) {
            // Icons are looked up only in the icon style; otherwise img, bb, cc and n keep their
            // last values (null and zeros at first).
            if (this.itemMenu.kind > 1) {
                if (b == serviceTable[1][0]) {
                    final short index = GameData.findItemIndex(ResourceUtil.parseShort(this.visibleRows[n2][4]));
                    if (index >= 0) {
                        final byte role = GameData.itemIcons[index][0];
                        img = EquipItem.getImage(role);
                        bb = EquipItem.getIconCode(role)[0];
                        cc = EquipItem.getIconCode(role)[1];
                        n = (short) (GameData.itemIcons[index][1] - 1);
                    }
                } else if (b == serviceTable[2][0]) {
                    final short index2 = EquipItem.findIndex(ResourceUtil.parseShort(this.visibleRows[n2][4]));
                    if (index2 >= 0) {
                        final byte role = EquipItem.equipIcons[index2][0];
                        img = EquipItem.getImage(role);
                        bb = EquipItem.getIconCode(role)[0];
                        cc = EquipItem.getIconCode(role)[1];
                        n = (short) (EquipItem.equipIcons[index2][1] - 1);
                    }
                } else if (b == serviceTable[15][0]) {
                    final short index3 = GameData.findMatIndex(ResourceUtil.parseShort(this.visibleRows[n2][4]));
                    final byte role = GameData.matIcons[index3][0];
                    img = EquipItem.getImage(role);
                    bb = EquipItem.getIconCode(role)[0];
                    cc = EquipItem.getIconCode(role)[1];
                    n = (short) (GameData.matIcons[index3][1] - 1);
                }
            }
            // Goods rows show the configured buyCount, found by matching the row id back into
            // menuRows; other rows pass 1.
            short n3 = 1;
            if (b == serviceTable[1][0] || b == serviceTable[2][0] || b == serviceTable[15][0]) {
                short n4 = 0;
                for (int j = 0; this.menuRows != null && j < this.menuRows.length; ++j, j = (short) j) {
                    if (ResourceUtil.parseShort(this.menuRows[j][0]) == ResourceUtil.parseShort(this.visibleRows[n2][0])) {
                        n4 = (short) j;
                        break;
                    }
                }
                // When no id matches, n4 stays 0 and row 0's count is used; an index past
                // buyCounts keeps the quantity at 1.
                if (n4 < this.buyCounts.length) {
                    n3 = this.buyCounts[n4];
                }
            }
            int n5;
            // Rows for services already owned or at their cap get the alternate value. Example:
            // expBoost[2] at 5 or unlockedA set marks the row, and any code not listed here is
            // never marked.
            if (this.visibleRows[n2].length >= 4) {
                final byte parseByte = ResourceUtil.parseByte(this.visibleRows[n2][3]);
                boolean b2;
                if (parseByte == serviceTable[3][0]) {
                    b2 = (SmsShop.expBoost[2] >= 5);
                } else if (parseByte == serviceTable[4][0]) {
                    b2 = (SmsShop.dropBoost[2] >= 5);
                } else if (parseByte == serviceTable[5][0]) {
                    b2 = SmsShop.unlockedA;
                } else if (parseByte == serviceTable[6][0]) {
                    b2 = SmsShop.unlockedB;
                } else if (parseByte == serviceTable[7][0]) {
                    b2 = (SmsShop.statUpgrade[0] >= 2);
                } else if (parseByte == serviceTable[9][0]) {
                    b2 = (SmsShop.heavenLevel >= 3);
                } else if (parseByte == serviceTable[14][0]) {
                    b2 = SmsShop.unlockedE;
                } else if (parseByte == serviceTable[17][0]) {
                    b2 = (SmsShop.swordLevel >= 2);
                } else if (parseByte == serviceTable[18][0]) {
                    b2 = SmsShop.unlockedC;
                } else {
                    b2 = (parseByte == serviceTable[20][0] && SmsShop.unlockedD);
                }
                n5 = ((b2 ? 16752407 : 16315630));
            } else {
                n5 = 16315630;
            }
            this.itemMenu.addItem(this.visibleRows[n2][2], img, bb, cc, n, n2, n3, n5);
        }
        // One column is laid out. Each cell is as wide as the panel minus both inner margins and
        // one cell spacing; the row count is the panel height minus margins plus one row space,
        // divided by the row height.
        this.itemMenu.setColumns(1);
        this.itemMenu.setCellWidth((this.panelWidth - this.itemMenu.innerMargin * 2 - PagedMenu.cellSpacing) / this.itemMenu.cols);
        this.itemMenu.setRows((this.panelHeight - this.itemMenu.innerMargin * 2 + PagedMenu.rowSpace) / this.itemMenu.rowHeight);
        this.itemMenu.setOrigin(this.panelX, this.panelY);
        this.itemMenu.setSize(this.panelWidth, this.panelHeight);
        // Clamps a remembered selection to the new item count. Example: selectedIndex 7 with 5
        // items becomes 4. The menu's selection then follows selectedIndex.
        if (this.itemMenu.getItemCount() > 0) {
            this.itemMenu.selected = 0;
            if (this.selectedIndex >= this.itemMenu.getItemCount()) {
                this.selectedIndex = (short) (this.itemMenu.getItemCount() - 1);
            } else {
                this.itemMenu.selected = this.selectedIndex;
            }
            this.itemMenu.selected = this.selectedIndex;
        }
    }

    /**
     * Builds the buy prompt for service code b and moves to state 1. The description comes from
     * the row's note, or failing that from the item, equipment or material data. Code-specific
     * lines follow, then the price. A maxed-out or already owned service, or a full equipment bag
     * for the lottery, goes to showMessagePanel (state 4) instead. A silver shop without enough
     * money shows a message and leaves the state unchanged.
     */
    private void buildBuyPrompt(final byte b) {
        (this.buyPanel = new TextFlowPanel()).setPosition(this.panelX, this.panelY);
        this.buyPanel.setSize(this.panelWidth, this.panelHeight);
        if (this.notes != null && this.rowIndex < this.notes.length && !"".equals(this.notes[this.rowIndex])) {
            this.buyPanel.setText(this.notes[this.rowIndex], null, 16315630);
        } else {
            // Column 4 holds the goods id looked up by item, equipment or material tables.
            final short parseShort = ResourceUtil.parseShort(this.visibleRows[this.selectedIndex][4]);
            if (b == serviceTable[1][0]) {
                final short index = GameData.findItemIndex(parseShort);
                if (index >= 0) {
                    this.buyPanel.setText(GameData.itemDescriptions[index], null, 16315630);
                }
            } else if (b == serviceTable[2][0]) {
                final short index2 = EquipItem.findIndex(parseShort);
                if (index2 >= 0) {
                    this.buyPanel.setText(EquipItem.describe(index2), null, 16315630);
                }
            } else if (b == serviceTable[15][0]) {
                final short index2 = GameData.findMatIndex(parseShort);
                this.buyPanel.setText(GameData.matPaths[index2], null, 16315630);
            }
        }
        final StringBuffer sb = new StringBuffer();
        // Boost prompts show the current and next multiplier. Example: expBoost[2] = 2 prints
        // "currently 2x" and "this purchase gives 3x". A value of 5 refuses the purchase.
        if (b == serviceTable[3][0]) {
            if (SmsShop.expBoost[2] > 1) {
                sb.append(new StringBuffer().append("当前拥有“永久”的").append(SmsShop.expBoost[2]).append("倍经验的机会").toString());
            }
            if (SmsShop.expBoost[2] >= 5) {
                this.showMessagePanel(new StringBuffer().append("您当前有“永久”的、最高的").append(SmsShop.expBoost[2]).append("倍经验的机会，不用再买了！").toString());
                return;
            }
            sb.append(new StringBuffer().append("#本次购买将拥有“永久”的").append(SmsShop.expBoost[2] + 1).append("倍经验的机会").toString());
        } else if (b == serviceTable[4][0]) {
            if (SmsShop.dropBoost[2] > 1) {
                sb.append(new StringBuffer().append("当前拥有“永久”的").append(SmsShop.dropBoost[2]).append("倍掉宝率的机会").toString());
            }
            if (SmsShop.dropBoost[2] >= 5) {
                this.showMessagePanel(new StringBuffer().append("您当前有“永久”的、最高的").append(SmsShop.dropBoost[2]).append("倍掉宝率的机会，不用再买了！").toString());
                return;
            }
            sb.append(new StringBuffer().append("#本次购买将拥有“永久”的").append(SmsShop.dropBoost[2] + 1).append("倍掉宝率的机会").toString());
        } else if (b == serviceTable[5][0]) {
            if (SmsShop.unlockedA) {
                this.showMessagePanel("您已开通此功能，不用再买了！");
                return;
            }
        } else if (b == serviceTable[6][0]) {
            if (SmsShop.unlockedB) {
                this.showMessagePanel("您已开通此功能，不用再买了！");
                return;
            }
        } else if (b == serviceTable[7][0]) {
            if (SmsShop.statUpgrade[0] >= 2) {
                this.showMessagePanel("抱歉，此项服务（提升升级属性）最多购买2次");
                return;
            }
            if (SmsShop.statUpgrade[0] > 0) {
                sb.append(new StringBuffer().append("（当前升级可获得").append(SmsShop.statUpgrade[1]).append("点额外修为点）").toString());
            }
        } else if (b == serviceTable[9][0]) {
            // Example: heavenLevel 1 shows that this purchase raises the chance from 20% to 40%;
            // level 3 (60%) refuses.
            if (SmsShop.heavenLevel >= 3) {
                this.showMessagePanel(new StringBuffer().append("您当前出现“天赐”装备概率已到").append(SmsShop.heavenLevel * 20).append("%，不能再买了！").toString());
                return;
            }
            sb.append(new StringBuffer().append("（本次购买可将出现“天赐”装备概率增加到").append(SmsShop.heavenLevel * 20 + 20).append("%）").toString());
        } else if (b == serviceTable[14][0]) {
            if (SmsShop.unlockedE) {
                this.showMessagePanel("您已开通此功能，不用再买了！");
                return;
            }
        } else if (b == serviceTable[17][0]) {
            if (SmsShop.swordLevel >= 2) {
                this.showMessagePanel("您已有神功“御剑飞行”，不用再买了！");
                return;
            }
            (this.flyAnim = new Cloud()).loadSheet("/av/nan_fly.av", "/av/pics", 0);
            // The sprite sits at screen center, 80 pixels below panelY (95 - 15). Setting
            // contentOffset to 95 here is what the later height cut and paint offset use.
            this.flyAnim.setAnimation(4);
            this.flyY = ((short)(this.panelY + ((this.contentOffset = 95) - 15)));
            this.flyAnim.setPosition(GameCanvas.instance.screenWidth >> 1, this.flyY);
            // Lists the five bonuses of rankBonuses row 1 against stat names 0, 1, 2, 3 and 5.
            this.buyPanel.setText(new StringBuffer().append("驾驭飞剑自由翱翔（穿越碰撞，同时不遇敌），并永久增加全队人员（包括后面加入队伍的人）").append(Combatant.statNames[0]).append("最大值").append(SmsShop.rankBonuses[1][0]).append("，").append(Combatant.statNames[1]).append("最大值").append(SmsShop.rankBonuses[1][1]).append("，").append(Combatant.statNames[2]).append(SmsShop.rankBonuses[1][2]).append("，").append(Combatant.statNames[3]).append(SmsShop.rankBonuses[1][3]).append("，").append(Combatant.statNames[5]).append(SmsShop.rankBonuses[1][4]).toString(), null, 16767526);
        } else if (b == serviceTable[18][0]) {
            if (SmsShop.unlockedC) {
                this.showMessagePanel("您已开通此功能，不用再买了！");
                return;
            }
        } else if (b == serviceTable[20][0]) {
            if (SmsShop.unlockedD) {
                this.showMessagePanel("您已开通此功能，不用再买了！");
                return;
            }
        } else if (b == serviceTable[12][0] && GameData.countEquipSlots() + this.buyCounts[this.rowIndex] > GameData.equipBagCapacity) {
            final StringBuffer sb2 = new StringBuffer();
            sb2.append("包裹中装备格子");
            if (GameData.equipBagCapacity - GameData.countEquipSlots() > 0) {
                sb2.append("剩").append(GameData.equipBagCapacity - GameData.countEquipSlots()).append("格");
            } else {
                sb2.append("已满");
            }
            sb2.append("，请清理出").append(this.buyCounts[this.rowIndex]).append("格子再来吧");
            this.showMessagePanel(sb2.toString());
            return;
        }
        // The "#" separator splits the boost lines built above into separate parts.
        if (sb.length() > 0) {
            this.buyPanel.setText(sb.toString(), "#", 16767526);
        }
        if (this.shopType == 1) {
            showPurchaseInfo(this.buyPanel, b);
        } else {
            // Silver price for the selected menu row; a missing table means free.
            final short n = (short) ((this.buyPrices != null) ? this.buyPrices[this.rowIndex] : 0);
            if (GameData.money < n) {
                GameCanvas.instance.showMessage("银两不够", (byte) 0, 0);
                return;
            }
            this.buyPanel.setText(new StringBuffer().append("（需花费银两：").append(n).append("）").toString(), null, 0);
        }
        // With the flying sprite shown, the text area loses contentOffset pixels of height so that
        // it fits below the sprite.
        int n2 = this.panelHeight;
        if (b == serviceTable[17][0] && this.flyAnim != null) {
            n2 -= this.contentOffset;
        }
        this.buyPanel.setSize(this.panelWidth, n2);
        this.buyPanel.paginate();
        this.state = 1;
    }

    /**
     * Shows a message with "\n" as line separator and switches to state 4, where only paging and
     * the right soft key work.
     */
    private void showMessagePanel(final String text) {
        (this.failPanel = new TextFlowPanel()).setPosition(this.panelX, this.panelY);
        this.failPanel.setSize(this.panelWidth, this.panelHeight);
        this.failPanel.setText(text, "\n", 0);
        this.failPanel.paginate();
        this.state = 4;
    }

    /**
     * Applies a paid service. In state 6 (opened by openConfirm) it changes static game state,
     * hands the caller its sub-state back, and detaches the shop from menuView. From the list it
     * builds a result page, applies the effect, moves to state 3 and, for a silver shop, deducts
     * the price.
     */
    private void applyPurchase() {
        if (this.state == 6) {
            // Sub-state 0 resumes the map (code 22 also advances the quest script), 1 resumes the
            // menu and 2 resumes battle.
            if (this.selectedCode == serviceTable[22][0]) {
                GameCanvas.instance.menuView.sceneSubState = 0;
                GameCanvas.instance.menuView.questManager.advanceScript(0);
            } else if (this.selectedCode == serviceTable[24][0]) {
                GameCanvas.instance.menuView.sceneSubState = 0;
            } else if (this.selectedCode == serviceTable[17][0]) {
                ++SmsShop.swordLevel;
                GameCanvas.instance.menuView.sceneSubState = 0;
            } else if (this.selectedCode == serviceTable[21][0]) {
                SmsShop.bonusCount += 3;
                GameCanvas.instance.menuView.sceneSubState = 1;
            } else if (this.selectedCode == serviceTable[20][0]) {
                SmsShop.unlockedD = true;
                GameCanvas.instance.menuView.sceneSubState = 1;
            } else if (this.selectedCode == serviceTable[10][0]) {
                // Code 10 activates the artifact selected in the menu's artifact list, then saves
                // to slot 0 and shows its own success message.
                if (Artifact.artifactNames != null && GameData.artifacts != null && GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex] != null) {
                    GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex].active = true;
                    GameCanvas.instance.menuView.menu.loadArtifactImage();
                }
                GameData.saveToSlot(0);
                GameCanvas.instance.showMessage("购买成功，已保存到第1个记录，谢谢支持！", (byte) 0, 0);
                GameCanvas.instance.menuView.sceneSubState = 1;
            } else if (this.selectedCode == serviceTable[13][0]) {
                ++Artifact.startLevel;
                GameCanvas.instance.menuView.sceneSubState = 1;
            } else if (this.selectedCode == serviceTable[0][0]) {
                // Code 0 refills HP (stat 3) and MP (stat 5) of visible heroes to their totals,
                // and only when a battle scene exists.
                if (GameCanvas.instance.menuView.battleScene != null) {
                    for (int i = 0; i < GameCanvas.instance.menuView.battleScene.heroes.length; ++i) {
                        if (GameData.team[i].visible2) {
                            GameCanvas.instance.menuView.battleScene.heroes[i].statValues[3] = GameCanvas.instance.menuView.battleScene.heroes[i].totalMaxHpB();
                            GameCanvas.instance.menuView.battleScene.heroes[i].statValues[5] = GameCanvas.instance.menuView.battleScene.heroes[i].totalMaxMpB();
                        }
                    }
                    GameCanvas.instance.menuView.battleScene.refreshHeroStats();
                    GameCanvas.instance.menuView.sceneSubState = 2;
                }
            } else if (this.selectedCode == serviceTable[18][0]) {
                SmsShop.unlockedC = true;
                GameCanvas.instance.menuView.sceneSubState = 2;
                GameCanvas.instance.menuView.battleScene.returnFromShop();
            } else if (this.selectedCode == serviceTable[25][0]) {
                SmsShop.unlockedF = true;
                GameCanvas.instance.menuView.sceneSubState = 1;
            } else if (this.selectedCode == serviceTable[26][0]) {
                SmsShop.unlockedG = true;
                GameCanvas.instance.menuView.sceneSubState = 1;
            } else if (this.selectedCode == serviceTable[16][0]) {
                SmsShop.unlockedH = true;
                // Code 16 teaches every visible team member each skill whose learn cost is 0 and
                // whose cost byte is non-zero, then saves to slot 0.
                Skill.loadData();
                for (int j = 0; Skill.skillNames != null && j < Skill.skillNames.length; ++j) {
                    final short n = Skill.skillIds[j];
                    final short learnCost = Skill.getLearnCost(n);
                    final byte costByte = Skill.getCostByte(n);
                    if (learnCost == 0 && costByte != 0) {
                        for (int k = 0; GameData.team != null && k < GameData.team.length; ++k) {
                            if (GameData.team[k].visible2) {
                                GameData.addSkill(GameData.team[k], n);
                            }
                        }
                    }
                }
                GameData.syncRoleStates(GameData.team);
                GameData.saveToSlot(0);
                GameCanvas.instance.showMessage("购买成功，已保存到第1个记录，谢谢支持！", (byte) 0, 0);
                GameCanvas.instance.menuView.sceneSubState = 1;
            }
            // Dropping shopView closes this confirm page.
            if (GameCanvas.instance.menuView.shopView != null) {
                GameCanvas.instance.menuView.shopView = null;
            }
            // Code 10 already showed its own message, and code 17 shows one only on the first
            // purchase, which brings swordLevel to 1.
            if (this.selectedCode == serviceTable[17][0]) {
                if (SmsShop.swordLevel == 1) {
                    GameCanvas.instance.setMessage("购买成功，已经学会“神行符术”，按9键开启/关闭", true, false, 110);
                }
            } else if (this.selectedCode != serviceTable[10][0]) {
                GameCanvas.instance.showText("购买成功", true);
            }
            this.pendingText = null;
            this.confirmPanel = null;
            if (this.shopType == 2) {
                GameData.money = GameData.money;
            }
        } else {
            (this.resultPanel = new TextFlowPanel()).setPosition(this.panelX, this.panelY);
            this.resultPanel.setSize(this.panelWidth, this.panelHeight);
            // A configured buyOK text wins. Otherwise a generic "service obtained" line is added,
            // except for codes 1, 2, 15 and 8, which write their own quantity lines below.
            if (this.okTexts != null && this.rowIndex < this.okTexts.length && !"".equals(this.okTexts[this.rowIndex])) {
                this.resultPanel.setText(this.okTexts[this.rowIndex], null, 16315630);
            } else if (this.selectedCode != serviceTable[1][0] && this.selectedCode != serviceTable[2][0] && this.selectedCode != serviceTable[15][0] && this.selectedCode != serviceTable[8][0]) {
                this.resultPanel.setText(new StringBuffer().append("已获得“").append(this.menuRows[this.rowIndex][2]).append("”服务，请及时保存").toString(), null, 16315630);
            }
            final StringBuffer sb = new StringBuffer();
            if (this.selectedCode == serviceTable[3][0]) {
                // The purchase count keeps rising after the multiplier reaches its cap of 5.
                ++SmsShop.expBoost[1];
                if (SmsShop.expBoost[2] < 5) {
                    ++SmsShop.expBoost[2];
                }
                sb.append(new StringBuffer().append("恭喜！您现在有“永久”的").append(SmsShop.expBoost[2]).append("倍经验的机会").toString());
            } else if (this.selectedCode == serviceTable[4][0]) {
                ++SmsShop.dropBoost[1];
                if (SmsShop.dropBoost[2] < 5) {
                    ++SmsShop.dropBoost[2];
                }
                sb.append(new StringBuffer().append("恭喜！您现在有“永久”的银两、物品概率").append(SmsShop.dropBoost[2]).append("倍的机会").toString());
            } else if (this.selectedCode == serviceTable[5][0]) {
                SmsShop.unlockedA = true;
                sb.append(SmsShop.unlockedA ? "（现已开通此功能）" : "");
            } else if (this.selectedCode == serviceTable[6][0]) {
                SmsShop.unlockedB = true;
                sb.append(SmsShop.unlockedB ? "（现已开通此功能）" : "");
            } else if (this.selectedCode == serviceTable[7][0]) {
                // Also grants the new 50 points for every level already gained: stat 0 holds the
                // level, so a level-10 member gets 500 added to stat 27.
                ++SmsShop.statUpgrade[0];
                SmsShop.statUpgrade[1] += 50;
                for (int l = 0; GameData.team != null && l < GameData.team.length; ++l) {
                    final int[] statValues = GameData.team[l].statValues;
                    final int n2 = 27;
                    statValues[n2] += 50 * GameData.team[l].statValues[0];
                }
                sb.append(new StringBuffer().append("（当前升级可获得").append(SmsShop.statUpgrade[1]).append("点额外修为点）").toString());
            } else if (this.selectedCode == serviceTable[9][0]) {
                ++SmsShop.heavenLevel;
                sb.append(new StringBuffer().append("（已将出现“天赐”装备概率提升到").append(SmsShop.heavenLevel * 20).append("%）").toString());
            } else if (this.selectedCode == serviceTable[12][0]) {
                final StringBuffer sb2 = new StringBuffer("");
                // Number of lottery rolls, taken from the row's buyCount and narrowed to a byte.
                final int n3 = (byte) this.buyCounts[this.rowIndex];
                this.rollTypes = new byte[n3];
                this.rollIndices = new byte[n3];
                sb2.append("恭喜您获得");
                for (int n4 = 0; n4 < n3; n4 = (short) (n4 + 1)) {
                    // n5 runs from 1 to 100. Values 1 to 69 give an item, 70 to 92 silver and 93
                    // to 99 equipment; 100 matches no branch and that roll adds nothing.
                    final int n5 = 100 - Math.abs(GameCanvas.random.nextInt() % 100);
                    if (n5 < this.itemChance) {
                        this.rollTypes[n4] = this.ROLL_ITEM;
                        byte b;
                        // Picks a 1-based index from length down to 1, so the table reads subtract
                        // 1. Example: length 4 gives |r % 4| in 0..3 and an index of 4..1.
                        this.rollIndices[n4] = b = (byte) (this.itemIds.length - Math.abs(GameCanvas.random.nextInt() % this.itemIds.length));
                        final short index4 = GameData.findItemIndex(this.itemIds[b - 1]);
                        if (index4 >= 0) {
                            sb2.append(new StringBuffer().append("道具：").append(GameData.itemNames[index4]).append("1个,").toString());
                            GameData.addItem(this.itemIds[this.rollIndices[n4] - 1], 1);
                        }
                    } else if (n5 < this.itemChance + this.moneyChance) {
                        this.rollTypes[n4] = 0;
                        byte b2;
                        this.rollIndices[n4] = b2 = (byte) (this.moneyAmounts.length - Math.abs(GameCanvas.random.nextInt() % this.moneyAmounts.length));
                        sb2.append(new StringBuffer().append("银两：").append(this.moneyAmounts[b2 - 1]).append(",").toString());
                        GameData.money += this.moneyAmounts[this.rollIndices[n4] - 1];
                    } else if (n5 < this.itemChance + this.moneyChance + this.equipChance) {
                        this.rollTypes[n4] = this.ROLL_EQUIP;
                        byte b3;
                        this.rollIndices[n4] = b3 = (byte) (this.equipIds.length - Math.abs(GameCanvas.random.nextInt() % this.equipIds.length));
                        final short index5 = EquipItem.findIndex(this.equipIds[b3 - 1]);
                        if (index5 >= 0) {
                            sb2.append(new StringBuffer().append("装备：").append(EquipItem.names[index5]).append("1件,").toString());
                            GameData.equipItem(this.equipIds[this.rollIndices[n4] - 1], -1);
                        }
                    }
                }
                sb.append(sb2.toString());
            } else if (this.selectedCode == serviceTable[14][0]) {
                SmsShop.unlockedE = true;
                sb.append(SmsShop.unlockedE ? "（现已开通此功能）" : "");
            } else if (this.selectedCode == serviceTable[1][0]) {
                this.resultPanel.setText(new StringBuffer().append("已获得道具“").append(this.menuRows[this.rowIndex][2]).append("”").append(this.buyCounts[this.rowIndex]).append("个，请及时保存").toString(), null, 16315630);
                GameData.addItem(ResourceUtil.parseShort(this.visibleRows[this.selectedIndex][4]), this.buyCounts[this.rowIndex]);
            } else if (this.selectedCode == serviceTable[2][0]) {
                this.resultPanel.setText(new StringBuffer().append("已获得装备“").append(this.menuRows[this.rowIndex][2]).append("”").append(this.buyCounts[this.rowIndex]).append("个，请及时保存").toString(), null, 16315630);
                final short parseShort = ResourceUtil.parseShort(this.visibleRows[this.selectedIndex][4]);
                // qualityWeights[2] decides whether a bought equipment piece can come in quality
                // 2.
                if (EquipItem.qualityWeights[2] < 100) {
                    // n6 is 0..99, giving quality 2 for 70% of purchases and quality 3 for the
                    // rest. Once qualityWeights[2] is 100 or more, it is always quality 3.
                    final int n6 = Math.abs(GameCanvas.random.nextInt() % 100);
                    if (n6 < 70) {
                        GameData.equipItem(parseShort, 2);
                    } else if (n6 < 100) {
                        GameData.equipItem(parseShort, 3);
                    }
                } else {
                    GameData.equipItem(parseShort, 3);
                }
            } else if (this.selectedCode == serviceTable[15][0]) {
                this.resultPanel.setText(new StringBuffer().append("已获得材料“").append(this.menuRows[this.rowIndex][2]).append("”").append(this.buyCounts[this.rowIndex]).append("个，请及时保存").toString(), null, 16315630);
                GameData.addStuffItem(ResourceUtil.parseShort(this.visibleRows[this.selectedIndex][4]), this.buyCounts[this.rowIndex]);
            } else if (this.selectedCode == serviceTable[17][0]) {
                SmsShop.swordLevel = 2;
                sb.append("已经学会“御剑飞行”，按9键开启/关闭");
            } else if (this.selectedCode == serviceTable[18][0]) {
                SmsShop.unlockedC = true;
            } else if (this.selectedCode == serviceTable[19][0]) {
                // Code 19 raises each visible member's level by buyCount, resets experience to the
                // amount for the new level, and lists the level-up text under the member's name.
                for (int n7 = 0; GameData.team != null && n7 < GameData.team.length; ++n7) {
                    if (GameData.team[n7].visible2) {
                        final int[] statValues2 = GameData.team[n7].statValues;
                        final int n8 = 0;
                        statValues2[n8] += (short)this.buyCounts[this.rowIndex];
                        GameData.team[n7].statValues[2] = BattleController.expForLevel(GameData.team[n7].statValues[0]);
                        this.resultPanel.setText(GameData.team[n7].displayName, null, 16752407);
                        Quest.levelUpText(GameData.team[n7], (byte)this.buyCounts[this.rowIndex], this.resultPanel, 0);
                    }
                }
                GameData.syncRoleStates(GameData.team);
            } else if (this.selectedCode == serviceTable[20][0]) {
                SmsShop.unlockedD = true;
            } else if (this.selectedCode == serviceTable[8][0]) {
                GameData.money += this.buyCounts[this.rowIndex];
                this.resultPanel.setText(new StringBuffer().append("已获得银两 ").append(this.buyCounts[this.rowIndex]).append("，请及时保存").toString(), null, 16315630);
            }
            // Code-specific lines collected in sb go last, split on "|".
            this.resultPanel.setText(sb.toString(), "|", 16767526);
            this.resultPanel.paginate();
            this.state = 3;
            // The price was checked before this call, in handleKey or buildBuyPrompt.
            if (this.shopType == 2 && this.buyPrices != null) {
                GameData.money -= this.buyPrices[this.rowIndex];
            }
        }
    }

    /**
     * True when any row names n as its parent, meaning n is a category with children rather than a
     * purchasable row.
     */
    private boolean hasMenuId(final int n) {
        for (short n2 = 0; this.menuRows != null && n2 < this.menuRows.length; ++n2, n2 = (short) n2) {
            if (ResourceUtil.parseShort(this.menuRows[n2][1]) == n) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts payment for selectedCode. With a positive cap already reached, the effect applies at
     * once. When SmsConfig gives no message text, the success path of onKey runs directly,
     * including adding the price to totalSpent. Otherwise the send is handed to SmsSender with the
     * price scaled by 100, and the result comes back through onKey.
     */
    private void requestPurchase() {
        if (SmsConfig.maxPayTotal > 0 && (SmsShop.totalSpent >= SmsConfig.maxPayTotal || SmsConfig.maxPayTotal <= 0)) {
            this.applyPurchase();
            return;
        }
        final String buildSmsText = SmsConfig.buildSmsText(this.selectedCode);
        final String nextPhoneNum = SmsConfig.nextPhoneNum();
        if (buildSmsText == null) {
            this.onKey(0);
            return;
        }
        this.sending = true;
        SmsSender.sendAsync(buildSmsText, nextPhoneNum, SmsConfig.price * 100, this);
    }

    /**
     * Builds the state-6 page: pendingText split on "#", then, for an SMS shop, the price notice.
     */
    private void showConfirmPanel() {
        (this.confirmPanel = new TextFlowPanel()).setPosition(this.panelX, this.panelY);
        this.confirmPanel.setSize(this.panelWidth, this.panelHeight);
        this.confirmPanel.setText(this.pendingText, "#", 0);
        if (this.shopType == 1) {
            showPurchaseInfo(this.confirmPanel, this.selectedCode);
        }
        this.confirmPanel.paginate();
    }

    /**
     * Opens the SMS confirm page (state 6) for one service code from outside the shop list: the
     * battle (codes 0 and 18), the menu or the map. text describes the service and is shown
     * above the price notice. The shop becomes menuView.shopView in sub-state 6; buying or
     * declining hands the caller its own sub-state back. The purchase is paid like one from the
     * list.
     */
    static void openConfirm(final byte code, final String text) {
        // openConfirm builds no panel; paint creates it on the first frame of state 6.
        final SmsShop shop = new SmsShop();
        shop.shopType = 1;
        shop.selectedCode = code;
        shop.pendingText = text;
        // State 6 makes applyPurchase take its outside-caller branch.
        shop.state = 6;
        GameCanvas.instance.menuView.shopView = shop;
        GameCanvas.instance.menuView.sceneSubState = 6;
    }

    public SmsShop() {
        // Example: a 320-pixel screen with panelY 80 and font height 16 gives (320 - 80 - 16 - 4)
        // / 16 = 13 whole lines. That makes the panel 13 * 16 + 6 = 214 pixels tall.
        this.panelX = (short) (MenuScreen.margin + 11);
        this.panelY = (short) (MenuScreen.topMargin + 32 + ResourceUtil.fontHeight);
        this.panelWidth = (short) (GameCanvas.instance.screenWidth - (this.panelX << 1));
        this.panelHeight = (short) ((GameCanvas.instance.screenHeight - this.panelY - ResourceUtil.fontHeight - 4) / ResourceUtil.fontHeight * ResourceUtil.fontHeight + 6);
        this.itemCodes = new byte[] { 0, 10, 13, 16, 17, 18, 20, 21, 22, 24, 25, 26 };
        this.ROLL_NONE = 0;
        this.ROLL_ITEM = 1;
        this.ROLL_EQUIP = 2;
        this.equipChance = 7;
        this.itemChance = 70;
        this.moneyChance = 23;
        // Defaults for the flying sprite layout; buildBuyPrompt replaces them for service 17.
        this.flyY = (short) (this.panelY + 42);
        this.contentOffset = 56;
    }

    // Result of an SMS send: 0 on success, 1 or 2 on failure
    @Override
    public final void onKey(final int n) {
        // Each successful message adds one unit price to totalSpent. When a service needs several
        // messages (sendTimes > 1), the count for the code is raised, and until it reaches
        // sendTimes the prompt is rebuilt for the next message instead of applying. Example:
        // sendTimes 3 needs three successes, and after the first the prompt shows 1 sent and 2
        // remaining.
        boolean b = true;
        if (n == 0) {
            SmsShop.totalSpent += SmsConfig.price;
            if (SmsConfig.sendTimes > 1) {
                final byte selectedCode = this.selectedCode;
                byte b2 = 0;
                boolean b3 = false;
                for (int i = 0; SmsShop.purchaseCounts != null && i < SmsShop.purchaseCounts.length; ++i, i = (byte) i) {
                    if (SmsShop.purchaseCounts[i][0] == selectedCode) {
                        b3 = true;
                        b2 = (byte) i;
                        break;
                    }
                }
                if (b3) {
                    final byte[] array = SmsShop.purchaseCounts[b2];
                    final int n2 = 1;
                    ++array[n2];
                }
                else {
                    SmsShop.purchaseCounts = ResourceUtil.appendByteRow(SmsShop.purchaseCounts, new byte[] { selectedCode, 1 });
                }
                if (findPurchaseCount(this.selectedCode) < SmsConfig.sendTimes) {
                    b = false;
                    if (this.state == 6) {
                        this.showConfirmPanel();
                    }
                    else {
                        this.buildBuyPrompt(this.selectedCode);
                    }
                }
            }
            if (b) {
                // Once a service completes, purchaseCounts keeps only rows still short of
                // sendTimes. A completed code therefore starts from zero next time, and the table
                // becomes null when no row is kept.
                if (SmsConfig.sendTimes > 1 && SmsShop.purchaseCounts != null) {
                    byte[][] array2 = null;
                    for (int j = 0; j < SmsShop.purchaseCounts.length; ++j, j = (byte) j) {
                        if (SmsShop.purchaseCounts[j] != null && SmsShop.purchaseCounts[j][1] < SmsConfig.sendTimes) {
                            array2 = ResourceUtil.appendByteRow(array2, SmsShop.purchaseCounts[j]);
                        }
                    }
                    SmsShop.purchaseCounts = array2;
                }
                this.applyPurchase();
            }
        }
        else if (n == 1) {
            // Code 1 reports an unpaid or suspended phone account, and code 2 reports that SMS
            // permission is disabled.
            this.showMessagePanel("发送失败,请检查:\n1.手机欠费停机");
        }
        else if (n == 2) {
            this.showMessagePanel("发送失败,请检查:\n1.短信发送权限是否被禁用");
        }
        // Cleared for every result, including unknown codes, so keys work again.
        this.sending = false;
    }

    /**
     * Draws the page for the current state. State 0 is the list with a shop-type title tile and a
     * money line. States 1 and 6 are prompts whose bottom tiles depend on whether the last page is
     * shown. States 3 and 4 are result and failure pages. A wait overlay covers everything while
     * an SMS send is outstanding.
     */
    public final void paint(final Graphics graphics) {
        MenuScreen.drawPanelFrame(graphics);
        if (this.state == 0) {
            if (!GameCanvas.instance.messageBoxShown) {
                MenuScreen.drawBottomTiles(graphics);
            }
            if (this.shopType == 2) {
                ResourceUtil.drawTile(graphics, MapScene.overlayImage, MapScene.overlayImage.getWidth(), MapScene.overlayImage.getHeight() / 4, 2, GameCanvas.instance.screenWidth >> 1, MenuScreen.titleY, 17, 0);
            }
            else {
                ResourceUtil.drawTile(graphics, MapScene.overlayImage, MapScene.overlayImage.getWidth(), MapScene.overlayImage.getHeight() / 4, 1, GameCanvas.instance.screenWidth >> 1, MenuScreen.titleY, 17, 0);
            }
            this.itemMenu.paint(graphics);
            // Maps the visible selection back to its menuRows index; see rowIndex.
            for (int i = 0; this.menuRows != null && i < this.menuRows.length; ++i) {
                if (ResourceUtil.parseShort(this.menuRows[i][0]) == ResourceUtil.parseShort(this.visibleRows[this.selectedIndex][0])) {
                    this.rowIndex = i;
                    break;
                }
            }
            // A price is shown only in the silver shop and only for purchasable rows, not
            // categories.
            final boolean b = this.shopType == 2 && this.buyPrices != null && this.rowIndex < this.buyPrices.length && !this.hasMenuId(ResourceUtil.parseShort(this.visibleRows[this.selectedIndex][0]));
            final StringBuffer sb = new StringBuffer();
            if (b) {
                sb.append("价格").append(this.buyPrices[this.rowIndex]).append(",");
            }
            sb.append("拥有银两：").append(GameData.money);
            final short fontHeight = ResourceUtil.fontHeight;
            HudRenderer.drawTextLine(graphics, sb.toString(), MenuScreen.margin + 20, GameCanvas.instance.screenHeight - ResourceUtil.fontHeight - 4, GameCanvas.instance.screenWidth - 46, fontHeight, 8, 3, 16767526);
        }
        else if (this.state == 1) {
            if (!GameCanvas.instance.messageBoxShown) {
                if (this.buyPanel == null || this.buyPanel.isLastPage()) {
                    MenuScreen.drawBottomTiles(graphics);
                }
                else {
                    MenuScreen.drawTileBackground(graphics, (byte) 2);
                }
            }
            graphics.setColor(16767526);
            graphics.drawString("确认信息", GameCanvas.instance.screenWidth / 2, MenuScreen.titleY, 17);
            int n = this.panelY;
            if (this.selectedCode == serviceTable[17][0] && this.flyAnim != null) {
                this.flyAnim.paint(graphics);
                // Steps one frame every third canvas frame. At the last frame the animation
                // changes: 4 goes to 0, 3 to 5, 5 to 4 and others to the next number. This gives
                // the loop 4, 0, 1, 2, 3, 5, 4.
                if (this.flyAnim.getFrame() < this.flyAnim.getCurrentFrameCount() - 1) {
                    if (GameCanvas.instance.frameCounter % 3 == 0) {
                        this.flyAnim.nextFrame(false);
                    }
                }
                else {
                    if (this.flyAnim.getAnimation() == 4) {
                        this.flyAnim.setAnimation(0);
                    }
                    else if (this.flyAnim.getAnimation() == 3) {
                        this.flyAnim.setAnimation(5);
                    }
                    else if (this.flyAnim.getAnimation() == 5) {
                        this.flyAnim.setAnimation(4);
                    }
                    else {
                        this.flyAnim.setAnimation(this.flyAnim.getAnimation() + 1);
                    }
                    this.flyAnim.setFrame(0);
                }
                // Pushes the prompt text below the sprite by contentOffset.
                n += this.contentOffset;
                if (GameSettings.debugMode) {
                    this.flyAnim.update(graphics);
                }
            }
            this.buyPanel.setPosition(this.panelX, n);
            this.buyPanel.paint(graphics, 0);
            if (this.shopType == 2) {
                HudRenderer.drawTextLine(graphics, new StringBuffer().append("拥有银两：").append(GameData.money).toString(), 25, GameCanvas.instance.screenHeight - ResourceUtil.fontHeight - 4, GameCanvas.instance.screenWidth - 46, ResourceUtil.fontHeight, 8, 3, 16767526);
            }
        }
        else if (this.state == 3) {
            MenuScreen.drawTileBackground(graphics, (byte) 2);
            graphics.setColor(16767526);
            graphics.drawString("购买成功", GameCanvas.instance.screenWidth / 2, MenuScreen.titleY, 17);
            this.resultPanel.paint(graphics, 0);
        }
        else if (this.state == 4) {
            MenuScreen.drawTileBackground(graphics, (byte) 2);
            graphics.setColor(16767526);
            graphics.drawString("失败提示", GameCanvas.instance.screenWidth / 2, MenuScreen.titleY, 17);
            this.failPanel.paint(graphics, 0);
        }
        else if (this.state == 6) {
            if (!GameCanvas.instance.messageBoxShown) {
                if (this.confirmPanel == null || this.confirmPanel.isLastPage()) {
                    MenuScreen.drawBottomTiles(graphics);
                }
                else {
                    MenuScreen.drawTileBackground(graphics, (byte) 2);
                }
            }
            graphics.setColor(16767526);
            graphics.drawString("确认提示", GameCanvas.instance.screenWidth / 2, MenuScreen.titleY, 17);
            // Builds the confirm page lazily on the first frame; it is drawn from the next frame
            // on.
            if (this.confirmPanel == null) {
                this.showConfirmPanel();
            }
            else {
                this.confirmPanel.paint(graphics, 0);
            }
            if (this.shopType == 2) {
                HudRenderer.drawTextLine(graphics, new StringBuffer().append("拥有银两：").append(GameData.money).toString(), 25, GameCanvas.instance.screenHeight - ResourceUtil.fontHeight - 4, GameCanvas.instance.screenWidth - 46, ResourceUtil.fontHeight, 8, 3, 16767526);
            }
        }
        // The silver shop never sends SMS, so it gets no wait overlay.
        if (this.sending && this.shopType != 2) {
            MenuScreen.drawPanelFrame(graphics);
            graphics.setColor(16767526);
            graphics.drawString("等待", GameCanvas.instance.screenWidth / 2, 6, 17);
            graphics.setColor(0);
            graphics.drawString("请稍候…", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, 33);
        }
    }

    /**
     * Reads the shop config text. Menu rows, notes, buyOK texts and buyCounts come from sections
     * ending at "end" with "=" separators; silver prices come too for shopType 2. It then rebuilds
     * the list for the current category. When GameSettings.useDirectLoad is set, ResourceCache is
     * cleared before and after loading.
     */
    public final void loadConfig(final String s) {
        if (GameSettings.useDirectLoad) {
            ResourceCache.clear();
        }
        final String loadTextAuto = ResourceUtil.loadTextAuto(s);
        this.menuRows = ResourceUtil.readStringRows(loadTextAuto, "menu:", "end", "=");
        this.notes = ResourceUtil.readSectionValues(loadTextAuto, "note:", "end", "=");
        this.okTexts = ResourceUtil.readSectionValues(loadTextAuto, "buyOK:", "end", "=");
        this.buyCounts = ResourceUtil.readShortTable(loadTextAuto, "buyCount:", "end", "=");
        if (this.shopType == 2) {
            this.buyPrices = ResourceUtil.readShortTable(loadTextAuto, "buyPrice:", "end", "=");
        }
        // Every loaded price is halved with integer division: 300 becomes 150 and 5 becomes 2.
        for (int i = 0; this.buyPrices != null && i < this.buyPrices.length; ++i) {
            this.buyPrices[i] /= 2;
        }
        GameData.loadItemData();
        this.moneyAmounts = ResourceUtil.parseShortArray(loadTextAuto, "ErnieMoneyList");
        this.itemIds = ResourceUtil.parseShortArray(loadTextAuto, "ErnieGetItemList");
        this.equipIds = ResourceUtil.parseShortArray(loadTextAuto, "ErnieGetEquipList");
        this.buildMenuList();
        if (GameSettings.useDirectLoad) {
            ResourceCache.clear();
        }
    }

    /**
     * Keys 1 and 6 move up and down or page; key 8 and the left soft key confirm; the right soft
     * key goes back. Nothing is handled while an SMS send is outstanding.
     */
    protected final void handleKey(final int n) {
        if (this.sending) {
            return;
        }
        HudRenderer.clearScrollState();
        if (this.state == 0) {
            // Confirming a category row opens it at its first entry; confirming any other row
            // reads its service code and builds the buy prompt.
            if (n == 8 || n == KeyMap.softKeyLeftCode) {
                final short parseShort = ResourceUtil.parseShort(this.visibleRows[this.selectedIndex][0]);
                if (this.hasMenuId(parseShort)) {
                    this.category = parseShort;
                    this.selectedIndex = 0;
                    this.buildMenuList();
                }
                else {
                    this.selectedCode = ResourceUtil.parseByte(this.visibleRows[this.selectedIndex][3]);
                    this.buildBuyPrompt(this.selectedCode);
                }
            }
            else if (n == KeyMap.softKeyRightCode) {
                // Back goes to the parent of the current category. It finds the row whose id is
                // the selected row's parent and lists that row's own parent. Example: a selected
                // row with parent 5, where row 5 has parent 0, returns to category 0. A parent of
                // 0 or less closes the shop and resumes the scene.
                final short parseShort2 = ResourceUtil.parseShort(this.visibleRows[this.selectedIndex][1]);
                if (parseShort2 > 0) {
                    for (int i = 0; this.menuRows != null && i < this.menuRows.length; ++i) {
                        if (ResourceUtil.parseShort(this.menuRows[i][0]) == parseShort2) {
                            this.category = ResourceUtil.parseShort(this.menuRows[i][1]);
                            this.buildMenuList();
                            return;
                        }
                    }
                    return;
                }
                GameCanvas.instance.menuView.shopView = null;
                GameCanvas.instance.menuView.refreshRoles();
                GameCanvas.instance.menuView.resumeScene();
                if (GameSettings.useDirectLoad) {
                    ResourceCache.clear();
                }
            }
            else if (n == 1) {
                this.itemMenu.selectPrevious(true);
                this.selectedIndex = this.itemMenu.selected;
            }
            else if (n == 6) {
                this.itemMenu.selectNext(true);
                this.selectedIndex = this.itemMenu.selected;
            }
        }
        else if (this.state == 1) {
            if (n == KeyMap.softKeyRightCode) {
                this.state = 0;
            }
            else if (n == 8 || n == KeyMap.softKeyLeftCode) {
                // Purchase needs the last page of the prompt to be shown, and goods need a free
                // slot of their kind in the bag.
                if (this.buyPanel != null && this.buyPanel.isLastPage()) {
                    if (this.selectedCode == serviceTable[2][0]) {
                        if (GameData.countEquipSlots() >= GameData.equipBagCapacity) {
                            GameCanvas.instance.showMessage("包裹中装备格子已满，无法购买，请及时清理", (byte) 0, 0);
                            return;
                        }
                    }
                    else if (this.selectedCode == serviceTable[1][0]) {
                        if (GameData.countVisibleItems() >= GameData.itemBagCapacity) {
                            GameCanvas.instance.showMessage("包裹中道具格子已满，无法购买，请及时清理", (byte) 0, 0);
                            return;
                        }
                    }
                    else if (this.selectedCode == serviceTable[15][0] && GameData.stuffBagSize() >= GameData.materialBagCapacity) {
                        GameCanvas.instance.showMessage("包裹中材料格子已满，无法购买，请及时清理", (byte) 0, 0);
                        return;
                    }
                    if (this.shopType == 2) {
                        final short n2 = (short)((this.buyPrices != null) ? this.buyPrices[this.rowIndex] : 0);
                        if (GameData.money < n2) {
                            GameCanvas.instance.showMessage("银两不够", (byte) 0, 0);
                        }
                        else {
                            this.applyPurchase();
                        }
                    }
                    else {
                        this.requestPurchase();
                    }
                }
            }
            else if ((n == 1 || n == 6) && this.buyPanel != null) {
                this.buyPanel.navigatePage(n);
            }
        }
        else if (this.state == 3) {
            // Rebuilding the list before returning picks up the new owned or maxed markings.
            if (n == KeyMap.softKeyRightCode) {
                this.buildItemPage();
                this.state = 0;
            }
            else if (this.resultPanel != null) {
                this.resultPanel.navigatePage(n);
            }
        }
        else if (this.state == 4) {
            if (n == KeyMap.softKeyRightCode) {
                // A confirm opened from outside has no list to go back to, so it returns to its
                // confirm page.
                this.state = (byte) (this.confirmPanel != null ? 6 : 0);
            }
            else if ((n == 1 || n == 6) && this.failPanel != null) {
                this.failPanel.navigatePage(n);
            }
        }
        else if (this.state == 6) {
            // Confirm works only from the last page; the silver branch compares money with 0
            // because no price applies here.
            if (n == 8 || n == KeyMap.softKeyLeftCode) {
                if (this.confirmPanel != null && this.confirmPanel.isLastPage()) {
                    if (this.shopType == 2) {
                        if (GameData.money < 0) {
                            GameCanvas.instance.showMessage("银两不够", (byte) 0, 0);
                        }
                        else {
                            this.applyPurchase();
                        }
                    }
                    else {
                        this.requestPurchase();
                    }
                }
            }
            else if (n == KeyMap.softKeyRightCode) {
                // Declining hands the caller its sub-state back: 1 resumes the menu, 0 the map
                // (code 22 also advances the quest script), and 2 the battle, which is told the
                // purchase was cancelled (code 0) or returns from the shop (code 18).
                if (this.selectedCode == serviceTable[21][0] || this.selectedCode == serviceTable[20][0] || this.selectedCode == serviceTable[10][0] || this.selectedCode == serviceTable[13][0] || this.selectedCode == serviceTable[25][0] || this.selectedCode == serviceTable[26][0] || this.selectedCode == serviceTable[16][0]) {
                    GameCanvas.instance.menuView.sceneSubState = 1;
                }
                else if (this.selectedCode == serviceTable[22][0] || this.selectedCode == serviceTable[24][0]) {
                    GameCanvas.instance.menuView.sceneSubState = 0;
                    if (this.selectedCode == serviceTable[22][0]) {
                        GameCanvas.instance.menuView.questManager.advanceScript(0);
                    }
                }
                else if (this.selectedCode == serviceTable[17][0]) {
                    GameCanvas.instance.menuView.sceneSubState = 0;
                }
                else if (this.selectedCode == serviceTable[0][0]) {
                    GameCanvas.instance.menuView.sceneSubState = 2;
                    GameCanvas.instance.menuView.battleScene.cancelPurchase();
                }
                else if (this.selectedCode == serviceTable[18][0]) {
                    GameCanvas.instance.menuView.sceneSubState = 2;
                    GameCanvas.instance.menuView.battleScene.returnFromShop();
                }
                if (GameCanvas.instance.menuView != null && GameCanvas.instance.menuView.shopView != null) {
                    GameCanvas.instance.menuView.shopView = null;
                }
                this.pendingText = null;
                this.confirmPanel = null;
            }
            else if ((n == 1 || n == 6) && this.confirmPanel != null) {
                this.confirmPanel.navigatePage(n);
            }
        }
    }

    static {
        // Multipliers start at 1, meaning no boost, and purchase counts start at 0.
        SmsShop.expBoost[0] = 0;
        SmsShop.expBoost[1] = 0;
        SmsShop.expBoost[2] = 1;
        SmsShop.dropBoost[0] = 0;
        SmsShop.dropBoost[1] = 0;
        SmsShop.dropBoost[2] = 1;
        SmsShop.unlockedA = false;
        SmsShop.unlockedB = false;
        SmsShop.unlockedC = false;
        SmsShop.unlockedD = false;
        SmsShop.unlockedF = false;
        SmsShop.unlockedG = false;
        SmsShop.unlockedH = false;
        SmsShop.statUpgrade = new byte[] { 0, 0 };
        // Column order matches the stat names quoted in the service 17 prompt: stats 0, 1, 2, 3
        // and 5.
        rankBonuses = new short[][] { { 200, 200, 100, 100, 20 }, { 400, 400, 150, 150, 30 } };
        SmsShop.damageScale = 1;
        SmsShop.bonusCount = 0;
        SmsShop.swordLevel = 0;
        SmsShop.heavenLevel = 0;
    }
}
