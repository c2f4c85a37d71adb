/*
 * Runs a modal message box drawn over the game. setPosition() and setSize() fix the box, then
 * show() builds a TextFlowPanel inside it, may shrink the height to fit the text, paginates and
 * sets active. While the box is active, paint() draws it in phases 0 and 1. onKeyPressed() pages
 * the text, cancels on the right soft key, or, on confirm in phase 1, runs the action picked by
 * mode. These actions work on state shared through GameCanvas.instance, MenuScreen and GameData.
 * reset() clears this box and the canvas's messageBox fields, and many paths end with it.
 */
package com.renrelix.game;

import app.ui.overlay.Graphics;

/**
 * Confirmation dialog.
 * Shows a text panel in an outlined box and runs the pending action
 * for the current mode when it is confirmed.
 */
public class ActionHandler {

    /**
     * Top-left corner of the box in screen coordinates, truncated to short by setPosition().
     */
    private short x, y;
    /**
     * Box size; show() may lower h to fit short text.
     */
    private short w, h;
    /**
     * Chooses the action that a phase 1 confirm runs; reset() sets it back to 0.
     */
    byte mode;
    /**
     * Input and painting do nothing unless this is true.
     */
    private boolean active;
    /**
     * Copied from show()'s actionPhase. Phase 0 paints the continue hint, phase 1 paints the
     * soft-key arrows and runs actions, and phase 2 is never painted.
     */
    private byte phase;
    /**
     * Built fresh by each show() and dropped by reset().
     */
    private TextFlowPanel panel;
    /**
     * Horizontal inset on each side, so the panel is w - 24 wide; a 200-wide box gives a 176-wide
     * panel.
     */
    private byte margin = 12;
    /**
     * Top inset of the panel, also counted in the height sums in show().
     */
    private byte padding = 8;
    // Modes that are unavailable unless MapScene.showSmsHint is set
    private byte[] keyCodes = new byte[] { 2, 4, 11, 13, 14, 15 };
    /**
     * Soft-key rectangles as {x, y, width, height}, rebuilt on each debug paint in phase 1.
     */
    private short[] leftMenu;
    private short[] rightMenu;

    // ---------------------------------------------------------------
    // Navigation helpers
    // ---------------------------------------------------------------

    private void goBack() {
        // Passes code 6 to the panel, as a direct press of 6 does; in phase 2 the panel is left
        // alone.
        if (this.phase != 2) {
            this.panel.navigatePage(6);
        }
    }

    private boolean isReady() {
        // Ready means the panel shows its last page, outside phase 2.
        return this.phase != 2 && this.panel.isLastPage();
    }

    private void reset() {
        // Clears the canvas's flag and its reference to this box along with the local state; the
        // next show() must build a new panel.
        GameCanvas.instance.messageBoxShown = false;
        this.active = false;
        this.panel = null;
        this.mode = 0;
        GameCanvas.instance.messageBox = null;
    }

    // ---------------------------------------------------------------
    // Input handling
    // ---------------------------------------------------------------

