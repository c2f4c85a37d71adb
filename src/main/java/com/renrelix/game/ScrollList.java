/*
 * Draws a scrollable list of strings, and routes key presses on the map scene to their actions.
 * Each instance holds a Vector of strings and its on-screen geometry. paint works out how many
 * rows fit, moves topIndex so that selectedIndex stays visible, and draws the rows, the highlight
 * and a scroll bar in either an indented or a centred layout. The static handleKey reads and
 * changes shared state on GameCanvas.instance.menuView, GameData, MapScene and SmsShop. It gives
 * keys to an open dialog first and ignores them while a quest, transition or message box is
 * active; otherwise it opens treasure boxes, starts NPC scripts, opens the menu or shop, toggles
 * flight, or sets the intro-skip flag.
 */
package com.renrelix.game;

import app.ui.overlay.Graphics;
import java.util.Vector;

/**
 * Keeps the list contents and selection between paints; callers move selectedIndex themselves and
 * paint brings topIndex into line.
 */
public class ScrollList {
    /**
     * Set from items.size() on each non-empty paint, so it is only current after a paint.
     */
    byte itemCount;
    /**
     * Rows that fit between the top and bottom padding; paint recomputes it on every call.
     */
    byte visibleCount;
    /**
     * Index of the first row drawn; paint adjusts it so the selected row is always inside the
     * visible window.
     */
    byte topIndex;
    byte selectedIndex;
    /**
     * Inset above the first row, starting at 5; paint can enlarge it to centre a short list
     * vertically.
     */
    int padding;
    /**
     * Holds Strings only, because paint casts each element to String.
     */
    Vector items;
    int x;
    int y;
    int width;
    int height;
    /**
     * Added to the font height to give the row pitch; the centred scroll bar is also shortened by
     * it.
     */
    int sideMargin;
    int rowHeight;
    /**
     * In indented mode this is the width available before text is clipped and scrolled; in centred
     * mode it is the width of the highlight border.
     */
    int textWidth;
    int textColor;

    /**
     * Leaves every field at its Java default, including a null items vector, so the fields must be
     * set before paint or addItems is called.
     */
    public ScrollList() {
    }

    public ScrollList(int x, int y, int width, int height, int sideMargin, int textWidth, int textColor) {
        this.topIndex = 0;
        this.selectedIndex = 0;
        this.padding = 5;
        this.items = new Vector();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.sideMargin = sideMargin;
        // Reads the font height once, at construction; e.g. a 12 px font with sideMargin 4 gives
        // 16 px rows.
        this.rowHeight = ResourceUtil.fontHeight + sideMargin;
        this.textWidth = textWidth;
        this.textColor = textColor;
    }

