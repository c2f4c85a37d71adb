/*
 * Animates a short string around a centre point, and also carries the in-game menu's key handling
 * as static methods. An instance is built with its text and centre. It can be given glyph tiles
 * through setImage and colours through setColors, and then render is called once per frame. render
 * lays the characters out centred on centerX, moves them according to the current mode, and clears
 * active once the motion has ended and fadeTicks has run out. The static handleKey reads the
 * menu's screenState and subState from MenuScreen and changes that shared static state and the
 * menu held by GameCanvas.instance.menuView. It passes the item screen to handleItemKey and the
 * artifact screen to handleArtifactKey.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;

/**
 * Instances keep per-character animation arrays sized to the text's length. Only the four-argument
 * constructor assigns text, so an instance from the empty constructor has no text for render or
 * setImage to use.
 */
public class FloatText {
    /**
     * Characters drawn one at a time; its length sizes every per-character array.
     */
    private String text;
    /**
     * Cleared by render when the animation has finished; while it is false, render returns at once
     * without drawing.
     */
    boolean active;
    /**
     * Horizontal centre of the whole string; render starts drawing half the text width to the left
     * of it.
     */
    private short centerX;
    private short centerY;
    /**
     * Glyph sheet; when it is non-null, characters are drawn as tiles instead of font text.
     */
    private Bitmap2 image;
    /**
     * Used by render as the width of one glyph tile, and passed to drawTile together with imageY.
     */
    private short imageX;
    private short imageY;
    /**
     * Gap in pixels between glyph tiles, counted both in the total text width and in each
     * character's step.
     */
    private short charSpacing;
    /**
     * Mode 0 frame counter: character i starts moving once this reaches i, which staggers the
     * letters one frame apart.
     */
    private byte frameIndex;
    /**
     * Vertical offset per character; mode 0 subtracts it from centerY, and mode 1 adds it.
     */
    private short[] offsets;
    /**
     * Mode 0 only: true while a character is still climbing to its peak.
     */
    private boolean[] rising;
    /**
     * Mode 1 countdown, passed to polarOffset and lowered by 3 each frame until it is zero or
     * below.
     */
    private byte duration;
    /**
     * Delay after the motion ends, counted down on every other frame before active is cleared.
     */
    private byte fadeTicks;
    /**
     * Selects the motion: 0 for the staggered hop, 1 for the rotating spread; with any other value
     * render draws nothing and never clears active.
     */
    private byte mode;
    private int textColor;
    private int shadowColor;
    /**
     * Extra rotation added in mode 1 to every character's base angle; it grows by 9 per frame up
     * to a limit.
     */
    private short angle;
    /**
     * Mode 1 horizontal offsets, refilled from polarOffset on each frame.
     */
    private short[] xOffsets;
    /**
     * Mode 1 base angle per character, spread evenly around the circle by setImage.
     */
    private short[] angles;

    /**
     * Leaves active false, so render returns without drawing; text and the arrays stay null.
     */
    public FloatText() {
    }

    /**
     * Starts the animation active, with duration 30 and fadeTicks 10; the centre coordinates are
     * narrowed to short.
     */
    public FloatText(String text, int centerX, int centerY, int startAngle) {
        this.active = true;
        this.duration = 30;
        this.fadeTicks = 10;
        this.text = text;
        this.centerX = (short)centerX;
        this.centerY = (short)centerY;
        this.frameIndex = 0;
        // One vertical offset per character, all starting at 0.
        this.offsets = new short[this.text.length()];

        // mode is set to 1 just before it is tested, so this constructor allocates xOffsets and
        // angles and leaves rising null.
        this.mode = 1;
        if(this.mode == 1){
            this.xOffsets = new short[this.text.length()];
            this.angles = new short[this.text.length()];
        } else{
            this.rising = new boolean[this.text.length()];
            for(byte i = 0; i < this.rising.length; i++) {
                this.rising[i] = true;
            }
        }
    }