    public final void onKeyPressed(final int keyCode) {
        // Keys are ignored while no box is shown.
        if (!this.active) {
            return;
        }

        // Codes 1 and 6 only move through the pages and never confirm or cancel.
        if (keyCode == 1) {
            this.panel.navigatePage(1);
            return;
        }

        if (keyCode == 6) {
            goBack();
            return;
        }

        // Cancel (right soft key)
        if (keyCode != KeyMap.softKeyLeftCode && keyCode != 8) {
            // Apart from the left soft key and 8, only the right soft key does anything, and it
            // cancels in every phase.
            if (keyCode != KeyMap.softKeyRightCode) {
                // Any other code is ignored.
                return;
            }
            // Cancelling in mode 1 still advances the quest script with 0, as confirming does.
            if (this.mode == 1) {
                GameCanvas.instance.menuView.questManager.advanceScript(0);
            }
            reset();
            return;
        }

        // Confirm (left soft key / 8)
        if (this.phase == 2) {
            if (keyCode != 8) {
                return;
            }
            if (!isReady()) {
                goBack();
                return;
            }
            reset();
            return;
        }

        // In phase 0 a confirm closes the box only once the last page is showing; before that it
        // passes code 6 to the panel.
        if (this.phase == 0) {
            if (isReady()) {
                if (this.mode == 1) {
                    GameCanvas.instance.menuView.questManager.advanceScript(0);
                }
                reset();
                return;
            }
            goBack();
            return;
        }

        // Confirm does nothing in any phase value other than 0, 1 and 2.
        if (this.phase != 1) {
            return;
        }

        // When showSmsHint is off, a mode in keyCodes closes the box and shows a "not yet
        // available" notice instead of running its action.
        if (!MapScene.showSmsHint && this.phase == 1 && ResourceUtil.containsByte(this.keyCodes, this.mode)) {
            reset();
            GameCanvas.instance.showMessage("抱歉，此功能暂未开放。", (byte)0, 0);
            return;
        }

        // Mode 1 only advances the quest script and then closes.
        if (this.mode == 1) {
            GameCanvas.instance.menuView.questManager.advanceScript(0);
        } else if (this.mode == 3) {
            // Discard the selected item
            if (MenuScreen.subState == 8) {
                // In subState 8 the selected value is an equipment uid.
                if (GameCanvas.instance.menuView.menu != null && GameCanvas.instance.menuView.menu.equipList != null) {
                    final short targetId = GameCanvas.instance.menuView.menu.equipList.getSelectedValue();
                    final EquipItem roleItem = GameData.findEquipByUid(targetId);
                    byte slot = -1;
                    if (roleItem != null) {
                        // The tier picks the slot row: tier 3 maps to equipSlots[2]. A missing
                        // item or tier 0 gives -1, and nothing is removed.
                        slot = (byte)(roleItem.getTier() - 1);
                    }
                    if (slot >= 0) {
                        int removeIdx = -1;
                        // Linear search for the uid; if no entry matches, removeIdx stays -1 and
                        // is passed to removeEquipAt() as it is.
                        for (int i = 0; GameData.equipSlots != null && GameData.equipSlots[slot] != null && i < GameData.equipSlots[slot].length; i++) {
                            if (GameData.equipSlots[slot][i].uid == targetId) {
                                removeIdx = i;
                                break;
                            }
                        }
                        GameData.equipSlots[slot] = GameData.removeEquipAt(GameData.equipSlots[slot], removeIdx);
                        // The list is rebuilt after removal, and an empty list sends the menu back
                        // to subState 7.
                        GameCanvas.instance.menuView.menu.buildEquipList();
                        if (GameCanvas.instance.menuView.menu.equipList == null || GameCanvas.instance.menuView.menu.equipList.getItemCount() <= 0) {
                            MenuScreen.subState = 7;
                        }
                        // The detail panel of the removed item is dropped.
                        GameCanvas.instance.menuView.menu.detailPanel = null;
                    }
                }
            } else if (MenuScreen.subState == 9) {
                // Remove from the item bag
                GameData.removeFromItemBag(GameCanvas.instance.menuView.menu.itemList.getSelectedValue());
                // As with equipment: rebuild the list, then go back to subState 7 when it is
                // empty.
                GameCanvas.instance.menuView.menu.buildItemList();
                if (GameCanvas.instance.menuView.menu.itemList == null || GameCanvas.instance.menuView.menu.itemList.getItemCount() <= 0) {
                    MenuScreen.subState = 7;
                }
            } else if (MenuScreen.subState == 10) {
                // Discard stuff item
                GameData.removeStuffItem(GameCanvas.instance.menuView.menu.materialList.getSelectedValue());
                // Materials follow the same rebuild-then-fallback rule.
                GameCanvas.instance.menuView.menu.buildMaterialList();
                if (GameCanvas.instance.menuView.menu.materialList == null || GameCanvas.instance.menuView.menu.materialList.getItemCount() <= 0) {
                    MenuScreen.subState = 7;
                }
            }
        } else if (this.mode == 6) {
            // In subState 3, mode 6 clears the current hero's effect at slotIndex, rebuilds the
            // equipped list and resyncs only that hero.
            if (MenuScreen.subState == 3) {
                // Remove status effect
                MenuScreen.heroes[MenuScreen.heroIndex].effects[GameCanvas.instance.menuView.menu.slotIndex] = null;
                GameCanvas.instance.menuView.menu.buildEquippedList();
                GameData.syncRoleStates(new Combatant[]{MenuScreen.heroes[MenuScreen.heroIndex]});
            } else if (MenuScreen.subState == 5) {
                // In subState 5 the selected bag entry is found by uid in equipSlots[slotIndex]
                // and removed, as in mode 3.
                final short removeSkillId = GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].getSelectedValue();
                int removeIdx = -1;
                for (int i = 0; GameData.equipSlots != null && GameData.equipSlots[GameCanvas.instance.menuView.menu.slotIndex] != null && i < GameData.equipSlots[GameCanvas.instance.menuView.menu.slotIndex].length; i++) {
                    if (GameData.equipSlots[GameCanvas.instance.menuView.menu.slotIndex][i].uid == removeSkillId) {
                        removeIdx = i;
                        break;
                    }
                }
                GameData.equipSlots[GameCanvas.instance.menuView.menu.slotIndex] = GameData.removeEquipAt(GameData.equipSlots[GameCanvas.instance.menuView.menu.slotIndex], removeIdx);
                GameCanvas.instance.menuView.menu.buildBagList();
                // Focus stays on the bag list while it has entries. When it is empty, the menu
                // returns to subState 3 with the equipped list focused.
                if (GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].getItemCount() > 0) {
                    GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].focused = true;
                } else {
                    MenuScreen.subState = 3;
                    GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].focused = false;
                    if (GameCanvas.instance.menuView.menu.equippedList != null) {
                        GameCanvas.instance.menuView.menu.equippedList.focused = true;
                    }
                }
            }
        } else if (this.mode == 12) {
            // Learn skill via book
            final short requiredItem = Skill.getLearnCost((short)GameCanvas.instance.menuView.menu.selectedSkill);
            // Needs a positive cost item that exists in the item table and is held at least once.
            if (requiredItem > 0 && GameData.findItemIndex(requiredItem) >= 0 && GameData.countItem(requiredItem) > 0) {
                final short bookIdx = GameData.findItemIndex(requiredItem);
                // The item's second effect value is the skill id; the skill is learned only if
                // Skill knows that id.
                final short skillIdx = Skill.indexOfSkill(GameData.itemEffects[bookIdx][1]);
                if (skillIdx >= 0) {
                    GameData.addSkill(MenuScreen.heroes[MenuScreen.heroIndex], GameData.itemEffects[bookIdx][1]);
                    GameCanvas.instance.showText("习得“" + Skill.skillNames[skillIdx] + "”", true);
                    GameData.syncRoleStates(new Combatant[]{MenuScreen.heroes[MenuScreen.heroIndex]});
                    // The book is used up only when its consumable flag is 1; otherwise it can be
                    // used again.
                    if (GameData.itemConsumable[bookIdx] == 1) {
                        GameData.consumeItem(requiredItem, 1);
                    }
                    MenuScreen.subState = 1;
                }
            }
        } else if (this.mode == 7) {
            // Level up auxiliary skill
            final short auxIdx = GameData.findSkillIndex(MenuScreen.heroes[MenuScreen.heroIndex].auxChildren, GameCanvas.instance.menuView.menu.selectedSkill);
            // Mode 7 levels up the hero's auxiliary skill that matches selectedSkill; nothing
            // happens when the hero lacks it.
            if (auxIdx >= 0) {
                MenuScreen.heroes[MenuScreen.heroIndex].auxChildren[auxIdx].onUse(MenuScreen.heroes[MenuScreen.heroIndex]);
                MenuScreen.subState = 1;
                GameCanvas.instance.showText("升级成功", true);
            }
        } else if (this.mode == 14) {
            // Raise skill level cap
            final short capIdx = GameData.findSkillIndex(MenuScreen.heroes[MenuScreen.heroIndex].auxChildren, GameCanvas.instance.menuView.menu.selectedSkill);
            if (capIdx >= 0) {
                // The cap becomes 24 when the skill's first type value is 3, and 6 otherwise.
                if (Skill.getTypeInfo((short)GameCanvas.instance.menuView.menu.selectedSkill)[0] != 3) {
                    MenuScreen.heroes[MenuScreen.heroIndex].auxChildren[capIdx].maxLevel = 6;
                } else {
                    MenuScreen.heroes[MenuScreen.heroIndex].auxChildren[capIdx].maxLevel = 24;
                }
                Skill.upgradeLimitLines = null;
                // Each cap raise uses one of item 79, the same item that mode 15 buys.
                GameData.consumeItem(79, 1);
                GameCanvas.instance.showText("技能上限提升成功", true);
            }
        } else if (this.mode == 15) {
            // Buy one of item 79 with silver
            final short priceIdx = GameData.findItemIndex(79);
            // The price is read from itemPrices at item 79's index.
            GameData.money -= GameData.itemPrices[priceIdx];
            // Adds exactly one unit, and the notice shows its name with the count 1.
            GameData.addItem((short)79, 1);
            GameCanvas.instance.showText("获得“" + GameData.itemNames[priceIdx] + "”" + 1 + "个", true);
        } else if (this.mode == 13) {
            // Activate nadi node and set up the stat bar animation
            MenuScreen.barBase = new int[]{MenuScreen.heroes[MenuScreen.heroIndex].totalHpBonus(), MenuScreen.heroes[MenuScreen.heroIndex].totalMpBonus(), MenuScreen.heroes[MenuScreen.heroIndex].totalAtkBonus(), MenuScreen.heroes[MenuScreen.heroIndex].totalDefBonus(), MenuScreen.heroes[MenuScreen.heroIndex].totalPowerA(), MenuScreen.heroes[MenuScreen.heroIndex].totalDefenseA(), MenuScreen.heroes[MenuScreen.heroIndex].totalAgilityA(), MenuScreen.heroes[MenuScreen.heroIndex].totalCritA(), MenuScreen.heroes[MenuScreen.heroIndex].totalMaxHpA(), MenuScreen.heroes[MenuScreen.heroIndex].totalMaxMpA()};
            // barBase, taken just above, holds the ten totals before the node is levelled up.
            MenuScreen.barMax = new int[10];
            // Every bar starts as done; only stats that rise and have a level-up effect are marked
            // not done below.
            MenuScreen.barDone = new boolean[10];
            for (byte s = 0; MenuScreen.barDone != null && s < MenuScreen.barDone.length; s = (byte)(s + 1)) {
                MenuScreen.barDone[s] = true;
            }
            // A negative index skips the level-up, but barBase, barMax and barDone have already
            // been replaced.
            final byte nodeIdx = NadiNode.indexOfNode(MenuScreen.heroes[MenuScreen.heroIndex], GameCanvas.instance.menuView.menu.meridianCursor);
            if (nodeIdx >= 0) {
                MenuScreen.heroes[MenuScreen.heroIndex].buffs[nodeIdx].levelUp(MenuScreen.heroes[MenuScreen.heroIndex]);
                final int[] afterBase = {MenuScreen.heroes[MenuScreen.heroIndex].totalHpBonus(), MenuScreen.heroes[MenuScreen.heroIndex].totalMpBonus(), MenuScreen.heroes[MenuScreen.heroIndex].totalAtkBonus(), MenuScreen.heroes[MenuScreen.heroIndex].totalDefBonus(), MenuScreen.heroes[MenuScreen.heroIndex].totalPowerA(), MenuScreen.heroes[MenuScreen.heroIndex].totalDefenseA(), MenuScreen.heroes[MenuScreen.heroIndex].totalAgilityA(), MenuScreen.heroes[MenuScreen.heroIndex].totalCritA(), MenuScreen.heroes[MenuScreen.heroIndex].totalMaxHpA(), MenuScreen.heroes[MenuScreen.heroIndex].totalMaxMpA()};
                for (byte s = 0; MenuScreen.barBase != null && s < MenuScreen.barBase.length; s = (byte)(s + 1)) {
                    // If a hero's HP total goes from 120 to 150, barMax[0] becomes 30 and that bar
                    // animates.
                    final int delta = afterBase[s] - MenuScreen.barBase[s];
                    if (delta > 0) {
                        MenuScreen.barMax[s] = delta;
                        // A stat that rises but has no effect gets its barMax while its bar stays
                        // done.
                        if (MenuScreen.levelUpEffects != null && MenuScreen.levelUpEffects[s] != null) {
                            MenuScreen.levelUpEffects[s].setFrame(0);
                            MenuScreen.levelUpEffects[s].visible = true;
                            MenuScreen.barDone[s] = false;
                        }
                    }
                }
                // Current bar values start at 0, screenState 2 with the alternate bar is shown,
                // and every scroll value goes back to 0.
                MenuScreen.barCurrent = new int[10];
                MenuScreen.barArrowOffset = new short[10];
                MenuScreen.useAltBar = true;
                MenuScreen.screenState = 2;
                MenuScreen.panelHeight = 0;
                MenuScreen.scrollContentHeight = 0;
                MenuScreen.scrollOffset = 0;
                // The node's text lines are cleared.
                NadiNode.childLines = null;
                NadiNode.tipLines = null;
                NadiNode.descLines = null;
            }
        } else if (this.mode == 8) {
            // Trade / shop
            if (GameCanvas.instance.menuView.tradeView.shopType == 1 || GameCanvas.instance.menuView.tradeView.shopType == 3) {
                // Shop types 1 and 3 check capacity and then buy; types 2 and 4 only sell, with no
                // check.
                if (GameCanvas.instance.menuView.tradeView.shopType == 1) {
                    // A bag holding itemBagCapacity kinds or more refuses the purchase and
                    // returns without reset().
                    if (GameData.countVisibleItems() >= GameData.itemBagCapacity) {
                        // The notice says the item slots are full, and the box stays active
                        // because reset() is skipped.
                        GameCanvas.instance.showMessage("包裹中道具格子已满，无法购买，请及时清理", (byte)0, 0);
                        return;
                    }
                } else if (GameCanvas.instance.menuView.tradeView.shopType == 3 && GameData.countEquipSlots() + GameCanvas.instance.menuView.tradeView.count > GameData.equipBagCapacity) {
                    // Free equipment room is equipBagCapacity minus countEquipSlots(); 18 used of
                    // 20 while buying 3 reports 2 left.
                    final StringBuffer msg = new StringBuffer();
                    msg.append("包裹中装备格子");
                    // If 18 of 20 slots are used, the notice reports 2 left; with no room it says
                    // full instead.
                    if (GameData.equipBagCapacity - GameData.countEquipSlots() > 0) {
                        msg.append("剩").append(GameData.equipBagCapacity - GameData.countEquipSlots()).append("格");
                    } else {
                        msg.append("已满");
                    }
                    msg.append("，无法购买").append(GameCanvas.instance.menuView.tradeView.count).append("件装备，请及时清理");
                    GameCanvas.instance.showMessage(msg.toString(), (byte)0, 0);
                    return;
                }
                // Buying happens only after the capacity check for its shop type passes.
                GameCanvas.instance.menuView.tradeView.buy();
            } else if (GameCanvas.instance.menuView.tradeView.shopType == 2 || GameCanvas.instance.menuView.tradeView.shopType == 4) {
                // Selling has no capacity check.
                GameCanvas.instance.menuView.tradeView.sell();
            }
            // The shop returns to row selection after any mode 8 confirm that gets here.
            GameCanvas.instance.menuView.tradeView.stage = 0;
        } else if (this.mode == 9) {
            // Buy the artifact with silver, then save
            if (Artifact.artifactNames != null && GameData.artifacts != null && GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex] != null) {
                // Looks up the selected artifact's cost row; only rows whose first entry is 2 are
                // bought here, priced by the second entry.
                final short priceIdx = Artifact.findTableIndex(GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex].artifactId);
                if (priceIdx >= 0 && Artifact.artifactCosts[priceIdx][0] == 2) {
                    final short price = Artifact.artifactCosts[priceIdx][1];
                    // If the price is 500 and 499 silver is held, the purchase is refused and the
                    // box stays active.
                    if (price > GameData.money) {
                        GameCanvas.instance.showMessage("银两不够。", (byte)0, 0);
                        return;
                    }
                    GameData.money -= price;
                    GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex].active = true;
                    // The artifact's picture is reloaded in colour now that it is owned, and the
                    // game is saved to slot 0, which the notice calls the first record.
                    GameCanvas.instance.menuView.menu.loadArtifactImage();
                    // Saves the game to slot 0 right after the purchase.
                    GameData.saveToSlot(0);
                    GameCanvas.instance.showMessage("购买成功，已保存到第1个记录，谢谢支持！", (byte)0, 0);
                    return;
                }
            }
        } else if (this.mode == 10) {
            // Pay for enhancing the held equipment with the slotted materials
            final short cost = GameCanvas.instance.menuView.upgradeView.selectedItem.enhanceGain(GameCanvas.instance.menuView.upgradeView.slots);
            // Not enough silver shows a notice and leaves the box active.
            if (GameData.money < cost) {
                GameCanvas.instance.showMessage("银两不够。", (byte)0, 0);
                return;
            }
            // cost was read before enhance() and before the slots are cleared, so the deduction
            // matches what was applied.
            GameCanvas.instance.menuView.upgradeView.selectedItem.enhance(GameCanvas.instance.menuView.upgradeView.slots);
            // Empties every slot that held a material.
            for (byte s = 0; s < GameCanvas.instance.menuView.upgradeView.slots.length; s = (byte)(s + 1)) {
                if (GameCanvas.instance.menuView.upgradeView.slots[s] > 0) {
                    GameCanvas.instance.menuView.upgradeView.slots[s] = 0;
                }
            }
            // The cursor goes back to the first slot. The silver is then taken and the method
            // returns without reset(), so active stays true.
            GameCanvas.instance.menuView.upgradeView.cursor = 0;
            GameData.money -= cost;
            return;
        }
        // Reached by modes without an early return, including an artifact purchase whose checks
        // did not match.
        reset();
    }

    /**
     * Call this before show(), which places the panel from x and y.
     */
    public final void setPosition(final int x, final int y) {
        this.x = (short)x;
        this.y = (short)y;
    }

    public final void paint(final Graphics g) {
        // Nothing is drawn in phase 2.
        if (this.active && this.panel != null && (this.phase == 1 || this.phase == 0)) {
            // Draw outlined box
            MenuScreen.drawOutlinedBox(g, this.x, this.y, this.w, this.h);
            // Draw text content
            this.panel.paint(g, 2);
            if (this.phase == 1) {
                // The arrow row sits on the bottom inner edge of the box: 2 in from the left, 1 up
                // from the bottom and 1 in from the right.
                final int leftX = this.x + 2;
                final int bottomY = this.y + this.h - 1;
                final int rightX = this.x + this.w - 1;
                HudRenderer.drawArrows(g, (byte)3, leftX, bottomY, rightX, bottomY);

                if (GameSettings.debugMode) {
                    // Outline the soft-key areas
                    g.setColor(16711680);
                    if (this.phase == 1 && HudRenderer.divider != null) {
                        // With a 40x16 divider, leftX 10 and bottomY 99, the left rectangle is
                        // {10, 83, 20, 16}.
                        this.leftMenu = new short[]{(short)leftX, (short)(bottomY - HudRenderer.divider.getHeight()),
                                (short)(HudRenderer.divider.getWidth() / 2), (short)HudRenderer.divider.getHeight()};
                    }
                    if (this.phase == 1 && HudRenderer.divider != null) {
                        this.rightMenu = new short[]{(short)(rightX - HudRenderer.divider.getWidth() / 2), (short)(bottomY - HudRenderer.divider.getHeight()),
                                (short)(HudRenderer.divider.getWidth() / 2), (short)HudRenderer.divider.getHeight()};
                    }
                    g.drawRect(this.leftMenu[0], this.leftMenu[1], this.leftMenu[2], this.leftMenu[3]);
                    g.drawRect(this.rightMenu[0], this.rightMenu[1], this.rightMenu[2], this.rightMenu[3]);
                }
            } else if (this.phase == 0) {
                // Draw the "press OK to continue" hint
                final int centerX = this.x + this.w / 2;
                ResourceUtil.drawOutlinedText(g, "确定键继续", centerX, this.y + this.h - 3, 16769628, 15626775, 33);
            }
        }
    }

    public final void show(final String text, final int actionPhase) {
        // The phase is set first because the sizing below depends on it.
        this.phase = (byte)actionPhase;
        this.panel = new TextFlowPanel();
        // Leaves room at the bottom for one text line and a 3-pixel gap; h 120, padding 8 and
        // fontHeight 16 give a height of 93.
        int adjustedHeight = this.h - this.padding - ResourceUtil.fontHeight - 3;
        this.panel.setPosition(this.x + this.margin, this.y + this.padding);
        this.panel.setSize(this.w - this.margin * 2, adjustedHeight);

        if (this.phase == 1) {
            // Phase 1 loads the divider image only once and reuses it in later boxes.
            ResourceUtil.clearCaches();
            if (HudRenderer.divider == null) {
                HudRenderer.divider = ResourceCache.loadImage("/sys/s_d11.png");
            }
            if (HudRenderer.divider != null) {
                // The divider's height replaces the text line; a 20-high divider gives 120 - 8 -
                // 20 - 3 = 89.
                adjustedHeight = this.h - this.padding - HudRenderer.divider.getHeight() - 3;
                this.panel.setSize(this.w - this.margin * 2, adjustedHeight);
            }
        }

        // Set up text and paginate
        this.panel.setText(text, "|", 3618615);

        // Shrink the dialog when the text is shorter than the view
        if (this.panel.getContentHeight() < this.panel.height) {
            // With 40 pixels of content and fontHeight 16, h shrinks to 40 + 8 + 16 + 3 = 67;
            // phase 1 uses the divider height instead.
            this.panel.height = this.panel.getContentHeight();
            this.h = (short)(this.panel.height + this.padding + ResourceUtil.fontHeight + 3);
            if (this.phase == 1 && HudRenderer.divider != null) {
                this.h = (short)(this.panel.height + this.padding + HudRenderer.divider.getHeight() + 3);
            }
        }
        // Paginates only after the panel height is final.
        this.panel.paginate();
        // active is set last, so paint() and key input never see a half-built box.
        this.active = true;
    }

    /**
     * Call this before show(), which reads w and h and may then lower h.
     */
    public final void setSize(final int width, final int height) {
        this.w = (short)width;
        this.h = (short)height;
    }
}
