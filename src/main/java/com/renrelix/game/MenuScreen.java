/*
 * Draws the game's pause menu and changes its state. The menu is a dock of eight entries
 * (screenState 1) plus sub-screens numbered 2 to 10, each with its own subState values.
 * enterSelected sets screenState to the dock index plus two and calls load(). load() fetches that
 * screen's images, builds its lists and sets the first subState, then marks the screen loaded.
 * paint(Graphics) draws nothing until both ready and isLoaded are true. On each frame it
 * recomputes the top, middle and bottom panel bands and then hands off to the drawing code for the
 * current screenState and subState. Menu state lives largely in static fields: screenState,
 * subState, heroes/heroIndex, the popup menuList, the scroll trio used by scroll(), and the gauge
 * arrays. Static helpers and other classes can read and change these between frames.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;
import java.util.Vector;

/**
 * Mixes static fields, which the static helpers and other classes read directly, with per-instance
 * lists and images. Code that changes screenState or subState from outside should expect the next
 * paint to use those values straight away.
 */
public class MenuScreen {
    /**
     * Remembered row for the item, equipment, material and special lists. Each build method limits
     * it to count-1 and copies it into list.selected. load() for screenState 5 sets it back to 0
     * once all four lists are built. In subState 13 it also indexes GameData.itemBag directly.
     */
    static short selectedIndex;
    /**
     * Written only by closeTargetSelection, which copies the first target index here before it
     * drops targetIndices.
     */
    static byte lastTarget;
    /**
     * Position inside targetIndices of the hero whose header is drawn in subStates 12 and 13.
     * closeTargetSelection sets it back to 0.
     */
    static byte targetCursor;
    /**
     * Index into heroes of the hero whose attached artifacts are shown in subState 23 and loaded
     * by loadAttachments.
     */
    static byte artifactHero;
    /**
     * Quest tab, 0 or 1. buildQuestList keeps only quests whose level equals questPage + 1, and
     * the tab drawing highlights the matching strip rows.
     */
    static byte questPage;
    /**
     * Arrow sprite drawn beside a counting gauge in drawBarGauge. It rises from 0 to 15 pixels as
     * the count reaches its target. It is loaded only when screenState is 10.
     */
    static Bitmap2 barFillImage;
    static Bitmap2 meridianIcon;
    static Bitmap2 counterLabels;
    static Bitmap2 battleIcon;
    static Bitmap2 goldIcon;
    /**
     * Current sub-screen: 1 is the dock, and 2 to 10 are the screens handled by paint. The
     * constructor and resetState put it back to 1. It is static, so every MenuScreen instance
     * shares it.
     */
    static byte screenState;
    private static Bitmap2 slotIcon;
    private static Bitmap2 borderFrame;
    private static Bitmap2 topBarLeftImage;
    static Bitmap2 craftIcon;
    public static Bitmap2 dockImage;
    /**
     * Ten level-up sprites, one for each gauge index 0 to 9 used by drawBarGauge. load() for
     * screenState 10 recreates them hidden. A gauge plays its sprite only after other code sets
     * visible to true.
     */
    static Cloud[] levelUpEffects;
    /**
     * Row highlighted in the popup drawn by drawTooltipBox. drawStatComparison also compares the
     * text of this row to choose which stat change to preview.
     */
    public static byte selectedLineIndex;
    /**
     * Popup option labels. When null, no popup is drawn. resetSelection clears it and sets the row
     * back to 0.
     */
    static String[] menuList;
    /**
     * Low-health blink state, flipped between 0 and 1 by drawStatBar. It is static, so all HP bars
     * drawn in a frame blink together.
     */
    private static int flashPhase;
    static byte subState;
    private static Bitmap2 topBarImage;
    /**
     * Counts drawStatBar calls from 0 to 10. On the call after it reaches 10 it resets and
     * flashPhase flips, so each blink colour lasts eleven HP-bar draws.
     */
    private static int flashTimer;
    /**
     * Party shown by the menu. heroIndex, artifactHero and the values in targetIndices all index
     * this array. switchHero cycles heroIndex through it.
     */
    static Combatant[] heroes;
    static byte heroIndex;
    /**
     * When true, stat values are drawn by drawBarGauge as counting animations instead of plain
     * totals. The status screen clears it once every entry in barDone is true.
     */
    static boolean useAltBar;
    /**
     * Per-gauge arrays that drawBarGauge indexes 0 to 9. barBase is the fixed part of the value,
     * barMax the amount to count up, barCurrent the amount counted so far, barArrowOffset the
     * arrow lift and barDone the finished flag. The number shown is barBase + barCurrent.
     */
    static int[] barBase;
    static int[] barMax;
    static int[] barCurrent;
    static short[] barArrowOffset;
    static boolean[] barDone;
    /**
     * Height of the clipped text window currently scrolling. It is set by whichever paint branch
     * draws scrolling text and read by scroll().
     */
    static int panelHeight;
    /**
     * Height returned by the last call that drew the scrolling text. Scrolling and the scroll bar
     * are active only while this is greater than panelHeight.
     */
    static int scrollContentHeight;
    /**
     * Vertical offset of the scrolled text, always kept between -(scrollContentHeight -
     * panelHeight) and 0 by scroll(). It is applied with g.translate before the text is drawn.
     */
    static int scrollOffset;
    /**
     * Horizontal inset of the panel backgrounds from both screen edges. The frames and rows in
     * drawPanelBackgrounds span screenWidth - 2 * margin.
     */
    static int margin = 5;
    static int topMargin = 10;
    /**
     * Computed once when the class loads, from the screen height at that time. For example, a
     * 320-pixel screen gives 320/10 + 10 = 42. Titles and list positions on the system screens are
     * measured from it.
     */
    static short titleY = (short) (GameCanvas.instance.screenHeight / 10 + 10);
    /**
     * Lists for the four inventory categories on screenState 5, built by the build methods and by
     * load(). Each row's value is an item id or an equipment uid, and that value is what
     * getSelectedValue returns.
     */
    PagedMenu equipList;
    PagedMenu itemList;
    PagedMenu materialList;
    PagedMenu specialList;
    /**
     * Indices into heroes chosen as targets for an item or piece of equipment. Element 0 is the
     * hero that equipOnTarget and checkEquipRequirements act on.
     */
    byte[] targetIndices;
    byte[] artifactIds;
    Quest[] quests;
    PillCraftScreen subScreen;
    String[] menuItems;
    byte saveSlot;
    String[] helpLines;
    public Bitmap2 lockedSkillIcon;
    Bitmap2[] artifactImages;
    private String[] helpTitles;
    private String[] helpTexts;
    private Bitmap2 slotHighlightGlow;
    private Bitmap2 statLabels;
    private Bitmap2 meridianPointLabel;
    private Bitmap2 meridianMap;
    private Bitmap2 meridianDot;
    private Bitmap2 skillPointLabel;
    private Bitmap2 skillSlotImage;
    private Bitmap2 equipTabFrame;
    private Bitmap2 equipTabLabels;
    private Bitmap2 emptySlotIcon;
    private Bitmap2 categoryTabs;
    private Bitmap2 categoryTabIcons;
    private Bitmap2 artifactImage;
    private Bitmap2 artifactLevelLabel;
    private Bitmap2 artifactHolderLabel;
    private Bitmap2 questTabs;
    private Bitmap2 questIcon;
    private Bitmap2 questTabIcon;
    private Bitmap2 titleBarImage;
    private Bitmap2 saveLoadTitleImage;
    private Bitmap2 helpTitleImage;
    /**
     * Skill-tree coordinates of the focused skill, set by initSkillFocus. The tree view centres
     * its viewport on them and draws the focus frame there.
     */
    short focusX;
    short focusY;
    /**
     * Dock entry 0 to 7, with wrap-around handled by nextDockItem and previousDockItem.
     * enterSelected turns it into screenState = selectedItem + 2.
     */
    private byte selectedItem;
    private int middleHeight;
    private int middleTop;
    private int bottomTop;
    /**
     * Number of dock icons that fit across the screen, capped at 8. It is recomputed every time
     * the dock is painted.
     */
    private byte dockVisible;
    /**
     * Lift in pixels of the glow above the selected dock icon. It grows by 7 each frame until it
     * reaches the icon height. The dock navigation methods reset it, together with bounceDone, so
     * the glow rises again for the new entry.
     */
    private short selectBounce;
    private boolean bounceDone;
    private int labelWidth;
    private int labelHeight;
    private int statIconWidth;
    private int statIconHeight;
    private String[] questTitles;
    private Bitmap2 sideArrows;
    private Bitmap2 nameImage;
    private Bitmap2 levelLabel;
    private Bitmap2 statIcons;
    private Bitmap2 faceImage;
    private Cloud portraitFrame;
    private Cloud portraitFrame2;
    private Cloud dockSelector;
    /**
     * Top-left of the visible skill-tree window, in tree coordinates. drawSpiritSlots subtracts
     * viewX and viewY, so tree points inside the window land inside the clip.
     */
    private short scrollX;
    private short scrollY;
    private short viewX;
    private short viewY;
    byte category;
    TextFlowPanel detailPanel;
    /**
     * paint draws nothing unless this is true as well as isLoaded. No code shown here sets it.
     */
    boolean ready;
    /**
     * Scrolling lists created the first time their screen is painted and reused afterwards.
     * selectedIndex on each list carries over between frames.
     */
    ScrollList systemList;
    ScrollList helpList;
    ScrollList artifactList;
    ScrollList questList;
    /**
     * Equipment slot that the equipment screen is showing. It selects the bag list, the hero's
     * effects entry and the GameData.equipSlots row.
     */
    byte slotIndex;
    PagedMenu equippedList;
    /**
     * One bag list per equipment slot, eight entries. buildBagList creates or refills only the
     * entry for the current slotIndex.
     */
    PagedMenu[] bagLists;
    /**
     * Width used for proportional layout. paint sets it to 240 on screens wider than 240 pixels
     * that have middle and bottom bands, so content keeps a 240-pixel design width centred on the
     * screen.
     */
    private int layoutWidth = GameCanvas.instance.screenWidth;
    private int layoutHeight = GameCanvas.instance.screenHeight;
    private int topHeight = 105;
    /**
     * Start value is two text lines plus 10. For example, fontHeight 12 gives 34. paint replaces
     * it every frame with the space left below bottomTop.
     */
    private int bottomHeight = (ResourceUtil.fontHeight << 1) + 5 + 5;
    /**
     * First dock entry shown. paint moves it so the selected entry stays inside the visible window
     * of dockVisible icons.
     */
    private byte dockScroll = 0;
    /**
     * Node id whose start position gets the cursor border on the screenState 10 map.
     * NadiNode.indexOfNode maps it to the hero's entry in buffs.
     */
    byte meridianCursor = 1;
    /**
     * Skill id used by the tree focus, the detail panel and the hint text. initSkillFocus picks a
     * starting value that depends on hero.frame.
     */
    byte selectedSkill = 1;
    /**
     * Four category labels. The code shown uses only the array length, to size and centre the
     * category tabs.
     */
    String[] categoryNames = {"\u9053\u5177", "\u88c5\u5907", "\u6750\u6599", "\u7279\u6b8a"};
    /**
     * Set to false at the start of load() and enterSelected, and to true only when load() finishes
     * without an exception. A failed load therefore leaves paint drawing nothing.
     */
    private boolean isLoaded;

    /**
     * Starts at the dock. Because screenState is static, creating a second instance also sends any
     * existing menu back to the dock.
     */
    public MenuScreen() {
        screenState = 1;
        isLoaded = false;
    }

    /**
     * Returns the key prompt that goes in front of hint text. Type 0 is the confirm prompt. Type 1
     * is the prompt naming the * and # keys, which switchHero handles. Any other type returns
     * null, and string concatenation then inserts the text "null".
     */
    public static String getKeyHint(int type) {
        return type == 0 ? "\u6309\u786e\u8ba4\u952e"
                : type == 1 ? "\u6309\u201c * \u201d\u6216\u201c # \u201d\u952e" : null;
    }

    /**
     * Passes only a top height of screenHeight - topMargin. drawPanelBackgrounds then clears the
     * screen, tiles one full-height panel and draws the frame and top bar, with no middle or
     * bottom band.
     */
    public static void drawPanelFrame(Graphics g) {
        drawPanelBackgrounds(g, GameCanvas.instance.screenHeight - topMargin, 0, 0, 0, 0);
    }