    /**
     * Routes one key code to the menu screen named by MenuScreen.screenState and, within that
     * screen, to the handler for subState. Soft-key codes come from KeyMap, and code 8 acts like
     * the left soft key throughout. Codes 1, 2, 5 and 6 move through lists, and codes 42 and 35
     * switch heroes. Any exception is printed and swallowed, so a key that fails partway keeps
     * whatever state changes were made before the throw.
     */
    public static void handleKey(int data) {
        try {
            // With no menu object, the scene sub-state falls back to 0; with a menu that is not
            // ready, the key is ignored.
            if(GameCanvas.instance.menuView.menu == null){
                GameCanvas.instance.menuView.sceneSubState = 0;
            } else{
                if(GameCanvas.instance.menuView.menu.ready){
                    if(MenuScreen.screenState == 1){//tab selection
                        // The right soft key closes the whole menu. It releases the static images
                        // and hero list so they load again next time, resets the indices, drops
                        // the menu, refreshes roles, resumes the scene and advances the quest
                        // script.
                        if(data == KeyMap.softKeyRightCode){
                            MenuScreen.counterLabels = null;
                            MenuScreen.battleIcon = null;
                            MenuScreen.barFillImage = null;
                            MenuScreen.goldIcon = null;
                            MenuScreen.craftIcon = null;
                            MenuScreen.meridianIcon = null;
                            MenuScreen.subState = 0;
                            MenuScreen.heroes = null;
                            MenuScreen.heroIndex = 0;
                            MenuScreen.targetCursor = 0;
                            MenuScreen.selectedIndex = 0;
                            MenuScreen.resetSelection();
                            MenuScreen.artifactHero = 0;
                            GameCanvas.instance.menuView.menu = null;
                            GameCanvas.instance.menuView.refreshRoles();
                            GameCanvas.instance.menuView.resumeScene();
                            // With direct loading on, the cached resources are cleared as well.
                            if(GameSettings.useDirectLoad){
                                ResourceCache.clear();
                            }
                            GameCanvas.instance.menuView.questManager.advanceScript(0);
                        } else if(data == 2) {
                            GameCanvas.instance.menuView.menu.previousDockItem();
                        } else if(data == 5) {
                            GameCanvas.instance.menuView.menu.nextDockItem();
                        } else if(data == KeyMap.softKeyLeftCode || data == 8) {
                            GameCanvas.instance.menuView.menu.enterSelected();
                        }
                    } else if(MenuScreen.screenState == 2){//hero status
                        // The alternate bar arrays are released on any key in this screen, before
                        // the key itself is handled.
                        if(MenuScreen.useAltBar) {
                            MenuScreen.useAltBar = false;
                            MenuScreen.barCurrent = null;
                            MenuScreen.barMax = null;
                            MenuScreen.barBase = null;
                            MenuScreen.barArrowOffset = null;
                            MenuScreen.barDone = null;
                        }
                        if(data == KeyMap.softKeyLeftCode || data == 8) {
                            // The confirm key moves on to the meridian screen (10) and loads its
                            // data through menu.load.
                            MenuScreen.screenState = 10;
                            GameCanvas.instance.menuView.menu.load();
                        } else if(data == KeyMap.softKeyRightCode) {
                            MenuScreen.resetState();
                            MenuScreen.heroIndex = 0;
                        } else if(data == 42 || data == 35) {
                            // Codes 42 and 35 are both passed to switchHero, which receives the
                            // code to tell them apart.
                            MenuScreen.switchHero(data);
                        }
                    } else if(MenuScreen.screenState == 10){//meridian screen
                        // Scroll state is cleared on every key here, as it is in the skill,
                        // equipment, quest and item screens.
                        HudRenderer.clearScrollState();
                        if(MenuScreen.subState == 24){//meridian node list
                            if(data == KeyMap.softKeyLeftCode || data == 8) {
                                // The detail view's cached text blocks are nulled, so subState 25
                                // rebuilds them for the node now under the cursor.
                                NadiNode.descLines = null;
                                NadiNode.tipLines = null;
                                NadiNode.childLines = null;
                                MenuScreen.subState = 25;
                            } else if(data == KeyMap.softKeyRightCode) {
                                // The right soft key returns to hero status (2) and leaves
                                // subState at 24.
                                MenuScreen.screenState = 2;
                            } else if(data == 1 || data == 6 || data == 2 || data == 5) {
                                // Direction codes move meridianCursor through NadiNode.attributes
                                // using lookupGroup.
                                GameCanvas.instance.menuView.menu.meridianCursor = NadiNode.lookupGroup(NadiNode.attributes, GameCanvas.instance.menuView.menu.meridianCursor, data);
                            }
                        } else if(MenuScreen.subState == 25){//meridian node detail
                            if(data == KeyMap.softKeyLeftCode || data == 8) {
                                // Finds the hero's buff slot for the node under the cursor; a
                                // negative result means there is none, and the key does nothing.
                                byte icon = NadiNode.indexOfNode(MenuScreen.heroes[MenuScreen.heroIndex], GameCanvas.instance.menuView.menu.meridianCursor);
                                if(icon >= 0){
                                    StringBuffer sb = new StringBuffer();
                                    // confirmAction is passed as byte 1 when true and 0 otherwise;
                                    // action stays 0 unless the upgrade can be afforded, when it
                                    // becomes 13.
                                    boolean confirmAction = false;
                                    int action = 0;
                                    // The checks run in order: requirements, then a positive cost,
                                    // then the level cap, then the hero's points in
                                    // statValues[27]. The first check that fails sets the message.
                                    if(!MenuScreen.heroes[MenuScreen.heroIndex].buffs[icon].meetsRequirements(MenuScreen.heroes[MenuScreen.heroIndex])){
                                        sb.append("抱歉，该金丹或络脉尚未打通，无法升级！");
                                    } else{
                                        short cloneSoldierOnAttack = MenuScreen.heroes[MenuScreen.heroIndex].buffs[icon].cost;
                                        // A cost of zero or less marks a node that is not upgraded
                                        // with points, so only the notice below is shown.
                                        if(cloneSoldierOnAttack > 0){
                                            if(MenuScreen.heroes[MenuScreen.heroIndex].buffs[icon].isThresholdReached()){
                                                sb.append("抱歉，该金丹或络脉达到它的等级上限").append(MenuScreen.heroes[MenuScreen.heroIndex].buffs[icon].scaledThreshold()).append("级了，无法继续升级！");
                                            } else{
                                                int currentEffectPoint = MenuScreen.heroes[MenuScreen.heroIndex].statValues[27];
                                                // Example: a cost of 5 with 3 points gives the
                                                // shortfall message quoting both numbers, shown as a
                                                // plain dialog. With 5 or more points, the confirm
                                                // dialog carries action 13.
                                                if(currentEffectPoint >= cloneSoldierOnAttack){
                                                    sb.append("升级该金丹或络脉需修为").append(cloneSoldierOnAttack).append("点，是否升级？");
                                                    confirmAction = true;
                                                    action = 13;
                                                } else{
                                                    sb.append("抱歉，当前修为不够（当前修为").append(currentEffectPoint).append("点），需").append(cloneSoldierOnAttack).append("点修为才能升级（修为通过提高人物等级来获得）！");
                                                }
                                            }
                                        } else{
                                            sb.append("提示：该金丹是自动升级的（其等级为此金丹所有络脉等级的和），无需消耗修为来升级！");
                                        }
                                    }
                                    // One showMessage call serves every outcome above, so exactly
                                    // one dialog appears per confirm key.
                                    GameCanvas.instance.showMessage(sb.toString(), confirmAction ? (byte)1 : (byte)0, action);
                                }
                            } else if(data == KeyMap.softKeyRightCode){
                                    // The right soft key returns to the node list and resets the
                                    // scroll metrics and text caches, so the next detail view
                                    // starts at the top.
                                    MenuScreen.subState = 24;
                                    MenuScreen.panelHeight = 0;
                                    MenuScreen.scrollContentHeight = 0;
                                    MenuScreen.scrollOffset = 0;
                                    NadiNode.childLines = null;
                                    NadiNode.tipLines = null;
                                    NadiNode.descLines = null;
                            } else if(data == 1 || data == 6) {
                                MenuScreen.scroll(data);
                            }
                        }
                    } else if(MenuScreen.screenState == 3){//skill menu
                        HudRenderer.clearScrollState();
                        if(MenuScreen.subState == 1){//skill list
                            if(data == KeyMap.softKeyLeftCode || data == 8) {
                                // Entering the skill view drops the detail panel and every cached
                                // Skill text block, so they are rebuilt for selectedSkill.
                                GameCanvas.instance.menuView.menu.detailPanel = null;
                                Skill.descriptionLines = null;
                                Skill.effectLines = null;
                                Skill.upgradeHintLines = null;
                                Skill.learnHintLines = null;
                                Skill.upgradeLimitLines = null;
                                MenuScreen.subState = 2;
                            } else if(data == KeyMap.softKeyRightCode) {
                                MenuScreen.resetState();
                                MenuScreen.heroIndex = 0;
                                GameCanvas.instance.menuView.menu.detailPanel = null;
                            } else if(data == 1 || data == 6 || data == 2 || data == 5) {
                                // Moves selectedSkill through Skill.layout, then points the focus
                                // at the coordinates returned by getLevelPair; a null pair leaves
                                // the old focus in place.
                                GameCanvas.instance.menuView.menu.selectedSkill = NadiNode.lookupGroup(Skill.layout, GameCanvas.instance.menuView.menu.selectedSkill, data);
                                short[] skill = Skill.getLevelPair((int)GameCanvas.instance.menuView.menu.selectedSkill);
                                if(skill != null){
                                    GameCanvas.instance.menuView.menu.focusX = skill[0];
                                    GameCanvas.instance.menuView.menu.focusY = skill[1];
                                }
                            } else if(data == 42 || data == 35) {
                                MenuScreen.switchHero(data);
                                // After a hero switch the skill focus is set up again for the new
                                // hero's skills.
                                GameCanvas.instance.menuView.menu.initSkillFocus();
                            }
                        } else if(MenuScreen.subState == 2){//skill view
                            if(data == KeyMap.softKeyLeftCode || data == 8) {
                                StringBuffer sb = new StringBuffer();
                                boolean confirmAction = false;
                                int action = 0;
                                // A non-negative index means the hero already has the skill, so
                                // the message is about upgrading it; a negative one leads to the
                                // learning branch.
                                short index = GameData.findSkillIndex(MenuScreen.heroes[MenuScreen.heroIndex].auxChildren, GameCanvas.instance.menuView.menu.selectedSkill);
                                if(index >= 0){
                                    // The prerequisite pair is read as a skill id in [0] and a
                                    // required level in [1]; it is used only to build the message
                                    // below.
                                    short[] maxLevel = Skill.getPrerequisite((short)GameCanvas.instance.menuView.menu.selectedSkill);
                                    if(!Skill.canLearn(MenuScreen.heroes[MenuScreen.heroIndex], (short)GameCanvas.instance.menuView.menu.selectedSkill)){
                                        sb.append("升级，需技能\"").append(Skill.skillNames[Skill.indexOfSkill(maxLevel[0])]).append("\"达：").append(maxLevel[1]).append("级（目前此技能").append(Skill.learnStatus(MenuScreen.heroes[MenuScreen.heroIndex], (short)GameCanvas.instance.menuView.menu.selectedSkill)).append("）");
                                    } else{
                                        // Below the current cap, an upgrade costs one skill point,
                                        // counted in statValues[28]; action 7 is offered only when
                                        // that count is positive.
                                        if(!MenuScreen.heroes[MenuScreen.heroIndex].auxChildren[index].isMaxLevel()){
                                            sb.append("升级“").append(MenuScreen.heroes[MenuScreen.heroIndex].auxChildren[index].name).append("”将消耗1个技能点");
                                            if(MenuScreen.heroes[MenuScreen.heroIndex].statValues[28] > 0){
                                                sb.append("，是否升级？");
                                                confirmAction = true;
                                                action = 7;
                                            } else{
                                                sb.append("，技能点不够，无法升级！");
                                            }
                                        } else{
                                            // An id that is not in the skill table ends the key
                                            // handling with no message.
                                            short value = Skill.indexOfSkill((short)MenuScreen.heroes[MenuScreen.heroIndex].auxChildren[index].skillId);
                                            if(value < 0){
                                                return;
                                            }
                                            // A level above the skill's maxLevels entry counts as
                                            // fully maxed. Otherwise the cap can still be raised
                                            // with item 79.
                                            if(MenuScreen.heroes[MenuScreen.heroIndex].auxChildren[index].level > Skill.maxLevels[value]){
                                                sb.append("已达到最高等级！");
                                            } else{
                                                sb.append("该技能已达到等级上限，");
                                                // skillPointLimit holds the count of item 79 quoted
                                                // in the text; itemIndex locates that item's name
                                                // and price in the item tables.
                                                short skillPointLimit = GameData.countItem(79);
                                                short itemIndex = GameData.findItemIndex(79);
                                                if(GameData.countItem(79) > 0){
                                                    sb.append("提升该技能上限到");
                                                    // Type info 3 raises the cap to 24, and any other
                                                    // type raises it to 6; confirming carries action 14.
                                                    if(Skill.getTypeInfo((short)GameCanvas.instance.menuView.menu.selectedSkill)[0] != 3){
                                                        sb.append("6级");
                                                    } else{
                                                        sb.append("24级");
                                                    }
                                                    sb.append("需要消耗“").append(GameData.itemNames[itemIndex]).append("”1个（当前有").append(skillPointLimit).append("个）");
                                                    sb.append("，是否提升该技能等级上限？");
                                                    confirmAction = true;
                                                    action = 14;
                                                } else{
                                                    sb.append("需要消耗“").append(GameData.itemNames[itemIndex]).append("”1个（当前有").append(skillPointLimit).append("个，“").append(GameData.itemNames[itemIndex]).append("”").append(GameData.itemPrices[itemIndex]).append("两一个，或通过药材炼制获取）").append("，");
                                                    // Without the item, buying one is offered (action
                                                    // 15) only when money covers its price; the current
                                                    // money is appended either way.
                                                    if(GameData.money >= GameData.itemPrices[itemIndex]){
                                                        sb.append("是否购买一个“").append(GameData.itemNames[itemIndex]).append("”？");
                                                        confirmAction = true;
                                                        action = 15;
                                                    } else{
                                                        sb.append("当前银两不够！");
                                                    }
                                                    sb.append("（当前有银两").append(GameData.money).append("）");
                                                }
                                            }
                                        }
                                    }
                                } else{
                                    // Unless SmsShop.unlockedH is set, a skill whose cost byte
                                    // differs from the hero's frame cannot be learned, and a
                                    // notice is shown instead.
                                    if(!SmsShop.unlockedH && Skill.getCostByte((short)GameCanvas.instance.menuView.menu.selectedSkill) != MenuScreen.heroes[MenuScreen.heroIndex].frame){
                                        String text = "该技能不是“" + MenuScreen.heroes[MenuScreen.heroIndex].displayName + "”所能学习的技能系。";
                                        GameCanvas.instance.showMessage(text, (byte)0, 0);
                                        return;
                                    }
                                    // A positive learn cost is the id of an item that must be
                                    // held, and holding it offers learning with action 12. With no
                                    // item cost, or an item not found in the table, the message
                                    // stays empty and is still shown as a plain dialog.
                                    short innate = Skill.getLearnCost((short)GameCanvas.instance.menuView.menu.selectedSkill);
                                    if(innate > 0){//required item
                                        short itemIndex = GameData.findItemIndex(innate);
                                        if(itemIndex >= 0){
                                            sb.append("学习需：").append(GameData.itemNames[itemIndex]).append(GameData.countItem(innate) > 0 ? "（有）" : "（无）");
                                            if(GameData.countItem(innate) > 0){
                                                sb.append("，是否学习此技能？");
                                                confirmAction = true;
                                                action = 12;
                                            } else{
                                                sb.append("，无法学习此技能！");
                                            }
                                        }
                                    }
                                }
                                GameCanvas.instance.showMessage(sb.toString(), confirmAction ? (byte)1 : (byte)0, action);
                            } else if(data == KeyMap.softKeyRightCode) {
                                // The right soft key returns to the skill list with the scroll
                                // metrics and text caches reset.
                                MenuScreen.subState = 1;
                                MenuScreen.panelHeight = 0;
                                MenuScreen.scrollContentHeight = 0;
                                MenuScreen.scrollOffset = 0;
                                Skill.descriptionLines = null;
                                Skill.effectLines = null;
                                Skill.upgradeHintLines = null;
                                Skill.learnHintLines = null;
                                Skill.upgradeLimitLines = null;
                            } else if(data == 1 || data == 6) {
                                MenuScreen.scroll(data);
                            }
                        }
                    } else if(MenuScreen.screenState == 5){//item menu
                        handleItemKey(data);
                    } else if(MenuScreen.screenState == 4){//equipment menu
                        HudRenderer.clearScrollState();
                        // A non-null menuList means the option popup is open and keys act on it;
                        // otherwise subState picks the list that has focus.
                        if(MenuScreen.menuList != null){
                            if(data == KeyMap.softKeyLeftCode || data == 8) {
                                // In subState 3 the popup acts on the equipped slot, and in
                                // subState 5 on the bag entry; each option is recognised by its
                                // label text.
                                if(MenuScreen.subState == 3){
                                    if(MenuScreen.menuList[MenuScreen.selectedLineIndex].equals("信息")){
                                        GameCanvas.instance.menuView.menu.detailPanel = null;
                                        MenuScreen.subState = 4;
                                    } else if(MenuScreen.menuList[MenuScreen.selectedLineIndex].equals("脱下")){
                                        GameCanvas.instance.menuView.menu.unequipSelected();
                                    } else if(MenuScreen.menuList[MenuScreen.selectedLineIndex].equals("换装")){
                                        // Changing gear rebuilds the bag list for the current slot
                                        // and moves focus there only if the list holds something;
                                        // otherwise a short text names the empty slot type.
                                        GameCanvas.instance.menuView.menu.buildBagList();
                                        if(GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].getItemCount() > 0){
                                            GameCanvas.instance.menuView.menu.detailPanel = null;
                                            MenuScreen.subState = 5;
                                            GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].focused = true;
                                        } else{
                                            GameCanvas.instance.showText(new StringBuffer().append("包中无").append(GameData.equipSlotNames[GameCanvas.instance.menuView.menu.slotIndex]).toString(), true);
                                        }
                                    } else if(MenuScreen.menuList[MenuScreen.selectedLineIndex].equals("丢弃")){
                                        // Discarding only raises a confirm dialog carrying action
                                        // 6.
                                        GameCanvas.instance.showMessage("是否丢弃该装备？", (byte)1, 6);
                                    }
                                } else if(MenuScreen.subState == 5){
                                    if(MenuScreen.menuList[MenuScreen.selectedLineIndex].equals("信息")){
                                        GameCanvas.instance.menuView.menu.detailPanel = null;
                                        MenuScreen.subState = 6;
                                    } else if(MenuScreen.menuList[MenuScreen.selectedLineIndex].equals("穿上")){
                                        // Equipping requires canEquipSelected; on success, focus
                                        // moves from the bag list back to the equipped list in
                                        // subState 3.
                                        if(GameCanvas.instance.menuView.menu.canEquipSelected()){
                                            GameCanvas.instance.menuView.menu.equipSelected();
                                            MenuScreen.subState = 3;
                                            GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].focused = false;
                                            if(GameCanvas.instance.menuView.menu.equippedList != null){
                                                GameCanvas.instance.menuView.menu.equippedList.focused = true;
                                            }
                                        } else{
                                            GameCanvas.instance.showMessage("能力不够。", (byte)0, 0);
                                        }
                                    } else if(MenuScreen.menuList[MenuScreen.selectedLineIndex].equals("丢弃")){
                                        GameCanvas.instance.showMessage("是否丢弃该装备？", (byte)1, 6);
                                    }
                                }
                                // The popup selection is reset after every confirm, whichever
                                // option ran.
                                MenuScreen.resetSelection();
                            } else if(data == KeyMap.softKeyRightCode) {
                                MenuScreen.resetSelection();
                            } else if(data == 1 || data == 6) {
                                // Codes 1 and 6 cycle the highlighted option, bounded by the last
                                // index of menuList.
                                MenuScreen.selectedLineIndex = HudRenderer.cycle(MenuScreen.selectedLineIndex, (byte)(MenuScreen.menuList.length - 1), data);
                            }
                        } else if(MenuScreen.subState == 3){
                            if(data == KeyMap.softKeyLeftCode || data == 8) {
                                // An occupied slot (an effect with itemId above 0) opens the info,
                                // remove and discard options. An empty slot goes straight to the
                                // bag list if that list has items.
                                if(MenuScreen.heroes[MenuScreen.heroIndex].effects[GameCanvas.instance.menuView.menu.slotIndex] != null && MenuScreen.heroes[MenuScreen.heroIndex].effects[GameCanvas.instance.menuView.menu.slotIndex].itemId > 0){
                                    MenuScreen.menuList = new String[]{"信息", "脱下", "丢弃"};
                                    MenuScreen.selectedLineIndex = 0;
                                } else{
                                    GameCanvas.instance.menuView.menu.buildBagList();
                                    if(GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].getItemCount() > 0){
                                        GameCanvas.instance.menuView.menu.detailPanel = null;
                                        MenuScreen.subState = 5;
                                        GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].focused = true;
                                        if(GameCanvas.instance.menuView.menu.equippedList != null){
                                            GameCanvas.instance.menuView.menu.equippedList.focused = false;
                                        }
                                    } else{
                                        GameCanvas.instance.showText(new StringBuffer().append("包中无").append(GameData.equipSlotNames[GameCanvas.instance.menuView.menu.slotIndex]).toString(), true);
                                    }
                                }
                            } else if(data == KeyMap.softKeyRightCode) {
                                // The right soft key leaves the equipment screen and resets the
                                // hero, the slot and the detail panel.
                                MenuScreen.resetState();
                                MenuScreen.heroIndex = 0;
                                GameCanvas.instance.menuView.menu.slotIndex = 0;
                                GameCanvas.instance.menuView.menu.detailPanel = null;
                                MenuScreen.resetSelection();
                            } else if(data == 1) {
                                // Moving up or down changes the equipped slot, and slotIndex
                                // follows the list's selection. The bag list is rebuilt for the
                                // slot even when equippedList is null.
                                if(GameCanvas.instance.menuView.menu.equippedList != null){
                                    GameCanvas.instance.menuView.menu.equippedList.selectPrevious(true);
                                    GameCanvas.instance.menuView.menu.slotIndex = (byte)GameCanvas.instance.menuView.menu.equippedList.selected;
                                }
                                GameCanvas.instance.menuView.menu.buildBagList();
                            } else if(data == 6) {
                                if(GameCanvas.instance.menuView.menu.equippedList != null){
                                    GameCanvas.instance.menuView.menu.equippedList.selectNext(true);
                                    GameCanvas.instance.menuView.menu.slotIndex = (byte)GameCanvas.instance.menuView.menu.equippedList.selected;
                                }
                                GameCanvas.instance.menuView.menu.buildBagList();
                            } else if(data == 42 || data == 35) {
                                MenuScreen.switchHero(data);
                                // Switching hero rebuilds both lists, since they hold that hero's
                                // gear.
                                GameCanvas.instance.menuView.menu.buildEquippedList();
                                GameCanvas.instance.menuView.menu.buildBagList();
                            } else if(data == 2 || data == 5) {
                                // Codes 2 and 5 give focus to the bag list only when it has items.
                                if(GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].getItemCount() > 0){
                                    MenuScreen.subState = 5;
                                    GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].focused = true;
                                    if(GameCanvas.instance.menuView.menu.equippedList != null){
                                        GameCanvas.instance.menuView.menu.equippedList.focused = false;
                                    }
                                }
                            }
                        } else if(MenuScreen.subState == 5){
                            if(data == KeyMap.softKeyLeftCode || data == 8) {
                                // Confirm opens the info, wear and discard options, but only when
                                // the bag list has items.
                                if(GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].getItemCount() > 0){
                                    MenuScreen.menuList = new String[]{"信息", "穿上", "丢弃"};
                                }
                            } else if(data == KeyMap.softKeyRightCode) {
                                MenuScreen.resetState();
                                MenuScreen.heroIndex = 0;
                                GameCanvas.instance.menuView.menu.slotIndex = 0;
                                GameCanvas.instance.menuView.menu.detailPanel = null;
                                MenuScreen.resetSelection();
                            } else if(data == 1) {
                                // The detail panel is dropped on every move, so it is rebuilt for
                                // the newly selected bag entry.
                                GameCanvas.instance.menuView.menu.detailPanel = null;
                                GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].selectPrevious(true);
                            } else if(data == 6) {
                                GameCanvas.instance.menuView.menu.detailPanel = null;
                                GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].selectNext(true);
                            } else if(data == 2 || data == 5) {
                                MenuScreen.subState = 3;
                                GameCanvas.instance.menuView.menu.bagLists[GameCanvas.instance.menuView.menu.slotIndex].focused = false;
                                if(GameCanvas.instance.menuView.menu.equippedList != null){
                                    GameCanvas.instance.menuView.menu.equippedList.focused = true;
                                }
                            }
                        } else if(MenuScreen.subState == 4 || MenuScreen.subState == 6){
                            if(data == KeyMap.softKeyRightCode) {
                                if(MenuScreen.subState == 4){
                                    MenuScreen.subState = 3;
                                } else{
                                    MenuScreen.subState = 5;
                                }
                            } else if(data == 1 || data == 6) {
                                if(GameCanvas.instance.menuView.menu.detailPanel != null){
                                    GameCanvas.instance.menuView.menu.detailPanel.navigatePage(data);
                                }
                            }
                        }
                    } else if(MenuScreen.screenState == 7){//quest menu
                        HudRenderer.clearScrollState();
                        if(MenuScreen.subState == 14){//quest list
                            if(data == KeyMap.softKeyLeftCode || data == 8) {
                                // The quest view opens only when there are quests; its wrapped
                                // lines are cleared so they are rebuilt.
                                if(GameCanvas.instance.menuView.menu.quests != null){
                                    Quest.wrappedLines = null;
                                    MenuScreen.subState = 15;
                                }
                            } else if(data == KeyMap.softKeyRightCode) {
                                MenuScreen.resetState();
                                GameCanvas.instance.menuView.menu.quests = null;
                                MenuScreen.questPage = 0;
                            } else if(data == 1 || data == 6) {
                                if(GameCanvas.instance.menuView.menu.quests != null){
                                    GameCanvas.instance.menuView.menu.questList.selectedIndex = HudRenderer.cycle(GameCanvas.instance.menuView.menu.questList.selectedIndex, (byte)(GameCanvas.instance.menuView.menu.quests.length - 1), data);
                                }
                            } else if(data == 2 || data == 5) {
                                // Codes 2 and 5 cycle the quest tab within Quest.tabCount, discard
                                // the current list and build the one for the new tab.
                                MenuScreen.questPage = HudRenderer.cycle(MenuScreen.questPage, (byte)(Quest.tabCount - 1), data);
                                GameCanvas.instance.menuView.menu.questList = null;
                                GameCanvas.instance.menuView.menu.buildQuestList();
                            }
                        } else if(MenuScreen.subState == 15){//quest view
                            if(data == KeyMap.softKeyRightCode) {
                                MenuScreen.subState = 14;
                                MenuScreen.panelHeight = 0;
                                MenuScreen.scrollContentHeight = 0;
                                MenuScreen.scrollOffset = 0;
                                Quest.wrappedLines = null;
                            } else if(data == 1 || data == 6) {
                                MenuScreen.scroll(data);
                            }
                        }
                    } else if(MenuScreen.screenState == 9){//system menu
                        if(MenuScreen.subState == 16){//system options
                            if(data == KeyMap.softKeyLeftCode || data == 8) {
                                // Options are recognised by their label text, so an entry in
                                // menuItems whose text differs from these labels triggers nothing.
                                if(GameCanvas.instance.menuView.menu.menuItems[GameCanvas.instance.menuView.menu.systemList.selectedIndex].equals("储存记录")){
                                    GameCanvas.instance.menuView.menu.saveSlot = 0;
                                    MenuScreen.subState = 19;
                                } else if(GameCanvas.instance.menuView.menu.menuItems[GameCanvas.instance.menuView.menu.systemList.selectedIndex].equals("读取记录")){
                                    GameCanvas.instance.menuView.menu.saveSlot = 0;
                                    MenuScreen.subState = 20;
                                } else if(GameCanvas.instance.menuView.menu.menuItems[GameCanvas.instance.menuView.menu.systemList.selectedIndex].equals("游戏设置")){
                                    MenuScreen.subState = 17;
                                } else if(GameCanvas.instance.menuView.menu.menuItems[GameCanvas.instance.menuView.menu.systemList.selectedIndex].equals("游戏帮助")){
                                    GameCanvas.instance.menuView.menu.loadHelp();
                                    // The system list selection is reset to 0 before entering the
                                    // help list (subState 18).
                                    GameCanvas.instance.menuView.menu.systemList.selectedIndex = 0;
                                    MenuScreen.subState = 18;
                                } else if(GameCanvas.instance.menuView.menu.menuItems[GameCanvas.instance.menuView.menu.systemList.selectedIndex].equals("离开游戏")){
                                    // Leaving the game drops the menu and, when moreSleep is set,
                                    // runs gc with a 200 ms pause. It then restarts the game
                                    // through the midlet and clears the pause flags and the game
                                    // state.
                                    GameCanvas.instance.menuView.sceneSubState = 0;
                                    GameCanvas.instance.menuView.menu = null;
                                    if(GameSettings.moreSleep){
                                        try{
                                            System.gc();
                                            Thread.sleep(200);
                                        } catch(InterruptedException e){
                                            e.printStackTrace();
                                        }
                                    }
                                    RenreLixMidlet.instance2.stopMusic();
                                    RenreLixMidlet.instance2.startGame();
                                    MapScene.paused = false;
                                    MapScene.frozen = false;
                                    GameData.resetGameState();
                                }
                            } else if(data == 1 || data == 6) {
                                // The new system list index is copied into
                                // MenuScreen.selectedLineIndex as well.
                                GameCanvas.instance.menuView.menu.systemList.selectedIndex = MenuScreen.selectedLineIndex = HudRenderer.cycle(GameCanvas.instance.menuView.menu.systemList.selectedIndex, (byte)(GameCanvas.instance.menuView.menu.systemList.itemCount - 1), data);
                            } else if(data == KeyMap.softKeyRightCode) {
                                MenuScreen.resetState();
                                MenuScreen.subState = 0;
                            }
                        } else if(MenuScreen.subState != 19 && MenuScreen.subState != 20){
                            if(MenuScreen.subState == 18){//help page select
                                if(data == 8 || data == KeyMap.softKeyLeftCode) {
                                    MenuScreen.subState = 21;
                                } else if(data == KeyMap.softKeyRightCode) {
                                    MenuScreen.subState = 16;
                                } else if(data == 1 || data == 6) {
                                    GameCanvas.instance.menuView.menu.helpList.selectedIndex = HudRenderer.cycle(GameCanvas.instance.menuView.menu.helpList.selectedIndex, (byte)(GameCanvas.instance.menuView.menu.helpList.itemCount - 1), data);
                                }
                            } else if(MenuScreen.subState == 21){//help page view
                                // Help pages are clamped, not wrapped: 1 stops at page 0 and 6
                                // stops at pageCount - 1, so with three pages the index stays
                                // within 0 to 2.
                                if(data == 1) {
                                    if(HudRenderer.pageIndex > 0){
                                        HudRenderer.pageIndex--;
                                    }
                                } else if(data == 6) {
                                    if(HudRenderer.pageIndex < HudRenderer.pageCount - 1){
                                        HudRenderer.pageIndex++;
                                    }
                                } else if(data == KeyMap.softKeyRightCode) {
                                    MenuScreen.subState = 18;
                                    GameCanvas.instance.menuView.menu.helpLines = null;
                                }
                            } else if(MenuScreen.subState == 17){//setting menu
                                if(data == KeyMap.softKeyRightCode) {
                                    MenuScreen.subState = 16;
                                    MainMenu.barLevels = null;
                                    MainMenu.barTargets = null;
                                } else{
                                    // While settings are open, every key except the right soft key
                                    // goes to adjustVolume.
                                    MainMenu.adjustVolume(data);
                                }
                            }
                        } else{//save/load menu
                            if(data == KeyMap.softKeyLeftCode || data == 8) {
                                // saveSlot is zero-based; the message shows it plus one, so slot 0
                                // reads as record 1.
                                int index = GameCanvas.instance.menuView.menu.saveSlot;
                                if(MenuScreen.subState == 19){//save record
                                    GameData.saveToSlot(index);
                                    String text = "存储完成，已保存到第 " + (index + 1) + " 个记录，谢谢支持！";
                                    GameCanvas.instance.showMessage(text, (byte)0, 0);
                                } else{//load record
                                    // Loading needs recordInfos to hold an entry for the slot. If
                                    // it does, the first team member's action and battle flags are
                                    // cleared, the pause flags and game state are reset, and the
                                    // midlet is told which slot to load before loading starts.
                                    if(GameData.recordInfos == null || GameData.recordInfos[index] == null){
                                        GameCanvas.instance.showText("没有存档数据", true);
                                    } else{
                                        GameData.team[0].pendingAction = false;
                                        GameData.team[0].animating = false;
                                        GameData.team[0].inBattle = false;
                                        MapScene.paused = false;
                                        MapScene.frozen = false;
                                        GameData.resetGameState();
                                        RenreLixMidlet.instance2.loadRequested = true;
                                        RenreLixMidlet.instance2.pendingSlot = (byte)index;
                                        GameCanvas.instance.menuView.startLoading();
                                    }
                                }
                            } else if(data == 1 || data == 6) {
                                // Slot selection cycles over the entries of saveSlotNames.
                                GameCanvas.instance.menuView.menu.saveSlot = HudRenderer.cycle(GameCanvas.instance.menuView.menu.saveSlot, (byte)(GameData.saveSlotNames.length - 1), data);
                            } else if(data == KeyMap.softKeyRightCode) {
                                MenuScreen.subState = 16;
                            }
                        }
                    } else if(MenuScreen.screenState == 6){//artifact menu
                        handleArtifactKey(data);
                    } else if(MenuScreen.screenState == 8){//dialog
                        if(GameCanvas.instance.menuView.menu.subScreen != null){
                            GameCanvas.instance.menuView.menu.subScreen.onKey(data);
                        }
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Draws the character at index at the given point. c - 48 maps '0' to '9' onto 0 to 9, '-'
     * onto -3 and '+' onto -5. With a glyph sheet, digits use tiles 0 to 9, '-' uses tile 10, '+'
     * uses tile 11, and any other character uses the tile numbered by its position in text.
     * Without a sheet, the character is drawn as outlined font text in textColor and shadowColor.
     */
    private void drawChar(Graphics g, int index, int drawX, int drawY, int anchor) {
        char c = text.charAt(index);
        byte digitValue = (byte)(c - 48);
        if(image != null){
            if(digitValue >= 0 && digitValue <= 9){
                ResourceUtil.drawTile(g, image, imageX, imageY, digitValue, drawX, drawY, anchor, 0);
            } else if(digitValue == -3){
                ResourceUtil.drawTile(g, image, imageX, imageY, 10, drawX, drawY, anchor, 0);
            } else if(digitValue == -5){
                ResourceUtil.drawTile(g, image, imageX, imageY, 11, drawX, drawY, anchor, 0);
            } else{
                ResourceUtil.drawTile(g, image, imageX, imageY, index, drawX, drawY, anchor, 0);
            }
        } else{
            // Without a sheet, the usual x shift is the pixel width of the text before this
            // character, cast to byte and added to drawX.
            byte charWidth = (byte)ResourceUtil.font.measureText(text.substring(0, index));
            byte offset = 0;
            // For this model string the shift is a fixed step per position instead: 7 pixels per
            // index for digits and signs, and HudRenderer.fontWidth per index otherwise. Example:
            // the '+' at index 2 of "12+" is shifted by 14.
            if(GameSettings.model.equals("X800")){
                if((digitValue >= 0 && digitValue <= 9) || digitValue == -3 || digitValue == -5){
                    offset = (byte)(7 * index);
                } else{
                    offset = (byte)(HudRenderer.fontWidth * index);
                }
                ResourceUtil.drawOutlinedText(g, String.valueOf(c), offset + drawX, drawY, textColor, shadowColor, anchor);
            } else{
                ResourceUtil.drawOutlinedText(g, String.valueOf(c), charWidth + drawX, drawY, textColor, shadowColor, anchor);
            }
        }
    }

    /**
     * Handles keys for the artifact screen, where subState 22 is the artifact list and 23 attaches
     * the selected artifact to a hero. Nothing happens until both artifactNames and
     * GameData.artifacts are loaded. An artifact's slot holds the frame value of the hero it is
     * attached to, and 0 means it is not attached.
     */
    private static void handleArtifactKey(int data) {
        if(Artifact.artifactNames != null && GameData.artifacts != null){
            if(MenuScreen.subState == 22){//artifact list
                if(data == KeyMap.softKeyLeftCode || data == 8) {
                    // An empty entry at the selected index, or an id missing from the artifact
                    // table, makes the key do nothing.
                    if(GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex] != null){
                        short nameindex = Artifact.findTableIndex(GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex].artifactId);
                        if(nameindex >= 0){
                            if(!GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex].active){
                                // The first obtainInfo entry decides how an unowned artifact is
                                // obtained. 1 means by SMS, 2 by silver, with the price in the second
                                // entry, and 3 and 4 show fixed notices. Any other value shows nothing.
                                switch(Artifact.artifactCosts[nameindex][0]){
                                    case 1:
                                        // By SMS (service 10): the shop's confirmation over the menu.
                                        SmsShop.openConfirm((byte)10, "获取灵宝“" + Artifact.artifactNames[nameindex] + "”");
                                        break;
                                    case 2:
                                        // Example: a price of 500 with 800 money offers the
                                        // purchase with action 9; with 300 money, a plain notice
                                        // says there is not enough.
                                        short gcoins = Artifact.artifactCosts[nameindex][1];
                                        StringBuffer sb = new StringBuffer();
                                        sb.append("获取此灵宝需要银两").append(gcoins);
                                        if(gcoins <= GameData.money){
                                            sb.append("，当前拥有银两").append(GameData.money).append("，是否获取？");
                                            GameCanvas.instance.showMessage(sb.toString(), (byte)1, 9);
                                        } else{
                                            sb.append("银两不够。");
                                            GameCanvas.instance.showMessage(sb.toString(), (byte)0, 0);
                                        }
                                        break;
                                    case 3:
                                        GameCanvas.instance.showMessage("此灵宝将在某神秘宝箱中获取", (byte)0, 0);
                                        break;
                                    case 4:
                                        GameCanvas.instance.showMessage("此灵宝将在后续剧情中获取", (byte)0, 0);
                                        break;
                                }
                            } else{
                                // For an owned artifact, confirm detaches it if it is attached and
                                // syncs the team's role states. Otherwise, an artifact with
                                // effects opens the attach screen starting at the first hero.
                                MenuScreen.resetSelection();
                                if(GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex].slot > 0){
                                    GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex].slot = 0;
                                    GameData.syncRoleStates(GameData.team);
                                } else if(Artifact.artifactEffects[nameindex] != null){
                                    MenuScreen.artifactHero = 0;
                                    GameCanvas.instance.menuView.menu.loadAttachments();
                                    MenuScreen.subState = 23;
                                } else{
                                    GameCanvas.instance.showMessage("此灵宝不能附体，也不能升级", (byte)0, 0);
                                }
                            }
                        }
                    }
                } else if(data == KeyMap.softKeyRightCode) {
                    // The right soft key closes the popup if one is open. Otherwise it leaves the
                    // artifact screen, drops the detail panel and particles, and clears cached
                    // resources under direct loading.
                    if(MenuScreen.menuList != null){
                        MenuScreen.resetSelection();
                    } else{
                        MenuScreen.resetState();
                        MenuScreen.subState = 0;
                        GameCanvas.instance.menuView.menu.detailPanel = null;
                        MapScene.releaseParticles();
                        if(GameSettings.useDirectLoad){
                            ResourceCache.clear();
                        }
                    }
                } else if(data == 1 || data == 6) {
                    // Moving through the list works only while the popup is closed; it cycles over
                    // every artifact entry and loads the new entry's image.
                    if(MenuScreen.menuList == null){
                        GameCanvas.instance.menuView.menu.detailPanel = null;
                        GameCanvas.instance.menuView.menu.artifactList.selectedIndex = HudRenderer.cycle(GameCanvas.instance.menuView.menu.artifactList.selectedIndex, (byte)(GameData.artifacts.length - 1), data);
                        GameCanvas.instance.menuView.menu.loadArtifactImage();
                    }
                }
            } else if(MenuScreen.subState == 23){//attach artifact
                if(data == KeyMap.softKeyLeftCode || data == 8) {
                    // An artifact that is already attached names its holder and changes nothing.
                    // The holder is the first team member whose frame equals slot, or an empty
                    // name if none does.
                    if(GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex] != null && GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex].active && GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex].slot > 0){
                        String heroName = "";
                        for(byte i = 0; i < GameData.team.length; i++){
                            if(GameData.team[i].frame == GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex].slot){
                                heroName = GameData.team[i].displayName;
                                break;
                            }
                        }
                        String text = "该灵宝已经附在" + heroName + "身上了！";
                        GameCanvas.instance.showMessage(text, (byte)0, 0);
                        return;
                    }
                    // The per-hero cap is checked against the length of artifactIds; a null array
                    // always passes.
                    if(GameCanvas.instance.menuView.menu.artifactIds != null && GameCanvas.instance.menuView.menu.artifactIds.length >= Artifact.maxPerHero){
                        String text = "抱歉，当前每个人只能附" + Artifact.maxPerHero + "件灵宝";
                        GameCanvas.instance.showMessage(text, (byte)0, 0);
                    } else if(GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex] != null && GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex].active){
                        // Attaching stores the chosen hero's frame in slot and reloads the
                        // attachment view.
                        GameData.artifacts[GameCanvas.instance.menuView.menu.artifactList.selectedIndex].slot = (byte)MenuScreen.heroes[MenuScreen.artifactHero].frame;
                        GameCanvas.instance.menuView.menu.loadAttachments();
                    }
                } else if(data == KeyMap.softKeyRightCode) {
                    MenuScreen.subState = 22;
                    MenuScreen.artifactHero = 0;
                    GameCanvas.instance.menuView.menu.artifactImages = null;
                    GameCanvas.instance.menuView.menu.artifactIds = null;
                } else if(data == 42 || data == 35) {
                    // Codes 42 and 35 cycle artifactHero across the heroes and reload the view for
                    // that hero.
                    MenuScreen.artifactHero = HudRenderer.cycle(MenuScreen.artifactHero, (byte)(MenuScreen.heroes.length - 1), data);
                    GameCanvas.instance.menuView.menu.loadAttachments();
                }
            }
        }
    }

    /**
     * Handles keys for the item screen. subState 7 chooses a category, 8 to 11 are the equipment,
     * item, material and special lists, and 12 and 13 pick a hero to equip or use on. An open
     * option popup (menuList non-null) takes every key first.
     */
    private static void handleItemKey(int data) {
        HudRenderer.clearScrollState();
        if(MenuScreen.menuList != null){
            if(data == KeyMap.softKeyLeftCode || data == 8) {
                if(MenuScreen.subState == 8){
                    if(MenuScreen.menuList[MenuScreen.selectedLineIndex].equals("装备")){
                        // Equipping targets a single hero, starting from MenuScreen.lastTarget, in
                        // subState 12.
                        GameCanvas.instance.menuView.menu.targetIndices = new byte[]{MenuScreen.lastTarget};
                        MenuScreen.targetCursor = 0;
                        MenuScreen.subState = 12;
                    } else if(MenuScreen.menuList[MenuScreen.selectedLineIndex].equals("丢弃")){
                        GameCanvas.instance.showMessage("是否丢弃该装备？", (byte)1, 3);
                    }
                } else if(MenuScreen.subState == 9){
                    if(MenuScreen.menuList[MenuScreen.selectedLineIndex].equals("使用")){
                        short itemIndex = GameData.findItemIndex(GameCanvas.instance.menuView.menu.itemList.getSelectedValue());
                        if(itemIndex >= 0){
                            // A type 1 item may target one hero (itemTargets 1) or every hero. A
                            // type 2 item goes on only for a single target, and other types do
                            // nothing on use.
                            byte useType = GameData.itemTypes[itemIndex];
                            if(useType == 1){
                                if(GameData.itemTargets[itemIndex] == 1){
                                    GameCanvas.instance.menuView.menu.targetIndices = new byte[]{MenuScreen.lastTarget};
                                } else{
                                    // For an all-hero item, targetIndices holds 0 to n-1 (for
                                    // example {0, 1, 2} with three heroes), and targetCursor moves
                                    // over it.
                                    GameCanvas.instance.menuView.menu.targetIndices = new byte[MenuScreen.heroes.length];
                                    for(byte i = 0; i < GameCanvas.instance.menuView.menu.targetIndices.length; i++){
                                        GameCanvas.instance.menuView.menu.targetIndices[i] = i;
                                    }
                                }
                                MenuScreen.targetCursor = 0;
                                MenuScreen.subState = 13;
                            } else if(useType == 2){
                                if(GameData.itemTargets[itemIndex] == 1){
                                    GameCanvas.instance.menuView.menu.targetIndices = new byte[]{MenuScreen.lastTarget};
                                    MenuScreen.targetCursor = 0;
                                    MenuScreen.subState = 13;
                                }
                            }
                        }
                    } else if(MenuScreen.menuList[MenuScreen.selectedLineIndex].equals("丢弃")){
                        GameCanvas.instance.showMessage("是否丢弃该道具？", (byte)1, 3);
                    }
                } else if(MenuScreen.subState == 10){
                    if(MenuScreen.menuList[MenuScreen.selectedLineIndex].equals("丢弃")){
                        GameCanvas.instance.showMessage("是否丢弃该材料？", (byte)1, 3);
                    }
                }
                // The popup selection is reset after each confirm, whatever was chosen.
                MenuScreen.resetSelection();
            } else if(data == KeyMap.softKeyRightCode) {
                MenuScreen.resetSelection();
            } else if(data == 1 || data == 6) {
                MenuScreen.selectedLineIndex = HudRenderer.cycle(MenuScreen.selectedLineIndex, (byte)(MenuScreen.menuList.length - 1), data);
            }
        } else if(MenuScreen.subState == 7){//item type select
            if(data == KeyMap.softKeyLeftCode || data == 8) {
                // Categories 0 to 3 map to the item, equipment, material and special lists.
                // Confirm moves focus into the chosen list only when it has entries, and copies
                // its selection into selectedIndex.
                if(GameCanvas.instance.menuView.menu.category == 0){
                    if(GameCanvas.instance.menuView.menu.itemList.getItemCount() > 0){
                        MenuScreen.selectedIndex = GameCanvas.instance.menuView.menu.itemList.selected;
                        GameCanvas.instance.menuView.menu.itemList.focused = true;
                        MenuScreen.subState = 9;
                    } else{
                        GameCanvas.instance.showText("包中无道具", true);
                    }
                } else if(GameCanvas.instance.menuView.menu.category == 1){
                    if(GameCanvas.instance.menuView.menu.equipList.getItemCount() > 0){
                        MenuScreen.selectedIndex = GameCanvas.instance.menuView.menu.equipList.selected;
                        GameCanvas.instance.menuView.menu.equipList.focused = true;
                        MenuScreen.subState = 8;
                    } else{
                        GameCanvas.instance.showText("包中无装备", true);
                    }
                } else if(GameCanvas.instance.menuView.menu.category == 2){
                    if(GameCanvas.instance.menuView.menu.materialList.getItemCount() > 0){
                        MenuScreen.selectedIndex = GameCanvas.instance.menuView.menu.materialList.selected;
                        GameCanvas.instance.menuView.menu.materialList.focused = true;
                        MenuScreen.subState = 10;
                    } else{
                        GameCanvas.instance.showText("包中无材料", true);
                    }
                } else if(GameCanvas.instance.menuView.menu.category == 3){
                    if(GameCanvas.instance.menuView.menu.specialList.getItemCount() > 0){
                        MenuScreen.selectedIndex = GameCanvas.instance.menuView.menu.specialList.selected;
                        GameCanvas.instance.menuView.menu.specialList.focused = true;
                        MenuScreen.subState = 11;
                    } else{
                        GameCanvas.instance.showText("包中无道具", true);
                    }
                }
            } else if(data == KeyMap.softKeyRightCode) {
                MenuScreen.resetState();
                // Leaving releases itemList and equipList and resets the category to 0.
                GameCanvas.instance.menuView.menu.itemList = null;
                GameCanvas.instance.menuView.menu.equipList = null;
                MenuScreen.selectedIndex = 0;
                GameCanvas.instance.menuView.menu.category = 0;
                MenuScreen.resetSelection();
            } else if(data == 2 || data == 5) {
                // Codes 2 and 5 cycle the category across categoryNames.
                GameCanvas.instance.menuView.menu.category = HudRenderer.cycle(GameCanvas.instance.menuView.menu.category, (byte)(GameCanvas.instance.menuView.menu.categoryNames.length - 1), data);
            }
        } else if(MenuScreen.subState == 8){//equip inventory
            if(data == KeyMap.softKeyLeftCode || data == 8) {
                if(GameCanvas.instance.menuView.menu.equipList != null){
                    // The popup opens only for a real entry: the list must have items and its
                    // selected value must be above 0.
                    if(GameCanvas.instance.menuView.menu.equipList.getItemCount() > 0 && GameCanvas.instance.menuView.menu.equipList.getSelectedValue() > 0){
                        MenuScreen.menuList = new String[]{"装备", "丢弃"};
                        MenuScreen.selectedLineIndex = 0;
                    }
                }
            } else if(data == KeyMap.softKeyRightCode) {
                MenuScreen.selectedIndex = 0;
                MenuScreen.resetSelection();
                GameCanvas.instance.menuView.menu.equipList.focused = false;
                MenuScreen.subState = 7;
                GameCanvas.instance.menuView.menu.detailPanel = null;
            } else if(data == 2 || data == 5 || data == 1 || data == 6) {
                 // Navigation is handled by the list itself; selectedIndex copies its selection,
                 // and the detail panel is dropped so it is rebuilt for the new entry.
                 GameCanvas.instance.menuView.menu.equipList.onKey(data);
                 MenuScreen.selectedIndex = GameCanvas.instance.menuView.menu.equipList.selected;
                 GameCanvas.instance.menuView.menu.detailPanel = null;
            }
        } else if(MenuScreen.subState == 9){//item inventory
            if(data == KeyMap.softKeyLeftCode || data == 8) {
                 if(GameCanvas.instance.menuView.menu.itemList != null){
                     if(GameCanvas.instance.menuView.menu.itemList.getItemCount() > 0){
                         short index = GameData.findItemIndex(GameCanvas.instance.menuView.menu.itemList.getSelectedValue());
                         if(index >= 0){
                             byte type = GameData.itemTypes[index];
                             // Types 1, 2 and 5 offer use and discard, and type 3 offers only
                             // discard. Other types leave menuList as it was, though
                             // selectedLineIndex is reset either way.
                             if(type == 1 || type == 2 || type == 5){
                                 MenuScreen.menuList = new String[]{"使用", "丢弃"};
                             } else if(type == 3){
                                 MenuScreen.menuList = new String[]{"丢弃"};
                             }
                         }
                     }
                 }
                 MenuScreen.selectedLineIndex = 0;
            } else if(data == KeyMap.softKeyRightCode) {
                MenuScreen.selectedIndex = 0;
                MenuScreen.resetSelection();
                GameCanvas.instance.menuView.menu.itemList.focused = false;
                MenuScreen.subState = 7;
            } else if(data == 2 || data == 5 || data == 1 || data == 6) {
                  GameCanvas.instance.menuView.menu.itemList.onKey(data);
                  MenuScreen.selectedIndex = GameCanvas.instance.menuView.menu.itemList.selected;
            }
        } else if(MenuScreen.subState == 11){//misc inventory
            if(data == KeyMap.softKeyLeftCode || data == 8) {
                // Confirm here only resets the popup line; no popup is opened for special items.
                MenuScreen.selectedLineIndex = 0;
            } else if(data == KeyMap.softKeyRightCode) {
                MenuScreen.selectedIndex = 0;
                MenuScreen.resetSelection();
                GameCanvas.instance.menuView.menu.specialList.focused = false;
                MenuScreen.subState = 7;
            } else if(data == 2 || data == 5 || data == 1 || data == 6) {
                  GameCanvas.instance.menuView.menu.specialList.onKey(data);
                  MenuScreen.selectedIndex = GameCanvas.instance.menuView.menu.specialList.selected;
            }
        } else if(MenuScreen.subState == 13 || MenuScreen.subState == 12){//select hero
            if(data == KeyMap.softKeyLeftCode || data == 8) {
                if(MenuScreen.subState == 13){
                    // Using an item goes ahead only when item effects are loaded and targets
                    // exist. checkItemUsable returns null when the item can be used, a message
                    // when it cannot, and an empty string when it cannot but nothing should be
                    // shown.
                    if(GameData.itemEffects != null){
                        Combatant[] heroes = GameCanvas.instance.menuView.menu.selectedTargets();
                        if(heroes != null){
                            short localItemIndex = GameCanvas.instance.menuView.menu.itemList.getSelectedValue();
                            String conflictText = GameData.checkItemUsable(heroes, localItemIndex);
                            if(conflictText != null){
                                if(!conflictText.equals("")){
                                    GameCanvas.instance.showMessage(conflictText, (byte)0, 0);
                                }
                            } else{
                                // After use, the item list is rebuilt and target selection is
                                // closed.
                                GameData.useItem(heroes, localItemIndex);
                                GameCanvas.instance.menuView.menu.buildItemList();
                                GameCanvas.instance.menuView.menu.closeTargetSelection();
                            }
                        }
                    }
                } else if(MenuScreen.subState == 12){
                    // checkEquipRequirements returns two flags. Both true equips the item; [0]
                    // alone reports that ability is too low; [0] false says this hero cannot wear
                    // it.
                    boolean[] result = GameCanvas.instance.menuView.menu.checkEquipRequirements();
                    if(result[0] && result[1]){
                        GameCanvas.instance.menuView.menu.equipOnTarget();
                        GameCanvas.instance.menuView.menu.closeTargetSelection();
                    } else if(result[0] && !result[1]){
                        GameCanvas.instance.showMessage("能力不够。", (byte)0, 0);
                    } else{
                        GameCanvas.instance.showMessage("该人物不能穿此件装备，请选择其他人物。", (byte)0, 0);
                    }
                }
            } else if((data == KeyMap.softKeyRightCode)) {
                GameCanvas.instance.menuView.menu.closeTargetSelection();
            } else if((data == 42 || data == 35)) {
                // With one target, 42 and 35 change which hero that target is; with several
                // targets, they move targetCursor among them.
                if(GameCanvas.instance.menuView.menu.targetIndices != null){
                    if(GameCanvas.instance.menuView.menu.targetIndices.length == 1){
                        GameCanvas.instance.menuView.menu.targetIndices[0] = HudRenderer.cycle(GameCanvas.instance.menuView.menu.targetIndices[0], (byte)(MenuScreen.heroes.length - 1), data);
                    } else{
                        MenuScreen.targetCursor = HudRenderer.cycle(MenuScreen.targetCursor, (byte)(GameCanvas.instance.menuView.menu.targetIndices.length - 1), data);
                    }
                }
            }
        } else if(MenuScreen.subState == 10){//material inventory
            if(data == KeyMap.softKeyLeftCode || data == 8) {
                if(GameCanvas.instance.menuView.menu.materialList != null){
                    if(GameCanvas.instance.menuView.menu.materialList.getItemCount() > 0){
                        MenuScreen.menuList = new String[]{"丢弃"};
                        MenuScreen.selectedLineIndex = 0;
                    }
                }
            } else if(data == KeyMap.softKeyRightCode) {
                MenuScreen.selectedIndex = 0;
                MenuScreen.resetSelection();
                GameCanvas.instance.menuView.menu.materialList.focused = false;
                MenuScreen.subState = 7;
            } else if(data == 2 || data == 5 || data == 1 || data == 6) {
                  GameCanvas.instance.menuView.menu.materialList.onKey(data);
                  MenuScreen.selectedIndex = GameCanvas.instance.menuView.menu.materialList.selected;
            }
        }
    }

    /**
     * Colours passed to drawOutlinedText, used only when characters are drawn without a glyph
     * sheet.
     */
    public void setColors(int mainColor, int shadowColor) {
        this.textColor = mainColor;
        this.shadowColor = shadowColor;
    }

    /**
     * Advances the animation by one frame and draws it. The string is centred on centerX by its
     * total width. Mode 0 hops each character up and back down in turn. Mode 1 moves characters by
     * polarOffset using a shrinking duration and a growing angle. Once the motion has ended,
     * fadeTicks counts down on even frameCounter values before active is cleared.
     */
    public void render(Graphics g, int frameCount) {
        if (!active) return;

        short textPixelWidth = 0;
        // Example: 3 tiles 10 wide with spacing 2 give 3*10 + 2*2 = 34 pixels, so startX is
        // centerX - 17.
        if (image != null) {
            textPixelWidth = (short) (text.length() * imageX
                    + (text.length() - 1) * charSpacing
            );
        } else {
            textPixelWidth = (short)ResourceUtil.font.measureText(text);
        }
        // The per-character step; without a glyph sheet, imageX and charSpacing are whatever
        // setImage last set, or 0 if it was never called.
        byte charWidthPlusSpacing = (byte)(imageX + charSpacing);
        boolean shouldDeactivate = false;
        short startX = (short)(centerX - (short)(textPixelWidth >> 1));
        if(this.mode == 0){
            for(byte i = 0; i < text.length(); i++) {
                // Character i starts moving on the frame where frameIndex reaches i. Rising adds 4
                // up to a cap of 12, then falling subtracts 4 down to 0: 4, 8, 12, 8, 4, 0, so
                // each character settles six frames after it starts.
                if(i <= this.frameIndex){
                    if(this.rising[i]){
                        offsets[i] += 4;
                        if(offsets[i] >= 12){
                            offsets[i] = 12;
                            this.rising[i] = false;
                        }
                    } else{
                        offsets[i] -= 4;
                        if(offsets[i] <= 0){
                            offsets[i] = 0;
                        }
                    }
                }
                // The offset is subtracted, so characters rise upward from centerY.
                drawChar(g,
                    i,
                    startX + i * charWidthPlusSpacing,
                    centerY - offsets[i],
                    33);
                // only the last character's state decides when the effect ends
                shouldDeactivate = !rising[i] && offsets[i] == 0;
            }
            this.frameIndex = (byte)(this.frameIndex + 1);
        } else if(this.mode == 1){
            for(byte i = 0; i < text.length(); i++) {
                // Each frame recomputes both offsets from the remaining duration and from the base
                // angle plus the shared rotation.
                short[] timeDegChef = HudRenderer.polarOffset(this.duration, this.angles[i] + this.angle);
                this.xOffsets[i] = timeDegChef[0];
                this.offsets[i] = timeDegChef[1];
                drawChar(g,
                    i,
                    this.xOffsets[i] + startX + i * charWidthPlusSpacing,
                    centerY + offsets[i],
                    33);
            }
            // The motion ends when duration reaches 0 or below; starting from 30 in steps of 3,
            // that happens on the eleventh frame.
            if(duration <= 0){
                shouldDeactivate = true;
            } else{
                // angle grows by 9 per frame while it is below 360 divided by the length, with a
                // floor of 90. Example: 3 characters give a limit of 120, but the ten frames
                // before duration runs out add 9 each, so angle stops at 90. text must be
                // non-empty, because an empty string makes this division throw.
                short angleStep = (short)(360 / text.length());
                if(angleStep < 90){
                    angleStep = 90;
                }
                duration -= 3;
                if(this.angle < angleStep){
                    this.angle += 9;
                }
                shouldDeactivate = false;
            }
        } else{
            shouldDeactivate = false;
        }

        // Once the motion has ended, fadeTicks drops only on even frameCounter values, so 10 ticks
        // last about 20 frames; active is cleared when they reach 0.
        if (shouldDeactivate) {
            if (fadeTicks <= 0) {
                this.active = false;
            } else if ((GameCanvas.instance.frameCounter & 1) == 0) {
                fadeTicks--;
            }
        }
    }

    /**
     * Stores the glyph sheet, its tile geometry and the spacing. In mode 1 it also spreads the
     * characters evenly around the circle: each base angle is the step 360 / length times the
     * character's position plus one, for example 90, 180, 270 and 360 for four characters. The
     * starting offsets are taken from polarOffset at those angles. text must be non-empty here,
     * because an empty string makes the division throw.
     */
    public void setImage(Bitmap2 image2, int imageX2, int imageY2, int charSpacing2) {
        this.image = image2;
        this.imageX = (short)imageX2;
        this.imageY = (short)imageY2;
        this.charSpacing = (short)charSpacing2;

        if(this.mode == 1){
            short angleStep = (short)(360 / text.length());
            short currentAngle = 0;
            for(byte i = 0; i < text.length(); i++){
                short[] timeDegChef = HudRenderer.polarOffset(this.duration, currentAngle + angleStep);
                this.xOffsets[i] = timeDegChef[0];
                this.offsets[i] = timeDegChef[1];
                this.angles[i] = (short)(currentAngle + angleStep);
                currentAngle += angleStep;
                if(currentAngle > 360){
                    currentAngle = (short)(currentAngle - 360);
                }
            }
        }
    }
}