    /**
     * Key dispatch works only in scene state 2, and an active dialog takes the key ahead of
     * everything else.
     */
    public static void handleKey(int keyCode) {
        if (GameCanvas.instance.menuView.sceneState != 2) {
            return;
        }
        if (GameCanvas.instance.menuView.dialogActive && GameCanvas.instance.menuView.dialogSystem != null) {
            GameCanvas.instance.menuView.dialogSystem.onKey(keyCode);
            return;
        }
        // Sub state 0 is the plain map; any other sub state, a running quest, a transition or a
        // shown message box swallows the key.
        if (GameCanvas.instance.menuView.sceneSubState != 0 || (GameCanvas.instance.menuView.questManager != null && GameCanvas.instance.menuView.questManager.running) || GameCanvas.instance.menuView.transition.isRunning() || GameCanvas.instance.messageBoxShown) {
            return;
        }
        // Key code 8 acts on whatever is in front of the player, in priority order: a pending
        // quest event, then a targeted treasure box, then a targeted NPC.
        if (keyCode == 8) {
            if (GameCanvas.instance.menuView.questManager.hasPendingEvent) {
                GameCanvas.instance.menuView.questManager.startEvent(GameCanvas.instance.menuView.questManager.pendingEvent);
            } else if (GameCanvas.instance.menuView.hasTarget) {
                TreasureBox treasureBox = GameCanvas.instance.menuView.targetBox;
                // Only directions 0 and 1 allow the box to open; any other value falls to the
                // locked message further down.
                if (treasureBox.direction == (byte) 0 || treasureBox.direction == 1) {
                    // hitBoxes rows are [itemId, count], and collisions rows are the same for
                    // materials. These two checks refuse only when the bag is already at capacity,
                    // not when the incoming count would overflow it.
                    if (treasureBox.hitBoxes != null && GameData.countVisibleItems() >= GameData.itemBagCapacity) {
                        GameCanvas.instance.showMessage("包裹中道具格子已满，无法开启宝箱，请及时清理", (byte) 0, 0);
                    } else if (treasureBox.collisions != null && GameData.stuffBagSize() >= GameData.materialBagCapacity) {
                        GameCanvas.instance.showMessage("包裹中材料格子已满，无法开启宝箱，请及时清理", (byte) 0, 0);
                    } else {
                        StringBuffer stringBuffer;
                        StringBuffer stringBuffer2;
                        // bounds rows are [equipId, count, optional extra]. Unlike items and
                        // materials, equipment counts every incoming piece against the free space.
                        if (treasureBox.bounds != null) {
                            int equipItemCount = 0;
                            for (int k = 0; treasureBox.bounds != null && k < treasureBox.bounds.length; k++) {
                                equipItemCount += treasureBox.bounds[k][1];
                            }
                            // E.g. capacity 20, 18 used and a box holding 3 pieces gives 21 > 20,
                            // so the message reports 2 left; with 20 used it reports the bag as
                            // full.
                            if (GameData.countEquipSlots() + equipItemCount > GameData.equipBagCapacity) {
                                stringBuffer = new StringBuffer();
                                stringBuffer2 = stringBuffer.append("包裹中装备容量");
                                if (GameData.equipBagCapacity - GameData.countEquipSlots() > 0) {
                                    stringBuffer2.append("剩" + (GameData.equipBagCapacity - GameData.countEquipSlots()));
                                } else {
                                    stringBuffer2.append("已满");
                                }
                                StringBuffer append = stringBuffer2.append("，无法开启宝箱，请及时清理");
                                GameCanvas.instance.showMessage(append.toString(), (byte) 0, 0);
                                return;
                            }
                        }
                        // The value stored for this box id picks between state 2, with the
                        // animation rewound to frame 0, and state 1.
                        if (TreasureBox.values[TreasureBox.indexOfItem(treasureBox.x)] != (byte) 0) {
                            treasureBox.animation.setFrame(0);
                            treasureBox.state2 = (byte) 2;
                        } else {
                            treasureBox.state2 = (byte) 1;
                        }
                        // Records the box id once, so the count of unopened boxes below stays
                        // correct even if the same box is handled again.
                        if (!ResourceUtil.containsShort(GameData.questIds, treasureBox.x)) {
                            GameData.questIds = ResourceUtil.appendShort(GameData.questIds, treasureBox.x);
                        }
                        Vector messages = new Vector();
                        // Money is paid out and then zeroed, so a second open pays nothing.
                        if (treasureBox.frame3 > 0) {
                            messages.addElement(new StringBuffer().append("获得<2>银两" + treasureBox.frame3 + "</>").toString());
                            GameData.money += treasureBox.frame3;
                            treasureBox.frame3 = 0;
                        }
                        String itemName;
                        if (treasureBox.hitBoxes != null) {
                            // Name tables are loaded before lookup. Ids with no table entry
                            // (negative index) are skipped, with no message and no item added.
                            GameData.loadItemData();
                            for (int index = 0; index < treasureBox.hitBoxes.length; index++) {
                                short item = GameData.findItemIndex(treasureBox.hitBoxes[index][0]);
                                if (item >= (short) 0) {
                                    itemName = GameData.itemNames[item];
                                    messages.addElement(new StringBuffer().append("获得<2>" + itemName + treasureBox.hitBoxes[index][1] + "个</>").toString());
                                    GameData.addItem(treasureBox.hitBoxes[index][0], treasureBox.hitBoxes[index][1]);
                                }
                            }
                            // Clearing each reward array empties the box and also stops the
                            // capacity checks above from firing on a later open.
                            treasureBox.hitBoxes = null;
                        }
                        if (treasureBox.collisions != null) {
                            GameData.loadMatData();
                            for (int index = 0; index < treasureBox.collisions.length; index++) {
                                short material = GameData.findMatIndex(treasureBox.collisions[index][0]);
                                if (material >= (short) 0) {
                                    itemName = GameData.matNames[material];
                                    messages.addElement(new StringBuffer().append("获得<2>" + itemName + treasureBox.collisions[index][1] + "个</>").toString());
                                    GameData.addStuffItem(treasureBox.collisions[index][0], treasureBox.collisions[index][1]);
                                }
                            }
                            treasureBox.collisions = null;
                        }
                        if (treasureBox.bounds != null) {
                            EquipItem.loadData();
                            for (int index = 0; index < treasureBox.bounds.length; index++) {
                                short equip = EquipItem.findIndex(treasureBox.bounds[index][0]);
                                if (equip >= (short) 0) {
                                    itemName = EquipItem.names[equip];
                                    messages.addElement(new StringBuffer().append("获得<2>" + itemName + treasureBox.bounds[index][1] + "件</>").toString());
                                    // Each piece of equipment is added on its own. The third
                                    // column is passed when the row has one, and -1 otherwise.
                                    for (int equipCount = 0; equipCount < treasureBox.bounds[index][1]; equipCount++) {
                                        if (treasureBox.bounds[index].length >= 3) {
                                            GameData.equipItem(treasureBox.bounds[index][0], treasureBox.bounds[index][2]);
                                        } else {
                                            GameData.equipItem(treasureBox.bounds[index][0], -1);
                                        }
                                    }
                                }
                            }
                            treasureBox.bounds = null;
                        }
                        // Artifacts are granted only when both the name table and the player's
                        // artifact list exist; otherwise flags is kept and the artifacts stay in
                        // the box.
                        if (treasureBox.flags != null && Artifact.artifactNames != null && GameData.artifacts != null) {
                            for (int index = 0; index < treasureBox.flags.length; index++) {
                                byte artifactOwner = treasureBox.flags[index];
                                short artifactIndex = Artifact.findTableIndex(artifactOwner);
                                if (artifactIndex >= (short) 0) {
                                    byte artifactCount = (byte) GameData.artifacts.length;
                                    for (int k = 0; k < artifactCount; k++) {
                                        // Every artifact entry with a matching owner is marked and
                                        // gets its own message.
                                        if (GameData.artifacts[k] != null && GameData.artifacts[k].artifactId == artifactOwner) {
                                            GameData.artifacts[k].active = true;
                                            messages.addElement(new StringBuffer().append("获得<2>灵宝 " + Artifact.artifactNames[artifactIndex] + "</>").toString());
                                        }
                                    }
                                }
                            }
                            treasureBox.flags = null;
                        }
                        // A box that yielded nothing still shows the empty-box text.
                        if (messages.size() <= 0) {
                            messages.addElement("空箱子");
                        }
                        // Remaining boxes equal all box ids minus the ids recorded so far, e.g. 30
                        // boxes with 12 recorded reports 18.
                        messages.addElement(new StringBuffer().append("当前还有<2>" + (TreasureBox.itemIds.length - GameData.questIds.length) + "</>个宝箱未开启（包括隐藏宝箱），请注意搜索！").toString());
                        StringBuffer stringBuffer3 = new StringBuffer();
                        // Messages are joined with '|' and no trailing separator, e.g. three
                        // messages become "a|b|c", and are shown as one message box.
                        for (int index = 0; index < messages.size(); index++) {
                            if (index != messages.size() - 1) {
                                stringBuffer3.append(messages.elementAt(index)).append("|");
                            } else {
                                stringBuffer3.append(messages.elementAt(index));
                            }
                        }
                        GameCanvas.instance.showMessage(stringBuffer3.toString(), (byte) 0, 0);
                    }
                } else {
                    GameCanvas.instance.showMessage("锁住了", (byte) 0, 0);
                }
            } else if (GameCanvas.instance.menuView.hasNpc) {
                Combatant npc = GameCanvas.instance.menuView.targetNpc;
                boolean inTeam = false;
                // Team members never start a script; the loop keeps scanning after a match, which
                // only affects speed.
                for (int k = 0; GameData.team != null && k < GameData.team.length; k++) {
                    if (npc == GameData.team[k]) {
                        inTeam = true;
                    }
                }
                // npc.frame acts as the role number in the scene text file, and 0 or less means
                // the NPC has no script.
                if (!inTeam && npc.frame > 0) {
                    if (GameSettings.useDirectLoad) {
                        ResourceCache.clear();
                    }
                    // The scene script file is chosen by map id, e.g. map 3 reads /bin/s3c.txt.
                    String sceneText = ResourceUtil.loadTextAuto("/bin/s" + GameCanvas.instance.menuView.mapId + "c.txt");
                    if (sceneText != null) {
                        // The role block lies between "role<n>:" and "role<n>End". Its "amount"
                        // key gives how many groups follow, numbered from 1 in the text.
                        String roleText = ResourceUtil.substringBetween(sceneText, "role" + npc.frame + ":", "role" + npc.frame + "End");
                        byte groupCount = ResourceUtil.getByteValue(roleText, "amount");
                        // A group without a phase (or with phase 0) is the fallback script
                        String[][] defaultScript = null;
                        // Only the first group without a phase, or with a phase list of just 0,
                        // becomes the fallback.
                        for (byte group = 0; group < groupCount; group++) {
                            String groupText = ResourceUtil.substringBetween(roleText, "group" + (group + 1) + ":", "group" + (group + 1) + "End");
                            byte[] phases = ResourceUtil.readByteArrayByKey(groupText, "phase");
                            if (phases == null || phases.length == 1 && phases[0] == 0) {
                                defaultScript = ResourceUtil.readStringRows(groupText, "script:", "scriptEnd", null);
                                break;
                            }
                        }
                        // A group matching the current story phase takes precedence
                        String[][] script = null;
                        boolean found = false;
                        // The first group whose phase list contains GameData.storyPhase wins, even
                        // when a fallback was found earlier.
                        for (byte group = 0; group < groupCount; group++) {
                            String groupText = ResourceUtil.substringBetween(roleText, "group" + (group + 1) + ":", "group" + (group + 1) + "End");
                            if (ResourceUtil.containsByte(ResourceUtil.readByteArrayByKey(groupText, "phase"), GameData.storyPhase)) {
                                script = ResourceUtil.readStringRows(groupText, "script:", "scriptEnd", null);
                                found = true;
                                break;
                            }
                        }
                        if (!found && defaultScript != null) {
                            script = defaultScript;
                            found = true;
                        }
                        // The event is owned by the NPC, so the quest manager can act on the
                        // speaker. If no group matches and there is no fallback, nothing starts.
                        if (found && script != null) {
                            EntryData event = new EntryData();
                            event.entries = script;
                            event.owner = npc;
                            GameCanvas.instance.menuView.questManager.startEvent(event);
                        }
                    }
                }
            }
        } else {
            // The left soft key opens the main menu, but not during a battle, message box, dialog,
            // transition or running quest.
            if (keyCode == KeyMap.softKeyLeftCode) {
                if (GameCanvas.instance.messageBoxShown || GameCanvas.instance.menuView.dialogActive || GameCanvas.instance.menuView.transition.isRunning() || ((GameCanvas.instance.menuView.questManager != null && GameCanvas.instance.menuView.questManager.running) || GameCanvas.instance.menuView.battleScene != null)) {
                    return;
                }
                GameCanvas.instance.menuView.sceneReady = false;
                GameCanvas.instance.menuView.resetScene();
                if (GameSettings.useDirectLoad) {
                    ResourceCache.clear();
                }
                // With moreSleep set, it asks for garbage collection and pauses 200 ms before
                // building the menu's resources.
                if (GameSettings.moreSleep) {
                    try {
                        System.gc();
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                GameCanvas.instance.menuView.menu = new MenuScreen();
                GameCanvas.instance.menuView.sceneSubState = 1;
                // The hero list is refreshed from the active team. A stale heroIndex is reset,
                // e.g. index 3 with only 2 heroes becomes 0.
                MenuScreen.heroes = GameData.getActiveTeam();
                if (MenuScreen.heroIndex > MenuScreen.heroes.length - 1) {
                    MenuScreen.heroIndex = (byte) 0;
                }
                // load runs before ready is set, so the menu is not treated as ready until its
                // data is in place.
                GameCanvas.instance.menuView.menu.load();
                GameCanvas.instance.menuView.menu.ready = true;
                return;
            }
            // The shop only opens while the hint flag is set. It loads as mode 2 into sub state 6;
            // key 0 opens the SMS shop (mode 1) the same way.
            if (keyCode == KeyMap.softKeyRightCode || keyCode == 48) {
                if (GameCanvas.instance.messageBoxShown || GameCanvas.instance.menuView.dialogActive || GameCanvas.instance.menuView.transition.isRunning() || ((GameCanvas.instance.menuView.questManager != null && GameCanvas.instance.menuView.questManager.running) || !MapScene.showSmsHint)) {
                    return;
                }
                GameCanvas.instance.menuView.sceneReady = true;
                GameCanvas.instance.menuView.resetScene();
                if (GameSettings.useDirectLoad) {
                    ResourceCache.clear();
                }
                GameCanvas.instance.menuView.shopView = new SmsShop();
                // shopType and its config file are picked by the same key test: 1 with
                // /bin/buybysms.txt for key 48, and 2 with /bin/buybymoney.txt for the right soft
                // key.
                GameCanvas.instance.menuView.shopView.shopType = (byte) (keyCode == 48 ? 1 : 2);
                GameCanvas.instance.menuView.shopView.loadConfig(keyCode == 48 ? "/bin/buybysms.txt" : "/bin/buybymoney.txt");
                GameCanvas.instance.menuView.sceneSubState = 6;
                return;
            }
            if (keyCode == 57) {
                // busy stays set while a take-off or landing animation plays, which blocks a
                // second toggle.
                if (MapScene.busy) {
                    return;
                }
                // While flying, the key starts the landing animation (5), but only where canLand
                // allows it.
                if (MapScene.flying) {
                    if (!MapScene.canLand()) {
                        GameCanvas.instance.showMessage("抱歉，此处不可降落，请换一个位置！", (byte) 0, 0);
                        return;
                    }
                    GameData.team[0].video.setAnimation(5);
                    GameData.team[0].video.setFrame(0);
                    MapScene.busy = true;
                    return;
                }
                // The refusal message names the travel skill for level 1 or 2; any other level
                // leaves the emphasised part empty.
                if (!MapScene.sceneAllowsFlight()) {
                    StringBuffer stringBuffer4 = new StringBuffer();
                    stringBuffer4.append("抱歉，该场景不可使用<1>");
                    if (SmsShop.swordLevel == (byte) 1) {
                        stringBuffer4.append("“神行符术”");
                    } else if (SmsShop.swordLevel == (byte) 2) {
                        stringBuffer4.append("“御剑飞行”");
                    }
                    stringBuffer4.append("</>");
                    GameCanvas.instance.showMessage(stringBuffer4.toString(), (byte) 0, 0);
                    return;
                }
                // Without a travel level, key 9 offers the swift-travel talisman by SMS (service 17).
                if (SmsShop.swordLevel == 0) {
                    SmsShop.openConfirm((byte) 17, "学会“神行符术”后，在可飞行的场景中按9键开启/关闭");
                    return;
                }
                // The leader takes off at its own position and facing.
                GameData.team[0].takeOff(GameData.team[0].posX, GameData.team[0].posY, GameData.team[0].facing);
                // The take-off animation (4) runs only if takeOff left one of the flight flags
                // set; otherwise the key press ends with no further change.
                if (MapScene.flying || MapScene.highFlight) {
                    GameData.team[0].video.setAnimation(4);
                    GameData.team[0].video.setFrame(0);
                    MapScene.busy = true;
                    return;
                }
                return;
            }
            // Key code 55 sets the intro-skip setting and stops menuView.playing.
            if (keyCode == 55) {
                GameSettings.skipIntro = true;
                GameCanvas.instance.menuView.playing = false;
            }
        }
    }

    public void paint(Graphics g, boolean listVisible, boolean scrollBarVisible, int alignment) {
        // An empty list draws nothing and leaves every index and padding value as it was.
        if (!this.items.isEmpty()) {
            this.itemCount = (byte) this.items.size();
            // E.g. height 100, padding 5 and 20 px rows give (100 - 10) / 20 = 4 rows.
            this.visibleCount = (byte) ((this.height - this.padding * 2) / this.rowHeight);
            // With listVisible set, a short list is cut to its real length and centred. With 2
            // items, rows fall to 2 and padding grows by (100 - 40 - 10) / 2 = 25 to 30. On the
            // next paint (100 - 60) / 20 = 2 rows, which is not more than the item count, so
            // padding stops growing.
            if (listVisible && this.visibleCount > this.itemCount) {
                this.visibleCount = (byte) this.itemCount;
                short extraPadding = (short) ((this.height - this.visibleCount * this.rowHeight - this.padding * 2) / 2);
                if (extraPadding > 0) {
                    this.padding += extraPadding;
                }
            }
            // Scrolls up when the selection is above the window, and scrolls down when it is
            // below. E.g. 4 visible rows, top 0 and selection 5 give top = 5 - 4 + 1 = 2, showing
            // rows 2 to 5.
            if (this.selectedIndex < this.topIndex) {
                this.topIndex = this.selectedIndex;
            }
            if (this.selectedIndex > (this.topIndex + this.visibleCount) - 1) {
                this.topIndex = (byte) ((this.selectedIndex - this.visibleCount) + 1);
            }
            int itemX = this.x;
            int itemWidth = this.textWidth;
            // Bit 4 selects the indented layout, 10 px in and 10 px narrower; bit 1 anchors text
            // at the horizontal centre of the list.
            if ((alignment & 4) == 4) {
                itemX += 10;
                itemWidth -= 10;
            } else if ((alignment & 1) == 1) {
                itemX += this.width / 2;
            }
            // Row i is drawn at y + padding + (i - topIndex) * rowHeight, so the first visible row
            // always sits right under the padding.
            for (int i = this.topIndex; i < this.itemCount && i < this.topIndex + this.visibleCount; i++) {
                String itemText = (String) this.items.elementAt(i);
                if ((alignment & 4) == 4) {
                    if (this.selectedIndex == i) {
                        MenuScreen.drawPanelBorder(g, this.x, this.y + this.padding + ((i - this.topIndex) * this.rowHeight), (this.width - 10) - 4, ResourceUtil.fontHeight);
                        // Text wider than the available width is clipped to its row and drawn as
                        // scrolling text. The clip is then reset to the full screen, which also
                        // drops any clip the caller had set.
                        if (ResourceUtil.font.measureText(itemText) > itemWidth) {
                            g.setClip(itemX, this.y + this.padding + ((i - this.topIndex) * this.rowHeight), itemWidth, ResourceUtil.fontHeight);
                            HudRenderer.drawScrollingText(g, itemText, itemX, ((i - this.topIndex) * this.rowHeight) + (this.y + this.padding), itemWidth, ResourceUtil.fontHeight, 2, 1, 16769628, 15626775);
                        } else {
                            ResourceUtil.drawOutlinedText(g, itemText, itemX, this.y + this.padding + ((i - this.topIndex) * this.rowHeight), 16769628, 15626775, alignment);
                        }
                        if (ResourceUtil.font.measureText(itemText) > itemWidth) {
                            g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                        }
                    } else {
                        g.setColor(this.textColor);
                        if (ResourceUtil.font.measureText(itemText) > itemWidth) {
                            g.setClip(itemX, this.y + this.padding + ((i - this.topIndex) * this.rowHeight), itemWidth, ResourceUtil.fontHeight);
                        }
                        g.drawString(itemText, itemX, this.y + this.padding + ((i - this.topIndex) * this.rowHeight), alignment);
                        if (ResourceUtil.font.measureText(itemText) > itemWidth) {
                            g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                        }
                    }
                    // The scroll bar is drawn inside the row loop once per row, with size and
                    // position as percentages. E.g. 10 items, 4 visible and top 3 give 40 and
                    // 3*100/6 = 50. The guard keeps itemCount - visibleCount above zero.
                    if (this.itemCount > this.visibleCount) {
                        HudRenderer.drawPanel(g, this.x + this.width, this.y + this.padding, this.visibleCount * this.rowHeight, PagedMenu.scrollTrack, PagedMenu.scrollThumb, (this.visibleCount * 100) / this.itemCount, (this.topIndex * 100) / (this.itemCount - this.visibleCount), 3);
                    }
                } else if ((alignment & 1) == 1) {
                    if (this.selectedIndex == i) {
                        // The centred highlight is textWidth wide and centred on the list's
                        // midpoint, matching the centred text anchor.
                        MenuScreen.drawPanelBorder(g, (this.x + (this.width / 2)) - (this.textWidth / 2), this.y + this.padding + ((i - this.topIndex) * this.rowHeight), this.textWidth, ResourceUtil.fontHeight);
                        ResourceUtil.drawOutlinedText(g, itemText, itemX, this.y + this.padding + ((i - this.topIndex) * this.rowHeight), 16769628, 15626775, alignment);
                    } else {
                        g.setColor(this.textColor);
                        g.drawString(itemText, itemX, this.y + this.padding + ((i - this.topIndex) * this.rowHeight), alignment);
                    }
                    if (this.itemCount > this.visibleCount) {
                        // The centred layout puts its scroll bar 4 px further right and sideMargin
                        // shorter than the indented one.
                        HudRenderer.drawPanel(g, this.x + this.width + 4, this.y + this.padding, (this.visibleCount * this.rowHeight) - this.sideMargin, PagedMenu.scrollTrack, PagedMenu.scrollThumb, (this.visibleCount * 100) / this.itemCount, (this.topIndex * 100) / (this.itemCount - this.visibleCount), 3);
                    }
                }
            }
        }
    }

    /**
     * Appends in order after any existing entries, without clearing; the list is sized for
     * byte-range counts.
     */
    public void addItems(String[] items) {
        byte i = (byte) 0;
        while (i < items.length) {
            this.items.addElement(items[i]);
            i = (byte) (i + 1);
        }
    }
}
