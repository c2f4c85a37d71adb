/*
 * Drives the equipment enhancement screen: the player places one equipment piece from the current
 * group and three materials of the filtered type, then confirms to see the cost. handleKey
 * advances a three-state machine (main, pick equipment, pick material). It moves items out of
 * GameData's pack and material bag into selectedItem and slots, and puts them back when they are
 * swapped or the screen is left. refreshLists rebuilds both PagedMenu lists from GameData after
 * each such move. paint lays out the panel, slots, button, the popup list in pick states, and a
 * footer description. enter must run first, because it creates the lists and loads the icons that
 * handleKey and paint use.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;

public class EnhanceMenu {
    private static final byte STATE_MAIN = 1;
    private static final byte STATE_PICK_EQUIP = 2;
    private static final byte STATE_PICK_MATERIAL = 3;

    /**
     * Main-state focus: 0 is the equipment row, 1 to 3 are the material slots and 4 is the enhance
     * button; keys 1 and 6 wrap it around that range.
     */
    byte cursor;
    /**
     * Index into fallbackNames, used only for the message shown when no material is listed.
     */
    byte kind = 0;
    private byte state;

    private PagedMenu packPanel;
    private PagedMenu materialPanel;

    private Bitmap2 selectIcon;
    private Bitmap2 strengthenIcon;

    // Selected pack equipment (being enhanced)
    EquipItem selectedItem;

    // Equipment group index
    byte groupIndex;

    /**
     * Material ids placed in the three slots, with 0 meaning empty; one unit has been taken from
     * the bag for each placed id.
     */
    short[] slots = new short[3];

    private int panelHeight;
    private int panelBottom;
    private int panelTop;
    /**
     * Starting value only; paint recomputes it from the screen height on every frame.
     */
    private int footerHeight = (ResourceUtil.fontHeight << 1) + 5 + 5;

    private String[] fallbackNames = { "", "", "矿石", "", "毛皮", "宝石" };

    /**
     * Only bag materials whose type code equals this value are listed for the slots.
     */
    byte kindFilter = -1;

    /**
     * Rebuilds both lists from GameData, reusing the PagedMenu objects after the first call. It
     * runs on entry and after every move of equipment or materials, so the lists show only what is
     * still in the pack and bag.
     */
    private void refreshLists() {
        Bitmap2 img = null;
        byte col = 0, row = 0;
        short frame = 0;

        // Pack equipment panel
        if (packPanel == null) {
            packPanel = new PagedMenu();
            packPanel.kind = GameSettings.panShowType;
            packPanel.showCount = 0;
        } else {
            packPanel.clear();
        }
        // Each pack entry stores the equipment uid as its value, with count 1 and a colour from
        // its 1-based quality; entries whose item id is unknown are skipped.
        for (short i = 0; GameData.equipSlots != null && GameData.equipSlots[this.groupIndex] != null && i < GameData.equipSlots[this.groupIndex].length; i++) {
            short idx = EquipItem.findIndex(GameData.equipSlots[this.groupIndex][i].itemId);
            if (idx < 0) continue;
            // If equipIcons is null, the icon values carry over from the previous entry, starting
            // as null and zeros.
            if (EquipItem.equipIcons != null) {
                byte type = EquipItem.equipIcons[idx][0];
                img = EquipItem.getImage(type);
                col = EquipItem.getIconCode(type)[0];
                row = EquipItem.getIconCode(type)[1];
                // Icon frames in the tables are 1-based, hence the minus one.
                frame = (short) (EquipItem.equipIcons[idx][1] - 1);
            }
            packPanel.addItem(new StringBuffer().append(EquipItem.names[idx]).append("+").append(GameData.equipSlots[this.groupIndex][i].enhanceLevel).toString(),
                img, col, row, frame, GameData.equipSlots[this.groupIndex][i].uid, 1,
                EquipItem.qualityColors[GameData.equipSlots[this.groupIndex][i].quality - 1]);
        }
        // The first entry is preselected so getSelectedValue refers to a real row when the popup
        // opens.
        if (packPanel.getItemCount() > 0) packPanel.selected = 0;

        // Material panel
        if (materialPanel == null) {
            materialPanel = new PagedMenu();
            materialPanel.kind = GameSettings.panShowType;
            materialPanel.showCount = 1;
        } else {
            materialPanel.clear();
        }
        // Material entries store the material id as the row value and the bag amount as its count.
        for (byte i = 0; GameData.stuffBag != null && i < GameData.stuffBag.length; i++) {
            short matIdx = GameData.findMatIndex(GameData.stuffBag[i][0]);
            // matQualities is the 1-based quality used to index qualityColors, so entries with 0 or
            // less are never listed.
            if (GameData.matQualities[matIdx] > 0 && GameData.matTypeCodes[matIdx] == this.kindFilter) {
                byte quality = GameData.matQualities[matIdx];
                byte type = GameData.matIcons[matIdx][0];
                img = EquipItem.getImage(type);
                col = EquipItem.getIconCode(type)[0];
                row = EquipItem.getIconCode(type)[1];
                frame = (short) (GameData.matIcons[matIdx][1] - 1);
                materialPanel.addItem(GameData.matNames[matIdx],
                    img, col, row, frame, GameData.stuffBag[i][0], GameData.stuffBag[i][1],
                    EquipItem.qualityColors[quality - 1]);
            }
        }
        if (materialPanel.getItemCount() > 0) materialPanel.selected = 0;
    }

    /**
     * Moves the equipment highlighted in the pack list into selectedItem, matching it by uid. Any
     * previously selected piece goes back to the end of the pack, so picking again swaps pieces
     * rather than losing one.
     */
    private void removeSelected() {
        short uid = packPanel.getSelectedValue();
        if (GameData.equipSlots == null || GameData.equipSlots[this.groupIndex] == null) return;

        int idx = -1;
        for (int i = 0; i < GameData.equipSlots[this.groupIndex].length; i++) {
            if (GameData.equipSlots[this.groupIndex][i].uid == uid) {
                idx = i;
                break;
            }
        }

        short oldItemId = 0;
        EquipItem oldItem = null;
        if (this.selectedItem != null) {
            oldItemId = this.selectedItem.itemId;
            oldItem = this.selectedItem;
        }
        this.selectedItem = new EquipItem();
        this.selectedItem = GameData.equipSlots[this.groupIndex][idx];
        GameData.equipSlots[this.groupIndex] = GameData.removeEquipAt(GameData.equipSlots[this.groupIndex], idx);
        // An itemId of 0 means there was no real previous piece, so nothing is returned to the
        // pack.
        if (oldItemId > 0) {
            GameData.equipSlots[this.groupIndex] = GameData.appendEquip(GameData.equipSlots[this.groupIndex], oldItem);
        }
        refreshLists();
    }

    /**
     * When direct loading is on, clears the resource cache before and after loading. In between it
     * loads item data, builds both lists and the two icons, and starts in the main state.
     */
    public final void enter() {
        if (GameSettings.useDirectLoad) ResourceCache.clear();
        GameData.loadItemData();
        refreshLists();
        this.selectIcon = HudRenderer.loadImage(this.selectIcon, "/sys/s_w6.png");
        this.strengthenIcon = HudRenderer.loadImage(this.strengthenIcon, "/sys/s_w15.png");
        this.state = STATE_MAIN;
        if (GameSettings.useDirectLoad) ResourceCache.clear();
    }

    public final void handleKey(int key) {
        try {
            // Scroll state is reset on every key before the key is handled.
            HudRenderer.clearScrollState();
            if (this.state == STATE_MAIN) {
                // Key 8 acts the same as the left soft key in every state. Keys 1 and 6 move up
                // and down.
                if (key == KeyMap.softKeyLeftCode || key == 8) {
                    // Opens the equipment popup only when the pack list has entries; otherwise a
                    // message names the empty equipment group.
                    if (this.cursor == 0) {
                        // Select equipment to enhance
                        if (packPanel.getItemCount() <= 0) {
                            GameCanvas.instance.showText(new StringBuffer().append("包中无").append(GameData.equipSlotNames[this.groupIndex]).toString(), true);
                        } else {
                            this.state = STATE_PICK_EQUIP;
                        }
                    } else if (this.cursor > 0 && this.cursor <= 3) {
                        // Select material
                        if (materialPanel.getItemCount() <= 0) {
                            GameCanvas.instance.showText(new StringBuffer().append("包中无").append(this.fallbackNames[this.kind]).toString(), true);
                        } else {
                            this.state = STATE_PICK_MATERIAL;
                        }
                    } else if (this.cursor == 4) {
                        // Enhance button
                        if (this.selectedItem == null) {
                            GameCanvas.instance.showText("请选一件装备", true);
                        } else if (this.slots[0] == 0 || this.slots[1] == 0 || this.slots[2] == 0) {
                            GameCanvas.instance.showText("材料不足", true);
                        } else if (this.selectedItem.enhanceLevel >= EquipItem.maxEnhance) {
                            GameCanvas.instance.showMessage("抱歉，每件装备只能强化到+10", (byte) 0, 0);
                        } else {
                            short gold = this.selectedItem.enhanceGain(this.slots);
                            GameCanvas.instance.showMessage(new StringBuffer().append("强化该装备需花费银两").append(gold).append("，是否强化？").toString(), (byte) 1, 10);
                        }
                    }
                } else if (key == KeyMap.softKeyRightCode) {
                    // Leaving the screen returns each slotted material to the bag and the chosen
                    // piece to the pack before the view is dropped, so nothing placed here is
                    // lost.
                    for (int i = 0; i < this.slots.length; i++) {
                        if (this.slots[i] > 0) {
                            GameData.addStuffItem(this.slots[i], 1);
                            this.slots[i] = 0;
                        }
                    }
                    if (this.selectedItem != null) {
                        GameData.equipSlots[this.groupIndex] = GameData.appendEquip(GameData.equipSlots[this.groupIndex], this.selectedItem);
                        this.selectedItem = null;
                    }
                    // Clearing upgradeView detaches this screen from the menu view before roles
                    // are refreshed and the scene resumes.
                    GameCanvas.instance.menuView.upgradeView = null;
                    GameCanvas.instance.menuView.refreshRoles();
                    GameCanvas.instance.menuView.resumeScene();
                    if (GameSettings.useDirectLoad) ResourceCache.clear();
                    GameCanvas.instance.menuView.questManager.advanceScript(0);
                } else if (key == 1) {
                    // Wraps: moving up from 0 goes to 4, and moving down from 4 goes to 0.
                    this.cursor--;
                    if (this.cursor < 0) this.cursor = 4;
                } else if (key == 6) {
                    this.cursor++;
                    if (this.cursor > 4) this.cursor = 0;
                }
            } else if (this.state == STATE_PICK_EQUIP) {
                if (key == KeyMap.softKeyLeftCode || key == 8) {
                    // Confirming swaps the highlighted piece into selectedItem through
                    // removeSelected.
                    removeSelected();
                    this.state = STATE_MAIN;
                } else if (key == KeyMap.softKeyRightCode) {
                    this.state = STATE_MAIN;
                } else if (key == 1) {
                    packPanel.selectPrevious(true);
                } else if (key == 6) {
                    packPanel.selectNext(true);
                }
            } else if (this.state == STATE_PICK_MATERIAL) {
                if (key == KeyMap.softKeyLeftCode || key == 8) {
                    // Slot cursor - 1 is filled from the highlighted material. An empty slot just
                    // takes one unit from the bag. A filled slot takes the new unit first and then
                    // returns the old one: if the slot holds 5 and 7 is picked, the bag loses one
                    // 7 and gains one 5.
                    if (this.slots[this.cursor - 1] <= 0) {
                        this.slots[this.cursor - 1] = materialPanel.getSelectedValue();
                        GameData.consumeStuffItem(this.slots[this.cursor - 1], 1);
                    } else if (GameData.stuffBag != null) {
                        short oldSlot = this.slots[this.cursor - 1];
                        this.slots[this.cursor - 1] = materialPanel.getSelectedValue();
                        GameData.consumeStuffItem(this.slots[this.cursor - 1], 1);
                        GameData.addStuffItem(oldSlot, 1);
                    }
                    // Rebuilding the lists shows the new bag counts.
                    refreshLists();
                    this.state = STATE_MAIN;
                } else if (key == KeyMap.softKeyRightCode) {
                    this.state = STATE_MAIN;
                } else if (key == 1) {
                    materialPanel.selectPrevious(true);
                } else if (key == 6) {
                    materialPanel.selectNext(true);
                }
            }
        } catch (Exception e) {
            // Any exception during a key is printed and swallowed, so the screen stays in whatever
            // state it had reached.
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        // Layout is recomputed every frame: the panel ends at 29/32 of the screen height and the
        // footer takes the rest. With height 320 and topMargin 10, panelTop is 280, panelBottom is
        // 290 and footerHeight is 30.
        this.panelTop = GameCanvas.instance.screenHeight * 29 / 32 - MenuScreen.topMargin;
        this.panelHeight = MenuScreen.topMargin;
        if (this.panelHeight == 0) this.panelHeight = -1;
        this.panelBottom = this.panelHeight + this.panelTop;
        this.footerHeight = GameCanvas.instance.screenHeight - this.panelBottom;

        MenuScreen.drawPanelBackgrounds(g, 0, this.panelTop, this.footerHeight, this.panelHeight, this.panelBottom);
        if (!GameCanvas.instance.messageBoxShown) MenuScreen.drawBottomTiles(g);

        short cx = (short) (GameCanvas.instance.screenWidth >> 1);
        short topY = (short) (MenuScreen.topMargin + GameCanvas.instance.screenHeight / 32);

        if (this.selectIcon != null) g.drawImage(this.selectIcon, cx, topY, 17);

        // The title sits below the select icon, spaced by topMargin plus 3/64 of the screen
        // height.
        short titleY = (short) (topY + this.selectIcon.getHeight() + MenuScreen.topMargin + GameCanvas.instance.screenHeight * 3 / 64);
        ResourceUtil.drawHaloText(g, "选择装备", cx, titleY, 0xFFE25C, 0xEE7217, 17);

        // lx is the list's left edge and lw the width that leaves equal margins on both sides. rh,
        // the row pitch, is 3/32 of the screen height but never less than the font height, so it
        // is 30 on a 320-pixel screen.
        short lx = (short) (MenuScreen.margin + GameCanvas.instance.screenWidth / 12);
        short lw = (short) (GameCanvas.instance.screenWidth - (lx << 1));
        short rh = (short) (GameCanvas.instance.screenHeight * 3 / 32);
        if (rh < ResourceUtil.fontHeight) rh = (short) ResourceUtil.fontHeight;

        short curY = (short) (titleY + rh + ResourceUtil.fontHeight);
        // Icons and names are drawn starting at twice the left edge.
        byte xOff = (byte) (lx << 1);

        // Draw selected equipment info
        if (this.selectedItem != null) {
            // The piece shows its icon, then its name and enhance level in its quality colour. The
            // text starts 3 pixels after the first icon code value, which stays 0 when there is no
            // image.
            short itemIdx = EquipItem.findIndex(this.selectedItem.itemId);
            if (itemIdx >= 0) {
                byte type = EquipItem.equipIcons[itemIdx][0];
                Bitmap2 img = EquipItem.getImage(type);
                byte iconW = 0;
                if (img != null) {
                    iconW = EquipItem.getIconCode(type)[0];
                    ResourceUtil.drawTile(g, img, iconW, EquipItem.getIconCode(type)[1],
                        (short) (EquipItem.equipIcons[itemIdx][1] - 1), xOff, curY, 36, 0);
                }
                g.setColor(EquipItem.qualityColors[this.selectedItem.quality - 1]);
                g.drawString(new StringBuffer().append(EquipItem.names[itemIdx]).append("+").append(this.selectedItem.enhanceLevel).toString(),
                    iconW + xOff + 3, curY, 36);
            }
        }

        // The focus box spans the two-thirds of a row that ends at the equipment line, and it is
        // hidden while the equipment popup is open.
        if (this.cursor == 0 && this.state != STATE_PICK_EQUIP) {
            MenuScreen.drawPanelBorder(g, lx, curY - ((rh << 1) / 3), lw, ((rh << 1) / 3));
        }

        HudRenderer.drawLineBorder(g, lx, curY, lw);

        // Material selection header
        curY = (short) (curY + rh);
        ResourceUtil.drawHaloText(g, "选择材料", cx, curY, 0xFFE25C, 0xEE7217, 17);
        HudRenderer.loadDigitImages(1);
        curY = (short) (curY + rh + ResourceUtil.fontHeight);

        // Draw 3 material slots
        for (byte i = 1; this.slots != null && i <= this.slots.length; i++) {
            byte idx = (byte) (i - 1);
            // Slot numbers 1 to 3 use digit images centred on the font line, with each slot one rh
            // below the previous one.
            ResourceUtil.drawNumber(g, i, lx + 5, curY - ((ResourceUtil.fontHeight - HudRenderer.digitHeight1) / 2) + (idx * rh),
                HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, 36);

            HudRenderer.drawLineBorder(g, lx, (idx * rh) + curY, lw);

            if (this.slots[idx] > 0) {
                short matIdx = GameData.findMatIndex(this.slots[idx]);
                // The text offset comes from the icon table entry for the material's 1-based icon
                // type.
                byte col0 = EquipItem.icons[GameData.matIcons[matIdx][0] - 1][0];
                byte type = GameData.matIcons[matIdx][0];
                Bitmap2 img = EquipItem.getImage(type);
                if (img != null) {
                    ResourceUtil.drawTile(g, img, EquipItem.getIconCode(type)[0], EquipItem.getIconCode(type)[1],
                        (short) (GameData.matIcons[matIdx][1] - 1), xOff, curY + (idx * rh), 36, 0);
                }
                byte quality = GameData.matQualities[matIdx];
                g.setColor(EquipItem.qualityColors[quality - 1]);
                g.drawString(GameData.matNames[matIdx], col0 + xOff + 3, (idx * rh) + curY, 36);
            }

            if (this.cursor == i && this.state != STATE_PICK_MATERIAL) {
                // Using idx - 1 rows plus rh/3 makes the box cover the same two-thirds-row band
                // ending at this slot's line as the equipment row's box.
                MenuScreen.drawPanelBorder(g, lx, ((idx - 1) * rh) + curY + (rh / 3), lw, (rh << 1) / 3);
            }
        }

        // listEnd is the y of the last slot line.
        int listEnd = ((this.slots.length - 1) * rh) + curY;

        // Enhance button
        short btnY = (short) (((this.panelBottom - listEnd) - (this.strengthenIcon.getHeight() / 2)) / 2 + listEnd);
        if (this.strengthenIcon != null) {
            byte btnFrame = (byte) (this.cursor == 4 ? 0 : 1);
            ResourceUtil.drawTile(g, this.strengthenIcon, this.strengthenIcon.getWidth(), this.strengthenIcon.getHeight() >> 1,
                btnFrame, cx, btnY, 17, 0);
        }

        // Pick overlay panel
        short popupW = (short) (ResourceUtil.fontWidth * 9);
        short popupH = (short) (GameCanvas.instance.screenHeight / 2);
        short popupX = (short) ((GameCanvas.instance.screenWidth - popupW) / 2);
        short popupY = (short) ((GameCanvas.instance.screenHeight - this.footerHeight - popupH) / 2);

        if (this.state == STATE_PICK_EQUIP || this.state == STATE_PICK_MATERIAL) {
            MenuScreen.drawOutlinedBox(g, popupX, popupY, popupW, popupH);
        }

        if (this.state == STATE_PICK_EQUIP) {
            // Rows that fit in the popup: with height 160, font height 12, rowSpace 4 and
            // rowHeight 20, (160 - 12 + 4) / 20 gives 7. Sizes are set each frame before painting,
            // so the list follows the current screen.
            short ir = (short) ((popupH - ResourceUtil.fontHeight + PagedMenu.rowSpace) / packPanel.rowHeight);
            packPanel.setRows(ir);
            packPanel.setOrigin(popupX + (ResourceUtil.fontWidth / 2), popupY + (ResourceUtil.fontHeight / 2));
            packPanel.setColumns(1);
            // The popup width, less both inner margins and the padding, is split evenly across the
            // panel's columns.
            packPanel.setCellWidth((int) ((popupW - (packPanel.innerMargin * 2) - PagedMenu.cellSpacing) / packPanel.cols));
            packPanel.setSize((packPanel.cellWidth * packPanel.cols) + (packPanel.innerMargin * 2) + PagedMenu.cellSpacing,
                (packPanel.rowHeight * packPanel.rows) + (packPanel.innerMargin * 2));
            packPanel.paint(g);
        } else if (this.state == STATE_PICK_MATERIAL) {
            short ir2 = (short) ((popupH - ResourceUtil.fontHeight + PagedMenu.rowSpace) / materialPanel.rowHeight);
            materialPanel.setRows(ir2);
            materialPanel.setOrigin(popupX + (ResourceUtil.fontWidth / 2), popupY + (ResourceUtil.fontHeight / 2));
            materialPanel.setColumns(1);
            materialPanel.setCellWidth((int) ((popupW - (materialPanel.innerMargin * 2) - PagedMenu.cellSpacing) / materialPanel.cols));
            materialPanel.setSize((materialPanel.cellWidth * materialPanel.cols) + (materialPanel.innerMargin * 2) + PagedMenu.cellSpacing,
                (materialPanel.rowHeight * materialPanel.rows) + (materialPanel.innerMargin * 2));
            materialPanel.paint(g);
        }

        // The footer describes what has focus. In the main state it shows the chosen piece, the
        // slotted material's matPaths text or a prompt; in a pick state it shows the highlighted
        // list entry, found by uid or material id.
        StringBuffer sb = new StringBuffer();
        if (this.state == STATE_MAIN) {
            if (this.cursor == 0) {
                if (this.selectedItem != null) {
                    sb.append(this.selectedItem.render(null, 1));
                } else {
                    sb.append("请按中间键选一件强化的装备");
                }
            } else if (this.cursor > 0 && this.cursor <= 3) {
                if (this.slots != null && this.slots[this.cursor - 1] > 0) {
                    short matIdx = GameData.findMatIndex(this.slots[this.cursor - 1]);
                    sb.append(GameData.matPaths[matIdx]);
                } else {
                    sb.append("请按中间键选一个强化的材料");
                }
            } else if (this.cursor == 4) {
                sb.append("请按中间键强化装备");
            }
        } else if (this.state == STATE_PICK_EQUIP) {
            if (GameData.equipSlots != null && GameData.equipSlots[this.groupIndex] != null) {
                short uid = packPanel.getSelectedValue();
                int idx = -1;
                for (int i = 0; i < GameData.equipSlots[this.groupIndex].length; i++) {
                    if (GameData.equipSlots[this.groupIndex][i].uid == uid) {
                        idx = i;
                        break;
                    }
                }
                sb.append(GameData.equipSlots[this.groupIndex][idx].render(null, 1));
            }
        } else if (this.state == STATE_PICK_MATERIAL) {
            if (GameData.stuffBag != null) {
                short matIdx = GameData.findMatIndex(materialPanel.getSelectedValue());
                sb.append(GameData.matPaths[matIdx]);
            }
        }
        MenuScreen.drawText(g, sb.toString(), this.panelBottom);
    }
}