    /**
     * Thin wrapper that lets callers pick the strip style passed to HudRenderer.drawArrows.
     * drawBottomTiles is the same call with the style fixed at 3.
     */
    public static void drawTileBackground(Graphics g, byte type) {
        HudRenderer.drawArrows(g, type, 0, GameCanvas.instance.screenHeight, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
    }

    /**
     * Draws the scrolled skill tree. It shifts the origin by (x - viewX, y - viewY) so tree
     * coordinates can be used directly. It then draws every slot background from Skill.levelTable,
     * the hero's learned skills with their levels, the connector lines from Skill.links and the
     * 26x26 focus frame. Finally it undoes the shift, because the Graphics object is shared with
     * the rest of paint. Nothing is drawn unless the level table and slot image are present.
     */
    private void drawSpiritSlots(Graphics g, int x, int y) {
        if (Skill.levelTable != null && skillSlotImage != null) {
            g.translate(x - viewX, y - viewY);
            for (byte i = 0; i < Skill.levelTable.length; i++) {
                g.drawImage(skillSlotImage, Skill.levelTable[i][1], Skill.levelTable[i][2], 20);
            }
            // Only skills in the hero's auxChildren get an icon and a level number. An id that
            // Skill.indexOfSkill cannot find, or that has no level position, is skipped.
            for (byte s = 0; heroes[heroIndex].auxChildren != null && s < heroes[heroIndex].auxChildren.length; s++) {
                short index = Skill.indexOfSkill((short) heroes[heroIndex].auxChildren[s].skillId);
                if (index >= 0) {
                    byte iconId = Skill.skillIcons[index][0];
                    // Skills that Skill.canLearn rejects for this hero are drawn with
                    // lockedSkillIcon, the brightened copy made in load(). Others use their normal
                    // icon sheet.
                    Bitmap2 icon = !Skill.canLearn(heroes[heroIndex], (short) heroes[heroIndex].auxChildren[s].skillId) ? lockedSkillIcon : EquipItem.getImage(iconId);
                    byte frameW = EquipItem.getIconCode(iconId)[0];
                    byte frameH = EquipItem.getIconCode(iconId)[1];
                    // Frame numbers in the icon tables start at 1, while drawTile counts from 0.
                    byte frame = (byte) (Skill.skillIcons[index][1] - 1);
                    short[] pos = Skill.getLevelPair((int) heroes[heroIndex].auxChildren[s].skillId);
                    if (pos != null) {
                        ResourceUtil.drawTile(g, icon, frameW, frameH, frame, pos[0] + 3, pos[1] + 3, 20, 0);
                        // Level is drawn right-aligned (anchor 24) against the slot's right edge
                        // minus 3 pixels, 16 pixels below the slot top.
                        ResourceUtil.drawNumber(g, heroes[heroIndex].auxChildren[s].level, pos[0] + skillSlotImage.getWidth() - 3, pos[1] + 16, HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, 24);
                    }
                }
            }
            // Each links row holds the source skill, the target skill, the source side and the
            // target side. Side codes 1 to 4 move the point from the slot corner by (11,2),
            // (11,20), (2,11) or (20,11), putting it in the middle of the top, bottom, left or
            // right edge of a slot about 22 pixels square.
            for (short link = 0; link < Skill.links.length; link++) {
                short[] from = Skill.getLevelPair((int) Skill.links[link][0]);
                byte fromSide = Skill.links[link][2];
                if (fromSide == 1) {
                    from[0] += 11;
                    from[1] += 2;
                } else if (fromSide == 2) {
                    from[0] += 11;
                    from[1] += 20;
                } else if (fromSide == 3) {
                    from[0] += 2;
                    from[1] += 11;
                } else if (fromSide == 4) {
                    from[0] += 20;
                    from[1] += 11;
                }
                short[] to = Skill.getLevelPair((int) Skill.links[link][1]);
                byte toSide = Skill.links[link][3];
                if (toSide == 1) {
                    to[0] += 11;
                    to[1] += 2;
                } else if (toSide == 2) {
                    to[0] += 11;
                    to[1] += 20;
                } else if (toSide == 3) {
                    to[0] += 2;
                    to[1] += 11;
                } else if (toSide == 4) {
                    to[0] += 20;
                    to[1] += 11;
                }
                int style;
                // Uses style 2, the wider and brighter pen with arrow image 2, when the hero has
                // learned the target skill and Skill.canLearn also accepts it. Otherwise it uses
                // style 1.
                if (GameData.findSkillIndex(heroes[heroIndex].auxChildren, Skill.links[link][1]) >= 0 && Skill.canLearn(heroes[heroIndex], (short) Skill.links[link][1])) {
                    style = 2;
                } else {
                    style = 1;
                }
                short fromX = from[0];
                short fromY = from[1];
                short toX = to[0];
                short toY = to[1];
                int innerColor = style == 1 ? 26250 : 16619264;
                int outerColor = style == 1 ? 3947086 : 16767526;
                byte penW = (byte) (style == 1 ? 4 : 6);
                byte arrowStyle = (byte) (style == 1 ? 1 : 2);
                Bitmap2 arrow = ResourceCache.loadImage("/sys/s_a" + arrowStyle + ".png", 1);
                // Each arrow image holds two frames side by side, so a frame is half the image
                // width. arrowInset centres an arrow frame on the pen: arrowW 10 and penW 4 give
                // (10 - 4) >> 1 = 3.
                byte arrowW = (byte) (arrow.getWidth() >> 1);
                byte arrowH = (byte) arrow.getHeight();
                byte arrowInset = (byte) (arrowW - penW >> 1);
                // drawRect is one pixel wider on most handsets
                byte penOffset = (byte) (GameSettings.model.equals("N7370") ? 0 : 1);
                // Bottom edge to top edge. If the slots share a column, one vertical bar is drawn,
                // ending arrowH short so the arrowhead (anchor 36, bottom-left) finishes at toY.
                // Otherwise the line drops half the gap, runs across at midY and drops the rest.
                if (fromSide == 2 && toSide == 1) {
                    if (fromX == toX) {
                        short length = (short) (Math.abs(fromY - toY) - arrowH);
                        short lineX = (short) (fromX - penW / 2);
                        g.setColor(outerColor);
                        g.fillRect(lineX, fromY, penW, length);
                        g.setColor(innerColor);
                        g.drawRect(lineX, fromY, penW - penOffset, length);
                        ResourceUtil.drawTile(g, arrow, arrowW, arrowH, 0, lineX - arrowInset, toY, 36, 0);
                    } else {
                        short cornerX = (short) fromX;
                        // Worked example: fromY 40 and toY 100 give midY 70 and halfLength 30. The
                        // first vertical runs 40 to 70, and the second starts at 70 and stops
                        // arrowH short of 100.
                        short midY = (short) (Math.abs(fromY - toY) / 2 + fromY);
                        short lineX = (short) (toX - penW / 2);
                        boolean leftward = fromX > toX;
                        short startX = (short) (fromX - 2);
                        short halfLength = (short) (Math.abs(fromY - toY) / 2);
                        g.setColor(outerColor);
                        g.fillRect(startX, fromY, penW, halfLength);
                        g.setColor(innerColor);
                        g.drawRect(startX, fromY, penW - penOffset, halfLength);
                        if (leftward) {
                            g.setColor(outerColor);
                            g.fillRect(lineX, midY, cornerX - lineX, penW);
                            g.setColor(innerColor);
                            g.drawRect(lineX, midY, cornerX - lineX, penW - penOffset);
                        } else {
                            g.setColor(outerColor);
                            g.fillRect(cornerX, midY, lineX - cornerX, penW);
                            g.setColor(innerColor);
                            g.drawRect(cornerX, midY, lineX - cornerX, penW - penOffset);
                        }
                        byte shift = (byte) (style == 1 ? 0 : 1);
                        // The horizontal arrow is flipped by the transform argument when the
                        // target lies to the left, so the arrowhead points towards the target
                        // column.
                        int transform = leftward ? 7 : 1;
                        ResourceUtil.drawTile(g, arrow, arrowW, arrowH, 1, cornerX + arrowW / 2 + shift, midY - arrowInset, 24, transform);
                        g.setColor(outerColor);
                        g.fillRect(lineX, midY, penW, halfLength - arrowH);
                        g.setColor(innerColor);
                        g.drawRect(lineX, midY, penW - penOffset, halfLength - arrowH);
                        ResourceUtil.drawTile(g, arrow, arrowW, arrowH, 1, lineX - arrowInset, midY - arrowInset, 20, leftward ? 0 : 2);
                        ResourceUtil.drawTile(g, arrow, arrowW, arrowH, 0, lineX - arrowInset, toY, 36, 0);
                    }
                } else if (fromSide == 3 && toSide == 1) {
                    short lineX = (short) (toX - penW / 2);
                    short lineY = (short) (fromY - penW / 2);
                    short lengthX = (short) Math.abs(fromX - toX);
                    short lengthY = (short) (Math.abs(fromY - toY) - arrowH + penW / 2);
                    g.setColor(outerColor);
                    g.fillRect(lineX, lineY, lengthX, penW);
                    g.setColor(innerColor);
                    g.drawRect(lineX, lineY, lengthX, penW - penOffset);
                    g.setColor(outerColor);
                    g.fillRect(lineX, lineY, penW, lengthY);
                    g.setColor(innerColor);
                    g.drawRect(lineX, lineY, penW - penOffset, lengthY);
                    ResourceUtil.drawTile(g, arrow, arrowW, arrowH, 1, lineX, lineY, 20, 0);
                    ResourceUtil.drawTile(g, arrow, arrowW, arrowH, 0, lineX - arrowInset, toY, 36, 0);
                } else if (fromSide == 4 && toSide == 1) {
                    short lineX = (short) (toX - penW / 2);
                    short lineY = (short) (fromY - penW / 2);
                    short lengthX = (short) (Math.abs(fromX - toX) - penW / 2);
                    short lengthY = (short) (Math.abs(fromY - toY) - arrowH + penW / 2);
                    g.setColor(outerColor);
                    g.fillRect(fromX, fromY - penW / 2, lengthX, penW);
                    g.setColor(innerColor);
                    g.drawRect(fromX, fromY - penW / 2, lengthX, penW - penOffset);
                    g.setColor(outerColor);
                    g.fillRect(lineX, lineY, penW, lengthY);
                    g.setColor(innerColor);
                    g.drawRect(lineX, lineY, penW - penOffset, lengthY);
                    ResourceUtil.drawTile(g, arrow, arrowW, arrowH, 1, lineX + arrowW - arrowInset, lineY - arrowInset, 24, 2);
                    ResourceUtil.drawTile(g, arrow, arrowW, arrowH, 0, toX - arrowInset - penW / 2, toY, 36, 0);
                } else if (fromSide == 2 && toSide == 3) {
                    short lineX = (short) (fromX - penW / 2);
                    short lineY = (short) (toY - penW / 2);
                    short lengthX = (short) (Math.abs(fromX - toX) - arrowW + penW / 2);
                    short lengthY = (short) Math.abs(fromY - toY);
                    g.setColor(outerColor);
                    g.fillRect(fromX - penW / 2, fromY, penW, lengthY);
                    g.setColor(innerColor);
                    g.drawRect(fromX - penW / 2, fromY, penW - penOffset, lengthY);
                    g.setColor(outerColor);
                    g.fillRect(lineX, lineY, lengthX, penW);
                    g.setColor(innerColor);
                    g.drawRect(lineX, lineY, lengthX, penW - penOffset);
                    ResourceUtil.drawTile(g, arrow, arrowW, arrowH, 1, lineX - 2, lineY - 2, 20, 1);
                    ResourceUtil.drawTile(g, arrow, arrowW, arrowH, 0, toX, lineY - arrowInset, 24, 4);
                } else if (fromSide == 2 && toSide == 4) {
                    short lineX = (short) (fromX - penW / 2);
                    short lineY = (short) (toY - penW / 2);
                    short lengthX = (short) (Math.abs(fromX - toX) - arrowW);
                    short lengthY = (short) (Math.abs(fromY - toY) - penW / 2);
                    g.setColor(outerColor);
                    g.fillRect(fromX - penW / 2, fromY, penW, lengthY);
                    g.setColor(innerColor);
                    g.drawRect(fromX - penW / 2, fromY, penW - penOffset, lengthY);
                    g.setColor(outerColor);
                    g.fillRect(lineX - lengthX, lineY, lengthX, penW);
                    g.setColor(innerColor);
                    g.drawRect(lineX - lengthX, lineY, lengthX, penW - penOffset);
                    ResourceUtil.drawTile(g, arrow, arrowW, arrowH, 1, lineX - 2, lineY - 2, 20, 3);
                    ResourceUtil.drawTile(g, arrow, arrowW, arrowH, 0, toX + 1, lineY - arrowInset, 20, 7);
                }
            }
            // Focus frame at the focused skill, with all four corners, in tree coordinates because
            // the origin is still shifted.
            drawCornerFrame(g, focusX, focusY, 26, 26, true, true, 3);
            g.translate(-(x - viewX), -(y - viewY));
        }
    }

    public static void drawPanelBorder(Graphics g, int x, int y, int w, int h) {
        drawCornerFrame(g, x, y, w, h, true, true, 4);
    }

    /**
     * Draws the menu's tiled bands and outer frame. A band is skipped when its height is 0, and
     * the middle and bottom bands are also skipped when their top is 0. The black clear and the
     * frame are drawn only when a top or middle band exists. The frame is drawn screenHeight tall,
     * so its bottom edge falls below the screen. The icon at the top right depends on
     * GameCanvas.state and, inside the menu, on screenState and subState.
     */
    public static void drawPanelBackgrounds(Graphics g, int topHeight, int middleHeight, int bottomHeight, int middleTop, int bottomTop) {
        if (topHeight != 0 || middleHeight != 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        }
        if (topHeight != 0) {
            HudRenderer.fillTiledImage(g, margin, topMargin, GameCanvas.instance.screenWidth - (margin << 1), topHeight, 0, null, "/sys/s_bg2.png");
        }
        if (middleHeight != 0 && middleTop != 0) {
            HudRenderer.fillTiledImage(g, margin, middleTop, GameCanvas.instance.screenWidth - (margin << 1), middleHeight, 0, null, "/sys/s_bg1.png");
            // The separator strip above the middle band is left out when the middle band starts at
            // topMargin, which means there is no top band above it.
            if (middleTop != topMargin) {
                HudRenderer.drawRepeatedRow(g, margin, middleTop, GameCanvas.instance.screenWidth - (margin << 1), null, "/sys/s_b3.png", 20);
            }
        }
        if (bottomHeight != 0 && bottomTop != 0) {
            HudRenderer.fillTiledImage(g, margin, bottomTop - 2, GameCanvas.instance.screenWidth - (margin << 1), bottomHeight + 4, 0, null, "/sys/s_bg4.png");
            if (middleHeight != 0) {
                // The bottom separator sits 7 pixels above bottomTop and is drawn only when a
                // middle band exists to separate from.
                HudRenderer.drawRepeatedRow(g, margin, bottomTop - 7, GameCanvas.instance.screenWidth - (margin << 1), null, "/sys/s_b4.png", 20);
            }
        }
        if (topHeight != 0 || middleHeight != 0) {
            int frameX = margin;
            int frameY = topMargin;
            int frameW = GameCanvas.instance.screenWidth - (margin << 1);
            short frameH = GameCanvas.instance.screenHeight;
            // Three nested outlines, each one pixel further in. Widths frameW+5, +3 and +1 keep
            // them concentric around the tiled area.
            g.setColor(15004918);
            g.drawRect(frameX - 3, frameY - 3, frameW + 5, frameH);
            g.setColor(14018024);
            g.drawRect(frameX - 2, frameY - 2, frameW + 3, frameH);
            g.setColor(30336);
            g.drawRect(frameX - 1, frameY - 1, frameW + 1, frameH);
            // Images are passed back into their fields so HudRenderer.loadImage can reuse what is
            // already loaded. This method is static and may run before load() has filled the
            // fields.
            topBarLeftImage = HudRenderer.loadImage(topBarLeftImage, "/sys/s_b1.png");
            g.drawImage(topBarLeftImage, 0, 1, 20);
            short right = GameCanvas.instance.screenWidth;
            topBarImage = HudRenderer.loadImage(topBarImage, "/sys/s_b2.png");
            slotIcon = HudRenderer.loadImage(slotIcon, "/sys/s_d1.png");
            goldIcon = HudRenderer.loadImage(goldIcon, "/sys/s_d6.png");
            g.drawImage(topBarImage, right, 1, 24);
            if (GameCanvas.state == 3) {
                // Outside the menu, the scene state picks a frame of the four-frame gold strip.
                // States 4 and 9 use frame 3, state 5 uses frame 2, state 10 uses frame 1, and any
                // other state draws no icon.
                if (GameCanvas.instance.sceneView.state != 4 && GameCanvas.instance.sceneView.state != 9) {
                    if (GameCanvas.instance.sceneView.state == 5) {
                        ResourceUtil.drawTile(g, goldIcon, goldIcon.getWidth() / 4, goldIcon.getHeight(), 2, right - 2, 3, 24, 0);
                    } else if (GameCanvas.instance.sceneView.state == 10) {
                        ResourceUtil.drawTile(g, goldIcon, goldIcon.getWidth() / 4, goldIcon.getHeight(), 1, right - 2, 3, 24, 0);
                    }
                } else {
                    ResourceUtil.drawTile(g, goldIcon, goldIcon.getWidth() / 4, goldIcon.getHeight(), 3, right - 2, 3, 24, 0);
                }
            } else if (GameCanvas.state == 5) {
                if (GameCanvas.instance.menuView.sceneSubState == 1) {
                    // Screens 2 to 8 show dock icon screenState - 2. Because enterSelected sets
                    // screenState to the dock index plus two, this repeats the icon of the dock
                    // entry that was opened. For example, screenState 5 shows frame 3.
                    if (screenState > 1 && screenState < 9) {
                        ResourceUtil.drawTile(g, slotIcon, slotIcon.getWidth() / 8, slotIcon.getHeight(), screenState - 2, right - 2, 3, 24, 0);
                    } else if (screenState == 10) {
                        g.drawImage(meridianIcon, GameCanvas.instance.screenWidth - 2, 2, 24);
                    } else if (subState == 16) {
                        ResourceUtil.drawTile(g, slotIcon, slotIcon.getWidth() / 8, slotIcon.getHeight(), 7, right - 2, 3, 24, 0);
                    } else if (subState == 19) {
                        ResourceUtil.drawTile(g, goldIcon, goldIcon.getWidth() / 4, goldIcon.getHeight(), 0, right - 2, 3, 24, 0);
                    } else if (subState == 20) {
                        ResourceUtil.drawTile(g, goldIcon, goldIcon.getWidth() / 4, goldIcon.getHeight(), 1, right - 2, 3, 24, 0);
                    } else if (subState == 17) {
                        ResourceUtil.drawTile(g, goldIcon, goldIcon.getWidth() / 4, goldIcon.getHeight(), 2, right - 2, 3, 24, 0);
                    } else if (subState == 18 || subState == 21) {
                        ResourceUtil.drawTile(g, goldIcon, goldIcon.getWidth() / 4, goldIcon.getHeight(), 3, right - 2, 3, 24, 0);
                    }
                } else if (GameCanvas.instance.menuView.sceneSubState == 3) {
                    // Shop sub-scene: shop types 1 and 2 show slot frame 3, and any other type
                    // shows frame 2.
                    if (GameCanvas.instance.menuView.tradeView.shopType != 1 && GameCanvas.instance.menuView.tradeView.shopType != 2) {
                        ResourceUtil.drawTile(g, slotIcon, slotIcon.getWidth() / 8, slotIcon.getHeight(), 2, right - 2, 3, 24, 0);
                    } else {
                        ResourceUtil.drawTile(g, slotIcon, slotIcon.getWidth() / 8, slotIcon.getHeight(), 3, right - 2, 3, 24, 0);
                    }
                } else if (GameCanvas.instance.menuView.sceneSubState == 6) {
                    battleIcon = HudRenderer.loadImage(battleIcon, "/battle/pics/s_d3.png");
                    g.drawImage(battleIcon, right - 2, 3, 24);
                } else if (GameCanvas.instance.menuView.sceneSubState == 4) {
                    craftIcon = HudRenderer.loadImage(craftIcon, "/sys/s_d12.png");
                    g.drawImage(craftIcon, right - 2, 3, 24);
                } else if (GameCanvas.instance.menuView.sceneSubState == 2) {
                    ResourceUtil.drawTile(g, slotIcon, slotIcon.getWidth() / 8, slotIcon.getHeight(), 3, right - 2, 3, 24, 0);
                }
            }
        }
    }

    /**
     * Paints screenState 6. subState 22 shows the artifact picture, the name list, level and
     * holder (or how it is obtained) and a detail panel. subState 23 shows one hero's header with
     * the artifact images attached to that hero. Both end by drawing the key hint assembled in
     * buffer.
     */
    private void drawArtifactScreen(Graphics g, int x, int top, int middleTop, int bottomTop, int topHeight, int middleHeight) {
        StringBuffer buffer = new StringBuffer();
        if (subState == 22) {
            if (GameData.artifacts != null && artifactImage != null) {
                // The picture is centred vertically in the top band and indented by one eighth of
                // the layout width. The list starts just to its right.
                short imageY = (short) ((topHeight - artifactImage.getHeight()) / 2 + top);
                short imageX = (short) (layoutWidth / 8 + x);
                g.drawImage(artifactImage, imageX, imageY, 20);
                short listW = (short) (HudRenderer.fontWidth * 5 + 10 + layoutWidth / 64);
                short listX = (short) (artifactImage.getWidth() + imageX + GameCanvas.instance.screenWidth / 24);
                short listY = (short) (GameCanvas.instance.screenHeight / 32 + top);
                // The list is created and filled from Artifact.artifactNames only once. Later frames reuse
                // it and its selection.
                if (artifactList == null) {
                    // Created with a fixed position taken from the first frame's layout.
                    artifactList = new ScrollList(listX, listY, listW, topHeight - GameCanvas.instance.screenHeight / 16, 2, HudRenderer.fontWidth * 6, 16315630);
                    artifactList.addItems(Artifact.artifactNames);
                }
                artifactList.paint(g, true, true, 17);
                // The shine effect is drawn over an artifact only when its active flag is set.
                // Inactive artifacts are shown in grey by loadArtifactImage.
                if (GameData.artifacts[artifactList.selectedIndex].active) {
                    ShineEffect.draw(g, imageX + 5, imageY + 5, artifactImage.getWidth() - 10, artifactImage.getHeight() - 10, 10, 0, 0);
                }
                byte gap = (byte) (GameCanvas.instance.screenHeight * 3 / 64);
                short labelX = (short) ((GameCanvas.instance.screenWidth - (ResourceUtil.fontWidth << 3)) / 2);
                short labelY = (short) (gap + middleTop);
                if (artifactLevelLabel != null && HudRenderer.digitImage1 != null && artifactHolderLabel != null) {
                    // An inactive artifact shows how it is obtained, chosen by the first
                    // artifactCosts column: 3, 4 and 1 each have their own label, and any other
                    // value falls back to a fourth. An artifact missing from the table gets an
                    // empty label.
                    if (!GameData.artifacts[artifactList.selectedIndex].active) {
                        short index = Artifact.findTableIndex(GameData.artifacts[artifactList.selectedIndex].artifactId);
                        String source;
                        if (index >= 0) {
                            short sourceType = Artifact.artifactCosts[index][0];
                            if (sourceType == 3) {
                                source = "\u5b9d\u7bb1\u83b7\u53d6";
                            } else if (sourceType == 4) {
                                source = "\u5267\u60c5\u83b7\u53d6";
                            } else if (sourceType == 1) {
                                source = "\u77ed\u4fe1\u8d2d\u4e70";
                            } else {
                                source = "\u94f6\u4e24\u8d2d\u4e70";
                            }
                        } else {
                            source = "";
                        }
                        ResourceUtil.drawOutlinedText(g, source, GameCanvas.instance.screenWidth - source.length() * HudRenderer.fontWidth >> 1, labelY, 0, 16777215, 20);
                        buffer.append(getKeyHint(0) + "\u83b7\u53d6\u8be5\u7075\u5b9d");
                    } else {
                        g.drawImage(artifactLevelLabel, labelX, labelY, 20);
                        short levelX = (short) (artifactLevelLabel.getWidth() + labelX + 2);
                        byte level = GameData.artifacts[artifactList.selectedIndex].level;
                        ResourceUtil.drawNumber(g, level, levelX, labelY, HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, 20);
                        short holderX = (short) (HudRenderer.digitCount(level) * HudRenderer.digitWidth1 + levelX + 3);
                        g.drawImage(artifactHolderLabel, holderX, labelY, 20);
                        // A slot that matches no role gives a negative index. The screen then
                        // prints the fallback holder text and offers the attach hint instead of
                        // the remove hint.
                        short holder = GameData.findRoleIndex(GameData.artifacts[artifactList.selectedIndex].slot);
                        String holderName;
                        if (holder >= 0) {
                            holderName = GameData.roleNames[holder];
                        } else {
                            holderName = null;
                        }
                        if (holderName != null) {
                            buffer.append(getKeyHint(0) + "\u5378\u4e0b\u8be5\u7075\u5b9d");
                        } else {
                            buffer.append(getKeyHint(0) + "\u7ed9\u4eba\u7269\u9644\u4e0a\u8be5\u7075\u5b9d");
                            holderName = "\u65e0";
                        }
                        ResourceUtil.drawOutlinedText(g, holderName, (short) (holderX + artifactHolderLabel.getWidth() + 2), labelY - 3, 0, 16777215, 20);
                    }
                }
                short dividerX = (short) (GameCanvas.instance.screenWidth / 12);
                short dividerY = (short) (artifactHolderLabel.getHeight() + labelY + GameCanvas.instance.screenHeight / 32);
                HudRenderer.drawLineBorder(g, dividerX, dividerY, GameCanvas.instance.screenWidth - (dividerX << 1));
                short panelY = (short) (GameCanvas.instance.screenHeight / 32 + dividerY);
                // The detail panel is filled once from the selected artifact and reused. Code that
                // changes the selection must set detailPanel to null so it is rebuilt for the new
                // artifact.
                if (detailPanel == null) {
                    detailPanel = new TextFlowPanel();
                    detailPanel.setPosition(x, panelY);
                    detailPanel.setSize(GameCanvas.instance.screenWidth - x * 2, middleHeight - GameCanvas.instance.screenHeight * 3 / 16);
                    GameData.artifacts[artifactList.selectedIndex].drawInfo(detailPanel);
                }
                detailPanel.paintContent(g, 0, 2);
                // Popup options are centred on the screen in a box four characters wide, with 5
                // pixels of padding above and below the rows.
                if (menuList != null) {
                    short boxW = (short) (HudRenderer.fontWidth * 4 + 4);
                    short boxH = (short) (menuList.length * ResourceUtil.fontHeight + 10);
                    drawTooltipBox(g, (short) (GameCanvas.instance.screenWidth - boxW >> 1), (short) (GameCanvas.instance.screenHeight - boxH >> 1), boxW, boxH);
                }
                drawBottomTiles(g);
            }
        } else if (subState == 23) {
            if (!GameCanvas.instance.messageBoxShown) {
                drawBottomTiles(g);
            }
            drawHeroHeader(g, heroes[artifactHero], x, top);
            if (artifactImages != null) {
                for (int i = 0; i < artifactImages.length; i++) {
                    if (artifactImages[i] != null) {
                        // Images are laid out from a start that centres two images of the first
                        // image's width with one gap between them. For example, screen 240,
                        // spacing 20 and width 60 give x = 50 for the first image and 50 + 80 =
                        // 130 for the second.
                        int spacing = layoutWidth / 12;
                        int imageY = (middleHeight - GameCanvas.instance.screenHeight / 32 - artifactImages[i].getHeight()) / 2;
                        Bitmap2 image = artifactImages[i];
                        int offset = (artifactImages[i].getWidth() + spacing) * i;
                        g.drawImage(image, (GameCanvas.instance.screenWidth - (spacing + (artifactImages[0].getWidth() << 1))) / 2 + offset, imageY + middleTop, 20);
                    }
                }
            } else {
                g.setColor(9308168);
                g.drawString("\u8be5\u4eba\u7269\u672a\u9644\u4efb\u4f55\u7075\u5b9d", GameCanvas.instance.screenWidth - ResourceUtil.fontWidth * 9 >> 1, GameCanvas.instance.screenHeight / 16 + middleTop, 20);
            }
            buffer.append(getKeyHint(0) + "\u7ed9\u5f53\u524d\u4eba\u7269\u9644\u4e0a\u8be5\u7075\u5b9d");
            // The switch-hero prompt is added only when there is more than one hero, matching
            // switchHero, which would otherwise have nothing to cycle.
            if (heroes.length > 1) {
                buffer.append(getKeyHint(1) + "\u5207\u6362\u4eba\u7269");
            }
        }
        drawText(g, buffer.toString(), bottomTop);
    }

    /**
     * Draws up to four animated corner brackets from the quarters of s_a6.png, around a box grown
     * by 4 pixels on every side. corners 1 draws top-left only, 2 adds top-right, 3 adds
     * bottom-left and 4 draws all four.
     */
    private static void drawCornerFrame(Graphics g, int x, int y, int w, int h, boolean packed, boolean shifted, int corners) {
        borderFrame = HudRenderer.loadImage(borderFrame, "/sys/s_a6.png");
        int pulse = 0;
        // On frames where frameCounter is a multiple of 7, each corner moves one pixel outwards,
        // giving a brief pulse.
        if (GameCanvas.instance.frameCounter % 7 == 0) {
            pulse = 1;
        }
        int halfW = borderFrame.getWidth() / 2;
        int halfH = borderFrame.getHeight() / 2;
        int frameX = x - 4;
        int frameY = y - 4;
        int frameW = w + 8;
        int frameH = h + 8;
        if (corners == 1 || corners == 2 || corners == 3 || corners == 4) {
            HudRenderer.drawRegion(g, borderFrame, 0, 0, halfW, halfH, 0, frameX - pulse, frameY - pulse, 20);
        }
        if (corners == 2 || corners == 3 || corners == 4) {
            HudRenderer.drawRegion(g, borderFrame, halfW, 0, halfW, halfH, 0, frameX + frameW + pulse, frameY - pulse, 24);
        }
        if (corners == 3 || corners == 4) {
            HudRenderer.drawRegion(g, borderFrame, 0, halfH, halfW, halfH, 0, frameX - pulse, frameY + frameH + pulse, 36);
        }
        if (corners == 4) {
            HudRenderer.drawRegion(g, borderFrame, halfW, halfH, halfW, halfH, 0, frameX + frameW + pulse, frameY + frameH + pulse, 40);
        }
    }

    /**
     * Advances and draws one counting gauge. While barCurrent is below barMax it adds 1 per call,
     * clamps at barMax, and draws the arrow raised in proportion. The number shown is barBase +
     * barCurrent. The level-up sprite plays at four-frame steps. barDone is set only when both the
     * count and the sprite have finished.
     */
    private static void drawBarGauge(Graphics g, Bitmap2 digits, int digitW, int digitH, int x, int y, int index) {
        if (digits != null && barBase != null && barMax != null && barCurrent != null && barDone != null) {
            // The width is taken from the final value's digit count, so the arrow and sprite stay
            // in place while the count grows. For example, base 120 and max 15 give 3 digits.
            int numberW = HudRenderer.digitCount(barBase[index] + barMax[index]) * digitW;
            boolean countDone;
            if (barCurrent[index] < barMax[index]) {
                short frame = GameCanvas.instance.frameCounter;
                if (0 == 0) {
                    barCurrent[index]++;
                    if (barCurrent[index] > barMax[index]) {
                        barCurrent[index] = barMax[index];
                    }
                }
                if (barFillImage != null) {
                    // Gauges 8 and 9 are the HP and MP maxima drawn by drawStatBar, where the
                    // arrow sits at the number's start. Other gauges put it 5 pixels after the
                    // number.
                    int arrowX = index == 8 || index == 9 ? 0 : numberW + 5;
                    // Arrow lift runs from 0 to 15 pixels. With barMax 30, a count of 15 gives 15
                    // * 15 / 30 = 7. The division happens only while barCurrent < barMax.
                    barArrowOffset[index] = (short) (barCurrent[index] * 15 / barMax[index]);
                    g.drawImage(barFillImage, arrowX + x, digitH / 2 + y - barArrowOffset[index], 20);
                }
                countDone = false;
            } else {
                countDone = true;
            }
            int baseValue = barBase[index];
            ResourceUtil.drawNumber(g, barCurrent[index] + baseValue, x, y, digits, digitW, digitH, 20);
            boolean effectDone;
            if (levelUpEffects[index] != null && levelUpEffects[index].visible) {
                levelUpEffects[index].setPosition(numberW / 2 + x, digitH / 2 + y);
                levelUpEffects[index].paint(g);
                // The sprite hides itself after drawing its last frame of the current animation.
                if (levelUpEffects[index].getFrame() == levelUpEffects[index].getFrameCount(levelUpEffects[index].getAnimation()) - 1) {
                    levelUpEffects[index].visible = false;
                }
                if (GameCanvas.instance.frameCounter % 4 == 0) {
                    levelUpEffects[index].nextFrame(false);
                }
                effectDone = false;
            } else {
                effectDone = true;
            }
            if (countDone && effectDone) {
                barDone[index] = true;
            }
        }
    }

    /**
     * Lays a menu out as one column filling the given box. The row count is height / rowHeight,
     * then rowHeight is stretched so the rows fill the height. For example, height 100 and
     * rowHeight 24 give 4 rows of 25. The menu is painted straight away.
     */
    private static void layoutList(Graphics g, PagedMenu menu, int x, int y, int width, int height) {
        menu.setOrigin(x, y);
        menu.setColumns(1);
        menu.setCellWidth(width - PagedMenu.cellSpacing - 4);
        menu.setRows(height / menu.rowHeight);
        if (menu.rows * menu.cols > menu.rows) {
            menu.rows /= menu.cols;
        }
        menu.setRowHeight(height / menu.rows);
        menu.setSize(width, height);
        menu.paint(g);
    }

    /**
     * Fits as many cellWidth columns as the inner width allows, then spreads the width evenly over
     * them. rowSpace is added before dividing because the last row needs no gap. For example, with
     * width 230, innerMargin 4, a 6 px scroll bar and cellWidth 72, the list gets (230-8-6)/72 = 3
     * columns of 72.
     */
    public static void drawListScaled(Graphics g, PagedMenu menu, int x, int y, int width, int height, int cellWidth) {
        menu.setOrigin(x, y);
        menu.setColumns((width - menu.innerMargin * 2 - PagedMenu.cellSpacing) / cellWidth);
        menu.setCellWidth((width - menu.innerMargin * 2 - PagedMenu.cellSpacing) / menu.cols);
        // rowSpace is added back because no gap follows the last row. For example, height 130,
        // innerMargin 4, rowSpace 2 and rowHeight 24 give (130 - 8 + 2) / 24 = 5 rows.
        menu.setRows((height - menu.innerMargin * 2 + PagedMenu.rowSpace) / menu.rowHeight);
        menu.setSize(menu.cellWidth * menu.cols + menu.innerMargin * 2 + PagedMenu.cellSpacing, menu.rowHeight * menu.rows + menu.innerMargin * 2);
        menu.paint(g);
    }

    /**
     * Draws the hero header shared by screens 2 to 6 and by subStates 12 and 13 of screen 5. It
     * shows the name and level, the portrait with its HP, MP and third bar or skill points, the
     * six-stat comparison when equipment is involved, and the blinking side arrows for switching
     * heroes.
     */
    private void drawHeroHeader(Graphics g, Combatant hero, int x, int y) {
        // The name image is loaded per hero from that hero's frame number. levelLabel must have
        // been loaded by load() for these screens, since it is used without a null check.
        if (screenState == 2 || screenState == 3 || screenState == 4 || screenState == 5 || screenState == 6) {
            nameImage = ResourceCache.loadImage("/sys/s_name" + hero.frame + ".png", 0);
            int nameX = layoutWidth / 4 + x;
            int nameY = GameCanvas.instance.screenHeight / 26 + y - 2;
            int level = hero.statValues[0];
            int levelX = GameCanvas.instance.screenWidth - nameX;
            if (nameImage != null) {
                g.drawImage(nameImage, nameX, nameY, 20);
            }
            ResourceUtil.drawNumber(g, level, levelX - levelLabel.getWidth(), nameY, HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, 24);
            g.drawImage(levelLabel, levelX, nameY, 24);
        }
        Cloud frame;
        // Screens 2 and 6, and screen 5 in subState 13, use the first portrait frame. Screen 3
        // uses the second. Other screens have no frame and therefore no portrait or bars.
        if (screenState != 2 && (screenState != 5 || subState != 13) && screenState != 6) {
            if (screenState == 3) {
                frame = portraitFrame2;
            } else {
                frame = null;
            }
        } else {
            frame = portraitFrame;
        }
        int portraitX = x + layoutWidth * 5 / 48;
        short frameW = 0;
        short frameH = 0;
        if (frame != null) {
            short[] bounds = frame.getLayerRects(0, 0);
            if (bounds != null) {
                frameW = bounds[2];
                frameH = bounds[3];
            }
            int barX = portraitX + frameW;
            // Centres the portrait frame vertically between the bottom of the name line and
            // middleTop. This uses nameImage's height, so the name image loaded above must exist.
            int portraitY = (middleTop - (layoutHeight / 32 + y + nameImage.getHeight()) - frameH) / 2 + y + layoutHeight / 32 + nameImage.getHeight();
            int barW = GameCanvas.instance.screenWidth - (portraitX << 1) - frameW + 10;
            drawStatBar(g, hero, barW, barX - 10, portraitY + 11, HudRenderer.digitImage2, HudRenderer.digitImage2, HudRenderer.digitWidth2, HudRenderer.digitHeight2, 1, true);
            drawStatBar(g, hero, barW, barX - 10, portraitY + 11 + 8 + 9, HudRenderer.digitImage3, HudRenderer.digitImage3, HudRenderer.digitWidth3, HudRenderer.digitHeight3, 2, true);
            // The third bar (type 3) is drawn for screens 2 and 6 and for subState 13. Screen 3
            // shows the hero's unspent points (statValues[28]) there instead.
            if (screenState != 2 && subState != 13 && screenState != 6) {
                if (screenState == 3 && skillPointLabel != null) {
                    int labelX = layoutWidth / 2 + x;
                    int labelY = middleTop - (layoutHeight << 1) / 32;
                    g.drawImage(skillPointLabel, labelX, labelY, 20);
                    ResourceUtil.drawNumber(g, heroes[heroIndex].statValues[28], labelX + skillPointLabel.getWidth() + 2, labelY, HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, 20);
                }
            } else {
                drawStatBar(g, hero, barW, barX - 10, portraitY + 11 + 18 + 16, HudRenderer.digitImage4, HudRenderer.digitImage4, HudRenderer.digitWidth4, HudRenderer.digitHeight4, 3, true);
            }
            if (frame != null) {
                frame.setPosition(portraitX, portraitY);
                faceImage = ResourceCache.loadImage("/face/sys" + hero.frame + ".jpg", 0);
                if (faceImage != null) {
                    g.drawImage(faceImage, portraitX + 2, portraitY + 2, 20);
                }
                frame.paint(g);
                // The frame animation advances every third frame, slower than the dock selector,
                // which advances every second frame.
                if (GameCanvas.instance.frameCounter % 3 == 0) {
                    frame.nextFrame(true);
                }
            }
        }
        // Equipment screen 4 and equipment target selection (screen 5, subState 12) show the
        // before-and-after stat table under the header.
        if (screenState == 4 || screenState == 5 && subState == 12) {
            drawStatComparison(g, hero, layoutWidth * 3 / 24 + x, layoutHeight * 5 / 32);
        }
        if (sideArrows != null) {
            Bitmap2 leftArrow = sideArrows;
            int leftW = sideArrows.getWidth() / 2;
            int leftH = sideArrows.getHeight();
            // blinkPhase pushes both arrows outwards by the same amount, so they move apart and
            // back together in step.
            int leftX = margin + 20 - GameCanvas.instance.blinkPhase;
            int leftY = (topHeight - topMargin) / 2;
            HudRenderer.drawRegion(g, leftArrow, 0, 0, leftW, leftH, 0, leftX, topMargin + leftY, 24);
            Bitmap2 rightArrow = sideArrows;
            int rightSrcX = sideArrows.getWidth() / 2;
            int rightW = sideArrows.getWidth() / 2;
            int rightH = sideArrows.getHeight();
            int rightBase = GameCanvas.instance.screenWidth - margin - 20;
            int rightX = GameCanvas.instance.blinkPhase + rightBase;
            int rightY = (topHeight - topMargin) / 2;
            HudRenderer.drawRegion(g, rightArrow, rightSrcX, 0, rightW, rightH, 0, rightX, topMargin + rightY, 20);
        }
    }

    /**
     * Paints screenState 4. subState 3 focuses the equipped list and 5 focuses the bag list, both
     * drawn side by side. subState 4 shows the detail of the equipped item in slotIndex, and 6
     * shows the detail of the selected bag item. Any exception is printed and the rest of this
     * frame's drawing is skipped.
     */
    private void drawEquipInfo(Graphics g, Combatant hero, int x, int top, int middleTop, int bottomTop, int middleHeight) {
        try {
            drawHeroHeader(g, hero, x, top);
            short listX = (short) x;
            short listW = (short) ((GameCanvas.instance.screenWidth >> 1) - listX);
            short tabY = (short) (middleTop + 2);
            short listH = (short) (middleHeight - equipTabFrame.getHeight() - layoutHeight / 20);
            byte panelX = (byte) (layoutWidth / 16 + listX);
            short panelY = (short) (GameCanvas.instance.screenHeight / 32 + middleTop);
            short panelW = (short) (GameCanvas.instance.screenWidth - (panelX << 1) - PagedMenu.cellSpacing);
            short panelH = (short) (middleHeight - GameCanvas.instance.screenHeight / 16);
            StringBuffer buffer = new StringBuffer();
            // In the detail subStates (4 and 6) the lists are not drawn, and the detail panel
            // covers the middle band.
            if (subState != 3 && subState != 5) {
                if (subState == 4) {
                    drawBottomTiles(g);
                    // Built once while detailPanel is null. Code leaving subState 4 must clear
                    // detailPanel before a different item's detail is wanted.
                    if (hero.effects[slotIndex] != null && detailPanel == null) {
                        detailPanel = new TextFlowPanel();
                        detailPanel.setPosition(panelX, panelY);
                        detailPanel.setSize(panelW, panelH);
                        hero.effects[slotIndex].render(detailPanel, 0);
                        detailPanel.paginate();
                    }
                    detailPanel.paint(g, 2);
                }
            } else {
                if (!GameCanvas.instance.messageBoxShown) {
                    drawBottomTiles(g);
                }
                // Swaps the highlighted tab labels: subState 3 uses label frames 0 and 3, and
                // subState 5 uses 1 and 2. The frames showing the active list's label sit on the
                // side that list is drawn on.
                byte leftTab = (byte) (subState == 3 ? 0 : 1);
                byte rightTab = (byte) (subState == 3 ? 3 : 2);
                byte tabW = (byte) (equipTabLabels.getWidth() >> 1);
                byte tabH = (byte) (equipTabLabels.getHeight() >> 1);
                g.drawImage(equipTabFrame, listX, tabY + 2, 20);
                HudRenderer.drawRegion(g, equipTabFrame, 0, 0, equipTabFrame.getWidth(), equipTabFrame.getHeight(), 3, GameCanvas.instance.screenWidth - listX, tabY + 2, 24);
                // The tab icons are the dock icon of the current screen and the dock icon after it
                // (screenState - 2 and - 1, frames 2 and 3 when screenState is 4).
                ResourceUtil.drawTile(g, slotIcon, slotIcon.getWidth() / 8, slotIcon.getHeight(), screenState - 2, listX, tabY, 20, 0);
                ResourceUtil.drawTile(g, slotIcon, slotIcon.getWidth() / 8, slotIcon.getHeight(), screenState - 1, GameCanvas.instance.screenWidth - listX, tabY, 24, 0);
                ResourceUtil.drawTile(g, equipTabLabels, tabW, tabH, leftTab, slotIcon.getWidth() / 8 + listX + 3, tabY + 8, 20, 0);
                ResourceUtil.drawTile(g, equipTabLabels, tabW, tabH, rightTab, GameCanvas.instance.screenWidth - listX - slotIcon.getWidth() / 8 - 3, tabY + 8, 24, 0);
                layoutList(g, equippedList, listX, tabY + 25, listW, listH);
                short bagX = (short) ((GameCanvas.instance.screenWidth + listX) / 2 - 3);
                short bagY = (short) (equipTabFrame.getHeight() + tabY);
                // Only the bag list for the current slot is shown, so this needs buildBagList to
                // have run for slotIndex.
                layoutList(g, bagLists[slotIndex], bagX, bagY, listW, listH);
                if (subState == 3) {
                    // The hints are left out while a message box or popup is open, because those
                    // take the confirm key.
                    if (!GameCanvas.instance.messageBoxShown && menuList == null) {
                        if (heroes.length > 1) {
                            buffer.append(getKeyHint(1) + "\u5207\u6362\u4eba\u7269");
                        }
                        buffer.append(getKeyHint(0) + "\u64cd\u4f5c\u88c5\u5907");
                    }
                } else if (GameData.equipSlots != null && GameData.equipSlots[slotIndex] != null) {
                    buffer.append(GameData.equipSlotNames[slotIndex] + "\u6570\u91cf\uff1a").append(GameData.equipSlots[slotIndex].length);
                    buffer.append(" ; \u88c5\u5907\u5305\u88f9\u5bb9\u91cf\uff1a").append(GameData.equipBagCapacity);
                }
            }
            if (subState == 6) {
                drawBottomTiles(g);
                // Finds the bag entry whose uid matches the selected row, then renders that
                // entry's detail.
                if (bagLists[slotIndex].getItemCount() > 0) {
                    short uid = bagLists[slotIndex].getSelectedValue();
                    int index = 0;
                    while (true) {
                        if (GameData.equipSlots == null || GameData.equipSlots[slotIndex] == null || index >= GameData.equipSlots[slotIndex].length) {
                            index = -1;
                            break;
                        }
                        if (GameData.equipSlots[slotIndex][index].uid == uid) {
                            break;
                        }
                        index++;
                    }
                    if (detailPanel == null) {
                        detailPanel = new TextFlowPanel();
                        detailPanel.setPosition(panelX, panelY);
                        detailPanel.setSize(panelW, panelH);
                        GameData.equipSlots[slotIndex][index].render(detailPanel, 0);
                        detailPanel.paginate();
                    }
                    detailPanel.paint(g, 2);
                }
            }
            drawText(g, buffer.toString(), bottomTop);
            if (menuList != null) {
                int boxW = HudRenderer.fontWidth * 4 + 4;
                int boxH = menuList.length * ResourceUtil.fontHeight + 10;
                // Popup centred across the screen and vertically over the list area.
                drawTooltipBox(g, (GameCanvas.instance.screenWidth - boxW) / 2, (listH - boxH) / 2 + middleTop, boxW, boxH);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints screenState 10 for heroes that have buffs. It draws the map, the point count
     * (statValues[27]), a dot on every node the hero does not yet meet the requirements for, and a
     * border at the cursor node. subState 24 writes a one-line status for the node under the
     * cursor. subState 25 opens a scrolling detail box for that node.
     */
    private void drawSkillPanel(Graphics g, Combatant hero, int x, int top, int middleTop, int bottomTop, int topHeight, int middleHeight, int bottomHeight) {
        if (hero.buffs != null) {
            short mapX = (short) ((GameCanvas.instance.screenWidth - meridianMap.getWidth()) / 2);
            short mapY = (short) ((middleHeight - meridianMap.getHeight()) / 2 + middleTop);
            if (meridianMap != null) {
                g.drawImage(meridianMap, mapX, mapY, 20);
                drawBottomTiles(g);
            }
            g.drawImage(meridianPointLabel, GameCanvas.instance.screenWidth / 18 + mapX, (topHeight - meridianPointLabel.getHeight()) / 2 + top, 20);
            ResourceUtil.drawNumber(g, heroes[heroIndex].statValues[27], GameCanvas.instance.screenWidth / 18 + mapX + meridianPointLabel.getWidth() + 3, (topHeight - meridianPointLabel.getHeight()) / 2 + top, HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, 20);
            if (meridianDot != null) {
                // A dot is drawn only for nodes that fail meetsRequirements and have an end
                // position.
                for (byte i = 0; i < hero.buffs.length; i++) {
                    short[] pos = NadiNode.getEndPos(hero.buffs[i].id);
                    if (pos != null && !hero.buffs[i].meetsRequirements(hero)) {
                        g.drawImage(meridianDot, pos[0] + mapX, pos[1] + mapY, 20);
                    }
                }
            }
            short[] cursor = NadiNode.getStartPos(meridianCursor);
            // The cursor border is the dot width plus four cell gaps wide, so it can take in a
            // node label next to the dot.
            short cursorW = (short) (meridianDot.getWidth() + (GameData.cellGap << 2));
            short cursorH = (short) meridianDot.getHeight();
            if (cursor != null) {
                drawPanelBorder(g, cursor[0] + mapX, cursor[1] + 2 + mapY, cursorW, cursorH);
            }
            byte index = NadiNode.indexOfNode(hero, meridianCursor);
            if (index >= 0) {
                StringBuffer buffer = new StringBuffer();
                // subState 24 lists the node name, then either its level (plus the top-level text
                // when the unlock flag is set and the threshold is reached) or the not-yet-opened
                // text.
                if (subState == 24) {
                    buffer.append(hero.buffs[index].name).append("\uff0c");
                    if (hero.buffs[index].meetsRequirements(hero)) {
                        buffer.append(hero.buffs[index].level).append("\u7ea7\uff0c");
                        if (SmsShop.unlockedF && hero.buffs[index].isThresholdReached()) {
                            buffer.append("\u8fbe\u5230\u9876\u7ea7\uff0c");
                        }
                    } else {
                        buffer.append("\u5c1a\u672a\u6253\u901a\uff0c");
                    }
                    buffer.append(getKeyHint(0) + "\u67e5\u770b\u76f8\u5173\u4fe1\u606f");
                } else if (subState == 25) {
                    // The detail box is half the inner width plus 5 and fills the height left
                    // between the middle band's top and the bottom band. It is centred on the
                    // screen.
                    int boxW = (GameCanvas.instance.screenWidth - x * 2) / 2 + 5;
                    int boxH = GameCanvas.instance.screenHeight - middleTop - bottomHeight;
                    int boxX = (GameCanvas.instance.screenWidth - boxW) / 2;
                    int boxY = (GameCanvas.instance.screenHeight - boxH) / 2;
                    drawOutlinedBox(g, boxX, boxY, boxW, boxH);
                    int textX = boxX + ResourceUtil.fontWidth;
                    // Text starts 30 percent below the box top, measured from the screen top. For
                    // example, boxY 50 gives textY 65. panelHeight mirrors that margin at the
                    // bottom.
                    int textY = boxY * 13 / 10;
                    int textW = GameCanvas.instance.screenWidth - textX * 2;
                    panelHeight = GameCanvas.instance.screenHeight - textY * 2;
                    g.setClip(0, textY, GameCanvas.instance.screenWidth, panelHeight);
                    // The offset is applied only if the text measured on the previous frame was
                    // taller than the window. The draw call returns the new height, which decides
                    // whether to undo the shift and draw the scroll bar.
                    if (scrollContentHeight > panelHeight) {
                        g.translate(0, scrollOffset);
                    }
                    if ((scrollContentHeight = hero.buffs[index].draw(g, hero, textX, textY, textW)) > panelHeight) {
                        g.translate(0, -scrollOffset);
                        // Scroll bar arguments are percentages. With panel 100, content 250 and
                        // offset -75, the thumb is 100 * 100 / 250 = 40 and its position is 75 *
                        // 100 / 150 = 50.
                        HudRenderer.drawPanel(g, boxX + boxW - 12, textY, panelHeight - 10, PagedMenu.scrollTrack, PagedMenu.scrollThumb, panelHeight * 100 / scrollContentHeight, Math.abs(scrollOffset) * 100 / (scrollContentHeight - panelHeight), 3);
                    }
                    g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                    buffer.append(hero.buffs[index].name).append("\uff0c");
                    if (hero.buffs[index].meetsRequirements(hero)) {
                        buffer.append(hero.buffs[index].level).append("\u7ea7");
                        // The upgrade prompt appears only when the node has a positive cost.
                        if (hero.buffs[index].cost > 0) {
                            buffer.append("\uff0c" + getKeyHint(0) + "\u63d0\u5347\u5347\u7ea7\u3002");
                        }
                    } else {
                        buffer.append("\u5c1a\u672a\u6253\u901a\u3002");
                    }
                }
                drawText(g, buffer.toString(), bottomTop);
            }
        }
    }

    /**
     * Draws a seven-pixel bar: type 1 is HP, 2 is MP, 3 is the stat at statValues[1] against
     * statValues[2], and 0 is an empty frame. The fill is value * (width - 4) / max. For example,
     * 50 of 200 HP at width 84 gives 20. The numbers go above the bar when showNumbers is set. The
     * max must be non-zero, since it is a divisor.
     */
    public static void drawStatBar(Graphics g, Combatant hero, int width, int x, int y, Bitmap2 maxDigits, Bitmap2 valueDigits, int digitW, int digitH, int type, boolean showNumbers) {
        int fill = 0;
        if (type == 1) {
            fill = (short) (hero.statValues[3] * (width - 4) / hero.totalMaxHpA());
        } else if (type == 2) {
            fill = (short) (hero.statValues[5] * (width - 4) / hero.totalMaxMpA());
        } else if (type == 3) {
            fill = (short) (hero.statValues[1] * (width - 4) / hero.statValues[2]);
        }
        // A small positive value that rounds down to zero still gets a one-pixel sliver, so a
        // nearly empty bar does not look empty.
        if (fill == 0) {
            if (type == 1 && hero.statValues[3] > 0) {
                fill = 1;
            } else if (type == 2 && hero.statValues[5] > 0) {
                fill = 1;
            } else if (type == 3 && hero.statValues[1] > 0) {
                fill = 1;
            }
        }
        g.setColor(689585);
        g.drawRect(x, y, width, 7);
        g.setColor(3155275);
        g.drawRect(x + 1, y + 1, width - 2, 5);
        g.setColor(2114704);
        g.fillRect(x + 2, y + 2, width - 3, 4);
        g.setColor(551822);
        g.drawLine(x, y, x + width, y);
        // Type 0 stops after the frame. Other types repaint the track and then add the coloured
        // fill.
        if (type != 0) {
            g.setColor(3092273);
            g.fillRect(x + 2, y + 2, width - 3, 4);
            if (fill > 0 && type == 1) {
                // The blink starts below half of the maximum HP. With a maximum of 200, 99 HP
                // blinks and 100 does not.
                if (hero.statValues[3] < hero.totalMaxHpA() / 2) {
                    // low health blinks between two colours
                    if (flashPhase == 0) {
                        g.setColor(14287365);
                    } else {
                        g.setColor(16776960);
                    }
                    // The timer advances once per HP bar drawn below half health. After 11 calls
                    // the phase flips.
                    if (flashTimer < 10) {
                        flashTimer++;
                    } else {
                        flashTimer = 0;
                        if (++flashPhase >= 2) {
                            flashPhase = 0;
                        }
                    }
                } else {
                    g.setColor(13120016);
                }
                g.fillRect(x + 2, y + 2, fill + 1, 4);
            }
            if (fill > 0 && type == 2) {
                g.setColor(360153);
                g.fillRect(x + 2, y + 2, fill + 1, 4);
            }
            if (fill > 0 && type == 3) {
                g.setColor(6735362);
                fill++;
                g.fillRect(x + 2, y + 2, fill, 4);
            }
            if (showNumbers) {
                int numberY = y - 7;
                int numberX;
                // In menu sub-scene 2 the numbers start 30 pixels into the bar. Elsewhere they
                // centre on it.
                if (GameCanvas.instance.menuView.sceneSubState == 2) {
                    numberX = x + 30;
                } else {
                    numberX = width / 2 + x;
                }
                // On screens 128 pixels wide only the current value is drawn, right-aligned to the
                // bar's end. Wider screens show current, separator (frame 11 of a 14-frame strip)
                // and maximum, split around numberX.
                if (GameCanvas.instance.screenWidth != 128) {
                    ResourceUtil.drawTile(g, valueDigits, valueDigits.getWidth() / 14, valueDigits.getHeight(), 11, numberX + 2, numberY, 24, 0);
                }
                if (GameCanvas.instance.screenWidth != 128) {
                    if (type == 1) {
                        ResourceUtil.drawNumber(g, hero.statValues[3], numberX - 2, numberY, valueDigits, digitW, digitH, 24);
                        // In gauge mode the maxima count up through gauge slots 8 (HP) and 9 (MP),
                        // which is where the bar arrays must be filled.
                        if (!useAltBar) {
                            ResourceUtil.drawNumber(g, hero.totalMaxHpA(), numberX + 2, numberY, maxDigits, digitW, digitH, 20);
                        } else {
                            drawBarGauge(g, maxDigits, digitW, digitH, numberX + 2, numberY, 8);
                        }
                    } else if (type == 2) {
                        ResourceUtil.drawNumber(g, hero.statValues[5], numberX - 2, numberY, valueDigits, digitW, digitH, 24);
                        if (!useAltBar) {
                            ResourceUtil.drawNumber(g, hero.totalMaxMpA(), numberX + 2, numberY, maxDigits, digitW, digitH, 20);
                        } else {
                            drawBarGauge(g, maxDigits, digitW, digitH, numberX + 2, numberY, 9);
                        }
                    } else if (type == 3) {
                        ResourceUtil.drawNumber(g, hero.statValues[1], numberX - 2, numberY, valueDigits, digitW, digitH, 24);
                        ResourceUtil.drawNumber(g, hero.statValues[2], numberX + 2, numberY, maxDigits, digitW, digitH, 20);
                    }
                } else if (type == 1) {
                    ResourceUtil.drawNumber(g, hero.statValues[3], x + width, numberY, valueDigits, digitW, digitH, 24);
                } else if (type == 2) {
                    ResourceUtil.drawNumber(g, hero.statValues[5], x + width, numberY, valueDigits, digitW, digitH, 24);
                } else if (type == 3) {
                    ResourceUtil.drawNumber(g, hero.statValues[1], x + width, numberY, valueDigits, digitW, digitH, 24);
                }
            }
        }
    }

    /**
     * Centres one line of hint text vertically in the space from top to the screen bottom. The box
     * is three quarters of the screen wide. For example, screen 320, top 290 and fontHeight 12
     * give y = (320 - 290 - 12) / 2 + 290 = 299. Empty text draws nothing.
     */
    public static void drawText(Graphics g, String text, int top) {
        if (!"".equals(text)) {
            int textX = GameCanvas.instance.screenWidth / 8;
            short lineHeight = ResourceUtil.fontHeight;
            HudRenderer.drawTextLine(g, text, textX, (GameCanvas.instance.screenHeight - top - lineHeight) / 2 + top, GameCanvas.instance.screenWidth - textX * 2, lineHeight, 8, 1, 3618615);
        }
    }

    /**
     * Moves scrollOffset by one step, which is the font height capped at 16. Key 1 scrolls up,
     * stopping at 0. Key 6 scrolls down, stopping at -(content - panel). Any other key, or text
     * that fits its window, leaves the offset unchanged. The next paint applies the result.
     */
    public static void scroll(int key) {
        byte step;
        if (ResourceUtil.fontHeight < 16) {
            step = (byte) ResourceUtil.fontHeight;
        } else {
            step = 16;
        }
        if (key == 1) {
            if (scrollContentHeight > panelHeight && (scrollOffset = step + scrollOffset) > 0) {
                scrollOffset = 0;
            }
        } else if (key == 6 && scrollContentHeight > panelHeight && (scrollOffset -= step) < -(scrollContentHeight - panelHeight)) {
            scrollOffset = -(scrollContentHeight - panelHeight);
        }
    }

    /**
     * Tiled fill with three outlines: one inside at +1, one on the edge and one outside at -1. The
     * box therefore covers one pixel beyond width and height on every side.
     */
    public static void drawOutlinedBox(Graphics g, int x, int y, int width, int height) {
        HudRenderer.fillTiledImage(g, x, y, width, height, 0, null, "/sys/s_bg1.png");
        g.setColor(16774048);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(15004918);
        g.drawRect(x, y, width, height);
        g.setColor(19790);
        g.drawRect(x - 1, y - 1, width + 2, height + 2);
    }

    /**
     * Shows six stats in two columns of three, as icon rows from the six-row statIcons strip with
     * the hero's current totals. Beside each it can show a signed change. The change is the new
     * item's bonus minus the bonus of the item the hero wears in that slot, and zero changes are
     * left out.
     */
    private void drawStatComparison(Graphics g, Combatant hero, int x, int y) {
        if (statIcons != null) {
            int columnW = layoutWidth / 12 + 70;
            int rowH = GameCanvas.instance.screenHeight / 15;
            // Row height is a fifteenth of the screen, capped at 21. A 320-pixel screen gives 21,
            // and 240 gives 16.
            if (rowH > 21) {
                rowH = 21;
            }
            HudRenderer.drawRegion(g, statIcons, 0, 0, statIconWidth, statIconHeight, 0, x, y, 20);
            HudRenderer.drawRegion(g, statIcons, 0, statIconHeight, statIconWidth, statIconHeight, 0, x, y + rowH, 20);
            HudRenderer.drawRegion(g, statIcons, 0, statIconHeight << 1, statIconWidth, statIconHeight, 0, x, y + (rowH << 1), 20);
            HudRenderer.drawRegion(g, statIcons, 0, statIconHeight * 3, statIconWidth, statIconHeight, 0, x + columnW, y, 20);
            HudRenderer.drawRegion(g, statIcons, 0, statIconHeight << 2, statIconWidth, statIconHeight, 0, x + columnW, y + rowH, 20);
            HudRenderer.drawRegion(g, statIcons, 0, statIconHeight * 5, statIconWidth, statIconHeight, 0, x + columnW, y + (rowH << 1), 20);
            int valueX = statIconWidth + x + 12;
            int valueY = y + 3;
            ResourceUtil.drawNumber(g, hero.totalMaxHpA(), valueX, valueY, HudRenderer.digitImage2, HudRenderer.digitWidth2, HudRenderer.digitHeight2, 20);
            ResourceUtil.drawNumber(g, hero.totalMaxMpA(), valueX, valueY + rowH, HudRenderer.digitImage3, HudRenderer.digitWidth3, HudRenderer.digitHeight3, 20);
            ResourceUtil.drawNumber(g, hero.totalPowerA(), valueX, valueY + (rowH << 1), HudRenderer.digitImage2, HudRenderer.digitWidth2, HudRenderer.digitHeight2, 20);
            ResourceUtil.drawNumber(g, hero.totalDefenseA(), valueX + columnW, valueY, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 20);
            ResourceUtil.drawNumber(g, hero.totalAgilityA(), valueX + columnW, valueY + rowH, HudRenderer.digitImage4, HudRenderer.digitWidth4, HudRenderer.digitHeight4, 20);
            ResourceUtil.drawNumber(g, hero.totalCritA(), valueX + columnW, valueY + (rowH << 1), HudRenderer.digitImage4, HudRenderer.digitWidth4, HudRenderer.digitHeight4, 20);
            short oldHp = 0;
            short oldMp = 0;
            short oldAttack = 0;
            short oldDefense = 0;
            short oldHit = 0;
            short oldDodge = 0;
            short newHp = 0;
            short newMp = 0;
            short newAttack = 0;
            short newDefense = 0;
            short newHit = 0;
            short newDodge = 0;
            // In the equipped list (subState 3), when the popup's highlighted option is one of two
            // fixed labels, the old values are the worn item's and the new values stay 0. The
            // table then previews only the loss.
            if (subState == 3) {
                if (menuList != null && (menuList[selectedLineIndex].equals("\u8131\u4e0b") || menuList[selectedLineIndex].equals("\u4e22\u5f03"))) {
                    if (hero.effects[slotIndex] != null) {
                        oldHp = (short) hero.effects[slotIndex].getHpTotal();
                        oldMp = (short) hero.effects[slotIndex].getMpTotal();
                        oldAttack = (short) hero.effects[slotIndex].getAttackTotal();
                        oldDefense = (short) hero.effects[slotIndex].getDefenseTotal();
                        oldHit = hero.effects[slotIndex].getSpeedTotal();
                        oldDodge = hero.effects[slotIndex].getLuckTotal();
                    }
                }
            } else if (subState == 5) {
                if (menuList == null || menuList != null && menuList[selectedLineIndex].equals("\u7a7f\u4e0a")) {
                    short uid = bagLists[slotIndex].getSelectedValue();
                    if (GameData.equipSlots != null && GameData.equipSlots[slotIndex] != null) {
                        int index = 0;
                        while (index < GameData.equipSlots[slotIndex].length && GameData.equipSlots[slotIndex][index].uid != uid) {
                            index++;
                        }
                        if (index >= GameData.equipSlots[slotIndex].length) {
                            index = -1;
                        }
                        if (index >= 0 && GameData.equipSlots[slotIndex][index] != null) {
                            if (hero.effects[slotIndex] != null) {
                                oldHp = (short) hero.effects[slotIndex].getHpTotal();
                                oldMp = (short) hero.effects[slotIndex].getMpTotal();
                                oldAttack = (short) hero.effects[slotIndex].getAttackTotal();
                                oldDefense = (short) hero.effects[slotIndex].getDefenseTotal();
                                oldHit = hero.effects[slotIndex].getSpeedTotal();
                                oldDodge = hero.effects[slotIndex].getLuckTotal();
                            }
                            EquipItem item = GameData.equipSlots[slotIndex][index];
                            newHp = (short) item.getHpTotal();
                            newMp = (short) item.getMpTotal();
                            newAttack = (short) item.getAttackTotal();
                            newDefense = (short) item.getDefenseTotal();
                            newHit = item.getSpeedTotal();
                            newDodge = item.getLuckTotal();
                        }
                    }
                }
            } else if (subState == 12 && equipList != null) {
                EquipItem item = GameData.findEquipByUid(equipList.getSelectedValue());
                if (item != null) {
                    byte slot = (byte) (item.getTier() - 1);
                    if (slot >= 0 && hero.effects[slot] != null) {
                        oldHp = (short) hero.effects[slot].getHpTotal();
                        oldMp = (short) hero.effects[slot].getMpTotal();
                        oldAttack = (short) hero.effects[slot].getAttackTotal();
                        oldDefense = (short) hero.effects[slot].getDefenseTotal();
                        oldHit = hero.effects[slot].getSpeedTotal();
                        oldDodge = hero.effects[slot].getLuckTotal();
                    }
                    newHp = (short) item.getHpTotal();
                    newMp = (short) item.getMpTotal();
                    newAttack = (short) item.getAttackTotal();
                    newDefense = (short) item.getDefenseTotal();
                    newHit = item.getSpeedTotal();
                    newDodge = item.getLuckTotal();
                }
            }
            // Each change is the new value minus the old. For example, swapping a +12 attack item
            // for a +20 one shows +8, drawn as a plus tile (frame 13) followed by 8 six pixels
            // further right. A negative change goes through drawNumber with no plus tile.
            short hpDelta = (short) (newHp - oldHp);
            short mpDelta = (short) (newMp - oldMp);
            short attackDelta = (short) (newAttack - oldAttack);
            short defenseDelta = (short) (newDefense - oldDefense);
            short hitDelta = (short) (newHit - oldHit);
            short dodgeDelta = (short) (newDodge - oldDodge);
            int deltaX = statIconWidth + x + 12 + 20 + 2;
            if (HudRenderer.digitImage5 != null) {
                int deltaY = valueY - HudRenderer.digitHeight5;
                if (hpDelta != 0) {
                    if (hpDelta > 0) {
                        ResourceUtil.drawTile(g, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 13, deltaX, deltaY, 20, 0);
                        ResourceUtil.drawNumber(g, hpDelta, deltaX + 6, deltaY, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 20);
                    } else {
                        ResourceUtil.drawNumber(g, hpDelta, deltaX, deltaY, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 20);
                    }
                }
                if (mpDelta != 0) {
                    if (mpDelta > 0) {
                        ResourceUtil.drawTile(g, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 13, deltaX, deltaY + rowH, 20, 0);
                        ResourceUtil.drawNumber(g, mpDelta, deltaX + 6, deltaY + rowH, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 20);
                    } else {
                        ResourceUtil.drawNumber(g, mpDelta, deltaX, deltaY + rowH, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 20);
                    }
                }
                if (attackDelta != 0) {
                    if (attackDelta > 0) {
                        ResourceUtil.drawTile(g, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 13, deltaX, deltaY + (rowH << 1), 20, 0);
                        ResourceUtil.drawNumber(g, attackDelta, deltaX + 6, deltaY + (rowH << 1), HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 20);
                    } else {
                        ResourceUtil.drawNumber(g, attackDelta, deltaX, deltaY + (rowH << 1), HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 20);
                    }
                }
                if (defenseDelta != 0) {
                    if (defenseDelta > 0) {
                        ResourceUtil.drawTile(g, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 13, deltaX + columnW, deltaY, 20, 0);
                        ResourceUtil.drawNumber(g, defenseDelta, deltaX + columnW + 6, deltaY, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 20);
                    } else {
                        ResourceUtil.drawNumber(g, defenseDelta, deltaX + columnW, deltaY, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 20);
                    }
                }
                if (hitDelta != 0) {
                    if (hitDelta > 0) {
                        ResourceUtil.drawTile(g, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 13, deltaX + columnW, deltaY + rowH, 20, 0);
                        ResourceUtil.drawNumber(g, hitDelta, deltaX + columnW + 6, deltaY + rowH, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 20);
                    } else {
                        ResourceUtil.drawNumber(g, hitDelta, deltaX + columnW, deltaY + rowH, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 20);
                    }
                }
                if (dodgeDelta != 0) {
                    if (dodgeDelta > 0) {
                        ResourceUtil.drawTile(g, HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 13, deltaX + columnW, deltaY + (rowH << 1), 20, 0);
                        ResourceUtil.drawNumber(g, dodgeDelta, deltaX + columnW + 6, deltaY + (rowH << 1), HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 20);
                    } else {
                        ResourceUtil.drawNumber(g, dodgeDelta, deltaX + columnW, deltaY + (rowH << 1), HudRenderer.digitImage5, HudRenderer.digitWidth5, HudRenderer.digitHeight5, 20);
                    }
                }
            }
        }
    }

    public static void resetState() {
        screenState = 1;
    }

    /**
     * Key 42 ('*') moves to the previous hero and 35 ('#') to the next, wrapping at both ends.
     * With three heroes, '*' at index 0 goes to 2 and '#' at index 2 goes to 0.
     */
    public static void switchHero(int key) {
        if (key == 42) {
            if (heroIndex > 0) {
                heroIndex--;
            } else {
                heroIndex = (byte) (heroes.length - 1);
            }
        } else if (key == 35) {
            if (heroIndex < heroes.length - 1) {
                heroIndex++;
            } else {
                heroIndex = 0;
            }
        }
    }

    public static void drawBottomTiles(Graphics g) {
        HudRenderer.drawArrows(g, (byte) 3, 0, GameCanvas.instance.screenHeight, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
    }

    /**
     * Draws the popup rows, fontHeight apart, starting 5 pixels below the box top and centred on
     * the box (anchor 17). The row at selectedLineIndex uses outlined highlight text. Callers size
     * the box as rows * fontHeight + 10 to leave 5 pixels above and below.
     */
    private static void drawTooltipBox(Graphics g, int x, int y, int width, int height) {
        if (menuList != null) {
            drawOutlinedBox(g, x, y, width, height);
            int lineY = y + 5;
            for (byte i = 0; i < menuList.length; i++) {
                if (i == selectedLineIndex) {
                    ResourceUtil.drawOutlinedText(g, menuList[i], x + width / 2, lineY + ResourceUtil.fontHeight * i, 16769628, 15626775, 17);
                } else {
                    g.setColor(3618615);
                    g.drawString(menuList[i], width / 2 + x, ResourceUtil.fontHeight * i + lineY, 17);
                }
            }
        }
    }

    public static void resetSelection() {
        selectedLineIndex = 0;
        menuList = null;
    }

    /**
     * Loads everything screenState needs, then sets its starting subState. isLoaded is false
     * throughout and becomes true only at the end, so paint skips frames drawn while loading. A
     * caught exception leaves it false. The five digit strips are loaded for every screen.
     */
    public final void load() {
        try {
            isLoaded = false;
            // With direct loading set, the resource cache is emptied before and after loading, so
            // only images kept in fields survive.
            if (GameSettings.useDirectLoad) {
                ResourceCache.clear();
            }
            if (GameSettings.moreSleep) {
                try {
                    System.gc();
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            HudRenderer.loadDigitImages(1);
            HudRenderer.loadDigitImages(2);
            HudRenderer.loadDigitImages(3);
            HudRenderer.loadDigitImages(4);
            HudRenderer.loadDigitImages(5);
            if (screenState == 1) {
                slotIcon = HudRenderer.loadImage(slotIcon, "/sys/s_d1.png");
                goldIcon = HudRenderer.loadImage(goldIcon, "/sys/s_d6.png");
                slotHighlightGlow = HudRenderer.loadImage(slotHighlightGlow, "/sys/s_d2.png");
                dockSelector = HudRenderer.loadSprite(dockSelector, "/sys/s_dock.av");
                dockImage = HudRenderer.loadImage(dockImage, "/sys/s_d10.png");
            }
            if (screenState == 2) {
                statLabels = HudRenderer.loadImage(statLabels, "/sys/s_w13.png");
                // The stat label sheet is two columns by four rows. labelWidth and labelHeight are
                // one cell.
                labelWidth = statLabels.getWidth() / 2;
                labelHeight = statLabels.getHeight() / 4;
            }
            if (screenState == 10) {
                meridianMap = HudRenderer.loadImage(meridianMap, "/sys/s_b8.png");
                meridianDot = HudRenderer.loadImage(meridianDot, "/sys/s_a7.png");
                barFillImage = HudRenderer.loadImage(barFillImage, "/sys/arrow03.png");
                // Fresh sprites are created on every load of this screen. Each starts hidden, so
                // no gauge plays an effect until other code makes it visible.
                levelUpEffects = new Cloud[10];
                for (int i = 0; i < levelUpEffects.length; i++) {
                    levelUpEffects[i] = HudRenderer.loadSprite(levelUpEffects[i], "/sys/levelup01.av");
                    levelUpEffects[i].visible = false;
                }
                meridianIcon = HudRenderer.loadImage(meridianIcon, "/sys/s_d9.png");
                meridianPointLabel = HudRenderer.loadImage(meridianPointLabel, "/sys/s_w17.png");
            }
            if (screenState == 3) {
                skillPointLabel = HudRenderer.loadImage(skillPointLabel, "/sys/s_w1.png");
                skillSlotImage = HudRenderer.loadImage(skillSlotImage, "/sys/s_d8.png");
                // Builds lockedSkillIcon from icon sheet 10 with brightness adjusted by 60.
                // drawSpiritSlots uses it for skills the hero cannot learn.
                byte[] bytes = PngProcessor.adjustBrightness(ResourceCache.loadBytes("/icon/10.png", 0), 60);
                lockedSkillIcon = Bitmap2.createImage(bytes, 0, bytes.length);
            }
            if (screenState == 4) {
                emptySlotIcon = HudRenderer.loadImage(emptySlotIcon, "/sys/s_d7.png");
                equipTabLabels = HudRenderer.loadImage(equipTabLabels, "/sys/s_w3.png");
                equipTabFrame = HudRenderer.loadImage(equipTabFrame, "/sys/s_b5.png");
            }
            if (screenState == 5) {
                counterLabels = HudRenderer.loadImage(counterLabels, "/sys/wenzi12.png");
                battleIcon = HudRenderer.loadImage(battleIcon, "/battle/pics/s_d3.png");
                categoryTabs = HudRenderer.loadImage(categoryTabs, "/sys/s_w4.png");
                categoryTabIcons = HudRenderer.loadImage(categoryTabIcons, "/sys/s_d4.png");
                portraitFrame = HudRenderer.loadSprite(portraitFrame, "/sys/s_st1.av");
            }
            if (screenState == 6) {
                artifactLevelLabel = HudRenderer.loadImage(artifactLevelLabel, "/sys/wenzi11.png");
                artifactHolderLabel = HudRenderer.loadImage(artifactHolderLabel, "/sys/wenzi10.png");
            }
            if (screenState == 7) {
                questTabs = HudRenderer.loadImage(questTabs, "/sys/s_w2.png");
                questIcon = HudRenderer.loadImage(questIcon, "/sys/icon01.png");
                questTabIcon = HudRenderer.loadImage(questTabIcon, "/sys/s_d5.png");
            }
            if (screenState == 9) {
                titleBarImage = HudRenderer.loadImage(titleBarImage, "/sys/s_w5.png");
                saveLoadTitleImage = HudRenderer.loadImage(saveLoadTitleImage, "/sys/s_w7.png");
                helpTitleImage = HudRenderer.loadImage(helpTitleImage, "/sys/s_w20.png");
            }
            // Screens that draw the hero header need the level label and side arrows. The stat
            // icons are needed only where the comparison table appears (4 and 5), and each
            // portrait frame only where drawHeroHeader uses it.
            if (screenState == 2 || screenState == 3 || screenState == 4 || screenState == 5 || screenState == 6) {
                levelLabel = HudRenderer.loadImage(levelLabel, "/sys/s_w14.png");
                sideArrows = HudRenderer.loadImage(sideArrows, "/sys/s_a5.png");
                if (screenState == 4 || screenState == 5) {
                    statIcons = HudRenderer.loadImage(statIcons, "/sys/s_w10.png");
                    statIconWidth = statIcons.getWidth();
                    statIconHeight = statIcons.getHeight() / 6;
                }
                if (screenState == 2 || screenState == 5 || screenState == 6) {
                    portraitFrame = HudRenderer.loadSprite(portraitFrame, "/sys/s_st1.av");
                }
                if (screenState == 3) {
                    portraitFrame2 = HudRenderer.loadSprite(portraitFrame2, "/sys/s_st2.av");
                }
            }
            // The dock and the status screen need no list building or subState setup.
            if (screenState != 1 && screenState != 2) {
                if (screenState == 3) {
                    // The skill tree opens in subState 1, the tree view, focused on the hero's
                    // starting skill.
                    initSkillFocus();
                    subState = 1;
                } else if (screenState == 4) {
                    // Equipment opens on slot 0 with the equipped list focused (subState 3). The
                    // equipped list and slot 0's bag list are rebuilt from current data.
                    EquipItem.loadData();
                    buildEquippedList();
                    buildBagList();
                    slotIndex = 0;
                    subState = 3;
                } else if (screenState == 5) {
                    // The inventory builds all four category lists unfocused, then opens on
                    // category selection (subState 7). Each build reuses selectedIndex before it
                    // is set back to 0.
                    buildItemList();
                    itemList.focused = false;
                    buildEquipList();
                    equipList.focused = false;
                    buildMaterialList();
                    materialList.focused = false;
                    GameData.refreshInventory();
                    if (specialList == null) {
                        specialList = new PagedMenu();
                        specialList.kind = GameSettings.panShowType;
                        specialList.showCount = 1;
                    } else {
                        specialList.clear();
                    }
                    // The special list holds only items of type 4. buildItemList leaves type 4
                    // out, so the two lists split the bag between them.
                    for (short i = 0; GameData.itemBag != null && i < GameData.itemBag.length; i++) {
                        short index = GameData.findItemIndex(GameData.itemBag[i][0]);
                        if (index >= 0 && GameData.itemTypes[index] == 4) {
                            byte iconId = GameData.itemIcons[index][0];
                            Bitmap2 icon = EquipItem.getImage(iconId);
                            byte frameW = EquipItem.getIconCode(iconId)[0];
                            byte frameH = EquipItem.getIconCode(iconId)[1];
                            byte frame = (byte) (GameData.itemIcons[index][1] - 1);
                            specialList.addItem(GameData.itemNames[index], icon, frameW, frameH, frame, GameData.itemBag[i][0], GameData.itemBag[i][1], 3618615);
                        }
                    }
                    // Limits the remembered row: selectedIndex becomes at most count - 1 and the
                    // list selects it.
                    if (specialList.getItemCount() > 0) {
                        specialList.selected = 0;
                        if (selectedIndex >= specialList.getItemCount()) {
                            selectedIndex = (short) (specialList.getItemCount() - 1);
                        } else {
                            specialList.selected = selectedIndex;
                        }
                        specialList.selected = selectedIndex;
                    }
                    specialList.focused = false;
                    selectedIndex = 0;
                    subState = 7;
                } else if (screenState == 7) {
                    questPage = 0;
                    buildQuestList();
                    subState = 14;
                } else if (screenState == 9) {
                    // The system menu has four or five entries. The third option is added only
                    // when music is allowed, so its position in menuItems moves with that setting.
                    Vector<String> options = new Vector<String>();
                    options.addElement("\u50a8\u5b58\u8bb0\u5f55");
                    options.addElement("\u8bfb\u53d6\u8bb0\u5f55");
                    if (GameSettings.allowMusic) {
                        options.addElement("\u6e38\u620f\u8bbe\u7f6e");
                    }
                    options.addElement("\u6e38\u620f\u5e2e\u52a9");
                    options.addElement("\u79bb\u5f00\u6e38\u620f");
                    menuItems = new String[options.size()];
                    for (int i = 0; i < menuItems.length; i++) {
                        menuItems[i] = options.elementAt(i).toString();
                    }
                    subState = 16;
                } else if (screenState == 6) {
                    loadArtifactImage();
                    subState = 22;
                } else if (screenState == 10) {
                    subState = 24;
                } else if (screenState == 8) {
                    // The crafting sub-screen is created once and opened again on every load of
                    // this screen.
                    if (subScreen == null) {
                        subScreen = new PillCraftScreen();
                    }
                    if (subScreen != null) {
                        subScreen.open();
                    }
                }
            }
            isLoaded = true;
            if (GameSettings.useDirectLoad) {
                ResourceCache.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the highlighted dock entry. Entries 0 to 7 map to screenState 2 to 9, always the index
     * plus two. The call to load() runs even when screenState is not 1, which reloads the current
     * screen.
     */
    public final void enterSelected() {
        isLoaded = false;
        if (screenState == 1) {
            if (selectedItem == 0) {
                screenState = 2;
            } else if (selectedItem == 1) {
                screenState = 3;
            } else if (selectedItem == 2) {
                screenState = 4;
            } else if (selectedItem == 3) {
                screenState = 5;
            } else if (selectedItem == 5) {
                screenState = 7;
            } else if (selectedItem == 7) {
                screenState = 9;
            } else if (selectedItem == 4) {
                screenState = 6;
            } else if (selectedItem == 6) {
                screenState = 8;
            }
        }
        load();
    }

    /**
     * Renders one frame. It chooses band sizes for the current screen, derives middleTop,
     * bottomTop and bottomHeight, draws the backgrounds, centres content on wide screens and then
     * dispatches by screenState. Any exception is printed and ends the frame.
     */
    public final void paint(Graphics g) {
        try {
            if (ready && isLoaded) {
                // Quest list, the map screen and the inventory lists use a small top band: 5/32 of
                // the screen minus topMargin, and a 24/32 middle. On a 320-pixel screen that is
                // top 40, middle 240, middleTop 50, bottomTop 290 and bottom 30.
                if (screenState == 7 && subState != 15 || screenState == 10 || screenState == 5 && subState != 12 && subState != 13) {
                    topHeight = GameCanvas.instance.screenHeight * 5 / 32 - topMargin;
                    middleHeight = GameCanvas.instance.screenHeight * 24 / 32;
                } else if (screenState == 8) {
                    topHeight = GameCanvas.instance.screenHeight * 13 / 32 - topMargin;
                    middleHeight = (GameCanvas.instance.screenHeight << 4) / 32;
                } else if (screenState != 2 && screenState != 3 && screenState != 4 && (screenState != 5 || subState != 12 && subState != 13) && screenState != 6) {
                    if (screenState == 9 || screenState == 7 && subState == 15) {
                        topHeight = GameCanvas.instance.screenHeight - topMargin;
                        middleHeight = 0;
                    }
                } else {
                    topHeight = GameCanvas.instance.screenHeight * 12 / 32 - topMargin;
                    middleHeight = GameCanvas.instance.screenHeight * 17 / 32;
                }
                middleTop = topHeight + topMargin;
                bottomTop = middleTop + middleHeight;
                // With no middle band there is no bottom band, so drawPanelBackgrounds skips both.
                if (middleHeight != 0) {
                    bottomHeight = GameCanvas.instance.screenHeight - bottomTop;
                } else {
                    bottomHeight = 0;
                }
                // The dock draws over the game scene, so it gets no panel background.
                if (screenState >= 2) {
                    drawPanelBackgrounds(g, topHeight, middleHeight, bottomHeight, middleTop, bottomTop);
                }
                int offsetX = 0;
                // Wider screens centre a 240-pixel layout. For example, a 360-pixel screen gets
                // offsetX 60. The quest screen is excluded and uses the full width.
                if (GameCanvas.instance.screenWidth > 240 && middleHeight != 0 && bottomHeight != 0 && screenState != 7) {
                    offsetX = (GameCanvas.instance.screenWidth - 240) / 2;
                    layoutWidth = 240;
                }
                int left = margin + offsetX;
                if (screenState == 1) {
                    if (slotHighlightGlow != null && slotIcon != null && dockImage != null) {
                        byte dockH = (byte) dockImage.getHeight();
                        int dockY = GameCanvas.instance.screenHeight - dockH;
                        int slotW = slotIcon.getWidth() / 8 + 2;
                        // Example: screen 240 and icon frames 32 wide give a slot pitch of 34 and
                        // (240 - 20) / 34 = 6 visible icons. startX centres those six.
                        dockVisible = (byte) ((GameCanvas.instance.screenWidth - 20) / slotW);
                        if (dockVisible > 8) {
                            dockVisible = 8;
                        }
                        byte startX = (byte) ((GameCanvas.instance.screenWidth - dockVisible * slotW) / 2);
                        HudRenderer.drawRepeatedRow(g, 0, GameCanvas.instance.screenHeight, GameCanvas.instance.screenWidth, dockImage, null, 36);
                        // Keeps the selected entry inside the visible window. With 6 visible and
                        // entry 7 selected, dockScroll becomes 2 and entries 2 to 7 are drawn.
                        if (selectedItem < dockScroll) {
                            dockScroll = selectedItem;
                        }
                        if (selectedItem > dockScroll + dockVisible - 1) {
                            dockScroll = (byte) (selectedItem - dockVisible + 1);
                        }
                        for (byte i = dockScroll; i < 8 && i < dockScroll + dockVisible; i++) {
                            int slotX = startX + (i - dockScroll) * slotW;
                            int slotY = dockY + dockH - 5;
                            int lift;
                            // The glow rises 7 pixels a frame up to the icon height. The first
                            // time it reaches the top it overshoots by 3 for one frame. With
                            // height 30 the lifts run 7, 14, 21, 28, 33, then 30.
                            if (selectedItem == i) {
                                lift = 5;
                                selectBounce += 7;
                                if (selectBounce > slotIcon.getHeight()) {
                                    selectBounce = (short) slotIcon.getHeight();
                                    if (!bounceDone) {
                                        selectBounce += 3;
                                        bounceDone = true;
                                    }
                                }
                                ResourceUtil.drawTile(g, slotHighlightGlow, slotHighlightGlow.getWidth(), slotHighlightGlow.getHeight() / 8, i, slotX, slotY - 5 - selectBounce, 36, 0);
                            } else {
                                lift = 0;
                            }
                            ResourceUtil.drawTile(g, slotIcon, slotIcon.getWidth() / 8, slotIcon.getHeight(), i, slotX, slotY - lift, 36, 0);
                            if (selectedItem == i) {
                                dockSelector.setPosition(slotX + 15, slotY - lift - 5);
                                dockSelector.paint(g);
                                if (GameCanvas.instance.frameCounter % 2 == 0) {
                                    dockSelector.nextFrame(true);
                                }
                            }
                        }
                        int arrowX = startX - 10 - 6;
                        // The scroll arrows come from the MainMenu image field, loaded here if
                        // needed. Both move outwards with blinkPhase.
                        MainMenu.backgroundImage = HudRenderer.loadImage(MainMenu.backgroundImage, "/sys/s_a4.png");
                        ResourceUtil.drawTile(g, MainMenu.backgroundImage, MainMenu.backgroundImage.getWidth() / 2, MainMenu.backgroundImage.getHeight(), 0, arrowX - GameCanvas.instance.blinkPhase, dockY - dockH * 2, 6, 0);
                        Bitmap2 arrows = MainMenu.backgroundImage;
                        int arrowW = MainMenu.backgroundImage.getWidth() / 2;
                        int arrowH = MainMenu.backgroundImage.getHeight();
                        int rightX = GameCanvas.instance.screenWidth - arrowX;
                        ResourceUtil.drawTile(g, arrows, arrowW, arrowH, 1, GameCanvas.instance.blinkPhase + rightX, dockY - dockH * 2, 10, 0);
                        drawBottomTiles(g);
                    }
                } else if (screenState == 2) {
                    Combatant hero = heroes[heroIndex];
                    drawHeroHeader(g, hero, left, topMargin);
                    // Spreads the four rows with five equal gaps. For example, middleHeight 170
                    // and labelHeight 20 give gap 18. A negative gap is treated as 0.
                    int gap = (middleHeight - labelHeight * 4) / 5;
                    if (gap < 0) {
                        gap = 0;
                    }
                    int rowY = middleTop + gap;
                    int labelX = left + layoutWidth / 24;
                    for (int i = 1; i <= 3; i++) {
                        HudRenderer.drawLineBorder(g, labelX / 2, (labelHeight + gap / 2) * i + rowY + gap / 2 * (i - 1), GameCanvas.instance.screenWidth - labelX);
                    }
                    // The left column uses label frames 0, 2, 4 and 6, and the right column 1, 3,
                    // 5 and 7, taken from the two-column sheet.
                    ResourceUtil.drawTile(g, statLabels, labelWidth, labelHeight, 0, labelX, rowY, 20, 0);
                    ResourceUtil.drawTile(g, statLabels, labelWidth, labelHeight, 2, labelX, rowY + (labelHeight + gap), 20, 0);
                    ResourceUtil.drawTile(g, statLabels, labelWidth, labelHeight, 4, labelX, rowY + (labelHeight + gap << 1), 20, 0);
                    ResourceUtil.drawTile(g, statLabels, labelWidth, labelHeight, 6, labelX, rowY + (labelHeight + gap) * 3, 20, 0);
                    ResourceUtil.drawTile(g, statLabels, labelWidth, labelHeight, 1, GameCanvas.instance.screenWidth >> 1, rowY, 20, 0);
                    ResourceUtil.drawTile(g, statLabels, labelWidth, labelHeight, 3, GameCanvas.instance.screenWidth >> 1, rowY + (labelHeight + gap), 20, 0);
                    ResourceUtil.drawTile(g, statLabels, labelWidth, labelHeight, 5, GameCanvas.instance.screenWidth >> 1, rowY + (labelHeight + gap << 1), 20, 0);
                    ResourceUtil.drawTile(g, statLabels, labelWidth, labelHeight, 7, GameCanvas.instance.screenWidth >> 1, rowY + (labelHeight + gap) * 3, 20, 0);
                    byte spacing = (byte) (layoutWidth / 24);
                    int valueX = statLabels.getWidth() / 2 + labelX + spacing;
                    Bitmap2 digits = HudRenderer.digitImage1;
                    byte digitW = HudRenderer.digitWidth1;
                    byte digitH = HudRenderer.digitHeight1;
                    // Puts the digits two thirds of the way down the spare label height. For
                    // example, label 20 and digits 9 give (11 * 2) / 3 = 7.
                    byte valueOffset = (byte) ((labelHeight - digitH << 1) / 3);
                    int valueX2 = GameCanvas.instance.screenWidth / 2 + statLabels.getWidth() / 2 + spacing;
                    if (!useAltBar) {
                        ResourceUtil.drawNumber(g, hero.totalHpBonus(), valueX, rowY + valueOffset, digits, digitW, digitH, 20);
                        ResourceUtil.drawNumber(g, hero.totalMpBonus(), valueX, rowY + valueOffset + (labelHeight + gap), digits, digitW, digitH, 20);
                        ResourceUtil.drawNumber(g, hero.totalAtkBonus(), valueX, rowY + valueOffset + (labelHeight + gap << 1), digits, digitW, digitH, 20);
                        ResourceUtil.drawNumber(g, hero.totalDefBonus(), valueX, rowY + valueOffset + (labelHeight + gap) * 3, digits, digitW, digitH, 20);
                        ResourceUtil.drawNumber(g, hero.totalPowerA(), valueX2, rowY + valueOffset, digits, digitW, digitH, 20);
                        ResourceUtil.drawNumber(g, hero.totalDefenseA(), valueX2, rowY + valueOffset + (labelHeight + gap), digits, digitW, digitH, 20);
                        ResourceUtil.drawNumber(g, hero.totalAgilityA(), valueX2, rowY + valueOffset + (labelHeight + gap << 1), digits, digitW, digitH, 20);
                        ResourceUtil.drawNumber(g, hero.totalCritA(), valueX2, rowY + valueOffset + (labelHeight + gap) * 3, digits, digitW, digitH, 20);
                    } else {
                        drawBarGauge(g, HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, valueX, rowY + valueOffset, 0);
                        drawBarGauge(g, HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, valueX, rowY + valueOffset + (labelHeight + gap), 1);
                        drawBarGauge(g, HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, valueX, rowY + valueOffset + (labelHeight + gap << 1), 2);
                        drawBarGauge(g, HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, valueX, rowY + valueOffset + (labelHeight + gap) * 3, 3);
                        drawBarGauge(g, HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, valueX2, rowY + valueOffset, 4);
                        drawBarGauge(g, HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, valueX2, rowY + valueOffset + (labelHeight + gap), 5);
                        drawBarGauge(g, HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, valueX2, rowY + valueOffset + (labelHeight + gap << 1), 6);
                        drawBarGauge(g, HudRenderer.digitImage1, HudRenderer.digitWidth1, HudRenderer.digitHeight1, valueX2, (labelHeight + gap) * 3 + (rowY + valueOffset), 7);
                        // Once every gauge reports done, the arrays are dropped and gauge mode
                        // ends. The next frame shows plain totals.
                        if (barBase != null && barMax != null && barCurrent != null && barDone != null) {
                            boolean allDone = true;
                            for (int i = 0; i < barDone.length; i++) {
                                if (!barDone[i]) {
                                    allDone = false;
                                    break;
                                }
                            }
                            if (allDone) {
                                useAltBar = false;
                                barCurrent = null;
                                barMax = null;
                                barBase = null;
                                barArrowOffset = null;
                                barDone = null;
                            }
                        }
                    }
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(getKeyHint(0) + "\u8fdb\u5165\u91d1\u4e39\u754c\u9762\uff0c\u6253\u901a\u5347\u7ea7\u91d1\u4e39\u548c\u7edc\u8109\uff0c\u63d0\u5347\u80fd\u529b");
                    if (heroes.length > 1) {
                        buffer.append("\uff0c" + getKeyHint(1) + "\u5207\u6362\u4eba\u7269\u3002");
                    }
                    drawText(g, buffer.toString(), bottomTop);
                    drawBottomTiles(g);
                } else if (screenState == 3) {
                    if (!GameCanvas.instance.messageBoxShown) {
                        drawBottomTiles(g);
                    }
                    Combatant hero = heroes[heroIndex];
                    try {
                        drawHeroHeader(g, hero, left, topMargin);
                        int treeY = GameCanvas.instance.screenHeight / 64 + middleTop + 3;
                        int treeW = GameCanvas.instance.screenWidth - left * 2;
                        int treeH = middleHeight - (GameCanvas.instance.screenHeight / 64 + 3) * 2;
                        StringBuffer buffer = new StringBuffer();
                        if (subState == 1) {
                            // Centres the focused skill in the window. Negative starts are clamped
                            // to 0, so skills near the tree's top-left sit off-centre.
                            short startX = (short) (focusX - treeW / 2);
                            short startY = (short) (focusY - treeH / 2);
                            short clampedY = startY < 0 ? (short) 0 : startY;
                            scrollX = startX < 0 ? (short) 0 : startX;
                            scrollY = clampedY;
                            viewX = scrollX;
                            viewY = scrollY;
                            // The clip is kept 8 pixels narrower and 4 shorter than the window,
                            // leaving room at the edge for the panel border.
                            g.setClip(left, treeY, treeW - 8, treeH - 4);
                            drawSpiritSlots(g, left + 4, treeY + 8);
                            g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                        } else if (subState == 2) {
                            // Uses the same scroll pattern as the detail box on the map screen,
                            // with the window as tall as the tree area. scroll() acts on it while
                            // this subState is shown.
                            panelHeight = treeH;
                            if (GameSettings.debugMode) {
                                g.setColor(16711680);
                                g.drawRect(0, treeY, GameCanvas.instance.screenWidth, panelHeight);
                            }
                            g.setClip(0, treeY, GameCanvas.instance.screenWidth, panelHeight);
                            if (scrollContentHeight > panelHeight) {
                                g.translate(0, scrollOffset);
                            }
                            if ((scrollContentHeight = Skill.drawSkillSlot(g, heroes[heroIndex], (short) selectedSkill, layoutWidth / 24 + left, treeY, treeW - layoutWidth / 12)) > panelHeight) {
                                g.translate(0, -scrollOffset);
                                HudRenderer.drawPanel(g, GameCanvas.instance.screenWidth - left - 11, treeY, panelHeight, PagedMenu.scrollTrack, PagedMenu.scrollThumb, panelHeight * 100 / scrollContentHeight, Math.abs(scrollOffset) * 100 / (scrollContentHeight - panelHeight), 3);
                            }
                            g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                        }
                        short skillIndex = GameData.findSkillIndex(heroes[heroIndex].auxChildren, selectedSkill);
                        short infoIndex = Skill.indexOfSkill((short) selectedSkill);
                        if (infoIndex >= 0) {
                            buffer.append(Skill.descriptions[infoIndex]);
                            // Skills whose type code is 3 get no target-count text. For the others
                            // it comes from the learned entry if there is one, otherwise from the
                            // skill table.
                            if (Skill.getTypeInfo((short) selectedSkill)[0] != 3) {
                                if (skillIndex >= 0) {
                                    buffer.append(hero.auxChildren[skillIndex].bodyType == 1 ? "\uff0c\u5355\u4f53" : "\uff0c\u5168\u4f53");
                                } else {
                                    buffer.append(Skill.bodyTypes[infoIndex] == 1 ? "\uff0c\u5355\u4f53" : "\uff0c\u5168\u4f53");
                                }
                            }
                            // For a learned skill that Skill.canLearn rejects, the hint reports
                            // whether it can be upgraded (points at statValues[28] above 0),
                            // whether points are missing, or whether it is at maximum level.
                            if (skillIndex >= 0) {
                                if (!Skill.canLearn(hero, (short) selectedSkill)) {
                                    if (!heroes[heroIndex].auxChildren[skillIndex].isMaxLevel()) {
                                        if (heroes[heroIndex].statValues[28] > 0) {
                                            buffer.append("\uff0c" + getKeyHint(0) + "\u5347\u7ea7\uff01");
                                        } else {
                                            buffer.append("\uff0c\u6280\u80fd\u70b9\u4e0d\u591f\uff0c\u65e0\u6cd5\u5347\u7ea7\uff01");
                                        }
                                    } else {
                                        buffer.append("\uff0c\u5df2\u8fbe\u5230\u6700\u9ad8\u7b49\u7ea7\uff01");
                                    }
                                }
                            } else {
                                buffer.append("\uff0c\u5c1a\u672a\u5b66\u4e60\u8be5\u6280\u80fd");
                                // For an unlearned skill the learn cost is read as an item id. The
                                // hint says whether that item is in the bag only when the id
                                // exists in the item table.
                                short book = Skill.getLearnCost((short) GameCanvas.instance.menuView.menu.selectedSkill);
                                if (book > 0 && GameData.findItemIndex(book) >= 0) {
                                    if (GameData.countItem(book) > 0) {
                                        buffer.append("\uff0c\u5305\u88f9\u4e2d\u6709\u6b64\u6280\u80fd\u4e66\uff0c" + getKeyHint(0) + "\u5b66\u4e60\u8be5\u6280\u80fd\uff01");
                                    } else {
                                        buffer.append("\uff0c\u5305\u88f9\u4e2d\u65e0\u6b64\u6280\u80fd\u4e66\uff0c\u65e0\u6cd5\u9886\u609f\u6b64\u6280\u80fd\uff01");
                                    }
                                }
                            }
                            drawText(g, buffer.toString(), bottomTop);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (screenState == 4) {
                    drawEquipInfo(g, heroes[heroIndex], left, topMargin, middleTop, bottomTop, middleHeight);
                } else if (screenState == 5) {
                    // The inventory's list views are subStates 7 to 11 (7 picks a category, 8 to
                    // 11 browse one list). Subtates 12 and 13 pick a hero for equipment or an
                    // item.
                    if (subState != 7 && subState != 8 && subState != 9 && subState != 10 && subState != 11) {
                        if (subState == 12 || subState == 13) {
                            int textY = middleTop;
                            drawBottomTiles(g);
                            if (subState == 13) {
                                // Item use reads the bag entry at selectedIndex and says whether
                                // the item targets one hero or all heroes, based on
                                // GameData.itemTargets.
                                drawHeroHeader(g, heroes[targetIndices[targetCursor]], left, topMargin);
                                short index = GameData.findItemIndex(GameData.itemBag[selectedIndex][0]);
                                if (index >= 0) {
                                    if (GameData.itemTargets[index] == 1) {
                                        g.setColor(9308168);
                                        textY += 20;
                                        g.drawString("\u5bf9\u5355\u4f53\u4f7f\u7528", left + 10, textY, 20);
                                    } else {
                                        g.setColor(9308168);
                                        textY += 20;
                                        g.drawString("\u5bf9\u5168\u4f53\u4f7f\u7528", left + 10, textY, 20);
                                    }
                                }
                            } else if (subState == 12) {
                                drawHeroHeader(g, heroes[targetIndices[targetCursor]], left, topMargin);
                            }
                            StringBuffer buffer = new StringBuffer();
                            if (heroes.length > 1) {
                                buffer.append(getKeyHint(1) + "\u5207\u6362\u4eba\u7269\uff0c");
                            }
                            drawText(g, buffer.append(getKeyHint(0) + "\u786e\u8ba4").toString(), bottomTop);
                        }
                    } else {
                        // Four tabs of width tabW with 5-pixel gaps are centred: tabW 40 gives a
                        // row 175 wide, starting at 32 on a 240-pixel screen. Tab k uses sheet
                        // frame 2k when it is the current category and 2k + 1 otherwise.
                        if (categoryTabs != null) {
                            byte tabW = (byte) (categoryTabs.getWidth() >> 1);
                            byte tabH = (byte) (categoryTabs.getHeight() / categoryNames.length);
                            short tabX = (short) (GameCanvas.instance.screenWidth - categoryNames.length * tabW - (categoryNames.length - 1) * 5 >> 1);
                            short tabY = (short) (topMargin + (topHeight - tabH) / 2);
                            if (category == 0) {
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 0, tabX, tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 3, tabX + (tabW + 5), tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 5, tabX + (tabW + 5 << 1), tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 7, tabX + (tabW + 5) * 3, tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabIcons, categoryTabIcons.getWidth() / 3, categoryTabIcons.getHeight(), 0, tabX - categoryTabIcons.getWidth() / 3 - 2, tabY - 6, 20, 0);
                            } else if (category == 1) {
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 1, tabX - slotIcon.getWidth() / 8 - 2, tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 2, tabX + (tabW + 5), tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 5, tabX + (tabW + 5 << 1), tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 7, tabX + (tabW + 5) * 3, tabY, 20, 0);
                                ResourceUtil.drawTile(g, slotIcon, slotIcon.getWidth() / 8, slotIcon.getHeight(), 2, tabW + 5 + tabX - slotIcon.getWidth() / 8 - 2, tabY - 6, 20, 0);
                            } else if (category == 2) {
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 1, tabX - categoryTabIcons.getWidth() / 3 - 2, tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 3, tabW + 5 + tabX - categoryTabIcons.getWidth() / 3 - 2, tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 4, tabX + (tabW + 5 << 1), tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 7, tabX + (tabW + 5) * 3, tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabIcons, categoryTabIcons.getWidth() / 3, categoryTabIcons.getHeight(), 1, (tabW + 5 << 1) + tabX - categoryTabIcons.getWidth() / 3 - 2, tabY - 6, 20, 0);
                            } else if (category == 3) {
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 1, tabX - categoryTabIcons.getWidth() / 3 - 2, tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 3, tabW + 5 + tabX - categoryTabIcons.getWidth() / 3 - 2, tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 5, (tabW + 5 << 1) + tabX - categoryTabIcons.getWidth() / 3 - 2, tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabs, tabW, tabH, 6, tabX + (tabW + 5) * 3, tabY, 20, 0);
                                ResourceUtil.drawTile(g, categoryTabIcons, categoryTabIcons.getWidth() / 3, categoryTabIcons.getHeight(), 2, (tabW + 5) * 3 + tabX - categoryTabIcons.getWidth() / 3 - 2, tabY - 6, 20, 0);
                            }
                        }
                        if (!GameCanvas.instance.messageBoxShown) {
                            drawBottomTiles(g);
                        }
                        // The footer is one and a half battle-icon heights tall and sits just
                        // above bottomTop.
                        short footerH = (short) (battleIcon.getHeight() * 3 / 2);
                        if (counterLabels != null) {
                            byte labelW = (byte) counterLabels.getWidth();
                            byte labelH = (byte) (counterLabels.getHeight() >> 1);
                            short footerX = (short) (left + 10);
                            short footerY = (short) (bottomTop - footerH);
                            short countX = (short) (left + 10 + labelW + 2);
                            short textY = (short) (footerY + 10 + footerH / 4);
                            // Browsing items or equipment shows used/total as count, separator
                            // tile and capacity. Equipment (subState 8) counts equipment slots
                            // against the equipment bag capacity.
                            if (subState == 9 || subState == 8) {
                                ResourceUtil.drawTile(g, counterLabels, labelW, labelH, 0, left + 10, textY - 3, 20, 0);
                                short count = GameData.countVisibleItems();
                                short capacity = GameData.itemBagCapacity;
                                if (subState == 8) {
                                    count = GameData.countEquipSlots();
                                    capacity = GameData.equipBagCapacity;
                                }
                                ResourceUtil.drawNumber(g, count, countX, textY, HudRenderer.digitImage4, HudRenderer.digitWidth4, HudRenderer.digitHeight4, 20);
                                short slashX = (short) (HudRenderer.digitCount(count) * HudRenderer.digitWidth4 + countX + 2);
                                ResourceUtil.drawTile(g, HudRenderer.digitImage4, HudRenderer.digitWidth4, HudRenderer.digitHeight4, 11, slashX, textY, 20, 0);
                                ResourceUtil.drawNumber(g, capacity, HudRenderer.digitWidth4 + slashX + 2, textY, HudRenderer.digitImage4, HudRenderer.digitWidth4, HudRenderer.digitHeight4, 20);
                            }
                            // The centre of the footer shows the battle icon, a label and the
                            // money total.
                            g.drawImage(battleIcon, GameCanvas.instance.screenWidth / 2 + footerX - battleIcon.getWidth() / 2, (footerH - battleIcon.getHeight()) / 2 + footerY, 20);
                            Bitmap2 labels = counterLabels;
                            int centerX = GameCanvas.instance.screenWidth / 2 + footerX;
                            ResourceUtil.drawTile(g, labels, labelW, labelH, 1, battleIcon.getWidth() / 2 + centerX, textY - 3, 20, 0);
                            int money = GameData.money;
                            int moneyX = GameCanvas.instance.screenWidth / 2 + labelW + footerX + battleIcon.getWidth() / 2;
                            ResourceUtil.drawNumber(g, money, HudRenderer.digitWidth4 + moneyX, textY, HudRenderer.digitImage4, HudRenderer.digitWidth4, HudRenderer.digitHeight4, 20);
                            HudRenderer.drawLineBorder(g, footerX, footerY, GameCanvas.instance.screenWidth - (footerX << 1));
                        }
                        short listX = (short) left;
                        short listY = (short) (GameCanvas.instance.screenHeight / 32 + middleTop);
                        short listW = (short) (GameCanvas.instance.screenWidth - listX * 2);
                        short listH = (short) (middleHeight - footerH - HudRenderer.fontWidth);
                        short cellW = (short) (HudRenderer.fontWidth * 6);
                        // While picking a category (subState 7), the category picks the list. In
                        // subStates 8 to 11 the list is fixed.
                        if (subState == 7 && category == 0 || subState == 9) {
                            drawListScaled(g, itemList, listX, listY, listW, listH, cellW);
                        } else if (subState == 7 && category == 1 || subState == 8) {
                            drawListScaled(g, equipList, listX, listY, listW, listH, cellW);
                        } else if (subState == 7 && category == 2 || subState == 10) {
                            drawListScaled(g, materialList, listX, listY, listW, listH, cellW);
                        } else if (subState == 7 && category == 3 || subState == 11) {
                            drawListScaled(g, specialList, listX, listY, listW, listH, cellW);
                        }
                        StringBuffer buffer = new StringBuffer();
                        // subState 7 shows a fixed prompt. For 8 to 11, buffer collects the
                        // selected entry's description, except for equipment, whose detail goes
                        // straight into a one-line panel.
                        if (subState == 7) {
                            drawText(g, "\u5de6\u53f3\u62164\u30016\u952e\u9009\u7269\u54c1\u7c7b\u522b\uff0c" + getKeyHint(0) + "\u786e\u8ba4", bottomTop);
                        } else if (subState == 7 && category == 0 || subState == 9) {
                            if (itemList != null && itemList.getItemCount() > 0) {
                                short index = GameData.findItemIndex(itemList.getSelectedValue());
                                if (index >= 0) {
                                    buffer.append(GameData.itemDescriptions[index]);
                                }
                            }
                        } else if (subState == 7 && category == 3 || subState == 11) {
                            if (specialList != null && specialList.getItemCount() > 0) {
                                short index = GameData.findItemIndex(specialList.getSelectedValue());
                                if (index >= 0) {
                                    buffer.append(GameData.itemDescriptions[index]);
                                }
                            }
                        } else if (subState == 7 && category == 1 || subState == 8) {
                            EquipItem item = GameData.findEquipByUid(equipList.getSelectedValue());
                            if (item != null) {
                                byte panelX = (byte) (GameCanvas.instance.screenWidth * 5 / 48);
                                short panelW = (short) (GameCanvas.instance.screenWidth - panelX * 2);
                                byte lineH = (byte) ResourceUtil.fontHeight;
                                short panelY = (short) ((bottomHeight - lineH) / 2 + bottomTop);
                                // The one-line detail is built once. closeTargetSelection clears
                                // it after equipment targeting, and other code changing the
                                // selection must do the same to refresh it.
                                if (detailPanel == null) {
                                    detailPanel = new TextFlowPanel();
                                    detailPanel.setPosition(panelX, panelY);
                                    detailPanel.setSize(panelW, lineH);
                                    item.render(detailPanel, 0);
                                }
                                detailPanel.paintContent(g, 1, 0);
                            }
                        } else if ((subState == 7 && category == 2 || subState == 10) && materialList.getItemCount() > 0 && materialList != null) {
                            short index = GameData.findMatIndex(materialList.getSelectedValue());
                            if (index >= 0) {
                                buffer.append(GameData.matPaths[index]);
                            }
                        }
                        drawText(g, buffer.toString(), bottomTop);
                        if (menuList != null) {
                            short boxW = (short) (HudRenderer.fontWidth * 4 + 4);
                            short boxH = (short) (menuList.length * ResourceUtil.fontHeight + 10);
                            drawTooltipBox(g, (short) (GameCanvas.instance.screenWidth - boxW >> 1), (short) (GameCanvas.instance.screenHeight - boxH >> 1), boxW, boxH);
                        }
                    }
                } else if (screenState == 7) {
                    // Quest screen. subState 14 shows two tabs and the quest list for the current
                    // questPage. subState 15 shows the selected quest's details in a scrolling
                    // window.
                    if (subState == 14) {
                        drawBottomTiles(g);
                        int spacing = GameCanvas.instance.screenWidth / 24;
                        if (questTabs != null) {
                            int tabX = (GameCanvas.instance.screenWidth - Quest.tabCount * questTabs.getWidth() - (Quest.tabCount - 1) * spacing - (slotIcon.getWidth() / 8 << 1)) / 2;
                            int tabY = (topHeight - questTabs.getHeight() / 4) / 2 + topMargin;
                            ResourceUtil.drawTile(g, slotIcon, slotIcon.getWidth() / 8, slotIcon.getHeight(), screenState - 2, tabX, tabY - 5, 20, 0);
                            g.drawImage(questTabIcon, questTabs.getWidth() + tabX + spacing + slotIcon.getWidth() / 8, tabY - 5, 20);
                            // The tab sheet holds four rows. Page 0 draws rows 0 and 3 and page 1
                            // draws rows 1 and 2, so exactly one tab shows its highlighted row.
                            if (questPage == 0) {
                                HudRenderer.drawRegion(g, questTabs, 0, 0, questTabs.getWidth(), questTabs.getHeight() / 4, 0, tabX + (slotIcon.getWidth() / 8 + 2), tabY, 20);
                                HudRenderer.drawRegion(g, questTabs, 0, questTabs.getHeight() / 4 * 3, questTabs.getWidth(), questTabs.getHeight() / 4, 0, questTabs.getWidth() + tabX + spacing + (slotIcon.getWidth() / 8 + 2 << 1), tabY, 20);
                            } else if (questPage == 1) {
                                HudRenderer.drawRegion(g, questTabs, 0, questTabs.getHeight() / 4 << 1, questTabs.getWidth(), questTabs.getHeight() / 4, 0, questTabs.getWidth() + tabX + spacing + (slotIcon.getWidth() / 8 + 2 << 1), tabY, 20);
                                HudRenderer.drawRegion(g, questTabs, 0, questTabs.getHeight() / 4, questTabs.getWidth(), questTabs.getHeight() / 4, 0, tabX + (slotIcon.getWidth() / 8 + 2), tabY, 20);
                            }
                        }
                        if (quests != null) {
                            int listX = left + GameCanvas.instance.screenWidth / 48;
                            int listY = GameCanvas.instance.screenHeight / 32 + middleTop;
                            int listW = GameCanvas.instance.screenWidth - listX * 2;
                            int listH = middleHeight - GameCanvas.instance.screenHeight * 2 / 32;
                            // Created once from questTitles. Code that rebuilds the titles, for
                            // example on a page change, must set questList to null for the new
                            // titles to appear.
                            if (questList == null) {
                                questList = new ScrollList(listX, listY, listW, listH, GameCanvas.instance.screenHeight / 32, listW, 3618615);
                                questList.addItems(questTitles);
                            }
                            questList.paint(g, false, true, 20);
                            drawText(g, getKeyHint(0) + "\u67e5\u770b\u201c\u4efb\u52a1\u8be6\u7ec6\u4fe1\u606f\u201d", bottomTop);
                        } else {
                            // buildQuestList leaves quests null when no taken quest matches the
                            // page, so an empty page shows this message instead of a list.
                            g.setColor(3618615);
                            g.drawString("\u5f53\u524d\u65e0\u4efb\u52a1", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2 - ResourceUtil.fontHeight / 2, 17);
                        }
                    } else if (subState == 15) {
                        drawBottomTiles(g);
                        int textX = GameCanvas.instance.screenWidth / 24 + left;
                        int textY = topMargin + GameCanvas.instance.screenHeight / 64;
                        // The text indent is at least 11 pixels, keeping it inside the triple
                        // frame on narrow screens.
                        if (textX < 11) {
                            textX = 11;
                        }
                        byte iconH;
                        byte iconW;
                        if (questIcon != null) {
                            iconW = (byte) questIcon.getWidth();
                            iconH = (byte) (questIcon.getHeight() / 2);
                            // The upper half of the icon marks a completed quest and the lower
                            // half an unfinished one.
                            if (quests[questList.selectedIndex].isComplete()) {
                                HudRenderer.drawRegion(g, questIcon, 0, 0, iconW, iconH, 0, textX, textY, 20);
                            } else {
                                HudRenderer.drawRegion(g, questIcon, 0, iconH, iconW, iconH, 0, textX, textY, 20);
                            }
                        } else {
                            iconW = 0;
                            iconH = 0;
                        }
                        g.setColor(16315630);
                        g.drawString(quests[questList.selectedIndex].name, iconW + textX + 2, textY + 2, 20);
                        int dividerY = iconH + textY + GameCanvas.instance.screenHeight / 64;
                        HudRenderer.drawLineBorder(g, GameCanvas.instance.screenWidth / 12 + left, dividerY, GameCanvas.instance.screenWidth - (GameCanvas.instance.screenWidth / 12 + left) * 2);
                        int detailY = dividerY + GameCanvas.instance.screenHeight / 32;
                        // The detail window is symmetric: it starts at detailY and ends detailY
                        // above the screen bottom. The usual scroll pattern follows.
                        panelHeight = GameCanvas.instance.screenHeight - (detailY << 1);
                        g.setClip(left, detailY, GameCanvas.instance.screenWidth - left * 2, panelHeight);
                        if (scrollContentHeight > panelHeight) {
                            g.translate(0, scrollOffset);
                        }
                        if ((scrollContentHeight = quests[questList.selectedIndex].drawDetails(g, textX, detailY, GameCanvas.instance.screenWidth - textX * 2)) > panelHeight) {
                            g.translate(0, -scrollOffset);
                            HudRenderer.drawPanel(g, GameCanvas.instance.screenWidth - textX, detailY, panelHeight, PagedMenu.scrollTrack, PagedMenu.scrollThumb, panelHeight * 100 / scrollContentHeight, Math.abs(scrollOffset) * 100 / (scrollContentHeight - panelHeight), 3);
                        }
                        g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                    }
                } else if (screenState == 9) {
                    if (subState == 16) {
                        if (titleBarImage != null) {
                            g.drawImage(titleBarImage, GameCanvas.instance.screenWidth >> 1, titleY, 17);
                        }
                        drawBottomTiles(g);
                        int listH = GameCanvas.instance.screenHeight - (ResourceUtil.fontHeight + titleY) * 2;
                        int listY = ResourceUtil.fontHeight + titleY + (GameCanvas.instance.screenHeight - (ResourceUtil.fontHeight + titleY) - listH) / 2;
                        // Built once from menuItems. load() for screen 9 rebuilds menuItems, so
                        // the music option must not change while this list is kept.
                        if (systemList == null) {
                            systemList = new ScrollList(GameCanvas.instance.screenWidth / 12 + left, listY, GameCanvas.instance.screenWidth * 5 / 6 - (left << 1), GameCanvas.instance.screenHeight - (ResourceUtil.fontHeight + titleY) * 2, GameCanvas.instance.screenHeight / 32, HudRenderer.fontWidth * 7, 16315630);
                            systemList.addItems(menuItems);
                        }
                        systemList.paint(g, true, true, 17);
                    } else if (subState != 19 && subState != 20) {
                        if (subState == 18) {
                            drawBottomTiles(g);
                            g.drawImage(helpTitleImage, GameCanvas.instance.screenWidth >> 1, titleY, 17);
                            int listH = GameCanvas.instance.screenHeight - (ResourceUtil.fontHeight + titleY) * 2;
                            int listY = ResourceUtil.fontHeight + titleY + (GameCanvas.instance.screenHeight - (ResourceUtil.fontHeight + titleY) - listH) / 2;
                            if (helpList == null) {
                                helpList = new ScrollList(GameCanvas.instance.screenWidth / 12 + left, listY, GameCanvas.instance.screenWidth * 5 / 6 - (left << 1), GameCanvas.instance.screenHeight - (ResourceUtil.fontHeight + titleY) * 2, GameCanvas.instance.screenHeight / 32, HudRenderer.fontWidth * 7, 16315630);
                                helpList.addItems(helpTitles);
                            }
                            helpList.paint(g, true, true, 17);
                        } else if (subState == 21) {
                            drawTileBackground(g, (byte) 2);
                            ResourceUtil.drawOutlinedText(g, helpTitles[helpList.selectedIndex], GameCanvas.instance.screenWidth >> 1, titleY, 11867911, 16776944, 17);
                            int textX = left + GameCanvas.instance.screenWidth / 12;
                            int textY = ResourceUtil.fontHeight * 2 + titleY;
                            int textW = GameCanvas.instance.screenWidth - textX * 2;
                            int textH = GameCanvas.instance.screenHeight - (textY << 1);
                            // Help text is split once, with eight spaces prepended as an indent.
                            // Code that opens a different topic must set helpLines to null so it
                            // is split again.
                            if (helpLines == null) {
                                helpLines = ResourceUtil.splitByWidth("        " + helpTexts[helpList.selectedIndex], textW);
                                HudRenderer.initPaging(helpLines.length, textH);
                            }
                            HudRenderer.drawTextPage(g, helpLines, textX, textY, textW, textH, 16315630, 20);
                        } else if (subState == 17) {
                            drawTileBackground(g, (byte) 2);
                            g.drawImage(titleBarImage, GameCanvas.instance.screenWidth >> 1, titleY, 17);
                            MainMenu.drawVolume(g, GameSettings.maxProgress);
                        }
                    } else {
                        drawBottomTiles(g);
                        if (saveLoadTitleImage != null) {
                            // The title sheet has two rows: row 0 for subState 19 and row 1 for
                            // subState 20.
                            byte frame = (byte) (subState == 20 ? 1 : 0);
                            ResourceUtil.drawTile(g, saveLoadTitleImage, saveLoadTitleImage.getWidth(), saveLoadTitleImage.getHeight() >> 1, frame, GameCanvas.instance.screenWidth >> 1, titleY, 17, 0);
                        }
                        byte slotsX = (byte) (GameCanvas.instance.screenWidth / 32 + left);
                        int slotsY = titleY + (ResourceUtil.fontHeight << 1);
                        GameData.drawRecordList(g, saveSlot, slotsX, slotsY, GameCanvas.instance.screenWidth - slotsX * 2);
                    }
                } else if (screenState == 6) {
                    drawArtifactScreen(g, left, topMargin, middleTop, bottomTop, topHeight, middleHeight);
                } else if (screenState == 10) {
                    drawSkillPanel(g, heroes[heroIndex], left, topMargin, middleTop, bottomTop, topHeight, middleHeight, bottomHeight);
                } else if (screenState == 8 && subScreen != null) {
                    subScreen.paint(g, left, topMargin, middleTop, bottomTop, topHeight, bottomHeight);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the dock selection right, wrapping 7 back to 0, and restarts the glow rise.
     */
    public final void nextDockItem() {
        if (screenState == 1) {
            if (selectedItem < 7) {
                selectedItem++;
            } else {
                selectedItem = 0;
            }
            selectBounce = 0;
            bounceDone = false;
        }
    }

    public final void previousDockItem() {
        if (screenState == 1) {
            if (selectedItem > 0) {
                selectedItem--;
            } else {
                selectedItem = 7;
            }
            selectBounce = 0;
            bounceDone = false;
        }
    }

    /**
     * Moves the worn item in slotIndex into that slot's bag, provided its itemId is positive, and
     * clears the slot. It then rebuilds both lists and recalculates the hero through
     * syncRoleStates.
     */
    public final void unequipSelected() {
        if (heroes[heroIndex].effects[slotIndex] != null && heroes[heroIndex].effects[slotIndex].itemId > 0) {
            GameData.equipSlots[slotIndex] = GameData.appendEquip(GameData.equipSlots[slotIndex], heroes[heroIndex].effects[slotIndex]);
            heroes[heroIndex].effects[slotIndex] = null;
            buildEquippedList();
            buildBagList();
            GameData.syncRoleStates(new Combatant[]{heroes[heroIndex]});
        }
    }

    /**
     * Finds the bag entry with the selected uid. The result is requirement flag 0, except that an
     * item with showRequirements is refused when flag 1 is false. The selected uid must exist in
     * GameData.equipSlots[slotIndex].
     */
    public final boolean canEquipSelected() {
        short uid = bagLists[slotIndex].getSelectedValue();
        int index = 0;
        while (true) {
            if (GameData.equipSlots == null || GameData.equipSlots[slotIndex] == null || index >= GameData.equipSlots[slotIndex].length) {
                index = -1;
                break;
            }
            if (GameData.equipSlots[slotIndex][index].uid == uid) {
                break;
            }
            index++;
        }
        boolean allowed = GameData.equipSlots[slotIndex][index].checkRequirements(heroes[heroIndex])[0];
        return GameData.equipSlots[slotIndex][index].showRequirements && !GameData.equipSlots[slotIndex][index].checkRequirements(heroes[heroIndex])[1] ? false : allowed;
    }

    /**
     * Swaps the selected bag item into the hero's slot. The bag entry is removed, and the
     * previously worn item goes to the end of the bag if its itemId was positive. Afterwards stats
     * are synced, the lists rebuilt and focus returns to the equipped list (subState 3).
     */
    public final void equipSelected() {
        short uid = bagLists[slotIndex].getSelectedValue();
        int index = 0;
        while (true) {
            if (GameData.equipSlots == null || GameData.equipSlots[slotIndex] == null || index >= GameData.equipSlots[slotIndex].length) {
                index = -1;
                break;
            }
            if (GameData.equipSlots[slotIndex][index].uid == uid) {
                break;
            }
            index++;
        }
        short oldType;
        EquipItem oldItem;
        if (heroes[heroIndex].effects[slotIndex] != null) {
            oldType = heroes[heroIndex].effects[slotIndex].itemId;
            oldItem = heroes[heroIndex].effects[slotIndex];
        } else {
            oldItem = null;
            oldType = 0;
        }
        heroes[heroIndex].effects[slotIndex] = new EquipItem();
        heroes[heroIndex].effects[slotIndex] = GameData.equipSlots[slotIndex][index];
        GameData.equipSlots[slotIndex] = GameData.removeEquipAt(GameData.equipSlots[slotIndex], index);
        if (oldType > 0) {
            GameData.equipSlots[slotIndex] = GameData.appendEquip(GameData.equipSlots[slotIndex], oldItem);
        }
        GameData.syncRoleStates(new Combatant[]{heroes[heroIndex]});
        buildEquippedList();
        buildBagList();
        subState = 3;
    }

    /**
     * Builds one row per hero equipment slot. A worn item shows its name, "+" and enhance level in
     * its quality colour, with its uid as the value. An empty slot shows the slot name with
     * emptySlotIcon and value 0. The row for slotIndex is selected, and slotIndex is limited to
     * the last row.
     */
    public final void buildEquippedList() {
        if (equippedList == null) {
            equippedList = new PagedMenu();
            equippedList.kind = GameSettings.panShowType;
            equippedList.showCount = 0;
        } else {
            equippedList.clear();
        }
        equippedList.focused = true;
        for (short s = 0; heroes[heroIndex].effects != null && s < heroes[heroIndex].effects.length; s++) {
            if (heroes[heroIndex].effects[s] != null) {
                short index = EquipItem.findIndex(heroes[heroIndex].effects[s].itemId);
                if (index >= 0) {
                    byte iconId = EquipItem.equipIcons[index][0];
                    Bitmap2 icon = EquipItem.getImage(iconId);
                    byte frameW = EquipItem.getIconCode(iconId)[0];
                    byte frameH = EquipItem.getIconCode(iconId)[1];
                    byte frame = (byte) (EquipItem.equipIcons[index][1] - 1);
                    // Quality is 1-based, so quality 1 uses qualityColors[0].
                    int color = EquipItem.qualityColors[heroes[heroIndex].effects[s].quality - 1];
                    equippedList.addItem(EquipItem.names[index] + "+" + heroes[heroIndex].effects[s].enhanceLevel, icon, frameW, frameH, frame, heroes[heroIndex].effects[s].uid, 1, color);
                }
            } else {
                String label = GameData.equipSlotNames[s] + "(\u65e0)";
                equippedList.addItem(label, emptySlotIcon, emptySlotIcon.getWidth(), emptySlotIcon.getHeight(), 0, 0, 1, 3618615);
            }
        }
        if (equippedList.getItemCount() > 0) {
            equippedList.selected = 0;
            if (slotIndex >= equippedList.getItemCount()) {
                slotIndex = (byte) (equippedList.getItemCount() - 1);
            } else {
                equippedList.selected = (short) slotIndex;
            }
            equippedList.selected = (short) slotIndex;
        }
    }

    /**
     * Refills only the bag list for slotIndex, creating the eight-entry array and that list if
     * needed. The other slots' lists keep whatever they held when last built.
     */
    public final void buildBagList() {
        if (bagLists == null) {
            bagLists = new PagedMenu[8];
        }
        if (bagLists[slotIndex] == null) {
            bagLists[slotIndex] = new PagedMenu();
            bagLists[slotIndex].kind = GameSettings.panShowType;
            bagLists[slotIndex].showCount = 0;
        } else {
            bagLists[slotIndex].clear();
        }
        bagLists[slotIndex].focused = false;
        for (short s = 0; GameData.equipSlots != null && GameData.equipSlots[slotIndex] != null && s < GameData.equipSlots[slotIndex].length; s++) {
            short index = EquipItem.findIndex(GameData.equipSlots[slotIndex][s].itemId);
            // items restricted to other hero types are hidden
            if ((EquipItem.roleLimits != null && EquipItem.roleLimits[index] != null && !ResourceUtil.containsShort(EquipItem.roleLimits[index], heroes[heroIndex].frame) ? 0 : 1) != 0 && index >= 0) {
                byte iconId = EquipItem.equipIcons[index][0];
                Bitmap2 icon = EquipItem.getImage(iconId);
                byte frameW = EquipItem.getIconCode(iconId)[0];
                byte frameH = EquipItem.getIconCode(iconId)[1];
                byte frame = (byte) (EquipItem.equipIcons[index][1] - 1);
                int qualityColor = EquipItem.qualityColors[GameData.equipSlots[slotIndex][s].quality - 1];
                // Listed items the hero cannot equip are drawn in a fixed grey instead of their
                // quality colour.
                int color = !GameData.equipSlots[slotIndex][s].canEquip(heroes[heroIndex]) ? 6710886 : qualityColor;
                bagLists[slotIndex].addItem(EquipItem.names[index] + "+" + GameData.equipSlots[slotIndex][s].enhanceLevel, icon, frameW, frameH, frame, GameData.equipSlots[slotIndex][s].uid, 1, color);
            }
        }
        // Keeps the existing selection when it is still in range, moves it to the last row when
        // the list shrank, and uses 0 for an empty list.
        if (bagLists[slotIndex].getItemCount() > 0 && bagLists[slotIndex].selected >= 0) {
            if (bagLists[slotIndex].selected >= bagLists[slotIndex].getItemCount()) {
                bagLists[slotIndex].selected = (byte) (bagLists[slotIndex].getItemCount() - 1);
            }
        } else {
            bagLists[slotIndex].selected = 0;
        }
    }

    /**
     * Lists every bag item except type 4, using the item id as the value and the bag count as the
     * count. The remembered selectedIndex is limited to the new size.
     */
    public final void buildItemList() {
        GameData.refreshInventory();
        if (itemList == null) {
            itemList = new PagedMenu();
            itemList.kind = GameSettings.panShowType;
            itemList.showCount = 1;
        } else {
            itemList.clear();
        }
        for (short i = 0; GameData.itemBag != null && i < GameData.itemBag.length; i++) {
            short index = GameData.findItemIndex(GameData.itemBag[i][0]);
            if (index >= 0 && GameData.itemTypes[index] != 4) {
                byte iconId = GameData.itemIcons[index][0];
                Bitmap2 icon = EquipItem.getImage(iconId);
                byte frameW = EquipItem.getIconCode(iconId)[0];
                byte frameH = EquipItem.getIconCode(iconId)[1];
                byte frame = (byte) (GameData.itemIcons[index][1] - 1);
                itemList.addItem(GameData.itemNames[index], icon, frameW, frameH, frame, GameData.itemBag[i][0], GameData.itemBag[i][1], 3618615);
            }
        }
        if (itemList.getItemCount() > 0) {
            itemList.selected = 0;
            if (selectedIndex >= itemList.getItemCount()) {
                selectedIndex = (short) (itemList.getItemCount() - 1);
            } else {
                itemList.selected = selectedIndex;
            }
            itemList.selected = selectedIndex;
        }
    }

    /**
     * Reads the help table only the first time. Each row of the block between the "help:" and
     * "end" markers is tab-separated into a title and a text, appended in file order.
     */
    public final void loadHelp() {
        if (helpTitles == null || helpTexts == null) {
            String[][] table = ResourceUtil.readStringTable(ResourceUtil.loadTextAuto("/bin/help.txt"), "help:", "end", null, "\t");
            for (int i = 0; table != null && i < table.length; i++) {
                helpTitles = ResourceUtil.appendString(helpTitles, table[i][0]);
                helpTexts = ResourceUtil.appendString(helpTexts, table[i][1]);
            }
        }
    }

    /**
     * Loads the picture for the selected artifact, using entry 0 before the list exists. Inactive
     * artifacts are converted to greyscale. An artifact missing from the table leaves the previous
     * picture in place.
     */
    public final void loadArtifactImage() {
        byte selected;
        if (artifactList == null) {
            selected = 0;
        } else {
            selected = artifactList.selectedIndex;
        }
        short index = Artifact.findTableIndex(GameData.artifacts[selected].artifactId);
        if (index >= 0) {
            if (!GameData.artifacts[selected].active) {
                byte[] bytes = PngProcessor.toGrayscale(ResourceCache.loadBytes(Artifact.imagePaths[index], 1), null);
                artifactImage = Bitmap2.createImage(bytes, 0, bytes.length);
            } else {
                artifactImage = ResourceCache.loadImage(Artifact.imagePaths[index], 1);
            }
        }
    }

    /**
     * Fills artifactImages with the pictures of the artifacts owned by artifactHero's frame. Ids
     * missing from the table leave null entries, and no owned artifacts leaves the array null.
     */
    public final void loadAttachments() {
        artifactIds = null;
        artifactIds = Artifact.ownedIdsBySlot(heroes[artifactHero].frame);
        artifactImages = null;
        if (artifactIds != null) {
            artifactImages = new Bitmap2[artifactIds.length];
            for (int i = 0; i < artifactIds.length; i++) {
                short index = Artifact.findTableIndex(artifactIds[i]);
                if (index >= 0) {
                    artifactImages[i] = ResourceCache.loadImage(Artifact.imagePaths[index], 1);
                }
            }
        }
    }

    /**
     * Lists every stored item across all equipment slots, slot by slot, using the uid as the
     * value. Selection is limited the same way as in the other build methods.
     */
    public final void buildEquipList() {
        EquipItem.loadData();
        if (equipList == null) {
            equipList = new PagedMenu();
            equipList.kind = GameSettings.panShowType;
            equipList.showCount = 0;
        } else {
            equipList.clear();
        }
        for (short i = 0; GameData.equipSlots != null && i < GameData.equipSlots.length; i++) {
            for (short j = 0; GameData.equipSlots[i] != null && j < GameData.equipSlots[i].length; j++) {
                short index = EquipItem.findIndex(GameData.equipSlots[i][j].itemId);
                if (index >= 0) {
                    byte iconId = EquipItem.equipIcons[index][0];
                    Bitmap2 icon = EquipItem.getImage(iconId);
                    byte frameW = EquipItem.getIconCode(iconId)[0];
                    byte frameH = EquipItem.getIconCode(iconId)[1];
                    byte frame = (byte) (EquipItem.equipIcons[index][1] - 1);
                    equipList.addItem(EquipItem.names[index] + "+" + GameData.equipSlots[i][j].enhanceLevel, icon, frameW, frameH, frame, GameData.equipSlots[i][j].uid, 1, EquipItem.qualityColors[GameData.equipSlots[i][j].quality - 1]);
                }
            }
        }
        if (equipList.getItemCount() > 0) {
            equipList.selected = 0;
            if (selectedIndex >= equipList.getItemCount()) {
                selectedIndex = (short) (equipList.getItemCount() - 1);
            } else {
                equipList.selected = selectedIndex;
            }
            equipList.selected = selectedIndex;
        }
    }

    /**
     * Checks the selected inventory item against the first target hero. Element 0 is requirement
     * flag 0. Element 1 is filled only for items with showRequirements and stays false otherwise.
     */
    public final boolean[] checkEquipRequirements() {
        boolean[] result = new boolean[2];
        if (equipList != null) {
            EquipItem item = GameData.findEquipByUid(equipList.getSelectedValue());
            if (item != null) {
                if (!item.checkRequirements(heroes[targetIndices[0]])[0]) {
                    result[0] = false;
                } else {
                    result[0] = true;
                }
                if (item.showRequirements) {
                    if (!item.checkRequirements(heroes[targetIndices[0]])[1]) {
                        result[1] = false;
                    } else {
                        result[1] = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Equips the selected inventory item on the first target in the slot given by its tier minus
     * one. If that slot held an item with a positive itemId, the old item takes the new item's
     * place in the bag array. Otherwise the entry is removed. The target is then synced and the
     * list rebuilt.
     */
    public final void equipOnTarget() {
        if (equipList != null) {
            short uid = equipList.getSelectedValue();
            EquipItem item = GameData.findEquipByUid(uid);
            byte slot;
            if (item != null) {
                slot = (byte) (item.getTier() - 1);
            } else {
                slot = -1;
            }
            if (slot >= 0) {
                int index = 0;
                while (true) {
                    if (GameData.equipSlots == null || GameData.equipSlots[slot] == null || index >= GameData.equipSlots[slot].length) {
                        index = -1;
                        break;
                    }
                    if (GameData.equipSlots[slot][index].uid == uid) {
                        break;
                    }
                    index++;
                }
                short oldType;
                EquipItem oldItem;
                if (heroes[targetIndices[0]].effects[slot] != null) {
                    oldType = heroes[targetIndices[0]].effects[slot].itemId;
                    oldItem = heroes[targetIndices[0]].effects[slot];
                } else {
                    oldItem = null;
                    oldType = 0;
                }
                heroes[targetIndices[0]].effects[slot] = GameData.equipSlots[slot][index];
                if (oldType > 0) {
                    GameData.equipSlots[slot][index] = oldItem;
                } else {
                    GameData.equipSlots[slot] = GameData.removeEquipAt(GameData.equipSlots[slot], index);
                }
                GameData.syncRoleStates(new Combatant[]{heroes[targetIndices[0]]});
                buildEquipList();
            }
        }
    }

    /**
     * Leaves target selection and returns to the list the action came from. If that list is now
     * empty it goes back to category selection. targetIndices must be set, since its first entry
     * is saved to lastTarget.
     */
    public final void closeTargetSelection() {
        if (subState == 13) {
            if (itemList != null && itemList.getItemCount() > 0) {
                subState = 9;
            } else {
                subState = 7;
            }
        } else if (subState == 12) {
            if (equipList != null && equipList.getItemCount() > 0) {
                subState = 8;
            } else {
                subState = 7;
            }
            detailPanel = null;
        }
        lastTarget = targetIndices[0];
        targetIndices = null;
        targetCursor = 0;
    }

    /**
     * Lists every bag material. Quality 1 or lower uses the default text colour, and higher
     * qualities use qualityColors[quality - 1]. Selection is limited like the other lists.
     */
    public final void buildMaterialList() {
        GameData.refreshInventory();
        if (materialList == null) {
            materialList = new PagedMenu();
            materialList.kind = GameSettings.panShowType;
            materialList.showCount = 1;
        } else {
            materialList.clear();
        }
        for (short i = 0; GameData.stuffBag != null && i < GameData.stuffBag.length; i++) {
            short index = GameData.findMatIndex(GameData.stuffBag[i][0]);
            byte iconId = GameData.matIcons[index][0];
            Bitmap2 icon = EquipItem.getImage(iconId);
            byte frameW = EquipItem.getIconCode(iconId)[0];
            byte frameH = EquipItem.getIconCode(iconId)[1];
            byte frame = (byte) (GameData.matIcons[index][1] - 1);
            byte quality = GameData.matQualities[index];
            if (quality <= 1) {
                materialList.addItem(GameData.matNames[index], icon, frameW, frameH, frame, GameData.stuffBag[i][0], GameData.stuffBag[i][1], 3618615);
            } else {
                materialList.addItem(GameData.matNames[index], icon, frameW, frameH, frame, GameData.stuffBag[i][0], GameData.stuffBag[i][1], EquipItem.qualityColors[quality - 1]);
            }
        }
        if (materialList.getItemCount() > 0) {
            materialList.selected = 0;
            if (selectedIndex >= materialList.getItemCount()) {
                selectedIndex = (short) (materialList.getItemCount() - 1);
            } else {
                materialList.selected = selectedIndex;
            }
            materialList.selected = selectedIndex;
        }
    }

    /**
     * Returns the heroes in targetIndices order, or null when there are none.
     */
    public final Combatant[] selectedTargets() {
        Combatant[] targets = null;
        Vector<Combatant> vector = new Vector<Combatant>();
        for (int i = 0; targetIndices != null && i < targetIndices.length; i++) {
            vector.addElement(heroes[targetIndices[i]]);
        }
        if (vector.size() > 0) {
            targets = new Combatant[vector.size()];
            vector.copyInto(targets);
        }
        return targets;
    }

    /**
     * Collects taken quests whose state is 1 or 2 and whose level equals questPage + 1, together
     * with their names. Both arrays stay null when nothing matches.
     */
    public final void buildQuestList() {
        quests = null;
        questTitles = null;
        for (int i = 0; GameData.takenQuests != null && i < GameData.takenQuests.length; i++) {
            if ((GameData.takenQuests[i].state == 1 || GameData.takenQuests[i].state == 2) && GameData.takenQuests[i].level == questPage + 1) {
                quests = Quest.appendQuest(quests, GameData.takenQuests[i]);
                questTitles = ResourceUtil.appendString(questTitles, GameData.takenQuests[i].name);
            }
        }
    }

    /**
     * Chooses the starting skill from the hero's frame (1, 2 or 3 give skills 1, 10 or 18). Any
     * other frame keeps the current skill. The focus moves to that skill's tree position when it
     * has one.
     */
    public final void initSkillFocus() {
        if (heroes[heroIndex].frame == 1) {
            selectedSkill = 1;
        } else if (heroes[heroIndex].frame == 2) {
            selectedSkill = 10;
        } else if (heroes[heroIndex].frame == 3) {
            selectedSkill = 18;
        }
        short[] pos = Skill.getLevelPair((int) selectedSkill);
        if (pos != null) {
            focusX = pos[0];
            focusY = pos[1];
        }
    }
}
