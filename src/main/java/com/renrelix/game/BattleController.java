/*
 * Runs one turn-based battle, from loading to the result list. startLoading shows a LoadingScreen,
 * and finishLoading calls loadBattle, which picks and scales the enemies, loads the hero sprites
 * and builds a turn order sorted by speed. After that, paint runs every frame: it moves
 * actionFrame forward every second frame while an action plays, draws the scene and branches on
 * mode (1 command menu, 2 hero action, 3 enemy action, 4 and 5 result dialog, 6 round-end labels).
 * nextTurn walks turnOrder through turnCounter and loads each actor's animation script. When every
 * row has acted, it applies the round-end effects, and endRound counts down the timers and reopens
 * the menu or keeps auto battle going. The hpAtTurnStart and mpAtTurnStart snapshots,
 * actionTimings and pendingEffects carry state from one step to the next.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;
import java.util.Vector;

// Turn-based battle: loading, turn order, hero and enemy actions,
// floating numbers and the result list.

public class BattleController {

  // Current group of the battle menu animation; 18 is the opening group
  static byte animPhase = 18;
  static byte[][] ENEMY_SHAKE_STEPS = {
    {0, 5, 5, 12}, {5, 5, 4, 13}, {4, 5, 3, 14},
    {3, 5, 2, 15}, {2, 5, 1, 16}, {1, 5, 0, 17},
    {0, 2, 1, 6}, {1, 2, 2, 7}, {2, 2, 3, 8},
    {3, 2, 4, 9}, {4, 2, 5, 10}, {5, 2, 0, 11}
  };

  // ===================================================================
  //  Data fields
  // ===================================================================

  private Bitmap2 arrowImage;
  /**
   * Animation laid over the focused hero's panel in drawActorPanel; the height of its first layer
   * rect is used to centre the panel contents vertically.
   */
  private Cloud statusPanel;
  // White copies of the enemy animations, shown on damage flash frames
  private Cloud[] portraitAnims;
  // White copies of the enemy images, shown on damage flash frames
  private Bitmap2[] flashImages;
  /**
   * One face per hero, same index as heroes, loaded in loadBattle from the hero's frame id; a
   * non-null array makes drawActorPanel use the 72-pixel panel height.
   */
  private Bitmap2[] faceImages;
  /**
   * One name image per hero, same index as heroes; drawActorPanel also uses its width to size the
   * shaded strip behind the name.
   */
  private Bitmap2[] nameImages;
  /**
   * Loaded only when an elite enemy rolls a star rank; drawEnemies draws it typeCode times in a
   * row above that enemy.
   */
  private Bitmap2 starImage;
  /**
   * Digit strip for HP numbers; loadBattle takes one glyph as the image width divided by 12, so
   * the strip is read as twelve equal cells.
   */
  private Bitmap2 hpFont;
  private byte hpFontWidth;
  private byte hpFontHeight;
  // Digits used for critical hits
  private Bitmap2 hpFontAlt;
  private byte hpFontAltWidth;
  private byte hpFontAltHeight;
  /**
   * Digit strip for SP changes; buildFloatNumbers and the round-end pass use it for SP numbers,
   * which sit 15 pixels higher when HP changed too.
   */
  private Bitmap2 numFont;
  private byte numFontWidth;
  private byte numFontHeight;
  /**
   * Loaded lazily the first time a hero dodges; passed to addFloatText with a cell width of half
   * the image.
   */
  private Bitmap2 missImage;
  // Enemy disappear effects
  private Cloud[] disappearEffects;
  // Action effect of the current attack or skill
  private Cloud actionEffect;
  // Skill hit effect for each target
  private Cloud[] hitEffects;
  // Entries are {type, x, y}; shown as labels while mode is 6
  private int[][] statusMarks = null;
  /**
   * Counts every second frame in mode 6 once the round-end labels have cleared; at 15 the labels
   * phase ends and endRound runs, which is about 30 paint calls.
   */
  private byte endTimer;
  /**
   * Height of the bottom hero panel despite its name: drawActorPanel sets it to 72 with face
   * images, or font height plus 82 without, and the skill and item list box subtracts it from the
   * screen height.
   */
  private short panelWidth = 0;
  /**
   * Set true by finishLoading and false by release; paint draws the battle, and both action
   * runners act, only while it is true.
   */
  private boolean battleRunning = false;
  /**
   * Toggled between 0 and 3 every second frame in paint and subtracted from each arrow's Y, so the
   * target arrows bob by 3 pixels.
   */
  private byte blinkPhase;
  /**
   * Index into enemies of the enemy acting in mode 3, taken from its turnOrder id minus 10.
   */
  private byte actingEnemy;
  /**
   * 0 while the loading screen is shown; finishLoading sets it to 1, and from then on paint draws
   * the battle.
   */
  byte loadState;
  /**
   * True while an action animation plays. paint moves actionFrame forward while it is set, and
   * clears it once actionFrame passes actionDelay and effectsFinished holds.
   */
  private boolean animating;
  /**
   * Hero index whose full panel drawActorPanel shows; the others get the small HP and SP bars on
   * the right.
   */
  private byte focusIndex;
  /**
   * Hero index hit by the acting enemy; chosen in nextTurn at random, then moved to the first
   * living hero if the chosen one is down.
   */
  private byte enemyTarget;
  /**
   * Row of turnOrder that acts next. nextTurn runs the round-end effects when it reaches
   * turnOrder.length, and endRound sets it back to 0.
   */
  private byte turnCounter;
  // Each row is {actor, speed}; heroes are 0-9, enemies are 10 and up
  private short[][] turnOrder;
  /**
   * Skill the acting enemy chose; nextTurn resets it to 0 each turn, and runEnemyAction draws
   * skill effects only while it is above 0.
   */
  private byte enemySkillId;
  // Enemy action: 0 attack, 1 skill
  private byte attackMode;
  /**
   * Hero indices in paint order, read from the "drawOrder" key of the party-size section of the
   * layout file.
   */
  private byte[] drawOrder;
  /**
   * Records from the script's actStep section; drawHeroes applies those whose first value equals
   * actionFrame to the acting hero's pose and offset.
   */
  private byte[][] actSteps;
  /**
   * Records from the script's effectStep section; drawStepEffects paints each one whose first
   * value equals actionFrame, so one step shows for the two paint frames that share that
   * actionFrame.
   */
  private byte[][] effectSteps;
  /**
   * Four frame numbers from the script key "moveBloodDisappear"; null when the script lacks the
   * key. Both action runners and paint compare actionFrame against these entries.
   */
  private byte[] actionTimings;
  /**
   * Frame numbers from the script key "damageFlash"; on those frames drawEnemies shows the white
   * copies of the hit enemies, and paint fills the screen while a critical hit is active.
   */
  private byte[] flashFrames;
  /**
   * Floating numbers of the current action, also reused for revive and round-end numbers; each
   * addFloatText call replaces the array with a new one.
   */
  private FloatText[] floatNumbers;
  /**
   * Floating numbers from applied skill effects; updateFloats sets this field back to null once
   * none of them is still active.
   */
  private FloatText[] floatMessages;
  /**
   * Set after the hit frame has applied damage; the hit frame lasts two paint frames, so without
   * it the damage would land twice. nextTurn clears it.
   */
  private boolean actionDone;
  /**
   * Marks that the disappear effects were started (hero turn) or that offsets were reset (enemy
   * turn), so that step runs once per turn.
   */
  private boolean disappearDone;
  /**
   * Set on the hit frame by a successful crit roll; it picks the alternate digit font and the
   * full-screen flash, and nextTurn clears it.
   */
  private boolean critActive;
  // Each row is {effect type, value, duration}; cleared after its effect has played
  private int[][] pendingEffects;
  /**
   * Guards the single pass in paint that applies pendingEffects; applySkillEffect clears it when
   * it stores a new effect.
   */
  private boolean effectApplied;
  /**
   * Created by startLoading and dropped by finishLoading; paint draws it only while loadState is 0
   * and it reports loaded.
   */
  private LoadingScreen loader;
  /**
   * Recomputed every paint while critActive: true when actionFrame matches any flashFrames entry,
   * and it replaces the background with a filled screen.
   */
  private boolean flashing;
  /**
   * Set by paint when floating numbers, messages and disappear effects have all finished; paint
   * waits for it, together with actionDelay, before it advances the turn.
   */
  private boolean effectsFinished;
  /**
   * Frame counter of the current action, raised by one every second paint frame while animating;
   * nextTurn sets it to 0, and script step numbers are compared against it.
   */
  private byte actionFrame;
  /**
   * Battle phase dispatched in paint: 1 command menu, 2 hero action, 3 enemy action, 4 after win,
   * 5 after lose, 6 round-end labels.
   */
  byte mode;
  /**
   * Sub-state of the command phase as drawStatusText reads it: 0 menu, 1 enemy target, 2 skill
   * list, 3 skill target, 4 item list, 5 item target, 6 trade view opened by openTrade.
   */
  byte displayMode;
  /**
   * Command menu animation; animPhase picks its group, and drawStatusText advances it every second
   * frame.
   */
  Cloud menuPanel;
  /**
   * Group drawStatusText loops once an opening or animLoop group has played; it is reset to 0
   * whenever the menu opens for a hero.
   */
  byte animIdle;
  /**
   * Group that plays once through and then falls back to animIdle.
   */
  byte animLoop;
  /**
   * Number of enemies; loadBattle either rolls it from the screen height or copies it from
   * enemyIds.length, and it sizes turnOrder and the enemy layout lookup.
   */
  byte enemyCount = 0;
  /**
   * Position within heroOrder of the hero whose commands are being chosen; nextHero moves it
   * forward.
   */
  byte actorCursor;
  /**
   * Hero indices in the order they appear in the speed-sorted turnOrder; the command menu visits
   * heroes in this order.
   */
  byte[] heroOrder;
  /**
   * Set from outside; endRound copies it into autoBattle, so turning auto on or off takes effect
   * at the end of the round.
   */
  boolean autoRequested;
  /**
   * While true, endRound skips the command menu, and nextTurn gives each acting hero a plain
   * attack on enemy 0, which is retargeted if that enemy is dead.
   */
  boolean autoBattle;
  /**
   * Party members. Each one's stepDirs holds the chosen targets as hero indices below 10 or enemy
   * index plus 10, and battleCommand holds the chosen command.
   */
  Combatant[] heroes;
  /**
   * Hero index now choosing a command (mode 1) or acting (mode 2).
   */
  byte actorIndex;
  byte skillCursor;
  byte itemCursor;
  /**
   * Battle-usable rows of GameData.itemBag built by refreshItems, with [0] the item id and [1] the
   * count shown in the menu; null when none.
   */
  short[][] itemList;
  /**
   * Enemy ids of this battle. When it is preset, the group is fixed; when null, loadBattle rolls
   * the ids from the area or battle group.
   */
  short[] enemyIds;
  /**
   * When true, loadBattle skips the elite rank roll, and lose applies no money or experience loss.
   */
  boolean specialBattle;
  /**
   * Shared list used both for skills (buildSkillMenu) and for items (buildItemMenu);
   * drawStatusText lays it out inside the box.
   */
  PagedMenu skillMenu;
  /**
   * Enemy combatants; controller.ints holds HP [0], max HP [1], SP [2], max SP [3], attack [4],
   * defense [5], speed [6], experience [7], silver [8], level [9] and the elite flag [10], as this
   * code uses them.
   */
  Combatant[] enemies;
  /**
   * Created by win or lose; paint draws it in modes 4 and 5 inside a bar as tall as its height
   * plus two margins.
   */
  TextFlowPanel resultDialog;
  /**
   * Drawn at the origin when set; otherwise drawBackground fills the screen with a flat colour.
   */
  private Bitmap2 backgroundImage;
  /**
   * Built by loadBattle when the first background path ends in .av; only one of backgroundAnims
   * and backgroundImages is ever set.
   */
  private Cloud[] backgroundAnims;
  private Bitmap2[] backgroundImages;
  /**
   * Colour of the status line; every displayMode branch sets it, and enemy targets use
   * EquipItem.qualityColors by elite typeCode.
   */
  private int textColor = 3618615;
  // Critical hit bonus in percent
  private byte critBonusPercent = 100;
  /**
   * Top Y of the hero panel, recomputed each time drawActorPanel runs; the status bar arrows and
   * enemy arrows are placed relative to it.
   */
  private short panelY = 0;
  private int margin = 8;
  /**
   * Height of the top status bar; for example, font height 12 and margin 8 give 12 + 16 = 28.
   */
  private short headerHeight = (short) (ResourceUtil.fontHeight + (margin << 1));
  /**
   * Frames an action lasts before the next turn; set from actionTimings[3].
   */
  private byte actionDelay = 20;

  /**
   * Reduces the first argument by the second, as in a defense: with 300 and 500, 300 * 2000 / 2500
   * = 240; with 0 as the second argument the first comes back unchanged, and larger second values
   * shrink it further.
   */
  private static int computeRatio(int value, int max) {
    return value * 2000 / (max + 2000);
  }

  /**
   * Applies a delta only to a positive value and keeps the result within 0..max, so a target at 0
   * HP stays at 0. Example: 50, max 100, delta -70 gives -20, clamped to 0.
   */
  private static int clampWithDelta(int value, int max, int delta) {
    if (value > 0) {
      value += delta;
      if (value < 0) {
        value = 0;
      }
      if (value > max) {
        value = max;
      }
    }
    return value;
  }

  /**
   * Chance in percent for a special effect to trigger: specialConditions[k][0] plus [1] times
   * level, for example 20 + 5 * 3 = 35. Callers compare a roll of 0-99 against it, so 100 always
   * triggers, and an id with no special entry gives 0.
   */
  private static short skillValue(byte skillId, byte level) {
    short k = Skill.indexOfSpecial(skillId);
    if (k >= 0) {
      // A missing row, or one with a single entry, gives the flat 100.
      if (Skill.specialConditions[k] != null && Skill.specialConditions[k].length != 1) {
        short x = Skill.specialConditions[k][0];
        int gz = x + (Skill.specialConditions[k][1] * level);
        // A negative sum falls back to 100.
        if (gz < 0) {
          gz = 100;
        }
        return (short) gz;
      }
      return 100;
    }
    return 0;
  }

  // ============================================================
  //  Skill special effect: stores the effect for one target and
  //  loads its hit animation
  // ============================================================

  private void applySkillEffect(byte effectId, byte lv, int stat1, int stat2, byte targetIdx) {
    // Stores the effect of effectId for target row targetIdx and restarts its hit animation; paint
    // applies the stored row later, and drawEffectAnims plays the animation. An id with no special
    // entry stores nothing.
    short i = Skill.indexOfSpecial(effectId);
    if (i >= 0) {

      // Lets paint apply the stored effects once, after actionTimings[2].
      effectApplied = false;

      // Drops numbers still floating from earlier; callers build this action's numbers with
      // buildFloatNumbers after this call.
      floatNumbers = null;

      // The arrays are sized for the side opposite the actor: a hero actor (turnOrder id below 10)
      // hits enemies, so they get enemyCount rows, and an enemy actor gets one row per hero.
      // nextTurn sets both arrays to null, so they are rebuilt once per turn.
      if (pendingEffects == null) {
        if (turnOrder[turnCounter][0] < 10) {
          pendingEffects = new int[enemyCount][3];
        } else {
          pendingEffects = new int[heroes.length][3];
        }
      }
      if (hitEffects == null) {
        if (turnOrder[turnCounter][0] < 10) {
          hitEffects = new Cloud[enemyCount];
        } else {
          hitEffects = new Cloud[heroes.length];
        }
      }

      if (hitEffects[targetIdx] == null) {
        hitEffects[targetIdx] = new Cloud();
      }

      // Load animation file for hit effect
      if (!Skill.specialTypes[i].equals("0")) {
        hitEffects[targetIdx].loadSheet("/battle/sktexiao01.av", "/battle/pics/", new String[]{
          "wenzi17.gf"}, new String[]{Skill.specialTypes[i] + ".gf"}, 1);
      } else {
        hitEffects[targetIdx].loadSheet("/battle/sktexiao01.av", "/battle/pics/", 1);
      }

      // Starts from the first frame even when the row is reused within the same turn.
      hitEffects[targetIdx].setFrame(0);

      // Effect types: 1 HP change, 2 defense change, 3 instant kill, 4 HP per turn, 5 stun
      if (effectId == 1) {
        pendingEffects[targetIdx][0] = 1;
        // Flat HP loss of skillPower; for example, 10 + 4 * level 3 gives -22.
        pendingEffects[targetIdx][1] = -skillPower(effectId, lv);

      } else if (effectId == 2) {
        pendingEffects[targetIdx][0] = 1;
        // Ids 2 and 3 take a percent of stat1, the caller's skill power: power 300 at 20 percent
        // stores -60.
        pendingEffects[targetIdx][1] = -(stat1 * skillPower(effectId, lv)) / 100;

      } else if (effectId == 3) {
        pendingEffects[targetIdx][0] = 1;
        pendingEffects[targetIdx][1] = -(stat1 * skillPower(effectId, lv)) / 100;

      } else if (effectId == 4) {
        pendingEffects[targetIdx][0] = 2;
        // Id 4 takes a percent of stat2, the damage just dealt, as a defense change: damage 80 at
        // 25 percent gives -20 for skillDuration rounds.
        pendingEffects[targetIdx][1] = -(stat2 * skillPower(effectId, lv)) / 100;
        pendingEffects[targetIdx][2] = skillDuration(effectId, lv);

      } else if (effectId == 5) {
        // Instant kill needs no value; paint sets the target's HP to 0 if it is still alive.
        pendingEffects[targetIdx][0] = 3;

      } else if (effectId == 6) {
        // Ids 6 and 7 store a per-round HP percent; paint turns it into points from the target's
        // max HP when it applies the row.
        pendingEffects[targetIdx][0] = 4;
        pendingEffects[targetIdx][1] = -skillPower(effectId, lv);
        pendingEffects[targetIdx][2] = skillDuration(effectId, lv);

      } else if (effectId == 7) {
        pendingEffects[targetIdx][0] = 4;
        pendingEffects[targetIdx][1] = -skillPower(effectId, lv);
        pendingEffects[targetIdx][2] = skillDuration(effectId, lv);

      } else if (effectId == 8) {
        // Ids 8 and 9 keep the stun duration in slot 1, which is where paint reads type 5 from.
        pendingEffects[targetIdx][0] = 5;
        pendingEffects[targetIdx][1] = skillDuration(effectId, lv);

      } else if (effectId == 9) {
        pendingEffects[targetIdx][0] = 5;
        pendingEffects[targetIdx][1] = skillDuration(effectId, lv);
      }
    }
  }

  /**
   * Draws the lower half of arrowImage (source y at half the height), so the image holds two arrow
   * frames stacked vertically.
   */
  private void drawArrow(Graphics g, int x, int y) {

    HudRenderer.drawRegion(g, arrowImage, 0, arrowImage.getHeight() >> 1,
      arrowImage.getWidth(), arrowImage.getHeight() >> 1, 0, x, y, 33);

  }

  /**
   * Tiles the bar background, then draws three rounded outlines, each one pixel larger and
   * starting higher, so their tops sit above the bar and the edges widen outward.
   */
  private static void drawBarFrame(Graphics g, int x, int y, int width, int height) {

    HudRenderer.fillTiledImage(g, 0, 0, width, height, 0, null, "/sys/s_bg4.png");

    g.setColor(14263104);
    g.drawRoundRect(2, -1, width - 5, height, 6, 6);

    g.setColor(11762709);
    g.drawRoundRect(1, -2, width - 3, height + 2, 6, 6);

    g.setColor(8937235);
    g.drawRoundRect(0, -3, width - 1, height + 4, 6, 6);

  }

  /**
   * Clears only the round counters; the bonus and per-turn values stay, but endRound and the
   * round-end pass act only while a counter is above 0.
   */
  private static void clearStatus(Combatant ch) {
    ch.stunRounds = 0;
    ch.hpPerTurnRounds = 0;
    ch.attackBonusRounds = 0;
    ch.defenseBonusRounds = 0;
    ch.speedBonusRounds = 0;
  }

  // Shell sort, highest value first
  private static void sortByValue(short[][] arr, byte key) {
    // Orders rows by column 1 so the fastest actor comes first: {0,30},{10,50},{1,40} becomes
    // {10,50},{1,40},{0,30}. The gap halves from length / 2 down to 1. Shell sort is not stable,
    // so equal speeds may swap.
    if (arr != null) {

      int j = arr.length;
      for (int k = j / 2; k != 0; k /= 2) {
        for (int i = k; i < j; i++) {
          short[] jd = arr[i];
          int z = i - k;
          // Shifts earlier rows with a smaller value one gap to the right until the held row fits;
          // the inner break stops at the front of the array.
          for (short[] other = arr[z]; jd[1] > other[1] && z >= 0 && z < j; other = arr[z]) {
            arr[z + k] = arr[z];
            z -= k;
            if (z < 0 || z >= j) {
              break;
            }
          }

          arr[z + k] = jd;
        }

      }

    }
  }

  /**
   * Draws each active text and drops finished ones to null. The result is true when nothing is
   * still active, which includes a null or all-null array. Only floatMessages is set back to null,
   * and addFloatText starts over when it sees a list with no live entries.
   */
  private boolean updateFloats(Graphics g, FloatText[] texts) {
    boolean flag1 = true;
    for (byte b0 = 0; texts != null && b0 < texts.length; b0++) {
      if (texts[b0] != null) {
        if (texts[b0].active) {
          texts[b0].render(g, 33);
          flag1 = false;
        } else {
          texts[b0] = null;
        }
      }
    }

    if (flag1 && texts == floatMessages) {
      floatMessages = null;
    }
    return flag1;
  }

  /**
   * Returns a new array and leaves the passed one untouched, so callers must store the result. A
   * null font makes a text-only entry with setColors(0, 0); otherwise the digits come from the
   * font strip.
   */
  private FloatText[] addFloatText(FloatText[] list, String text, int x, int y, Bitmap2 font, int charW, int charH, int iconMode) {
    FloatText[] texts;
    if (list == null) {
      texts = new FloatText[]{
        new FloatText(text, x, y, 1)
      };
      if (font != null) {
        texts[0].setImage(font, charW, charH, iconMode);
      } else {
        texts[0].setColors(0, 0);
      }
    } else {
      // Count the entries still in use
      int dis = 0;
      // Counting first lets the new array hold only live entries, which keeps the list from
      // growing with finished nulls.
      for (byte b0 = 0; b0 < list.length; b0++) {
        if (list[b0] != null) {
          dis++;
        }
      }

      // Every old entry has finished, so the result holds only the new text.
      if (dis == 0) {
        // No live entries: start a new list
        texts = new FloatText[]{
          new FloatText(text, x, y, 1)
        };
        if (font != null) {
          texts[0].setImage(font, charW, charH, iconMode);
        } else {
          texts[0].setColors(0, 0);
        }
      } else {
        // Keep the live entries and append the new one
        FloatText[] fts = new FloatText[dis];
        int count = 0;
        for (byte b0 = 0; list != null && b0 < list.length; b0++) {
          if (list[b0] != null) {
            fts[count] = list[b0];
            count++;
          }
        }

        texts = new FloatText[fts.length + 1];
        System.arraycopy(fts, 0, texts, 0, fts.length);
        texts[texts.length - 1] = new FloatText(text, x, y, 1);
        if (font != null) {
          texts[texts.length - 1].setImage(font, charW, charH, iconMode);
        } else {
          texts[texts.length - 1].setColors(0, 0);
        }
      }
    }
    return texts;
  }

  // ============================================================
  //  Float text with a horizontal offset chosen by its type
  //  (2 and 6 move two units, 3, 4 and 5 one unit)
  // ============================================================

  private FloatText[] addFloatTextTyped(FloatText[] list, String text, int x, int y, Bitmap2 font, int charW, int charH, int unused, int unused2, int type) {

    // Types 2 to 6 shift x so that several labels on one combatant do not overlap: with fontWidth
    // 12, type 2 adds 24, types 3 and 5 add 12, type 4 subtracts 12, type 6 subtracts 24, and type
    // 1 keeps x.
    if (type == 2) {
      x += (byte) (ResourceUtil.fontWidth << 1);
    } else if (type == 3 || type == 5) {
      x += (byte) ResourceUtil.fontWidth;
    } else if (type == 4) {
      x -= (byte) ResourceUtil.fontWidth;
    } else if (type == 6) {
      x -= (byte) (ResourceUtil.fontWidth << 1);
    }

    return addFloatText(list, text, x, y, font, charW, charH, 0);
  }

  /**
   * Appends a label record {type, x, y - fontHeight} to statusMarks with the same x shift as
   * addFloatTextTyped, so each label sits one line above its number. Mode 6 in paint draws these
   * records.
   */
  private static int[][] addPendingEffect(int[][] familys, int type, int x, int y) {
    if (type == 2) {
      x += (byte) (ResourceUtil.fontWidth << 1);
    } else if (type == 3 || type == 5) {
      x += (byte) ResourceUtil.fontWidth;
    } else if (type == 4) {
      x -= (byte) ResourceUtil.fontWidth;
    } else if (type == 6) {
      x -= (byte) (ResourceUtil.fontWidth << 1);
    }
    // A null array starts a one-row list; otherwise a copy one row longer is made, and the caller
    // must keep the returned array.
    if (familys == null) {
      familys = new int[][]{
        {type, x, y - ResourceUtil.fontHeight}
      };
    } else {
      int[][] old = new int[familys.length + 1][];
      System.arraycopy(familys, 0, old, 0, familys.length);
      old[old.length - 1] = new int[]{
        type, x, y - ResourceUtil.fontHeight
      };
      familys = old;
    }
    return familys;
  }

  /**
   * Experience needed for the next level: level 1 needs 6 * 10 * 1 = 60, level 2 needs 132 and
   * level 10 needs 1140.
   */
  public static int expForLevel(int lv) {
    return (6 * (lv + 9)) * lv;
  }

  /**
   * Base plus per-level growth from specialParams: base 10 and step 4 at level 3 give 22; an id
   * with no special entry gives 0.
   */
  private static short skillPower(byte type, byte level) {
    short k = Skill.indexOfSpecial(type);
    if (k >= 0) {
      short x = Skill.specialParams[k][0];
      return (short) (x + (Skill.specialParams[k][1] * level));
    } else {
      return 0;
    }
  }

  /**
   * Base duration from specialParams[k][2] plus one round per specialParams[k][3] levels: base 2,
   * step 3, level 7 gives 2 + 7 / 3 = 4.
   */
  private static byte skillDuration(byte type, byte level) {
    short k = Skill.indexOfSpecial(type);
    if (k >= 0) {
      short x = Skill.specialParams[k][2];
      return (byte) (x + (level / Skill.specialParams[k][3]));
    } else {
      return 0;
    }
  }

  private void drawBackground(Graphics g) {

    // A background image covers the screen; without one, a flat colour fills it.
    if (backgroundImage != null) {
      g.drawImage(backgroundImage, 0, 0, 20);
    } else {
      g.setColor(12902299);
      g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
    }

    // Draw background animation
    if (backgroundAnims != null) {
      // Animated layers step every second frame, at the same pace as the other battle animations.
      for (int i = 0; i < backgroundAnims.length; i++) {
        if (backgroundAnims[i] != null) {
          backgroundAnims[i].paint(g);
          if ((GameCanvas.instance.frameCounter % 2) == 0) {
            backgroundAnims[i].nextFrame(true);
          }
        }
      }
    } else if (backgroundImages != null) {
      // Static layers use the same position table as the animated ones.
      for (int i = 0; i < backgroundImages.length; i++) {
        if (backgroundImages[i] != null) {
          g.drawImage(backgroundImages[i], GameCanvas.instance.menuView.backgroundAnimPositions[i][0], GameCanvas.instance.menuView.backgroundAnimPositions[i][1], 20);
        }
      }
    }
  }

  // Each effect step is {frame, animation frame, x percent, x offset, y percent, y offset}
  private void drawStepEffects(Graphics g, int x1, int y1, int x2, int y2) {
    // Positions the effect along the line from (x1, y1) to (x2, y2) by percent plus offset: 50
    // percent with offset -4 between x 20 and 120 gives 50 * 100 / 100 + 20 - 4 = 66.
    if (actionEffect != null) {
      for (short i = 0; effectSteps != null && i < effectSteps.length; i++) {
        if (effectSteps[i][0] == actionFrame) {
          byte z = effectSteps[i][1];
          byte x = effectSteps[i][2];
          byte px = effectSteps[i][3];
          byte y = effectSteps[i][4];
          byte py = effectSteps[i][5];
          actionEffect.setFrame(z);
          actionEffect.posX = (short) ((((x * (x2 - x1)) / 100) + x1) + px);
          actionEffect.posY = (short) ((((y * (y2 - y1)) / 100) + y1) + py);
          actionEffect.paint(g);
        }
      }

    }
  }

  // ============================================================
  //  Hero pose: low HP pose at half HP or less, idle pose above,
  //  fallen pose when HP is gone
  // ============================================================

  private void setHeroPose(int i) {
    // Picks the hero's pose from HP: at or below half of totalMaxHpB the STATE_MOVING group, above
    // it group 0, at 0 HP the STATE_ATTACK group. After each choice, spanX and spanY come from
    // frame 1's rect.
    if (heroes[i] != null && heroes[i].sprite != null) {

      if (heroes[i].statValues[3] > 0) {

        // For example, HP 40 of 100 is at most 50, so the low-HP group is chosen.
        if (heroes[i].statValues[3] <= heroes[i].totalMaxHpB() / 2) {
          heroes[i].sprite.setAnimation(Combatant.STATE_MOVING);
          short[] jd = heroes[i].sprite.getFrame(1);
          if (jd != null) {
            heroes[i].spanX = jd[2];
            heroes[i].spanY = jd[3];
          }
        } else {
          heroes[i].sprite.setAnimation(0);
          short[] jd = heroes[i].sprite.getFrame(1);
          if (jd != null) {
            heroes[i].spanX = jd[2];
            heroes[i].spanY = jd[3];
          }
        }

        // battleCommand -1 marks a fallen hero. A living hero still marked -1, for instance after
        // a revive, gets 3, which nextTurn treats as skipping the turn until a command is chosen.
        if (heroes[i].battleCommand == -1) {
          heroes[i].battleCommand = 3;
        }
      } else {

        heroes[i].sprite.setAnimation(Combatant.STATE_ATTACK);
        short[] jd = heroes[i].sprite.getFrame(1);
        if (jd != null) {
          heroes[i].spanX = jd[2];
          heroes[i].spanY = jd[3];
        }
        // A fallen hero loses its command and targets, so nextTurn skips it.
        heroes[i].battleCommand = -1;
        heroes[i].stepDirs = null;

      }

    }
  }

  // ============================================================
  //  Bottom hero panel: full panel for the focused hero,
  //  small HP/SP bars for the others on the right
  // ============================================================

  private void drawActorPanel(Graphics g) {

    // panelWidth is the panel height; with face images it is 72, otherwise font height plus 82.
    if (faceImages != null) {

      panelWidth = 72;

    } else {
      panelWidth = (short) ((ResourceUtil.fontHeight + 2) + (72) + (8));
    }

    // Draw bottom button background and status background
    MenuScreen.dockImage = HudRenderer.loadImage(MenuScreen.dockImage, "/sys/s_d10.png");
    HudRenderer.drawRepeatedRow(g, 0, GameCanvas.instance.screenHeight, GameCanvas.instance.screenWidth, MenuScreen.dockImage, "/sys/s_d10.png", 36);

    // The panel sits just above the dock row at the bottom, so panelY is the screen height minus
    // both heights.
    panelY = (short) (GameCanvas.instance.screenHeight - panelWidth - MenuScreen.dockImage.getHeight());

    HudRenderer.drawRepeatedRow(g, 0, panelY, GameCanvas.instance.screenWidth, null, "/sys/s_b14.png", 36);
    HudRenderer.fillTiledImage(g, 0, panelY, GameCanvas.instance.screenWidth, panelWidth, 0, null, "/sys/s_bg3.png");

    short sh = 0;
    if (statusPanel != null) {

      short[] jd = statusPanel.getLayerRects(0, 0);
      if (jd != null) {
        sh = jd[3];
      }
    }
    int offsetX = MenuScreen.margin;
    // Centres the status animation vertically in the panel using its first layer's height.
    int offsetY = panelY + ((panelWidth - sh) / 2);

    // barWidth is the left x of the name and the bars, 52 pixels right of the face; barLength is
    // 7/24 of the screen, for example 70 on a 240-wide screen.
    int barWidth = offsetX + 52;
    int barLength = (GameCanvas.instance.screenWidth * 7) / 24;
    int panelIdx = 0;

    for (byte b0 = 0; b0 < heroes.length; b0++) {
      if (b0 == focusIndex) {
        if (statusPanel != null && faceImages[b0] != null) {

          statusPanel.setPosition(offsetX, offsetY);
          g.drawImage(faceImages[b0], offsetX + 3, offsetY + 2, 20);

          g.setColor(2854720);
          g.fillRect(barWidth + 1, offsetY + 9, nameImages[b0].getWidth() + 8, 8);

          g.fillRect(barWidth + 1, (offsetY + 27) - 1, barLength - 1, 8);

          g.fillRect(barWidth + 1, (offsetY + 45) - 1, barLength - 1, 8);

          g.setColor(2046777);
          g.drawLine(barWidth + 1, (offsetY + 18) - 1, nameImages[b0].getWidth() + barWidth + 8, (offsetY + 18) - 1);

          g.drawRect(barWidth, (offsetY + 27) - 2, barLength, 9);

          g.drawRect(barWidth, (offsetY + 45) - 2, barLength, 9);

          // Draw actor name
          if (nameImages != null && nameImages[b0] != null) {
            g.drawImage(nameImages[b0], barWidth + 4, offsetY, 20);
          }

          // drawStatBar draws the HP bar (kind 1) and the SP bar (kind 2) in the two framed rows
          // below the name.
          MenuScreen.drawStatBar(g, heroes[b0], barLength - 4, barWidth + 2, (offsetY + 27) - 1, HudRenderer.digitImage2, HudRenderer.digitImage2, HudRenderer.digitWidth2, HudRenderer.digitHeight2, 1, true);
          MenuScreen.drawStatBar(g, heroes[b0], barLength - 4, barWidth + 2, (offsetY + 45) - 1, HudRenderer.digitImage3, HudRenderer.digitImage3, HudRenderer.digitWidth3, HudRenderer.digitHeight3, 2, true);
          statusPanel.paint(g);
          // The status animation advances every third frame, slower than the other animations.
          if ((GameCanvas.instance.frameCounter % 3) == 0) {
            statusPanel.nextFrame(true);
          }
        }
      } else if (nameImages[b0] != null) {
        // Small bars for each other hero on the right: px is half the full bar length plus 10, for
        // example 45 for barLength 70. The first one sits at 43 pixels into the panel, and every
        // later one at 12, so at most two fit without overlapping.
        int px = barLength / 2 + 10;
        int py = panelIdx != 0 ? 12 : 43;

        g.setColor(2854720);
        g.fillRect(GameCanvas.instance.screenWidth - 6 - (px << 1), panelY + py + 9 + 1, px, 8);
        g.fillRect((GameCanvas.instance.screenWidth - 6 - px) + 1, panelY + py + 9 + 2, px - 2, 7);
        g.fillRect((GameCanvas.instance.screenWidth - 6 - px) + 1, panelY + py + 1, px - 2, 7);
        g.setColor(2046777);
        g.drawRect(GameCanvas.instance.screenWidth - 6 - px, panelY + py + 9 + 1, px - 2, 8);
        g.drawRect(GameCanvas.instance.screenWidth - 6 - px, panelY + py, px - 2, 8);
        g.drawLine(GameCanvas.instance.screenWidth - 6 - (px << 1), panelY + py + 9 + 1, GameCanvas.instance.screenWidth - 6 - px, panelY + py + 9 + 1);

        // Draw name
        g.drawImage(nameImages[b0], (GameCanvas.instance.screenWidth - 6 - (px << 1)) + 4, (panelY + py + 9) - 9, 20);

        MenuScreen.drawStatBar(g, heroes[b0], px - 4, (GameCanvas.instance.screenWidth - 6 - px) + 1, panelY + py, HudRenderer.digitImage2, HudRenderer.digitImage2, HudRenderer.digitWidth2, HudRenderer.digitHeight2, 1, false);
        MenuScreen.drawStatBar(g, heroes[b0], px - 4, (GameCanvas.instance.screenWidth - 6 - px) + 1, panelY + py + 9 + 1, HudRenderer.digitImage2, HudRenderer.digitImage2, HudRenderer.digitWidth2, HudRenderer.digitHeight2, 2, false);
        panelIdx++;
      }
    }

  }

  // Compare HP and SP with the values before the action and pop up floating numbers
  // mode 1: after a hero action, mode 2: after an enemy action (with dodge check)

  private void buildFloatNumbers(int mode) {

    // Turns the difference between current HP and SP and the snapshots taken in nextTurn into
    // floating numbers. Mode 1 follows a hero action: enemy losses (critical font when critActive)
    // plus hero gains and losses. Mode 2 follows an enemy action: enemy gains, and for each hero
    // either the dodge image or its changes.
    String txt;
    int hpDis;
    int point;
    if (mode == 1) {

      for (byte b0 = 0; b0 < enemies.length; b0++) {
        hpDis = enemies[b0].controller.ints[0] - enemies[b0].hpAtTurnStart;
        if (hpDis < 0) {
          txt = String.valueOf(hpDis);
          if (critActive) {

            floatNumbers = addFloatText(floatNumbers, txt, enemies[b0].posX, (enemies[b0].posY - enemies[b0].spanY) - 10, hpFontAlt, hpFontAltWidth, hpFontAltHeight, 0);

          } else {

            floatNumbers = addFloatText(floatNumbers, txt, enemies[b0].posX, (enemies[b0].posY - enemies[b0].spanY) - 10, hpFont, hpFontWidth, hpFontHeight, 0);
          }

        }
        point = enemies[b0].controller.ints[2] - enemies[b0].mpAtTurnStart;
        if (point < 0) {
          txt = String.valueOf(point);
          // When HP also changed, the SP number is raised 15 pixels so the two numbers do not
          // cover each other.
          floatNumbers = addFloatText(floatNumbers, txt, enemies[b0].posX, ((enemies[b0].posY - enemies[b0].spanY) - 10) - (hpDis != 0 ? 15 : 0), numFont, numFontWidth, numFontHeight, 0);

        }
      }

      for (byte b0 = 0; b0 < heroes.length; b0++) {

        hpDis = heroes[b0].statValues[3] - heroes[b0].hpAtTurnStart;
        if (hpDis > 0) {

          txt = "+" + hpDis;
          if (critActive) {

            floatNumbers = addFloatText(floatNumbers, txt, heroes[b0].homeX, heroes[b0].homeY - heroes[b0].spanY, hpFontAlt, hpFontAltWidth, hpFontAltHeight, 0);

          } else {

            floatNumbers = addFloatText(floatNumbers, txt, heroes[b0].homeX, heroes[b0].homeY - heroes[b0].spanY, hpFont, hpFontWidth, hpFontHeight, 0);
          }
        } else if (hpDis < 0) {
          txt = String.valueOf(hpDis);

          floatNumbers = addFloatText(floatNumbers, txt, heroes[b0].homeX, heroes[b0].homeY - heroes[b0].spanY, hpFont, hpFontWidth, hpFontHeight, 0);
        }
        point = heroes[b0].statValues[5] - heroes[b0].mpAtTurnStart;
        if (point > 0) {
          floatNumbers = addFloatText(floatNumbers, "+" + point, heroes[b0].homeX, (heroes[b0].homeY - heroes[b0].spanY) - (hpDis != 0 ? 15 : 0), numFont, numFontWidth, numFontHeight, 0);

        }

      }

    }

    if (mode == 2) {

      for (byte b0 = 0; b0 < enemies.length; b0++) {
        hpDis = enemies[b0].controller.ints[0] - enemies[b0].hpAtTurnStart;
        if (hpDis > 0) {

          txt = "+" + hpDis;

          floatNumbers = addFloatText(floatNumbers, txt, enemies[b0].posX, (enemies[b0].posY - enemies[b0].spanY) - 10, hpFont, hpFontWidth, hpFontHeight, 0);

        }
        point = enemies[b0].controller.ints[2] - enemies[b0].mpAtTurnStart;
        if (point > 0) {

          txt = "+" + point;

          floatNumbers = addFloatText(floatNumbers, txt, enemies[b0].posX, ((enemies[b0].posY - enemies[b0].spanY) - 10) - (hpDis != 0 ? 15 : 0), numFont, numFontWidth, numFontHeight, 0);
        }
      }

      for (byte b0 = 0; b0 < heroes.length; b0++) {
        // A fallen hero's dodge flag shows no dodge image; its HP change is shown instead.
        if (heroes[b0].dodged && heroes[b0].statValues[3] > 0) {
          missImage = HudRenderer.loadImage(missImage, "/battle/miss.png");

          floatNumbers = addFloatText(floatNumbers, "\u95ea\u907f", heroes[b0].homeX, heroes[b0].homeY - heroes[b0].spanY, missImage, missImage.getWidth() / 2, missImage.getHeight(), 0);
        } else {

          hpDis = heroes[b0].statValues[3] - heroes[b0].hpAtTurnStart;
          if (hpDis > 0) {

            txt = "+" + hpDis;

            floatNumbers = addFloatText(floatNumbers, txt, heroes[b0].homeX, heroes[b0].homeY - heroes[b0].spanY, hpFont, hpFontWidth, hpFontHeight, 0);

          } else if (hpDis < 0) {
            txt = String.valueOf(hpDis);

            floatNumbers = addFloatText(floatNumbers, txt, heroes[b0].homeX, heroes[b0].homeY - heroes[b0].spanY, hpFont, hpFontWidth, hpFontHeight, 0);
          }
          point = heroes[b0].statValues[5] - heroes[b0].mpAtTurnStart;
          if (point > 0) {
            floatNumbers = addFloatText(floatNumbers, "+" + point, heroes[b0].homeX, (heroes[b0].homeY - heroes[b0].spanY) - (hpDis != 0 ? 15 : 0), numFont, numFontWidth, numFontHeight, 0);
          } else if (point < 0) {
            txt = String.valueOf(point);

            floatNumbers = addFloatText(floatNumbers, txt, heroes[b0].homeX, (heroes[b0].homeY - heroes[b0].spanY) - (hpDis != 0 ? 15 : 0), numFont, numFontWidth, numFontHeight, 0);
          }

        }

      }

    }
  }

  // ============================================================
  //  Command phase: menu, target arrows, skill and item lists
  //  and the status line at the top
  // ============================================================

  private void drawStatusText(Graphics g) {
    // Builds the status line in str according to displayMode while drawing the matching menu,
    // arrows and panel. The text is drawn centred at the top, or through drawTextLine when it is
    // wider than the screen minus 24.
    StringBuilder str = new StringBuilder();

    if (displayMode == 0) {

      int offsetX = GameCanvas.instance.screenWidth / 2;
      int offsetY = panelY - 6;
      // Group 18 plays once as the opening, one step every second frame, then switches to animIdle
      // (set to 0), which loops; an animLoop group also plays once and returns to animIdle.
      if (animPhase == 18) {

        menuPanel.setPosition(offsetX, offsetY);
        menuPanel.paint(g);

        if (menuPanel.getFrame() < menuPanel.getCurrentFrameCount() - 1) {

          if ((GameCanvas.instance.frameCounter % 2) == 0) {
            menuPanel.nextFrame(false);
          }

        } else {

          animIdle = 0;
          animPhase = animIdle;
          menuPanel.setAnimation(animPhase);
          menuPanel.setFrame(0);

        }
      } else if (animPhase == animLoop) {

        menuPanel.setPosition(offsetX, offsetY);
        menuPanel.paint(g);

        if (menuPanel.getFrame() < menuPanel.getCurrentFrameCount() - 1) {

          if ((GameCanvas.instance.frameCounter % 2) == 0) {
            menuPanel.nextFrame(false);
          }

        } else {

          animPhase = animIdle;
          menuPanel.setAnimation(animPhase);
          menuPanel.setFrame(0);
        }
      } else if (animPhase == animIdle) {

        menuPanel.setPosition(offsetX, offsetY);
        menuPanel.paint(g);
        if ((GameCanvas.instance.frameCounter % 2) == 0) {
          menuPanel.nextFrame(true);
        }

      }
      drawActorPanel(g);

      focusIndex = actorIndex;
      // The arrow over the acting hero bobs with blinkPhase.
      drawArrow(g, heroes[actorIndex].homeX, heroes[actorIndex].homeY - heroes[actorIndex].spanY - blinkPhase);

      textColor = 3618615;

      str.append(heroes[actorIndex].displayName);

      // stunRounds above 0 means the hero is stunned.
      if (heroes[actorIndex].stunRounds <= 0) {

        if (heroes[actorIndex].statValues[3] > 0) {
          str.append(" [LV:" + heroes[actorIndex].statValues[0] + "] \u884c\u52a8\u4e2d");

        } else {
          str.append(" \u6b7b\u4ea1");
        }

      } else {
        str.append(" \u6682\u505c\u884c\u52a8");
      }

    } else if (displayMode == 1) {

      drawActorPanel(g);

      focusIndex = actorIndex;

      textColor = 3618615;

      if (heroes[actorIndex].statValues[3] > 0) {

        boolean flag = true;

        // If the chosen enemy has died, the first living enemy is chosen instead; when none is
        // alive, flag stays false and no name or arrow is drawn.
        if (heroes[actorIndex].stepDirs != null && heroes[actorIndex].stepDirs[0] >= 10) {
          if (enemies[heroes[actorIndex].stepDirs[0] - 10].controller.ints[0] <= 0) {

            flag = false;
            for (int i = 0; i < enemies.length; i++) {
              if (enemies[i].controller.ints[0] > 0) {
                heroes[actorIndex].stepDirs[0] = (byte) (i + 10);
                flag = true;
                break;
              }
            }
          }

          if (flag) {
            // Elite enemies with typeCode 1 to 3 are named in the matching quality colour;
            // typeCode is set by the star roll in loadBattle.
            if (enemies[heroes[actorIndex].stepDirs[0] - 10].controller.typeCode == 1) {
              textColor = EquipItem.qualityColors[0];
            } else if (enemies[heroes[actorIndex].stepDirs[0] - 10].controller.typeCode == 2) {
              textColor = EquipItem.qualityColors[1];
            } else if (enemies[heroes[actorIndex].stepDirs[0] - 10].controller.typeCode == 3) {
              textColor = EquipItem.qualityColors[2];
            } else {
              textColor = 3618615;
            }

            str.append(enemies[heroes[actorIndex].stepDirs[0] - 10].displayName);

            // The level (ints[9]) and HP (ints[0]) are shown only while Artifact.hasIdentify
            // holds.
            if (Artifact.hasIdentify()) {
              str.append("[LV:").append(enemies[heroes[actorIndex].stepDirs[0] - 10].controller.ints[9] + "][HP:").append(enemies[heroes[actorIndex].stepDirs[0] - 10].controller.ints[0] + "]");
            }

            drawArrow(g, enemies[heroes[actorIndex].stepDirs[0] - 10].posX, (enemies[heroes[actorIndex].stepDirs[0] - 10].posY - enemies[heroes[actorIndex].stepDirs[0] - 10].spanY - blinkPhase) - 5);
          }
        }
      }

    } else if (displayMode == 2 || displayMode == 4) {

      drawActorPanel(g);

      focusIndex = actorIndex;
      // Box layout: on a 240x320 screen with headerHeight 28 and panel height 72, boxTop is 38,
      // boxWidth 180, panelX 30 and boxHeight 320 - 38 - 72 - 21 = 189.
      short boxTop = (short) (headerHeight + 10);
      short boxWidth = (short) (GameCanvas.instance.screenWidth - 60);
      short panelX = (short) ((GameCanvas.instance.screenWidth - boxWidth) >> 1);
      short boxHeight = (short) (GameCanvas.instance.screenHeight - boxTop - panelWidth - 10 - 11);

      MenuScreen.drawOutlinedBox(g, panelX, boxTop, boxWidth, boxHeight);
      HudRenderer.drawArrows(g, (byte) 3, panelX, boxTop + boxHeight, panelX + boxWidth, boxTop + boxHeight);

      int titleY = boxTop + 6;

      GameData.screen = HudRenderer.loadImage(GameData.screen, "/sys/s_w11.png");

      short[] id1 = {39, 40};
      short[] id2 = {41, 42};
      // The skill list and the item list draw different tile pairs for the two column titles.
      if (displayMode == 2) {
        id1 = new short[]{36, 37};
        id2 = new short[]{17, 18};
      }

      ResourceUtil.drawTileRow(g, GameData.screen, GameData.baseAnimFrames, GameData.defaultAnimFrames, id1, panelX + boxWidth / 4, titleY, 0, 17);
      ResourceUtil.drawTileRow(g, GameData.screen, GameData.baseAnimFrames, GameData.defaultAnimFrames, id2, (panelX + boxWidth) - boxWidth / 4, titleY, 0, 17);

      int lineY = GameData.defaultAnimFrames + titleY + 2;
      HudRenderer.drawLineBorder(g, panelX + 8, lineY, GameCanvas.instance.screenWidth - ((panelX + 8) << 1));

      short listY = (short) (lineY + 2);
      short listX = (short) (panelX + 5);
      short listWidth = (short) (GameCanvas.instance.screenWidth - (listX * 2));
      short listHeight = (short) (((boxTop + boxHeight) - listY) - (HudRenderer.divider.getHeight() / 2));

      PagedMenu menu = skillMenu;
      menu.cell = true;
      menu.setOrigin(listX, listY);
      menu.setColumns(1);
      // One column as wide as the list, with as many rows as fit the height after margins.
      menu.setCellWidth((listWidth - menu.innerMargin - PagedMenu.cellSpacing) / menu.cols);
      menu.setRows((listHeight - menu.innerMargin * 2 + PagedMenu.rowSpace) / menu.rowHeight);
      menu.setSize(listWidth, listHeight);

      textColor = 3618615;

      if (displayMode == 2) {

        // Show learned skills
        if (heroes[actorIndex].children != null) {

          menu.paint(g);

          // The text under the list describes the skill at skillCursor for the acting hero.
          str.append(heroes[actorIndex].children[skillCursor].describe(heroes[actorIndex]));

        } else {
          str.append("\u672a\u5b66\u4e60\u4efb\u4f55\u6280\u80fd");
        }

      } else {

        if (itemList != null) {

          menu.paint(g);

          // The description is looked up by the item id in column 0 of the selected row.
          short i = GameData.findItemIndex(itemList[itemCursor][0]);
          // Show item description

          if (i >= 0) {
            str.append(GameData.itemDescriptions[i]);
          }

        } else {
          str.append("\u6ca1\u6709\u4efb\u4f55\u9053\u5177");
        }

      }

    } else if (displayMode == 3) {

      drawActorPanel(g);

      textColor = 3618615;

      if (heroes[actorIndex].children != null) {

        // Target display depends on the skill's type info: [0] == 1 targets enemies with arrows
        // and a name, [0] == 2 targets heroes with arrows and the skill description.
        byte sk = heroes[actorIndex].children[heroes[actorIndex].battleSkillIndex].skillId;
        short j = Skill.indexOfSkill((short) sk);
        if (j >= 0) {
          if (Skill.getTypeInfo((short) sk)[0] == 1) {

            focusIndex = actorIndex;
            if (heroes[actorIndex].statValues[3] > 0) {

              // One target shows its name, retargeted to the first living enemy if it has died;
              // several targets show a fixed text instead.
              if (heroes[actorIndex].stepDirs.length == 1) {
                if (heroes[actorIndex].stepDirs[0] >= 10 && enemies[heroes[actorIndex].stepDirs[0] - 10].controller.ints[0] <= 0) {
                  for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].controller.ints[0] > 0) {
                      heroes[actorIndex].stepDirs[0] = (byte) (i + 10);
                      break;
                    }
                  }
                }

                if (enemies[heroes[actorIndex].stepDirs[0] - 10].controller.typeCode == 1) {
                  textColor = EquipItem.qualityColors[0];
                } else if (enemies[heroes[actorIndex].stepDirs[0] - 10].controller.typeCode == 2) {
                  textColor = EquipItem.qualityColors[1];
                } else if (enemies[heroes[actorIndex].stepDirs[0] - 10].controller.typeCode == 3) {
                  textColor = EquipItem.qualityColors[2];
                } else {
                  textColor = 3618615;
                }

                str.append(enemies[heroes[actorIndex].stepDirs[0] - 10].displayName);

                if (Artifact.hasIdentify()) {
                  str.append("[LV:").append(enemies[heroes[actorIndex].stepDirs[0] - 10].controller.ints[9] + "][HP:").append(enemies[heroes[actorIndex].stepDirs[0] - 10].controller.ints[0] + "]");
                }

              } else {

                str.append("\u653b\u51fb\u5168\u4f53");
              }

              for (byte b0 = 0; b0 < heroes[actorIndex].stepDirs.length; b0++) {
                drawArrow(g, enemies[heroes[actorIndex].stepDirs[b0] - 10].posX, (enemies[heroes[actorIndex].stepDirs[b0] - 10].posY - enemies[heroes[actorIndex].stepDirs[b0] - 10].spanY - blinkPhase) - 5);

              }

            }

          } else if (Skill.getTypeInfo((short) sk)[0] == 2) {

            // Several targets keep the focus on the actor
            if (heroes[actorIndex].stepDirs.length > 1) {
              focusIndex = actorIndex;
            } else {
              // A single hero target moves the full panel to that hero, so its bars are visible
              // while it is being chosen.
              focusIndex = heroes[actorIndex].stepDirs[0];
            }

            for (byte b0 = 0; b0 < heroes[actorIndex].stepDirs.length; b0++) {
              drawArrow(g, heroes[heroes[actorIndex].stepDirs[b0]].homeX, (heroes[heroes[actorIndex].stepDirs[b0]].homeY - heroes[heroes[actorIndex].stepDirs[b0]].spanY - blinkPhase) - 5);

            }

            str.append(Skill.descriptions[j]);
          }
        }
      }

    } else if (displayMode == 5) {

      drawActorPanel(g);

      textColor = 3618615;
      // Item targets are hero indices below 10; enemy ids keep the focus on the actor and add no
      // text.
      if (heroes[actorIndex].stepDirs[0] < 10) {

        if (heroes[actorIndex].stepDirs.length > 1) {
          focusIndex = actorIndex;
        } else {
          focusIndex = heroes[actorIndex].stepDirs[0];
        }
        for (byte b0 = 0; b0 < heroes[actorIndex].stepDirs.length; b0++) {
          drawArrow(g, heroes[heroes[actorIndex].stepDirs[b0]].homeX, heroes[heroes[actorIndex].stepDirs[b0]].homeY - heroes[heroes[actorIndex].stepDirs[b0]].spanY - blinkPhase);

        }
        short i = GameData.findItemIndex(itemList[itemCursor][0]);
        // Show item description

        if (i >= 0) {
          str.append(GameData.itemDescriptions[i]);
        }

      } else if (heroes[actorIndex].stepDirs[0] >= 10) {
        focusIndex = actorIndex;
      }

    } else if (displayMode == 6) {
      // The trade view is drawn in place of the command menu.
      if (GameCanvas.instance.menuView.tradeView != null) {
        GameCanvas.instance.menuView.tradeView.draw(g);
      }
    }

    String status = str.toString();
    if (status != null && !status.equals("")) {

      int textWidthText = ResourceUtil.font.measureText(status);

      // Text wider than the screen minus 24 is handed to drawTextLine, which is given a 12-pixel
      // left edge and the width limit; shorter text is drawn centred.
      if (textWidthText > GameCanvas.instance.screenWidth - 24) {

        HudRenderer.drawTextLine(g, status, 12, margin, (GameCanvas.instance.screenWidth - 24), ResourceUtil.fontHeight, 8, 1, textColor);

      } else {
        g.setColor(textColor);
        g.drawString(status, (GameCanvas.instance.screenWidth / 2) + (0), margin, 17);
      }
    }
  }

  // Raises drop chances with the difficulty option
  private static int scaleByLevel(int dmg) {
    // Multiplies a drop chance by the level in SmsShop.dropBoost[2]: 2 doubles it, 3 gives 250
    // percent (40 becomes 100), 4 triples it, 5 gives 350 percent, and any other value leaves it
    // as it is.
    if (SmsShop.dropBoost[2] == 2) {
      dmg = dmg << 1;
    } else if (SmsShop.dropBoost[2] == 3) {
      dmg = ((dmg * 250) / 100);
    } else if (SmsShop.dropBoost[2] == 4) {
      dmg = dmg * 3;
    } else if (SmsShop.dropBoost[2] == 5) {
      dmg = ((dmg * 350) / 100);
    }

    return dmg;
  }

  // ============================================================
  //  Hero action: draws the action effect, applies damage, skill or
  //  item on the hit frame and starts the disappear effects
  // ============================================================

  private void runActorAction(Graphics g) {
    // Plays the acting hero's action for the current actionFrame. It draws the effect between hero
    // and target, applies the command once on the hit frame, and starts the disappear effects on
    // the disappear frame. Only a living hero acts.
    if (battleRunning && heroes[actorIndex].statValues[3] > 0) {

      short fromX = heroes[actorIndex].homeX;
      short fromY = heroes[actorIndex].homeY;

      // Hero targets use the target's home position; area skills (bodyType 2) and multi-target
      // commands aim the effect at the screen centre.
      if (heroes[actorIndex].stepDirs[0] < 10) {

        short targetX = heroes[heroes[actorIndex].stepDirs[0]].homeX;
        short targetY = heroes[heroes[actorIndex].stepDirs[0]].homeY;

        if (heroes[actorIndex].battleCommand == 1) {
          if (heroes[actorIndex].children[heroes[actorIndex].battleSkillIndex].bodyType == 2) {
            targetX = (short) (GameCanvas.instance.screenWidth >> 1);
            targetY = (short) (GameCanvas.instance.screenHeight >> 1);
          }
        } else if (heroes[actorIndex].stepDirs.length > 1) {
          targetX = (short) (GameCanvas.instance.screenWidth >> 1);
          targetY = (short) (GameCanvas.instance.screenHeight >> 1);
        }
        if (mode != 1) {
          drawStepEffects(g, fromX, fromY, targetX, targetY);
        }

      } else {

        // Targets shake while they are being hit
        if (actionTimings != null && actionFrame >= actionTimings[0] && actionFrame <= actionTimings[1]) {
          // Targets shake by -7 pixels on every second frame of the hit window: with hit start 4
          // and hit frame 8, frames 4, 6 and 8 shift, and 5 and 7 do not.
          int shake = (actionFrame - actionTimings[0]) % 2 == 0 ? -7 : 0;
          for (byte b0 = 0; b0 < heroes[actorIndex].stepDirs.length; b0++) {
            enemies[heroes[actorIndex].stepDirs[b0] - 10].offsetX = (short) shake;
          }
        }
        short targetX = enemies[heroes[actorIndex].stepDirs[0] - 10].posX;
        short targetY = enemies[heroes[actorIndex].stepDirs[0] - 10].posY;
        if (heroes[actorIndex].battleCommand == 1 && heroes[actorIndex].children[heroes[actorIndex].battleSkillIndex].bodyType == 2) {
          targetX = (short) (GameCanvas.instance.screenWidth >> 1);
          targetY = (short) (GameCanvas.instance.screenHeight >> 1);
        }
        if (mode != 1) {
          drawStepEffects(g, fromX, fromY, targetX, targetY);
        }
      }

      // actionTimings is {hit start, hit frame, effect frame, disappear frame}. The hit frame lasts
      // two paint frames because actionFrame moves every second frame. actionDone keeps the damage
      // to a single application.
      if (actionTimings != null && actionFrame == actionTimings[1] && !actionDone) {
        // critChance takes a tenth of the stat, capped at 60, and a roll of 0-99 at or below it is
        // a crit: crit stat 250 gives 25, so 26 of 100 rolls hit.
        byte chance = critChance(heroes[actorIndex].totalCritB());
        if (chance > 0 && Math.abs(GameCanvas.random.nextInt()) % 100 <= chance) {
          critActive = true;
        }
        if (heroes[actorIndex].battleCommand == 0) {
          // Plain attack: computeRatio of power times damageScale against the enemy's defense plus
          // bonus plus a roll of 0-9. Power 100, scale 1, defense 45 and roll 5 give 200000 / 2050
          // = 97, and a crit with bonus 100 makes it 194. A result of 0 or less falls back to half
          // the hero's level plus 1.
          int roll = Math.abs(GameCanvas.random.nextInt()) % 10;
          int damage = computeRatio(heroes[actorIndex].totalPowerB() * SmsShop.damageScale,
            roll + (enemies[heroes[actorIndex].stepDirs[0] - 10].controller.ints[5] + enemies[heroes[actorIndex].stepDirs[0] - 10].defenseBonus));
          if (damage <= 0) {
            damage = heroes[actorIndex].statValues[0] / 2 + 1;
          }
          int dealt = critActive ? damage + critBonusPercent * damage / 100 : damage;
          // HP never goes below 0.
          int left = enemies[heroes[actorIndex].stepDirs[0] - 10].controller.ints[0] - dealt;
          enemies[heroes[actorIndex].stepDirs[0] - 10].controller.ints[0] = left <= 0 ? 0 : left;
        } else if (heroes[actorIndex].battleCommand == 1) {
          Skill skill = heroes[actorIndex].children[heroes[actorIndex].battleSkillIndex];
          short index = Skill.indexOfSkill((short) skill.skillId);
          if (index >= 0) {
            // The SP cost is paid on the hit frame; nextTurn has already refused the skill when SP
            // was short.
            int cost = Skill.effectOf(heroes[actorIndex], (short) skill.skillId, skill.level, (byte) 1);
            heroes[actorIndex].statValues[5] -= cost;
            if (skill.cooldown > 0) {
              // Set one above the cooldown, because endRound of this same round takes one off,
              // leaving the full cooldown for the following rounds.
              skill.cooldownLeft = (byte) (skill.cooldown + 1);
            }
            if (Skill.getTypeInfo((short) skill.skillId)[0] == 1) {
              // Damage skills use bonusOf times damageScale as power, for one target (bodyType 1)
              // or for every enemy. Each hit enemy that survives rolls for the skill's special
              // effect against skillValue.
              int power = Skill.bonusOf(heroes[actorIndex], (short) skill.skillId, skill.level, (byte) 1) * SmsShop.damageScale;
              if (Skill.bodyTypes[index] == 1) {
                int damage = computeRatio(power, enemies[heroes[actorIndex].stepDirs[0] - 10].controller.ints[5] + enemies[heroes[actorIndex].stepDirs[0] - 10].defenseBonus);
                if (damage <= 0) {
                  damage = heroes[actorIndex].statValues[0] / 2 + 1;
                }
                if (critActive) {
                  damage += critBonusPercent * damage / 100;
                }
                enemies[heroes[actorIndex].stepDirs[0] - 10].controller.ints[0] -= damage;
                if (enemies[heroes[actorIndex].stepDirs[0] - 10].controller.ints[0] <= 0) {
                  enemies[heroes[actorIndex].stepDirs[0] - 10].controller.ints[0] = 0;
                } else if (Skill.specialEffect[index] > 0 && (byte) (Math.abs(GameCanvas.random.nextInt()) % 100) <= skillValue(Skill.specialEffect[index], skill.level)) {
                  applySkillEffect(Skill.specialEffect[index], skill.level, power, damage, (byte) (heroes[actorIndex].stepDirs[0] - 10));
                }
              } else {
                // Every enemy takes the hit, dead ones included; their HP is clamped back to 0.
                for (byte b0 = 0; enemies != null && b0 < enemies.length; b0++) {
                  int damage = computeRatio(power, enemies[b0].controller.ints[5] + enemies[b0].defenseBonus);
                  if (damage <= 0) {
                    damage = heroes[actorIndex].statValues[0] / 2 + 1;
                  }
                  if (critActive) {
                    damage += critBonusPercent * damage / 100;
                  }
                  enemies[b0].controller.ints[0] -= damage;
                  if (enemies[b0].controller.ints[0] <= 0) {
                    enemies[b0].controller.ints[0] = 0;
                  } else if ((byte) (Math.abs(GameCanvas.random.nextInt()) % 100) <= skillValue(Skill.specialEffect[index], skill.level)) {
                    applySkillEffect(Skill.specialEffect[index], skill.level, power, damage, b0);
                  }
                }
              }
            } else if (Skill.getTypeInfo((short) skill.skillId)[0] == 2) {
              // Support amount from damageOf times damageScale; a crit raises heals and buffs too.
              // The buff duration comes from Skill.costOf.
              int amount = Skill.damageOf(heroes[actorIndex], (short) skill.skillId, skill.level) * SmsShop.damageScale;
              if (critActive) {
                amount += critBonusPercent * amount / 100;
              }
              byte duration = Skill.costOf((short) skill.skillId, skill.level);
              if (Skill.bodyTypes[index] == 1) {
                // Type info [1] picks the effect on the target hero: 1 HP, 2 SP, 3 attack bonus, 4
                // defense bonus, 5 revive, 6 cleanse, 7 speed bonus. A heal works only on a living
                // hero and is capped at its max: HP 80 plus 50 with max 100 gives 100.
                if (Skill.getTypeInfo((short) skill.skillId)[1] == 1) {
                  int hp = heroes[heroes[actorIndex].stepDirs[0]].statValues[3];
                  if (hp > 0) {
                    hp = amount + hp;
                  }
                  int maxHp = heroes[heroes[actorIndex].stepDirs[0]].totalMaxHpB();
                  int result = hp > maxHp ? maxHp : hp;
                  heroes[heroes[actorIndex].stepDirs[0]].statValues[3] = result;
                } else if (Skill.getTypeInfo((short) skill.skillId)[1] == 2) {
                  int sp = heroes[heroes[actorIndex].stepDirs[0]].statValues[5];
                  if (sp > 0) {
                    sp = amount + sp;
                  }
                  int maxSp = heroes[heroes[actorIndex].stepDirs[0]].totalMaxMpB();
                  int result = sp > maxSp ? maxSp : sp;
                  heroes[heroes[actorIndex].stepDirs[0]].statValues[5] = result;
                } else if (Skill.getTypeInfo((short) skill.skillId)[1] == 3) {
                  if (heroes[heroes[actorIndex].stepDirs[0]].statValues[3] > 0) {
                    heroes[heroes[actorIndex].stepDirs[0]].attackBonus = (short) amount;
                    heroes[heroes[actorIndex].stepDirs[0]].attackBonusRounds = duration;
                  }
                } else if (Skill.getTypeInfo((short) skill.skillId)[1] == 4) {
                  if (heroes[heroes[actorIndex].stepDirs[0]].statValues[3] > 0) {
                    heroes[heroes[actorIndex].stepDirs[0]].defenseBonus = (short) amount;
                    heroes[heroes[actorIndex].stepDirs[0]].defenseBonusRounds = duration;
                  }
                } else if (Skill.getTypeInfo((short) skill.skillId)[1] == 5) {
                  // Revive works only on a fallen hero and sets HP to the amount itself, without
                  // the max cap.
                  if (heroes[heroes[actorIndex].stepDirs[0]].statValues[3] <= 0) {
                    heroes[heroes[actorIndex].stepDirs[0]].statValues[3] = amount;
                  }
                } else if (Skill.getTypeInfo((short) skill.skillId)[1] == 6) {
                  // Removes stun and negative effects
                  if (heroes[heroes[actorIndex].stepDirs[0]].statValues[3] > 0) {
                    heroes[heroes[actorIndex].stepDirs[0]].stunRounds = 0;
                    if (heroes[heroes[actorIndex].stepDirs[0]].hpPerTurn < 0) {
                      heroes[heroes[actorIndex].stepDirs[0]].hpPerTurnRounds = 0;
                    }
                    if (heroes[heroes[actorIndex].stepDirs[0]].attackBonus < 0) {
                      heroes[heroes[actorIndex].stepDirs[0]].attackBonusRounds = 0;
                    }
                    if (heroes[heroes[actorIndex].stepDirs[0]].defenseBonus < 0) {
                      heroes[heroes[actorIndex].stepDirs[0]].defenseBonusRounds = 0;
                    }
                    if (heroes[heroes[actorIndex].stepDirs[0]].speedBonus < 0) {
                      heroes[heroes[actorIndex].stepDirs[0]].speedBonusRounds = 0;
                    }
                    // Clearing acted makes endRound count down any stun this hero gets later in
                    // the round.
                    heroes[heroes[actorIndex].stepDirs[0]].acted = false;
                  }
                } else if (Skill.getTypeInfo((short) skill.skillId)[1] == 7 && heroes[heroes[actorIndex].stepDirs[0]].statValues[3] > 0) {
                  heroes[heroes[actorIndex].stepDirs[0]].speedBonus = (short) amount;
                  heroes[heroes[actorIndex].stepDirs[0]].speedBonusRounds = duration;
                }
              } else if (Skill.getTypeInfo((short) skill.skillId)[1] == 1) {
                // Group heals go to every hero; fallen heroes keep 0 because only positive values
                // are raised.
                for (byte b0 = 0; heroes != null && b0 < heroes.length; b0++) {
                  int hp = heroes[b0].statValues[3];
                  if (hp > 0) {
                    hp += amount;
                  }
                  int maxHp = heroes[b0].totalMaxHpB();
                  if (hp > maxHp) {
                    hp = maxHp;
                  }
                  heroes[b0].statValues[3] = hp;
                }
              } else if (Skill.getTypeInfo((short) skill.skillId)[1] == 2) {
                for (byte b0 = 0; heroes != null && b0 < heroes.length; b0++) {
                  int sp = heroes[b0].statValues[5];
                  if (sp > 0) {
                    sp += amount;
                  }
                  int maxSp = heroes[b0].totalMaxMpB();
                  if (sp > maxSp) {
                    sp = maxSp;
                  }
                  heroes[b0].statValues[5] = sp;
                }
              } else if (Skill.getTypeInfo((short) skill.skillId)[1] == 3) {
                for (byte b0 = 0; heroes != null && b0 < heroes.length; b0++) {
                  if (heroes[b0].statValues[3] > 0) {
                    heroes[b0].attackBonus = (short) amount;
                    heroes[b0].attackBonusRounds = duration;
                  }
                }
              } else if (Skill.getTypeInfo((short) skill.skillId)[1] == 4) {
                for (byte b0 = 0; heroes != null && b0 < heroes.length; b0++) {
                  if (heroes[b0].statValues[3] > 0) {
                    heroes[b0].defenseBonus = (short) amount;
                    heroes[b0].defenseBonusRounds = duration;
                  }
                }
              }
            }
          }
        } else if (heroes[actorIndex].battleCommand == 2 && heroes[actorIndex].stepDirs[0] < 10 && itemList != null
            && heroes[actorIndex].itemSlot < itemList.length && itemList[heroes[actorIndex].itemSlot][1] > 0) {
          Combatant[] targets = itemTargets();
          if (targets != null) {
            GameData.useItem(targets, itemList[heroes[actorIndex].itemSlot][0]);
          }
        }
        // Numbers come from the snapshots taken in nextTurn, then actionDone blocks the second
        // paint frame that shares this actionFrame.
        buildFloatNumbers(1);
        actionDone = true;
      }

      // Only enemies that went from above 0 to 0 during this action get an effect and a quest
      // kill. hpAtTurnStart holds their HP at the start of the turn, so an enemy already dead is
      // not counted twice.
      if (actionTimings != null && actionFrame == actionTimings[3] && !disappearDone) {
        if (disappearEffects == null) {
          disappearEffects = new Cloud[enemies.length];
        }
        for (byte b0 = 0; b0 < enemies.length; b0++) {
          if (enemies[b0].controller.ints[0] < enemies[b0].hpAtTurnStart && enemies[b0].controller.ints[0] <= 0) {
            disappearEffects[b0] = new Cloud();
            disappearEffects[b0].loadSheet("/battle/disapper.av", "/battle/pics", 0);
            disappearEffects[b0].posX = enemies[b0].posX;
            disappearEffects[b0].posY = enemies[b0].posY;
            // Kill progress is reported with the enemy's frame field, which loadBattle sets to its
            // enemy id.
            Quest.updateKillProgress(enemies[b0].frame);
          }
        }
        disappearDone = true;
      }
    }
  }

  // Chance in percent from a stat, at most 60
  private static byte critChance(int ffy) {
    // Turns a stat into a percent chance, a tenth of the stat capped at 60: 250 gives 25, 800
    // gives 60.
    int percent = ffy / 10;
    return (byte) (percent > 60 ? 60 : percent);
  }

  // ============================================================
  //  Skill hit effects: plays each pending effect over its target
  //  and clears the entry when the animation has ended
  // ============================================================

  private void drawEffectAnims(Graphics g) {

    // Plays the hit animation of each pending effect over its target, to the right of enemies in
    // mode 2 and to the left of heroes otherwise. Type 0 marks an effect as done, so rows that
    // were never filled and finished animations are skipped. paint applies the effect values
    // separately.
    if (pendingEffects != null) {

      for (byte b0 = 0; b0 < pendingEffects.length; b0++) {
        if (pendingEffects[b0] != null && pendingEffects[b0][0] != 0) {
          boolean finished;
          if (mode == 2) {

            short x = (short) (enemies[b0].posX + enemies[b0].spanX + 20);
            short y = (short) ((enemies[b0].posY - enemies[b0].spanY) - 10);
            hitEffects[b0].setPosition(x, y);
          } else {

            short x = (short) ((heroes[b0].homeX - heroes[b0].spanX) - 20);
            short y = (short) (heroes[b0].homeY - heroes[b0].spanY);

            hitEffects[b0].setPosition(x, y);

          }

          // At the last frame the animation is dropped instead of drawn, and the row's type is
          // cleared so it is not shown again.
          if (hitEffects[b0].getFrame() >= hitEffects[b0].getCurrentFrameCount() - 1) {
            hitEffects[b0] = null;
            finished = true;
          } else {

            hitEffects[b0].paint(g);
            if ((GameCanvas.instance.frameCounter % 2) == 0) {
              hitEffects[b0].nextFrame(false);
            }
            finished = false;
          }
          if (finished) {
            pendingEffects[b0][0] = 0;
          }
        }
      }
    }
  }

  // ============================================================
  //  Enemy action: attack (mode 0) or skill (mode 1), damage is
  //  applied on the last blood step frame
  // ============================================================

  private void runEnemyAction(Graphics g) {
    // Plays the acting enemy's attack or skill for the current actionFrame; a dead enemy does
    // nothing. Without script timings the fallback is hit start 5, hit frame 10, return frame 13.
    if (battleRunning && enemies[actingEnemy].controller.ints[0] > 0) {
      byte hitEnd;
      byte hitStart;
      int returnFrame;
      if (actionTimings != null) {
        hitStart = actionTimings[0];
        hitEnd = actionTimings[1];
        returnFrame = actionTimings[2];
      } else {
        hitEnd = 10;
        hitStart = 5;
        returnFrame = 13;
      }
      if (attackMode == 0) {
        // Frame 1 moves the enemy to 35 pixels left of the target hero; it is nudged 4 pixels at
        // hit start and back at the return frame, and all offsets are reset two frames later.
        if (actionFrame == 1) {
          enemies[actingEnemy].offsetX = (short) (heroes[enemyTarget].homeX - enemies[actingEnemy].posX - 35);
          enemies[actingEnemy].offsetY = (short) (heroes[enemyTarget].homeY - enemies[actingEnemy].posY);
        } else if (actionFrame == hitStart) {
          enemies[actingEnemy].offsetX += 4;
        } else if (actionFrame == hitEnd && !actionDone) {
          // Dodge uses the same curve as crits: a dodge stat of 300 gives 30, which dodges on
          // rolls 0-30. dodged is rerolled only when the chance is above 0; otherwise it keeps
          // the false value set in nextTurn.
          byte chance = critChance(heroes[enemyTarget].totalAgilityB());
          if (chance > 0) {
            int roll = Math.abs(GameCanvas.random.nextInt()) % 100;
            heroes[enemyTarget].dodged = false;
            if (roll <= chance) {
              heroes[enemyTarget].dodged = true;
            }
          }
          if (!heroes[enemyTarget].dodged) {
            // Damage is a roll of 0-4 plus computeRatio of attack plus bonus against the hero's
            // defense times damageScale: attack 60 and defense 40 give 120000 / 2040 = 58 plus the
            // roll. A result of 0 falls back to a third of the enemy level plus 1.
            int damage = Math.abs(GameCanvas.random.nextInt()) % 5 + computeRatio(enemies[actingEnemy].controller.ints[4] + enemies[actingEnemy].attackBonus, heroes[enemyTarget].totalDefenseB() * SmsShop.damageScale);
            int dealt = damage <= 0 ? enemies[actingEnemy].controller.ints[9] / 3 + 1 : damage;
            heroes[enemyTarget].statValues[3] -= dealt;
            if (heroes[enemyTarget].statValues[3] <= 0) {
              heroes[enemyTarget].statValues[3] = 0;
            }
          }
          buildFloatNumbers(2);
          actionDone = true;
        } else if (actionFrame == returnFrame) {
          enemies[actingEnemy].offsetX -= 4;
        } else if (actionFrame == returnFrame + 2) {
          enemies[actingEnemy].offsetX = 0;
          enemies[actingEnemy].offsetY = 0;
          heroes[enemyTarget].offsetX = 0;
          heroes[enemyTarget].offsetY = 0;
          disappearDone = true;
        }
        // A dodging hero neither shakes nor shows the effect.
        if (!heroes[enemyTarget].dodged) {
          if (actionFrame >= hitStart && actionFrame <= hitEnd) {
            int shake = (actionFrame - hitStart) % 2 == 0 ? 7 : 0;
            heroes[enemyTarget].offsetX = (short) shake;
          }
          drawStepEffects(g, enemies[actingEnemy].posX, enemies[actingEnemy].posY, heroes[enemyTarget].homeX, heroes[enemyTarget].homeY);
        }
      } else if (attackMode == 1) {
        // For a skill, the enemy steps 5 pixels forward on frame 1 and back on the return frame.
        if (actionFrame == 1 && !actionDone) {
          enemies[actingEnemy].offsetX = 5;
        }
        if (actionFrame == hitEnd && !actionDone) {
          short skillId = (short) enemySkillId;
          short index = Skill.indexOfSkill(skillId);
          if (index >= 0) {
            // Enemy skill level is a tenth of its level, capped at 5: level 37 casts at level 3.
            byte level = (byte) (enemies[actingEnemy].controller.ints[9] / 10);
            if (level > 5) {
              level = 5;
            }
            // nextTurn chose the skill only when ints[2] covered damageFormulas[index][0]; the
            // cost charged here comes from effectOf.
            int cost = Skill.effectOf(enemies[actingEnemy], skillId, level, (byte) 2);
            enemies[actingEnemy].controller.ints[2] -= cost;
            if (Skill.getTypeInfo(skillId)[0] == 1) {
              int power = Skill.bonusOf(enemies[actingEnemy], (byte) skillId, level, (byte) 2);
              if (Skill.bodyTypes[index] == 1) {
                // A single-target skill rolls a dodge like an attack, and a target already at 0 HP
                // is marked as dodged so it gets no numbers or shake.
                byte chance = critChance(heroes[enemyTarget].totalAgilityB());
                if (chance > 0) {
                  int roll = Math.abs(GameCanvas.random.nextInt()) % 100;
                  heroes[enemyTarget].dodged = false;
                  if (roll <= chance) {
                    heroes[enemyTarget].dodged = true;
                  }
                }
                if (!heroes[enemyTarget].dodged) {
                  if (heroes[enemyTarget].statValues[3] > 0) {
                    int damage = computeRatio(power, heroes[enemyTarget].totalDefenseB() * SmsShop.damageScale);
                    if (damage <= 0) {
                      damage = enemies[actingEnemy].controller.ints[9] / 3 + 1;
                    }
                    heroes[enemyTarget].statValues[3] -= damage;
                    if (heroes[enemyTarget].statValues[3] <= 0) {
                      heroes[enemyTarget].statValues[3] = 0;
                    } else if ((byte) (Math.abs(GameCanvas.random.nextInt()) % 100) <= skillValue(Skill.specialEffect[index], level)) {
                      applySkillEffect(Skill.specialEffect[index], level, power, damage, enemyTarget);
                    }
                  } else {
                    heroes[enemyTarget].dodged = true;
                  }
                }
              } else {
                // Area skills roll a dodge, damage and a special-effect chance for each hero
                // separately.
                for (byte b4 = 0; heroes != null && b4 < heroes.length; b4++) {
                  byte chance = critChance(heroes[b4].totalAgilityB());
                  if (chance > 0) {
                    int roll = Math.abs(GameCanvas.random.nextInt()) % 100;
                    heroes[b4].dodged = false;
                    if (roll <= chance) {
                      heroes[b4].dodged = true;
                    }
                  }
                  if (!heroes[b4].dodged) {
                    if (heroes[b4].statValues[3] > 0) {
                      int damage = computeRatio(power, heroes[b4].totalDefenseB() * SmsShop.damageScale);
                      if (damage <= 0) {
                        damage = enemies[actingEnemy].controller.ints[9] / 3 + 1;
                      }
                      heroes[b4].statValues[3] -= damage;
                      if (heroes[b4].statValues[3] < 0) {
                        heroes[b4].statValues[3] = 0;
                      } else if ((byte) (Math.abs(GameCanvas.random.nextInt()) % 100) <= skillValue(Skill.specialEffect[index], level)) {
                        applySkillEffect(Skill.specialEffect[index], level, power, damage, b4);
                      }
                    } else {
                      heroes[b4].dodged = true;
                    }
                  }
                }
              }
            } else if (Skill.getTypeInfo(skillId)[0] == 2) {
              // Support skills cast by enemies have no effect
              if (Skill.bodyTypes[index] == 1) {
                if (Skill.getTypeInfo(skillId)[1] != 1 && Skill.getTypeInfo(skillId)[1] != 2 && Skill.getTypeInfo(skillId)[1] != 3 && Skill.getTypeInfo(skillId)[1] == 4) {}
              } else if (Skill.getTypeInfo(skillId)[1] != 1 && Skill.getTypeInfo(skillId)[1] != 2 && Skill.getTypeInfo(skillId)[1] != 3) {
                Skill.getTypeInfo(skillId);
              }
            }
          }
          actionDone = true;
          buildFloatNumbers(2);
          if (pendingEffects != null) {}
        } else if (actionFrame == returnFrame) {
          enemies[actingEnemy].offsetX = 0;
          heroes[enemyTarget].offsetX = 0;
          heroes[enemyTarget].offsetY = 0;
          disappearDone = true;
        }
        // Skill effects fly to the target hero, or to the screen centre for area skills, where
        // every hero that did not dodge shakes.
        if (enemySkillId > 0) {
          short index = Skill.indexOfSkill((short) enemySkillId);
          if (index >= 0) {
            short fromX = enemies[actingEnemy].posX;
            short fromY = enemies[actingEnemy].posY;
            short toX = heroes[enemyTarget].homeX;
            short toY = heroes[enemyTarget].homeY;
            if (Skill.bodyTypes[index] == 1) {
              if (!heroes[enemyTarget].dodged && actionFrame >= hitStart && actionFrame <= hitEnd) {
                int shake = (actionFrame - hitStart) % 2 == 0 ? 7 : 0;
                heroes[enemyTarget].offsetX = (short) shake;
              }
            } else {
              for (byte b0 = 0; heroes != null && b0 < heroes.length; b0++) {
                if (!heroes[b0].dodged && actionFrame >= hitStart && actionFrame <= hitEnd) {
                  int shake = (actionFrame - hitStart) % 2 == 0 ? 7 : 0;
                  heroes[b0].offsetX = (short) shake;
                }
              }
              toX = (short) (GameCanvas.instance.screenWidth >> 1);
              toY = (short) (GameCanvas.instance.screenHeight >> 1);
            }
            drawStepEffects(g, fromX, fromY, toX, toY);
          }
        }
      }
    }
  }

  /**
   * Draws every enemy; in mode 2 with enemy flash on, targets of the acting hero are drawn as
   * their white copy on damage-flash frames instead of normally. Living enemies also get their
   * elite stars and a two-line HP and SP bar.
   */
  private void drawEnemies(Graphics g) {

    for (byte b0 = 0; enemies != null && b0 < enemies.length; b0++) {

      if (enemies[b0] != null) {

        if (GameSettings.useEnemyFlash && mode == 2 && enemies[b0].active) {

          // On damage flash frames the targets are drawn white
          boolean skillEffect = false;
          for (short i = 0; flashFrames != null && i < flashFrames.length; i++) {
            if (flashFrames[i] == actionFrame) {
              for (byte b1 = 0; heroes[actorIndex].stepDirs != null && b1 < heroes[actorIndex].stepDirs.length; b1++) {

                if (heroes[actorIndex].stepDirs[b1] >= 10 && heroes[actorIndex].stepDirs[b1] - 10 == b0) {
                  if (enemies[b0].state == 1) {

                    if (portraitAnims[b0] != null) {
                      portraitAnims[b0].drawAt(g, enemies[b0].posX + enemies[b0].offsetX, enemies[b0].posY + enemies[b0].offsetY);
                    }
                  } else if (flashImages[b0] != null) {
                    g.drawImage(flashImages[b0], enemies[b0].posX + enemies[b0].offsetX, enemies[b0].posY + enemies[b0].offsetY, 33);
                  }

                  skillEffect = true;
                }
              }
            }
          }

          if (!skillEffect) {
            enemies[b0].paint(g);
          }
        } else {
          enemies[b0].paint(g);
        }

        // Every second frame each enemy gets requestRedraw(true), except the enemy acting in mode
        // 3.
        if ((GameCanvas.instance.frameCounter % 2) == 0 && (mode != 3 || mode == 3 && actingEnemy != b0)) {
          enemies[b0].requestRedraw(true);
        }

        if (enemies[b0].active) {

          if (starImage != null) {

            byte starCell = enemies[b0].controller.typeCode;
            for (int z = 0; z < starCell; z++) {
              g.drawImage(starImage, enemies[b0].posX + enemies[b0].offsetX - 10 + ((starImage.getWidth() + 1) * z), enemies[b0].posY + enemies[b0].offsetY - enemies[b0].spanY - 8, 36);
            }
          }

          int hp = enemies[b0].controller.ints[0];
          int hp_max = enemies[b0].controller.ints[1];
          int ewp = enemies[b0].controller.ints[2];
          int ewp_max = enemies[b0].controller.ints[3];

          short px = (short) ((enemies[b0].posX + enemies[b0].offsetX) - 16);
          short py = (short) (((enemies[b0].posY + enemies[b0].offsetY) - enemies[b0].spanY) - 6);

          // Both bar lengths are scaled to 30 pixels by HudRenderer.scaleValue; inside the 32x6
          // frame, HP fills rows 1-2 and SP rows 3-4.
          short hw = (short) HudRenderer.scaleValue(hp, hp_max, 30);

          short ww = (short) HudRenderer.scaleValue(ewp, ewp_max, 30);

          g.setColor(16313833);
          g.fillRect(px, py, 32, 6);

          g.setColor(3289652);
          g.fillRect(px + 1, py + 1, 30, 4);

          if (hw > 0) {

            g.setColor(13979950);
            g.drawLine(px + 1, py + 1, px + hw, py + 1);

            g.setColor(12400164);
            g.drawLine(px + 1, py + 2, hw + px, py + 2);
          }

          if (ww > 0) {

            g.setColor(5864641);
            g.drawLine(px + 1, py + 3, px + ww, py + 3);

            g.setColor(4017289);
            g.drawLine(px + 1, py + 4, ww + px, py + 4);
          }

        }

        // Debug mode also calls each living enemy's update with the graphics.
        if (GameSettings.debugMode && enemies[b0].active) {
          enemies[b0].update(g);
        }
      }
    }
  }

  /**
   * Draws the heroes in drawOrder and advances their sprites every second frame. In mode 4 each
   * shows its idle or fallen group. Otherwise each hero gets setHeroPose, except the hero acting
   * in mode 2, which follows actSteps.
   */
  private void drawHeroes(Graphics g) {

    for (byte b0 = 0; heroes != null && drawOrder != null && b0 < drawOrder.length; b0++) {
      if (heroes[drawOrder[b0]] != null) {
        heroes[drawOrder[b0]].paint(g);
        if ((GameCanvas.instance.frameCounter % 2) == 0 && heroes[drawOrder[b0]].sprite != null) {
          heroes[drawOrder[b0]].sprite.nextFrame(true);
        }
        if (GameSettings.debugMode) {
          heroes[drawOrder[b0]].update(g);
        }
      }
    }
    if (battleRunning) {
      if (mode == 4) {
        for (byte b0 = 0; drawOrder != null && b0 < drawOrder.length; b0++) {
          if (heroes[drawOrder[b0]] != null && heroes[drawOrder[b0]].sprite != null) {
            if (heroes[drawOrder[b0]].statValues[3] > 0) {
              heroes[drawOrder[b0]].sprite.setAnimation(0);
            } else {
              heroes[drawOrder[b0]].sprite.setAnimation(Combatant.STATE_ATTACK);
            }
          }
        }
      } else {
        for (byte b0 = 0; drawOrder != null && b0 < drawOrder.length; b0++) {
          if (mode == 2 && drawOrder[b0] == actorIndex) {
            // Each act step is {frame, animation, animation frame, x percent, x offset, y percent, y offset}
            for (byte b1 = 0; actSteps != null && b1 < actSteps.length; b1++) {
              if (actSteps[b1][0] == actionFrame) {
                byte anim = actSteps[b1][1];
                byte frame = actSteps[b1][2];
                byte percentX = actSteps[b1][3];
                byte offX = actSteps[b1][4];
                byte percentY = actSteps[b1][5];
                byte offY = actSteps[b1][6];
                // Groups 0 to 2 defer to setHeroPose; any other group is set with its frame, and
                // the hero is offset toward the target by percent plus offset: 80 percent and -10
                // from x 40 to 200 give 160 * 80 / 100 - 10 = 118.
                if (anim != 0 && anim != 1 && anim != 2) {
                  short fromX;
                  short toY;
                  int toX;
                  short fromY;
                  if (heroes[actorIndex].stepDirs[0] < 10) {
                    fromX = heroes[actorIndex].homeX;
                    fromY = heroes[actorIndex].homeY;
                    short targetX = heroes[heroes[actorIndex].stepDirs[0]].homeX;
                    toY = heroes[heroes[actorIndex].stepDirs[0]].homeY;
                    toX = targetX;
                  } else {
                    fromX = heroes[actorIndex].homeX;
                    fromY = heroes[actorIndex].homeY;
                    toX = enemies[heroes[actorIndex].stepDirs[0] - 10].posX + enemies[heroes[actorIndex].stepDirs[0] - 10].spanX / 2;
                    toY = enemies[heroes[actorIndex].stepDirs[0] - 10].posY;
                  }
                  if (heroes[drawOrder[b0]].sprite != null) {
                    heroes[drawOrder[b0]].sprite.setAnimation(anim);
                    heroes[drawOrder[b0]].sprite.setFrame(frame);
                    heroes[drawOrder[b0]].offsetX = (short) ((toX - fromX) * percentX / 100 + offX);
                    heroes[drawOrder[b0]].offsetY = (short) ((toY - fromY) * percentY / 100 + offY);
                  }
                } else {
                  setHeroPose(drawOrder[b0]);
                }
              }
            }
            // Without act steps the acting hero keeps its normal pose.
            if (actSteps == null) {
              setHeroPose(drawOrder[b0]);
              continue;
            }
            // Up to the last step's frame the pose from the steps is kept; after it, offsets
            // return to 0 and the normal pose is restored.
            if (actionFrame <= actSteps[actSteps.length - 1][0]) {
              continue;
            }
            heroes[drawOrder[b0]].offsetX = 0;
            heroes[drawOrder[b0]].offsetY = 0;
          }
          setHeroPose(drawOrder[b0]);
        }
      }
    }
  }

  // Plays the enemy disappear effects; true when none is left
  private boolean updateDisappear(Graphics g) {
    // While a disappear effect plays, its enemy's image or video is dropped and the enemy is
    // marked inactive; an effect at its last frame is dropped. The result is true when no effect
    // is still playing, or when there are none.
    boolean finished;
    if (disappearEffects != null) {
      finished = true;
      for (byte b0 = 0; b0 < disappearEffects.length; b0++) {
        if (disappearEffects[b0] != null) {
          if (disappearEffects[b0].getFrame() >= disappearEffects[b0].getCurrentFrameCount() - 1) {
            disappearEffects[b0] = null;
          } else {
            if (enemies[b0].state == 0) {
              enemies[b0].image = null;
            } else {
              enemies[b0].video = null;
            }
            enemies[b0].active = false;
            disappearEffects[b0].paint(g);
            if ((GameCanvas.instance.frameCounter % 2) == 0) {
              disappearEffects[b0].nextFrame(false);
            }
            finished = false;
          }
        }
      }
    } else {
      finished = true;
    }
    return finished;
  }

  // ============================================================
  //  Battle setup: resources, positions, enemy selection and
  //  elite ranks, hero sprites and the turn order
  // ============================================================

  private boolean loadBattle() {
    // Loads everything the battle needs and reports progress through loader.targetPercent from 20
    // to 100. Enemies are created and scaled before the heroes, and the turn order needs both. Any
    // exception is printed and the method returns false.
    boolean loaded;
    try {
      if (GameSettings.useDirectLoad) {
        ResourceCache.clear();
      }
      if (GameSettings.moreSleep) {
        try {
          System.gc();
          Thread.sleep(200L);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
      menuPanel = HudRenderer.loadSprite(menuPanel, "/battle/battlemenu.av");
      statusPanel = HudRenderer.loadSprite(statusPanel, "/battle/s_st3.av");
      hpFont = HudRenderer.loadImage(hpFont, "/battle/hpNum1.png");
      // Each digit strip holds twelve cells, so a glyph is a twelfth of the width.
      hpFontWidth = (byte) (hpFont.getWidth() / 12);
      hpFontHeight = (byte) hpFont.getHeight();
      hpFontAlt = HudRenderer.loadImage(hpFontAlt, "/battle/hpNum2.png");
      hpFontAltWidth = (byte) (hpFontAlt.getWidth() / 12);
      hpFontAltHeight = (byte) hpFontAlt.getHeight();
      numFont = HudRenderer.loadImage(numFont, "/battle/num08.png");
      numFontWidth = (byte) (numFont.getWidth() / 12);
      numFontHeight = (byte) numFont.getHeight();
      HudRenderer.loadDigitImages(2);
      HudRenderer.loadDigitImages(3);
      HudRenderer.loadDigitImages(4);
      loader.targetPercent = 20;
      // Paths ending in .map are built through ResourceUtil.createImageFromData; other paths are
      // loaded as images.
      if (GameCanvas.instance.menuView.backgroundPath != null && !GameCanvas.instance.menuView.backgroundPath.equals("")) {
        if (GameCanvas.instance.menuView.backgroundPath.endsWith(".map")) {
          backgroundImage = ResourceUtil.createImageFromData(GameCanvas.instance.menuView.backgroundPath);
        } else {
          backgroundImage = HudRenderer.loadImage(backgroundImage, GameCanvas.instance.menuView.backgroundPath);
        }
      }
      if (GameCanvas.instance.menuView.backgroundAnimPaths != null) {
        // The first path decides the kind for all. .av paths become animations; anything else
        // becomes images placed at backgroundAnimPositions.
        if (GameCanvas.instance.menuView.backgroundAnimPaths[0].endsWith(".av")) {
          backgroundAnims = new Cloud[GameCanvas.instance.menuView.backgroundAnimPaths.length];
          for (int i = 0; i < GameCanvas.instance.menuView.backgroundAnimPaths.length; i++) {
            backgroundAnims[i] = new Cloud();
            backgroundAnims[i].loadSheet(GameCanvas.instance.menuView.backgroundAnimPaths[i], 1);
            backgroundAnims[i].setPosition(GameCanvas.instance.menuView.backgroundAnimPositions[i][0], GameCanvas.instance.menuView.backgroundAnimPositions[i][1]);
            backgroundAnims[i].active = true;
          }
        } else {
          backgroundImages = new Bitmap2[GameCanvas.instance.menuView.backgroundAnimPaths.length];
          for (int i = 0; i < GameCanvas.instance.menuView.backgroundAnimPaths.length; i++) {
            backgroundImages[i] = ResourceCache.loadImage(GameCanvas.instance.menuView.backgroundAnimPaths[i], 1);
          }
        }
      }
      loader.targetPercent = 30;
      arrowImage = ResourceCache.loadImage("/sys/arrow02.png", 0);
      String layout = ResourceUtil.loadTextAuto("/bin/bpos.txt");
      // The layout text holds a team section and an enemy section, each with one amountN section
      // per party or group size, carrying x and y arrays and, for the team, the drawOrder.
      String teamLayout = ResourceUtil.substringBetween(layout, "team:", "teamEnd");
      String enemyLayout = ResourceUtil.substringBetween(layout, "enemy:", "enemyEnd");
      String heroLayout = ResourceUtil.substringBetween(teamLayout, "amount" + heroes.length + ":", "amount" + heroes.length + "End");
      short[] heroXs = ResourceUtil.parseShortArray(heroLayout, "x");
      short[] heroYs = ResourceUtil.parseShortArray(heroLayout, "y");
      drawOrder = ResourceUtil.readByteArrayByKey(heroLayout, "drawOrder");
      System.out.println("\u6211\u65b9\u4eba\u6570 : " + heroes.length);
      if (enemyIds == null) {
        // Taller screens allow more enemies
        int maxCount = 1;
        if (GameCanvas.instance.screenHeight >= 240) {
          maxCount = 3;
        } else if (GameCanvas.instance.screenHeight >= 204) {
          maxCount = 2;
        }
        short[] candidates;
        short[] chances;
        if (GameCanvas.instance.menuView.battleGroup != null) {
          candidates = GameCanvas.instance.menuView.battleGroup.enemyIds;
          chances = GameCanvas.instance.menuView.battleGroup.enemyChances;
        } else {
          byte area = GameCanvas.instance.menuView.areaIndex;
          if (GameCanvas.instance.menuView.areaEnemyIds != null && GameCanvas.instance.menuView.areaEnemyIds[area] != null) {
            candidates = GameCanvas.instance.menuView.areaEnemyIds[area];
            chances = GameCanvas.instance.menuView.areaEnemyChances[area];
          } else {
            candidates = null;
            chances = null;
          }
        }
        // Group size from a roll of 0-99: 81-99 gives the maximum, 41-80 one fewer, 11-40 two
        // fewer, and 0-10 a single enemy. Sizes that would drop to 0 keep the maximum, so with a
        // maximum of 3 the odds are 19, 40 and 41 percent for 3, 2 and 1.
        int roll = Math.abs(GameCanvas.random.nextInt()) % 100;
        if (roll > 80) {
          enemyCount = (byte) maxCount;
        } else if (roll > 40) {
          if (maxCount > 1) {
            enemyCount = (byte) (maxCount - 1);
          } else {
            enemyCount = (byte) maxCount;
          }
        } else if (roll > 10) {
          if (maxCount > 2) {
            enemyCount = (byte) (maxCount - 2);
          } else {
            enemyCount = (byte) maxCount;
          }
        } else {
          enemyCount = 1;
        }
        if (GameSettings.debugMode) {
          enemyCount = GameData.debugEnemyCount;
        }
        if (candidates != null) {
          if (chances != null) {
            // One roll is shared by all candidates, and every candidate whose chance is at least
            // the roll is picked: chances {30, 60, 100} with roll 45 pick the last two.
            int pick = Math.abs(GameCanvas.random.nextInt()) % 100;
            short[] picked = null;
            for (byte b0 = 0; b0 < chances.length; b0++) {
              if (pick <= chances[b0]) {
                picked = ResourceUtil.appendShort(picked, candidates[b0]);
              }
            }
            if (picked != null) {
              // Fill up or trim the picked list from the end of the candidates
              int diff = picked.length - enemyCount;
              if (diff < 0) {
                for (byte b0 = 0; b0 < Math.abs(diff); b0++) {
                  if (candidates.length - 1 - b0 >= 0 && candidates.length - 1 - b0 < candidates.length) {
                    picked = ResourceUtil.appendShort(picked, candidates[candidates.length - 1 - b0]);
                  }
                }
              } else if (diff > 0) {
                for (byte b0 = 0; b0 < Math.abs(diff); b0++) {
                  if (candidates.length - 1 - b0 >= 0 && candidates.length - 1 - b0 < candidates.length) {
                    picked = ResourceUtil.removeShort(picked, candidates[candidates.length - 1 - b0]);
                  }
                }
              }
              enemyIds = picked;
              enemyCount = (byte) enemyIds.length;
            }
          }
          // Without chances, or when the chance pass picked nothing, enemyCount enemies are drawn
          // uniformly from the candidates, and repeats are allowed.
          if (enemyIds == null) {
            for (byte b0 = 0; b0 < enemyCount; b0++) {
              byte pickIndex = (byte) (Math.abs(GameCanvas.random.nextInt()) % candidates.length);
              enemyIds = ResourceUtil.appendShort(enemyIds, candidates[pickIndex]);
            }
          }
        }
      } else {
        enemyCount = (byte) enemyIds.length;
      }
      // Enemy positions come from the amountN section for this count, indexed like enemyIds.
      String enemyPart = ResourceUtil.substringBetween(enemyLayout, "amount" + enemyCount + ":", "amount" + enemyCount + "End");
      System.out.println("\u654c\u4eba\u4eba\u6570 : " + enemyCount);
      short[] enemyXs = ResourceUtil.parseShortArray(enemyPart, "x");
      short[] enemyYs = ResourceUtil.parseShortArray(enemyPart, "y");
      loader.targetPercent = 40;
      EnemyData.load();
      enemies = new Combatant[enemyIds.length];
      if (GameSettings.useEnemyFlash) {
        portraitAnims = new Cloud[enemyIds.length];
        flashImages = new Bitmap2[enemyIds.length];
      }
      loader.targetPercent = 50;
      for (byte b = 0; b < enemyIds.length; b++) {
        enemies[b] = null;
        // An id missing from EnemyData leaves a null slot.
        short index = EnemyData.findIndexById(enemyIds[b]);
        if (index >= 0) {
          String path = "/enemy/" + EnemyData.subNames[index];
          if (path.endsWith(".av")) {
            Cloud anim = new Cloud();
            String dir = path.substring(0, path.lastIndexOf('/') + 1);
            anim.loadSheet(path, dir + "pics/", 0);
            enemies[b] = new Combatant(anim);
            // Animated enemies start at a random frame, so a group does not animate in step.
            int frame = Math.abs(GameCanvas.random.nextInt()) % enemies[b].video.getCurrentFrameCount();
            enemies[b].setFrame(frame);
            enemies[b].frame = enemyIds[b];
            short[] rect = enemies[b].video.getLayerRects(0, 1);
            if (rect != null) {
              enemies[b].spanX = rect[2];
              enemies[b].spanY = rect[3];
            }
            if (GameSettings.useEnemyFlash) {
              portraitAnims[b] = new Cloud();
              portraitAnims[b].loadSheet(path, dir + "pics/", null, null, null,
                new int[]{16777215}, 1);
            }
          } else {
            enemies[b] = new Combatant(ResourceCache.loadImage(path, 1));
            enemies[b].spanX = (short) enemies[b].image.getWidth();
            enemies[b].spanY = (short) enemies[b].image.getHeight();
            if (GameSettings.useEnemyFlash) {
              // Static enemies get their white copy by recolouring the PNG bytes and building a
              // new image from them.
              byte[] data = PngProcessor.replaceColorWithDefault(ResourceCache.loadBytes(path, 0), null, 16777215);
              flashImages[b] = Bitmap2.createImage(data, 0, data.length);
            }
          }
          enemies[b].displayName = EnemyData.names[index];
          enemies[b].controller = new EnemyData();
          // Stats are copied from the table, then HP and max HP are halved, attack is halved and
          // defense becomes two fifths: HP 300 becomes 150, defense 50 becomes 20.
          enemies[b].controller.ints = new int[EnemyData.valueCount];
          for (byte i = 0; i < EnemyData.valueCount; i++) {
            enemies[b].controller.ints[i] = EnemyData.intStats[index][i];
          }
          enemies[b].controller.ints[1] = enemies[b].controller.ints[1] / 2;
          enemies[b].controller.ints[0] = enemies[b].controller.ints[0] / 2;
          enemies[b].controller.ints[4] = enemies[b].controller.ints[4] / 2;
          enemies[b].controller.ints[5] = (enemies[b].controller.ints[5] << 1) / 5;
          // The turn-start snapshots must match the scaled values, or the first turn would show
          // false numbers.
          enemies[b].hpAtTurnStart = enemies[b].controller.ints[0];
          enemies[b].mpAtTurnStart = enemies[b].controller.ints[2];
          if (EnemyData.dropIds[index] != null) {
            int length = EnemyData.dropIds[index].length;
            // itemChances comes from EnemyData.dropCounts and itemMinStars from
            // EnemyData.dropChances; win reads them as chance per mille and minimum typeCode.
            enemies[b].controller.itemDrops = new short[length];
            enemies[b].controller.itemChances = new short[length];
            enemies[b].controller.itemMinStars = new byte[length];
            for (byte i = 0; i < length; i++) {
              enemies[b].controller.itemDrops[i] = EnemyData.dropIds[index][i];
              enemies[b].controller.itemChances[i] = EnemyData.dropCounts[index][i];
              enemies[b].controller.itemMinStars[i] = EnemyData.dropChances[index][i];
            }
          }
          if (EnemyData.skillIds[index] != null) {
            int length = EnemyData.skillIds[index].length;
            enemies[b].controller.equipDrops = new short[length];
            enemies[b].controller.equipChances = new short[length];
            enemies[b].controller.equipMinStars = new byte[length];
            for (byte i = 0; i < length; i++) {
              enemies[b].controller.equipDrops[i] = EnemyData.skillIds[index][i];
              enemies[b].controller.equipChances[i] = EnemyData.skillValues[index][i];
              enemies[b].controller.equipMinStars[i] = EnemyData.skillChances[index][i];
            }
          }
          if (EnemyData.extraIds[index] != null) {
            int length = EnemyData.extraIds[index].length;
            enemies[b].controller.materialDrops = new short[length];
            enemies[b].controller.materialChances = new short[length];
            for (byte i = 0; i < length; i++) {
              enemies[b].controller.materialDrops[i] = EnemyData.extraIds[index][i];
              enemies[b].controller.materialChances[i] = EnemyData.extraValues[index][i];
            }
          }
          if (EnemyData.skillTable[index] != null) {
            int length = EnemyData.skillTable[index].length;
            // Each skill row is copied; nextTurn reads [0] as the skill id and [1] as the chance
            // in percent.
            enemies[b].controller.skills = new short[length][];
            for (byte i = 0; i < length; i++) {
              int length1 = EnemyData.skillTable[index][i].length;
              enemies[b].controller.skills[i] = new short[length1];
              for (byte i1 = 0; i1 < length1; i1++) {
                enemies[b].controller.skills[i][i1] = EnemyData.skillTable[index][i][i1];
              }
            }
          }
          // Ids listed in GameData.hintIds get the elite flag in ints[10], which enables the star
          // roll below.
          if (ResourceUtil.containsShort(GameData.hintIds, enemyIds[b])) {
            enemies[b].controller.ints[10] = 1;
          }
          // Elite enemies roll a star rank and a bonus affix
          if (enemies[b].controller.ints[10] == 1 && !specialBattle) {
            byte[] starInfo = EnemyData.dropFlags[index];
            if (starInfo != null) {
              starImage = ResourceCache.loadImage("/battle/star.png", 1);
              // Rank from a roll of 0-999 against the running sum of outTable[tier]: with {600,
              // 200, ...}, roll 700 passes 600, stops at 800, and gives rank 1. Rolls within the
              // first entry give rank 0, and a tier outside the table also gives 0.
              short roll = (short) Math.abs(GameCanvas.random.nextInt() % 1000);
              byte tier = (byte) (starInfo[2] - 1);
              short sum = 0;
              int rank = 0;
              while (true) {
                if (tier < EnemyData.outTable.length && rank < EnemyData.outTable[tier].length) {
                  sum += EnemyData.outTable[tier][rank];
                  if (roll > sum) {
                    rank = (byte) (rank + 1);
                    continue;
                  }
                } else {
                  rank = 0;
                }
                break;
              }
              if (rank != 0) {
                // Ranks 1-3 become typeCode 1 with 5 more levels, 4-6 typeCode 2 with 10, and 7
                // and up typeCode 3 with 20.
                if (rank < 4) {
                  enemies[b].controller.typeCode = 1;
                  enemies[b].controller.ints[9] += 5;
                } else if (rank < 7) {
                  enemies[b].controller.typeCode = 2;
                  enemies[b].controller.ints[9] += 10;
                } else {
                  enemies[b].controller.typeCode = 3;
                  enemies[b].controller.ints[9] += 20;
                }
                byte bonusTier = (byte) (starInfo[1] - 1);
                if (bonusTier < EnemyData.addTable.length) {
                  // The percent bonus for the typeCode raises HP (max HP follows), attack,
                  // defense, experience, silver and both drop-chance lists: bonus 50 turns HP 150
                  // into 225.
                  short bonus = EnemyData.addTable[bonusTier][enemies[b].controller.typeCode - 1];
                  enemies[b].controller.ints[0] += enemies[b].controller.ints[0] * bonus / 100;
                  enemies[b].controller.ints[1] = enemies[b].controller.ints[0];
                  enemies[b].controller.ints[4] += enemies[b].controller.ints[4] * bonus / 100;
                  enemies[b].controller.ints[5] += enemies[b].controller.ints[5] * bonus / 100;
                  enemies[b].controller.ints[7] += enemies[b].controller.ints[7] * bonus / 100;
                  enemies[b].controller.ints[8] += enemies[b].controller.ints[8] * bonus / 100;
                  for (short i1 = 0; enemies[b].controller.itemChances != null && i1 < enemies[b].controller.itemChances.length; i1++) {
                    enemies[b].controller.itemChances[i1] += enemies[b].controller.itemChances[i1] * bonus / 100;
                  }
                  for (short i1 = 0; enemies[b].controller.equipChances != null && i1 < enemies[b].controller.equipChances.length; i1++) {
                    enemies[b].controller.equipChances[i1] += enemies[b].controller.equipChances[i1] * bonus / 100;
                  }
                }
                byte affixTier = (byte) (starInfo[0] - 1);
                if (affixTier < EnemyData.strongList.length) {
                  short bonus = EnemyData.strongList[affixTier];
                  // Each rank adds one affix percent from strongList to its own stats and prefixes
                  // the name with a matching tag.
                  if (rank == 1) {
                    enemies[b].controller.ints[0] += bonus * enemies[b].controller.ints[0] / 100;
                    enemies[b].controller.ints[1] = enemies[b].controller.ints[0];
                    enemies[b].displayName = "(" + Combatant.statNames[0] + "\u5f3a\u5316)" + enemies[b].displayName;
                  } else if (rank == 2) {
                    enemies[b].controller.ints[4] += bonus * enemies[b].controller.ints[4] / 100;
                    enemies[b].displayName = "(" + Combatant.statNames[2] + "\u5f3a\u5316)" + enemies[b].displayName;
                  } else if (rank == 3) {
                    enemies[b].controller.ints[5] += bonus * enemies[b].controller.ints[5] / 100;
                    enemies[b].displayName = "(" + Combatant.statNames[3] + "\u5f3a\u5316)" + enemies[b].displayName;
                  } else if (rank == 4) {
                    enemies[b].controller.ints[0] += enemies[b].controller.ints[0] * bonus / 100;
                    enemies[b].controller.ints[1] = enemies[b].controller.ints[0];
                    enemies[b].controller.ints[4] += bonus * enemies[b].controller.ints[4] / 100;
                    enemies[b].displayName = "(\u7cbe\u82f1)" + enemies[b].displayName;
                  } else if (rank == 5) {
                    enemies[b].controller.ints[0] += enemies[b].controller.ints[0] * bonus / 100;
                    enemies[b].controller.ints[1] = enemies[b].controller.ints[0];
                    enemies[b].controller.ints[5] += bonus * enemies[b].controller.ints[5] / 100;
                    enemies[b].displayName = "(\u7cbe\u82f1)" + enemies[b].displayName;
                  } else if (rank == 6) {
                    enemies[b].controller.ints[4] += enemies[b].controller.ints[4] * bonus / 100;
                    enemies[b].controller.ints[5] += bonus * enemies[b].controller.ints[5] / 100;
                    enemies[b].displayName = "(\u7cbe\u82f1)" + enemies[b].displayName;
                  } else if (rank == 7) {
                    enemies[b].controller.ints[0] += enemies[b].controller.ints[0] * bonus / 100;
                    enemies[b].controller.ints[1] = enemies[b].controller.ints[0];
                    enemies[b].controller.ints[4] += enemies[b].controller.ints[4] * bonus / 100;
                    enemies[b].controller.ints[5] += bonus * enemies[b].controller.ints[5] / 100;
                    enemies[b].displayName = "(\u9996\u9886)" + enemies[b].displayName;
                  }
                }
              }
            }
          }
          enemies[b].posX = enemyXs[b];
          enemies[b].posY = enemyYs[b];
          enemies[b].active = true;
        }
      }
      loader.targetPercent = 70;
      faceImages = new Bitmap2[heroes.length];
      nameImages = new Bitmap2[heroes.length];
      for (byte b = 0; b < heroes.length; b++) {
        // Face and name images are chosen by the hero's frame id.
        faceImages[b] = ResourceCache.loadImage("/face/sys" + heroes[b].frame + ".jpg", 1);
        nameImages[b] = ResourceCache.loadImage("/sys/s_name" + heroes[b].frame + ".png", 1);
        try {
          Thread.sleep(200L);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
        // Each hero gets a fresh battle sprite from its battleAnimation path, and its position
        // from the team layout.
        heroes[b].state = 1;
        heroes[b].sprite = new Cloud();
        String path = heroes[b].battleAnimation;
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        heroes[b].sprite.loadSheet(path, dir + "pics", 0);
        heroes[b].sprite.setAnimation(0);
        heroes[b].homeX = heroXs[b];
        heroes[b].homeY = heroYs[b];
        heroes[b].active = true;
        // Only skills usable in battle go to the skill menu
        Vector<Skill> usable = new Vector<>();
        heroes[b].children = null;
        for (byte i = 0; heroes[b].auxChildren != null && i < heroes[b].auxChildren.length; i++) {
          short index = Skill.indexOfSkill((short) heroes[b].auxChildren[i].skillId);
          if (index >= 0 && Skill.battleUsable[index] == 1) {
            usable.addElement(heroes[b].auxChildren[i]);
          }
        }
        if (usable.size() > 0) {
          heroes[b].children = new Skill[usable.size()];
          for (byte b1 = 0; b1 < heroes[b].children.length; b1++) {
            heroes[b].children[b1] = usable.elementAt(b1);
          }
        }
      }
      loader.targetPercent = 80;
      // Heroes enter as ids 0.. with totalSpeedB, and enemies as 10 plus index with ints[6]; after
      // sorting, heroOrder lists the heroes in that order. Hero speeds 30 and 50 with enemy speed
      // 40 give the order hero 1, enemy 0, hero 0, and heroOrder {1, 0}.
      turnOrder = new short[enemyCount + heroes.length][2];
      for (byte i = 0; i < heroes.length; i++) {
        turnOrder[i][0] = (short) i;
        turnOrder[i][1] = (short) heroes[i].totalSpeedB();
      }
      int heroCount = heroes.length;
      for (byte i = 0; i < enemyCount; i++) {
        turnOrder[heroCount + i][0] = (short) (i + 10);
        turnOrder[heroCount + i][1] = (short) enemies[i].controller.ints[6];
      }
      sortByValue(turnOrder, (byte) 1);
      heroOrder = new byte[heroes.length];
      int count = 0;
      for (int i1 = 0; i1 < turnOrder.length; i1++) {
        if (turnOrder[i1][0] < 10) {
          heroOrder[count] = (byte) turnOrder[i1][0];
          count++;
        }
      }
      actorCursor = 0;
      actorIndex = heroOrder[actorCursor];
      // If the first hero is down, the menu starts at the first living hero in heroOrder.
      if (heroes[actorIndex].statValues[3] <= 0) {
        for (int i1 = 0; i1 < heroOrder.length; i1++) {
          if (heroes[heroOrder[i1]].statValues[3] > 0) {
            actorCursor = (byte) i1;
            actorIndex = heroOrder[actorCursor];
            break;
          }
        }
      }
      loader.targetPercent = 90;
      refreshItems();
      autoRequested = false;
      autoBattle = false;
      // The battle opens in the command phase with the menu's opening group.
      mode = 1;
      if (menuPanel != null) {
        animPhase = 18;
        menuPanel.setAnimation(animPhase);
        menuPanel.setFrame(0);
      }
      RenreLixMidlet.instance2.playMusic(GameData.inBattleMusic, -1, GameSettings.maxProgress);
      loader.targetPercent = 100;
      if (GameSettings.useDirectLoad) {
        ResourceCache.clear();
      }
      loaded = true;
    } catch (Exception ex) {
      ex.printStackTrace();
      loaded = false;
    }
    return loaded;
  }

  // Fallen heroes may revive by their artifact chance
  private boolean tryRevive() {
    // Every fallen hero has its acted flag and round counters cleared and HP set to 0, then rolls
    // its artifact revive chance. A revived hero returns with full HP and SP, a number showing
    // statValues[4] and a revive label. The result is true when any hero came back.
    boolean revived = false;
    for (byte b = 0; b < heroes.length; b++) {
      if (heroes[b].statValues[3] <= 0) {
        heroes[b].acted = false;
        clearStatus(heroes[b]);
        heroes[b].statValues[3] = 0;
        short chance = Artifact.sumReviveRate(heroes[b].frame);
        if (chance > 0 && Math.abs(GameCanvas.random.nextInt()) % 100 <= chance) {
          floatNumbers = addFloatTextTyped(floatNumbers, "+" + heroes[b].statValues[4], heroes[b].homeX,
            heroes[b].homeY - heroes[b].spanY, hpFont, hpFontWidth, hpFontHeight, 0, 0, 3);
          statusMarks = addPendingEffect(statusMarks, 3, heroes[b].homeX, heroes[b].homeY - heroes[b].spanY);
          revived = true;
          heroes[b].statValues[3] = heroes[b].totalMaxHpB();
          heroes[b].statValues[5] = heroes[b].totalMaxMpB();
        }
      }
    }
    return revived;
  }

  // True when one side is defeated and the battle result has been set up
  private boolean checkBattleEnd() {
    // Sums the party's HP. If everyone is down, a revive leads to mode 6, and without one the
    // battle is lost. Otherwise each enemy at 0 HP is cleared and hidden, and the battle is won
    // when the enemies' total HP reaches 0. The result is true when nextTurn should stop.
    int heroHp = 0;
    for (byte b = 0; b < heroes.length; b++) {
      heroHp += heroes[b].statValues[3];
    }
    boolean ended;
    if (heroHp <= 0) {
      if (tryRevive()) {
        mode = 6;
        ended = true;
      } else {
        lose();
        ended = true;
      }
    } else {
      int enemyHp = 0;
      for (byte b = 0; b < enemies.length; b++) {
        if (enemies[b].controller.ints[0] <= 0) {
          enemies[b].acted = false;
          clearStatus(enemies[b]);
          if (enemies[b].state == 0) {
            enemies[b].image = null;
          } else {
            enemies[b].video = null;
          }
          enemies[b].active = false;
        }
        enemyHp += enemies[b].controller.ints[0];
      }
      if (enemyHp <= 0) {
        win();
        ended = true;
      } else {
        ended = false;
      }
    }
    return ended;
  }

  private void skipTurn() {
    // Moves to the next row of turnOrder at once; a run of rows that cannot act recurses through
    // nextTurn until an actor plays or the round ends.
    turnCounter++;
    actionFrame = 0;
    nextTurn();
  }

  private void layoutResult() {
    if (resultDialog != null) {
      // The dialog shrinks to its content when the text is shorter than the reserved height,
      // before paging.
      if (resultDialog.getContentHeight() < resultDialog.height) {
        resultDialog.height = resultDialog.getContentHeight();
      }
      resultDialog.paginate();
    }
  }

  public final void startLoading() {
    // loadState 0 makes paint show the loading screen until finishLoading runs.
    loader = new LoadingScreen();
    loadState = 0;
    loader.startThread();
  }

  public final void openTrade(int ignored) {
    // Opens a ShopPanel with fixed itemId and shopType and switches drawStatusText to its view.
    GameCanvas.instance.menuView.tradeView = new ShopPanel();
    GameCanvas.instance.menuView.tradeView.itemId = 20;
    GameCanvas.instance.menuView.tradeView.shopType = 1;
    GameCanvas.instance.menuView.tradeView.open();
    displayMode = 6;
  }

  public final void paint(Graphics g) {
    // Called every frame. While loading it shows the loader; during battle it advances the action
    // clock, draws background, combatants, effects and numbers, then the phase-specific panel.
    // Exceptions are printed, so a failing frame does not stop later frames.
    try {
      if (loadState == 0) {
        LoadingScreen screen = loader;
        if (screen != null && screen.loaded) {
          screen.drawLoading(g);
        }
      } else if (battleRunning) {
        if (GameCanvas.instance.frameCounter % 2 == 0) {
          if (animating) {
            // actionFrame advances every second paint frame, so actionDelay 20 is about 40 paints;
            // the turn only moves on once all effects have also finished.
            if (actionFrame > actionDelay && effectsFinished) {
              animating = false;
              actionFrame = 0;
              turnCounter++;
              nextTurn();
            } else {
              actionFrame++;
            }
          }
          if (blinkPhase == 0) {
            blinkPhase = 3;
          } else {
            blinkPhase = 0;
          }
        }
        // Critical hits flash the screen red on the damage flash frames
        if (critActive) {
          if (flashFrames != null) {
            boolean hit = false;
            for (byte b0 = 0; b0 < flashFrames.length; b0++) {
              if (actionFrame == flashFrames[b0]) {
                hit = true;
              }
            }
            if (hit) {
              flashing = true;
            } else {
              flashing = false;
            }
          } else {
            flashing = false;
          }
          if (flashing) {
            g.setColor(16711680);
            g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
          } else {
            drawBackground(g);
          }
        } else {
          drawBackground(g);
        }
        if (mode == 1) {
          drawBarFrame(g, 0, 0, GameCanvas.instance.screenWidth, headerHeight);
        }
        // During an enemy action the heroes are drawn first, so enemies cover them; otherwise
        // heroes are drawn on top.
        if (mode == 3) {
          drawHeroes(g);
          drawEnemies(g);
        } else {
          drawEnemies(g);
          drawHeroes(g);
        }
        boolean messagesDone;
        boolean numbersDone;
        if (actionTimings != null) {
          // Apply the pending skill effects once, after the third blood step
          if (actionFrame > actionTimings[2] && pendingEffects != null && !effectApplied) {
            // Every row of pendingEffects exists, because the array is created whole. So this pass
            // applies every target. effectApplied is cleared at the start of each row so the next
            // row is not skipped. It is left true after the pass, so later frames that still see
            // actionFrame past actionTimings[2] apply nothing again.
            for (byte b = 0; b < pendingEffects.length; b++) {
              if (effectApplied) {
                effectApplied = false;
              }
              if (pendingEffects[b] != null && !effectApplied) {
                if (mode == 2) {
                  // Numbers appear beside each enemy, offset from its right edge.
                  short s1 = (short) (enemies[b].posX + enemies[b].spanX + 20);
                  short s2 = (short) (enemies[b].posY - enemies[b].spanY + 10);
                  if (pendingEffects[b][0] == 1) {
                    if (enemies[b].controller.ints[0] > 0) {
                      // Type 1 changes HP within 0..ints[1] and only for a living enemy; a change
                      // of 0 shows no number.
                      enemies[b].controller.ints[0] = clampWithDelta(enemies[b].controller.ints[0], enemies[b].controller.ints[1], pendingEffects[b][1]);
                      if (pendingEffects[b][1] != 0) {
                        floatMessages = addFloatText(floatMessages, String.valueOf(pendingEffects[b][1]), s1, s2, hpFontAlt, hpFontAltWidth, hpFontAltHeight, 0);
                      }
                    }
                  } else if (pendingEffects[b][0] == 2) {
                    if (enemies[b].controller.ints[0] > 0) {
                      enemies[b].defenseBonus = (short) pendingEffects[b][1];
                      enemies[b].defenseBonusRounds = (byte) pendingEffects[b][2];
                    }
                  } else if (pendingEffects[b][0] == 3) {
                    if (enemies[b].controller.ints[0] > 0) {
                      // Instant kill shows the HP that was removed, as a negative number.
                      int lostHp = enemies[b].controller.ints[0];
                      enemies[b].controller.ints[0] = 0;
                      floatMessages = addFloatText(floatMessages, "-" + String.valueOf(lostHp), s1, s2, hpFontAlt, hpFontAltWidth, hpFontAltHeight, 0);
                    }
                  } else if (pendingEffects[b][0] == 4) {
                    if (enemies[b].controller.ints[0] > 0) {
                      // Per-round damage is the stored percent of max HP, and it becomes -10000
                      // when its size reaches 10000: -5 percent of 2000 gives -100 each round.
                      if (Math.abs(pendingEffects[b][1] * enemies[b].controller.ints[1] / 100) < 10000) {
                        enemies[b].hpPerTurn = (short) (pendingEffects[b][1] * enemies[b].controller.ints[1] / 100);
                      } else {
                        enemies[b].hpPerTurn = -10000;
                      }
                      // hpPerTurnRounds counts the remaining damage-over-time rounds. endRound
                      // clears hpPerTurn when it reaches 0.
                      enemies[b].hpPerTurnRounds = (byte) pendingEffects[b][2];
                    }
                  } else if (pendingEffects[b][0] == 5 && enemies[b].controller.ints[0] > 0) {
                    // Type 5 keeps its duration in slot 1, not slot 2. stunRounds is the stun
                    // counter that nextTurn checks before letting a combatant act.
                    enemies[b].stunRounds = (byte) pendingEffects[b][1];
                  }
                } else {
                  // Hero effects use max HP from statValues[4] for the per-round percent, and
                  // numbers sit left of the hero.
                  short s1 = (short) (heroes[b].homeX - heroes[b].spanX / 2 - 35);
                  short s2 = (short) (heroes[b].homeY - heroes[b].spanY + 25);
                  if (pendingEffects[b][0] == 1) {
                    if (heroes[b].statValues[3] > 0) {
                      heroes[b].statValues[3] = clampWithDelta(heroes[b].statValues[3], heroes[b].totalMaxHpB(), pendingEffects[b][1]);
                      if (pendingEffects[b][1] != 0) {
                        floatMessages = addFloatText(floatMessages, String.valueOf(pendingEffects[b][1]), s1, s2, hpFontAlt, hpFontAltWidth, hpFontAltHeight, 0);
                      }
                    }
                  } else if (pendingEffects[b][0] == 2) {
                    if (heroes[b].statValues[3] > 0) {
                      heroes[b].defenseBonus = (short) pendingEffects[b][1];
                      heroes[b].defenseBonusRounds = (byte) pendingEffects[b][2];
                    }
                  } else if (pendingEffects[b][0] == 3) {
                    if (heroes[b].statValues[3] > 0) {
                      int lostHp = heroes[b].statValues[3];
                      heroes[b].statValues[3] = 0;
                      floatMessages = addFloatText(floatMessages, "-" + String.valueOf(lostHp), s1, s2, hpFontAlt, hpFontAltWidth, hpFontAltHeight, 0);
                    }
                  } else if (pendingEffects[b][0] == 4) {
                    if (heroes[b].statValues[3] > 0) {
                      if (Math.abs(pendingEffects[b][1] * heroes[b].statValues[4] / 100) < 10000) {
                        heroes[b].hpPerTurn = (short) (pendingEffects[b][1] * heroes[b].statValues[4] / 100);
                      } else {
                        heroes[b].hpPerTurn = -10000;
                      }
                      heroes[b].hpPerTurnRounds = (byte) pendingEffects[b][2];
                    }
                  } else if (pendingEffects[b][0] == 5 && heroes[b].statValues[3] > 0) {
                    heroes[b].stunRounds = (byte) pendingEffects[b][1];
                  }
                }
                effectApplied = true;
              }
            }
          }
          // Effect animations and both number lists are drawn only when the action has script
          // timings; otherwise both count as done.
          drawEffectAnims(g);
          messagesDone = updateFloats(g, floatMessages);
          numbersDone = updateFloats(g, floatNumbers);
        } else {
          numbersDone = true;
          messagesDone = true;
        }
        // Disappear effects start only after every number has faded; all three together make
        // effectsFinished true.
        boolean gone = numbersDone && messagesDone ? updateDisappear(g) : true;
        if (numbersDone && messagesDone && gone) {
          effectsFinished = true;
        } else {
          effectsFinished = false;
        }
        // Mode 6 draws the labels from statusMarks until floatNumbers has faded, then clears them.
        // endTimer then waits 15 ticks before endRound starts the next round.
        if (mode == 6) {
          // Labels of the round-end effects
          drawActorPanel(g);
          focusIndex = 0;
          String label = null;
          if (statusMarks != null) {
            for (int i = 0; i < statusMarks.length; i++) {
              if (statusMarks[i][0] == 1) {
                label = "\u8840+";
              } else if (statusMarks[i][0] == 2) {
                label = "\u84dd+";
              } else if (statusMarks[i][0] == 3) {
                label = "\u590d\u6d3b";
              } else if (statusMarks[i][0] == 4) {
                label = "\u8840-";
              } else if (statusMarks[i][0] == 5) {
                label = "\u7981";
              } else if (statusMarks[i][0] == 6) {
                label = "\u9632+";
              }
              int x = statusMarks[i][1];
              int y = statusMarks[i][2];
              if (label != null) {
                ResourceUtil.drawOutlinedText(g, label, x, y, 9308168, 16315630, 33);
              }
            }
          }
          if (statusMarks != null) {
            if (updateFloats(g, floatNumbers)) {
              statusMarks = null;
            }
          } else {
            if (GameCanvas.instance.frameCounter % 2 == 0) {
              endTimer++;
            }
            if (endTimer >= 15) {
              floatNumbers = null;
              endTimer = 0;
              endRound();
            }
          }
        } else if (mode == 1) {
          // The command phase is drawn by drawStatusText; input elsewhere changes displayMode.
          drawStatusText(g);
        } else if (mode != 4 && mode != 5) {
          if (mode == 2) {
            drawActorPanel(g);
            focusIndex = actorIndex;
            runActorAction(g);
          } else if (mode == 3) {
            drawActorPanel(g);
            focusIndex = 0;
            runEnemyAction(g);
          }
        } else {
          // Modes 4 and 5 show the result dialog in the top bar over the hero panel.
          drawActorPanel(g);
          focusIndex = 0;
          if (resultDialog != null) {
            drawBarFrame(g, 0, 0, GameCanvas.instance.screenWidth, resultDialog.height + (margin << 1));
            resultDialog.paint(g, 2);
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  // Collects the inventory items usable in battle
  public final void refreshItems() {
    // Rebuilds itemList from the battle-usable bag entries and keeps itemCursor inside it: a list
    // that shrinks from 5 to 3 entries moves cursor 4 to 2, and an empty list sets the cursor to
    // 0.
    GameData.refreshInventory();
    Vector<short[]> usable = new Vector<>();
    for (int i = 0; GameData.itemBag != null && i < GameData.itemBag.length; i++) {
      short index = GameData.findItemIndex(GameData.itemBag[i][0]);
      if (index >= 0 && GameData.itemBattleUsable[index] == 1) {
        usable.addElement(GameData.itemBag[i]);
      }
    }
    if (usable.size() > 0) {
      itemList = new short[usable.size()][];
      usable.copyInto(itemList);
    } else {
      itemList = null;
    }
    if (itemList != null) {
      if (itemCursor > itemList.length - 1) {
        itemCursor = (byte) (itemList.length - 1);
      }
    } else {
      itemCursor = 0;
    }
  }

  public final void release() {
    // Stops the battle and resets the heroes' battle fields so the next battle starts clean; the
    // combatant and image arrays are released.
    battleRunning = false;
    for (byte i = 0; heroes != null && i < heroes.length; i++) {
      heroes[i].sprite = null;
      heroes[i].battleCommand = 0;
      heroes[i].stepDirs = null;
      heroes[i].battleSkillIndex = 0;
      heroes[i].itemSlot = 0;
      heroes[i].children = null;
    }
    heroes = null;
    enemies = null;
    faceImages = null;
    nameImages = null;
    if (GameSettings.useDirectLoad) {
      ResourceCache.clear();
    }
    if (GameSettings.moreSleep) {
      try {
        System.gc();
        Thread.sleep(200L);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
  }

  // ============================================================
  //  Starts the next action in the turn order, or runs the
  //  round-end effects when every actor has had its turn
  // ============================================================

  public final void nextTurn() {
    // Starts the next action. Per-action flags and effect arrays are reset first and the end
    // checks run; then HP and SP snapshots are taken for buildFloatNumbers, and the row at
    // turnCounter is set up as a hero action (mode 2) or an enemy action (mode 3). Past the last
    // row, the round-end effects run instead.
    GameCanvas.instance.menuView.busy = false;
    critActive = false;
    flashing = false;
    effectsFinished = false;
    displayMode = 0;
    skillCursor = 0;
    pendingEffects = null;
    hitEffects = null;
    if (!checkBattleEnd()) {
      actionDone = false;
      disappearDone = false;
      enemySkillId = 0;
      for (int i = 0; i < enemies.length; i++) {
        enemies[i].hpAtTurnStart = enemies[i].controller.ints[0];
        enemies[i].mpAtTurnStart = enemies[i].controller.ints[2];
      }
      for (int i = 0; i < heroes.length; i++) {
        heroes[i].hpAtTurnStart = heroes[i].statValues[3];
        heroes[i].mpAtTurnStart = heroes[i].statValues[5];
        heroes[i].dodged = false;
      }
      if (turnCounter < turnOrder.length) {
        actionFrame = 0;
        if (turnOrder[turnCounter][0] < 10) {
          actorIndex = (byte) turnOrder[turnCounter][0];
          if (heroes[actorIndex].statValues[3] > 0) {
            // stunRounds is the stun counter, so a stunned hero loses this turn.
            if (heroes[actorIndex].stunRounds <= 0) {
              if (autoBattle) {
                // Auto battle always targets enemy slot 0; the retarget below moves a dead target
                // to a living enemy.
                heroes[actorIndex].battleCommand = 0;
                heroes[actorIndex].stepDirs = new byte[]{10};
              }
              // battleCommand is the chosen command: 0 attack, 1 skill, 2 item. With 3 the turn is
              // skipped. A hero with no targets and no 3 falls back to attacking.
              if (heroes[actorIndex].stepDirs == null && heroes[actorIndex].battleCommand != 3) {
                heroes[actorIndex].battleCommand = 0;
                heroes[actorIndex].stepDirs = new byte[]{10};
              }
              if (heroes[actorIndex].battleCommand != 3) {
                if (heroes[actorIndex].battleCommand == 0) {
                  // A plain attack has one enemy target: several targets become {10}, and a hero
                  // index becomes 10.
                  if (heroes[actorIndex].stepDirs.length > 1) {
                    heroes[actorIndex].stepDirs = new byte[]{10};
                  }
                  if (heroes[actorIndex].stepDirs.length == 1 && heroes[actorIndex].stepDirs[0] < 10) {
                    heroes[actorIndex].stepDirs[0] = 10;
                  }
                }
                // The loop has no break, so a dead single target is replaced by the living enemy
                // with the highest index.
                if (heroes[actorIndex].stepDirs.length == 1 && heroes[actorIndex].stepDirs[0] >= 10
                    && enemies[heroes[actorIndex].stepDirs[0] - 10].controller.ints[0] <= 0) {
                  for (byte i = 0; i < enemyCount; i++) {
                    if (enemies[i].controller.ints[0] > 0) {
                      heroes[actorIndex].stepDirs[0] = (byte) (i + 10);
                    }
                  }
                }
                // Dead enemies are dropped from an enemy target list, leaving only living targets
                // for the damage code.
                if (heroes[actorIndex].stepDirs.length > 0 && heroes[actorIndex].stepDirs[0] >= 10) {
                  byte[] alive = null;
                  for (byte i = 0; i < heroes[actorIndex].stepDirs.length; i++) {
                    if (enemies[heroes[actorIndex].stepDirs[i] - 10].controller.ints[0] > 0) {
                      alive = ResourceUtil.appendByte(alive, heroes[actorIndex].stepDirs[i]);
                    }
                  }
                  heroes[actorIndex].stepDirs = alive;
                }
                boolean canAct = true;
                // A skill whose SP cost exceeds the hero's SP shows a message and loses the turn.
                if (heroes[actorIndex].battleCommand == 1) {
                  Skill skill = heroes[actorIndex].children[heroes[actorIndex].battleSkillIndex];
                  int cost = Skill.effectOf(heroes[actorIndex], (short) skill.skillId, skill.level, (byte) 1);
                  if (heroes[actorIndex].statValues[5] < cost) {
                    GameCanvas.instance.setMessage("\u4f7f\u7528\u6280\u80fd\u5931\u8d25\uff0c\u7cbe\u5143\u4e0d\u591f",
                      true, false, 110);
                    canAct = false;
                  }
                }
                if (canAct) {
                  actionEffect = null;
                  if (GameSettings.useDirectLoad) {
                    ResourceCache.clear();
                  }
                  String script = null;
                  if (GameSettings.moreSleep) {
                    try {
                      System.gc();
                      Thread.sleep(200L);
                    } catch (InterruptedException ex) {
                      ex.printStackTrace();
                    }
                  }
                  // The action script comes from the hero's attackScript, from the skill's section
                  // in /bin/sk<id>.txt, or from the default item script.
                  if (heroes[actorIndex].battleCommand == 0) {
                    script = heroes[actorIndex].attackScript;
                  } else if (heroes[actorIndex].battleCommand == 1) {
                    short index = Skill.indexOfSkill((short) heroes[actorIndex].children[heroes[actorIndex].battleSkillIndex].skillId);
                    if (index >= 0) {
                      script = ResourceUtil.substringBetween(ResourceUtil.loadTextAuto("/bin/sk" + Skill.skillIds[index] + ".txt"),
                        "skill" + Skill.skillIds[index] + ":",
                        "skill" + Skill.skillIds[index] + "End");
                    }
                  } else if (heroes[actorIndex].battleCommand == 2) {
                    script = GameData.itemDefaultAni;
                  }
                  // actEffect names a .av sheet: a bare name loads from /skill/, and a path loads
                  // from its own folder with pics beside it. A skill with mirrorFlag 1 is drawn
                  // unmirrored for heroes.
                  String effectPath = ResourceUtil.getValueByKey(script, "actEffect");
                  if (effectPath != null && effectPath.toLowerCase().endsWith(".av")) {
                    actionEffect = new Cloud();
                    if (heroes[actorIndex].battleCommand == 1) {
                      short index = Skill.indexOfSkill((short) heroes[actorIndex].children[heroes[actorIndex].battleSkillIndex].skillId);
                      if (index >= 0) {
                        if (Skill.mirrorFlag[index] == 1) {
                          actionEffect.mirrored = false;
                        } else {
                          actionEffect.mirrored = true;
                        }
                      }
                    }
                    if (effectPath != null && effectPath.indexOf("/") < 0) {
                      actionEffect.loadSheet("/skill/" + effectPath, "/skill/pics", 0);
                    } else {
                      String dir = effectPath.substring(0, effectPath.lastIndexOf('/') + 1);
                      actionEffect.loadSheet(effectPath, dir + "pics", 0);
                    }
                  }
                  if (script != null) {
                    actSteps = ResourceUtil.parseByteRecords(script, "actStep:", "actStepEnd", "=");
                    effectSteps = ResourceUtil.parseByteRecords(script, "effectStep:", "effectStepEnd", "=");
                    flashFrames = ResourceUtil.readByteArrayByKey(script, "damageFlash");
                    actionTimings = ResourceUtil.readByteArrayByKey(script, "moveBloodDisappear");
                    if (actionTimings != null) {
                      // The action lasts until six frames after the disappear frame.
                      actionDelay = (byte) (actionTimings[3] + 6);
                    }
                  }
                  mode = 2;
                  if (heroes[actorIndex].statValues[3] > 0) {
                    actionFrame = 0;
                    animating = true;
                    heroes[actorIndex].acted = true;
                  } else {
                    skipTurn();
                  }
                } else {
                  skipTurn();
                }
              } else {
                skipTurn();
              }
            } else {
              skipTurn();
            }
          } else {
            skipTurn();
          }
        } else {
          actingEnemy = (byte) (turnOrder[turnCounter][0] - 10);
          if (enemies[actingEnemy].controller.ints[0] > 0) {
            if (enemies[actingEnemy].stunRounds <= 0) {
              enemyTarget = 0;
              // The target is a random hero; if that hero is down, the first living hero is taken.
              enemyTarget = (byte) (Math.abs(GameCanvas.random.nextInt()) % heroes.length);
              if (heroes[enemyTarget].statValues[3] <= 0) {
                for (byte i = 0; i < heroes.length; i++) {
                  if (heroes[i].statValues[3] > 0) {
                    enemyTarget = i;
                    break;
                  }
                }
              }
              if (enemies[actingEnemy].controller.skills != null) {
                // One random skill row is tried: a roll of 0-99 at or below its chance picks it,
                // and the enemy casts only when its SP covers damageFormulas[index][0]; otherwise
                // it attacks.
                byte pick = (byte) (Math.abs(GameCanvas.random.nextInt()) % enemies[actingEnemy].controller.skills.length);
                if ((byte) (Math.abs(GameCanvas.random.nextInt()) % 100) <= enemies[actingEnemy].controller.skills[pick][1]) {
                  enemySkillId = (byte) enemies[actingEnemy].controller.skills[pick][0];
                  System.out.println("\u7b2c" + (actingEnemy + 1)
                    + "\u4f4d\u654c\u4eba\u6280\u80fd\u7f16\u53f7=" + enemySkillId);
                  if (enemies[actingEnemy].controller.ints[2] >= Skill.damageFormulas[Skill.indexOfSkill((short) enemySkillId)][0]) {
                    attackMode = 1;
                  } else {
                    attackMode = 0;
                  }
                } else {
                  attackMode = 0;
                }
              } else {
                attackMode = 0;
              }
              actionEffect = null;
              if (GameSettings.useDirectLoad) {
                ResourceCache.clear();
              }
              String script = null;
              if (GameSettings.moreSleep) {
                try {
                  System.gc();
                  Thread.sleep(200L);
                } catch (InterruptedException ex) {
                  ex.printStackTrace();
                }
              }
              if (attackMode == 0) {
                script = EnemyData.attackScript;
              } else if (attackMode == 1) {
                short index = Skill.indexOfSkill((short) enemySkillId);
                if (index >= 0) {
                  script = ResourceUtil.substringBetween(ResourceUtil.loadTextAuto("/bin/sk" + Skill.skillIds[index] + ".txt"),
                    "skill" + Skill.skillIds[index] + ":",
                    "skill" + Skill.skillIds[index] + "End");
                }
              }
              String effectPath = ResourceUtil.getValueByKey(script, "actEffect");
              if (effectPath != null && effectPath.toLowerCase().endsWith(".av")) {
                actionEffect = new Cloud();
                // Enemy mirroring is the reverse of the hero case: mirrorFlag 1 mirrors the
                // effect, and plain attacks are never mirrored.
                if (attackMode != 0) {
                  if (attackMode == 1) {
                    short index = Skill.indexOfSkill((short) enemySkillId);
                    if (index >= 0) {
                      if (Skill.mirrorFlag[index] == 1) {
                        actionEffect.mirrored = true;
                      } else {
                        actionEffect.mirrored = false;
                      }
                    }
                  }
                } else {
                  actionEffect.mirrored = false;
                }
                if (effectPath != null && effectPath.indexOf("/") < 0) {
                  actionEffect.loadSheet("/skill/" + effectPath, "/skill/pics", 0);
                } else {
                  String dir = effectPath.substring(0, effectPath.lastIndexOf('/') + 1);
                  actionEffect.loadSheet(effectPath, dir + "pics", 0);
                }
                // The effect starts at the target hero, 8 pixels up, until drawStepEffects places
                // it.
                actionEffect.posX = heroes[enemyTarget].homeX;
                actionEffect.posY = (short) (heroes[enemyTarget].homeY - 8);
              }
              // Enemy actions read only effect steps and timings from the script; the action lasts
              // until five frames after the disappear frame.
              effectSteps = ResourceUtil.parseByteRecords(script, "effectStep:", "effectStepEnd", "=");
              actionTimings = ResourceUtil.readByteArrayByKey(script, "moveBloodDisappear");
              if (actionTimings != null) {
                actionDelay = (byte) (actionTimings[3] + 5);
              }
              mode = 3;
              if (enemies[actingEnemy].controller.ints[0] > 0) {
                actionFrame = 0;
                animating = true;
                enemies[actingEnemy].acted = true;
              } else {
                skipTurn();
              }
            } else {
              skipTurn();
            }
          } else {
            skipTurn();
          }
        }
      } else {
        // Round end: regeneration, damage over time, stun and buff labels
        boolean changed = false;
        for (byte b = 0; b < heroes.length; b++) {
          if (heroes[b].statValues[3] > 0) {
            // Living heroes regain an artifact percent of max HP and max SP: 10 percent of 300
            // gives 30. Each change adds a number and a label for mode 6.
            int hpGain = Artifact.sumRegenBySlot(heroes[b].frame) * heroes[b].totalMaxHpB() / 100;
            int spGain = Artifact.sumRecoverBySlot(heroes[b].frame) * heroes[b].totalMaxMpB() / 100;
            if (hpGain > 0) {
              Combatant hero = heroes[b];
              hero.statValues[3] += hpGain;
              if (hero.statValues[3] > hero.totalMaxHpB()) {
                hero.statValues[3] = hero.totalMaxHpB();
              } else if (hero.statValues[3] <= 0) {
                hero.statValues[3] = 0;
              }
              floatNumbers = addFloatTextTyped(floatNumbers, "+" + hpGain, heroes[b].homeX,
                heroes[b].homeY - heroes[b].spanY, hpFont, hpFontWidth, hpFontHeight, 0, 0, 1);
              statusMarks = addPendingEffect(statusMarks, 1, heroes[b].homeX, heroes[b].homeY - heroes[b].spanY);
              changed = true;
            }
            if (spGain > 0) {
              Combatant hero = heroes[b];
              hero.statValues[5] += spGain;
              if (hero.statValues[5] > hero.totalMaxMpB()) {
                hero.statValues[5] = hero.totalMaxMpB();
              }
              floatNumbers = addFloatTextTyped(floatNumbers, "+" + spGain, heroes[b].homeX,
                heroes[b].homeY - heroes[b].spanY - (hpGain != 0 ? 15 : 0), numFont, numFontWidth, numFontHeight, 0, 1, 2);
              statusMarks = addPendingEffect(statusMarks, 2, heroes[b].homeX, heroes[b].homeY - heroes[b].spanY - (hpGain != 0 ? 15 : 0));
              changed = true;
            }
            // Per-round damage is added to HP with a floor of 0; stun and defense buffs only show
            // labels here, and their counters change in endRound.
            if (heroes[b].hpPerTurnRounds > 0) {
              heroes[b].statValues[3] += heroes[b].hpPerTurn;
              floatNumbers = addFloatTextTyped(floatNumbers, String.valueOf(heroes[b].hpPerTurn), heroes[b].homeX, heroes[b].homeY - heroes[b].spanY, hpFont, hpFontWidth, hpFontHeight, 0, 0, 4);
              if (heroes[b].statValues[3] <= 0) {
                heroes[b].statValues[3] = 0;
              }
              statusMarks = addPendingEffect(statusMarks, 4, heroes[b].homeX, heroes[b].homeY - heroes[b].spanY);
              changed = true;
            }
            if (heroes[b].stunRounds > 0) {
              floatNumbers = addFloatTextTyped(floatNumbers, String.valueOf(heroes[b].stunRounds), heroes[b].homeX, heroes[b].homeY - heroes[b].spanY, hpFont, hpFontWidth, hpFontHeight, 0, 0, 5);
              statusMarks = addPendingEffect(statusMarks, 5, heroes[b].homeX, heroes[b].homeY - heroes[b].spanY);
              changed = true;
            }
            if (heroes[b].defenseBonusRounds > 0) {
              floatNumbers = addFloatTextTyped(floatNumbers, String.valueOf(heroes[b].defenseBonus), heroes[b].homeX, heroes[b].homeY - heroes[b].spanY, hpFont, hpFontWidth, hpFontHeight, 0, 0, 6);
              statusMarks = addPendingEffect(statusMarks, 6, heroes[b].homeX, heroes[b].homeY - heroes[b].spanY);
              changed = true;
            }
          }
        }
        // Heroes who fell this round also get a revive roll here.
        if (tryRevive()) {
          changed = true;
        }
        for (int i1 = 0; enemies != null && i1 < enemies.length; i1++) {
          if (enemies[i1].controller.ints[0] > 0) {
            if (enemies[i1].hpPerTurnRounds > 0) {
              enemies[i1].controller.ints[0] += enemies[i1].hpPerTurn;
              floatNumbers = addFloatTextTyped(floatNumbers, String.valueOf(enemies[i1].hpPerTurn), enemies[i1].posX, enemies[i1].posY - enemies[i1].spanY, hpFont, hpFontWidth, hpFontHeight, 0, 0, 4);
              if (enemies[i1].controller.ints[0] <= 0) {
                enemies[i1].controller.ints[0] = 0;
              }
              statusMarks = addPendingEffect(statusMarks, 4, enemies[i1].posX, enemies[i1].posY - enemies[i1].spanY);
              changed = true;
            }
            if (enemies[i1].stunRounds > 0) {
              floatNumbers = addFloatTextTyped(floatNumbers, String.valueOf(enemies[i1].stunRounds), enemies[i1].posX, enemies[i1].posY - enemies[i1].spanY, hpFont, hpFontWidth, hpFontHeight, 0, 0, 5);
              statusMarks = addPendingEffect(statusMarks, 5, enemies[i1].posX, enemies[i1].posY - enemies[i1].spanY);
              changed = true;
            }
            if (enemies[i1].defenseBonusRounds > 0) {
              floatNumbers = addFloatTextTyped(floatNumbers, String.valueOf(enemies[i1].defenseBonus), enemies[i1].posX, enemies[i1].posY - enemies[i1].spanY, hpFont, hpFontWidth, hpFontHeight, 0, 0, 6);
              statusMarks = addPendingEffect(statusMarks, 6, enemies[i1].posX, enemies[i1].posY - enemies[i1].spanY);
              changed = true;
            }
          }
        }
        // When anything was shown, mode 6 plays the labels before endRound, unless the battle
        // ended; with nothing to show, endRound runs now.
        if (changed) {
          if (!checkBattleEnd()) {
            mode = 6;
          }
        } else {
          endRound();
        }
      }
    }
  }

  public final void clearBuffs() {
    // Cooldowns, stun and attack, defense and speed buffs are reset after the battle, so they do
    // not carry over.
    for (byte i = 0; heroes != null && i < heroes.length; i++) {
      for (byte i1 = 0; heroes[i].children != null && i1 < heroes[i].children.length; i1++) {
        heroes[i].children[i1].cooldownLeft = 0;
      }
      heroes[i].stunRounds = 0;
      heroes[i].attackBonus = 0;
      heroes[i].attackBonusRounds = 0;
      heroes[i].defenseBonusRounds = 0;
      heroes[i].defenseBonus = 0;
      heroes[i].speedBonusRounds = 0;
      heroes[i].speedBonus = 0;
    }
  }

  // ============================================================
  //  Victory: experience, silver, drops and spirit points
  // ============================================================

  public final void win() {
    // Ends the battle as a win. Story mode only shows the result line. Otherwise each living hero
    // gains experience and may level up, the silver is shared, drops are rolled per enemy, and
    // artifacts held by party heroes gain points; the dialog then shows in mode 4.
    clearBuffs();
    RenreLixMidlet.instance2.playMusic(GameData.winMusic, 1, GameSettings.maxProgress);
    resultDialog = new TextFlowPanel();
    resultDialog.setPosition(MenuScreen.margin + 12, margin);
    resultDialog.setSize(GameCanvas.instance.screenWidth - resultDialog.x * 2, GameCanvas.instance.screenHeight / 2 - resultDialog.y * 2);
    if (GameCanvas.instance.menuView.questManager.storyMode) {
      resultDialog.setText("\u6218\u6597\u80dc\u5229", null, 9308168);
      layoutResult();
      mode = 4;
    } else {
      int dropWeight = 0;
      short expBonus = Artifact.sumLootRate();
      int silver = 0;
      for (byte i2 = 0; i2 < heroes.length; i2++) {
        if (heroes[i2].statValues[3] > 0) {
          int exp = 0;
          // Enemies more than three levels above the hero give 20% more
          for (byte i4 = 0; enemies != null && i4 < enemies.length; i4++) {
            // An enemy more than three levels above the hero gives 120 percent: hero level 10
            // against enemy level 14 gives 10 - 14 = -4. Silver and the drop weight add up once
            // per living hero per enemy.
            if (heroes[i2].statValues[0] - enemies[i4].controller.ints[9] < -3) {
              exp += enemies[i4].controller.ints[7] * 120 / 100;
              silver += enemies[i4].controller.ints[8] * 120 / 100;
              dropWeight = (short) (dropWeight + 120);
            } else {
              exp += enemies[i4].controller.ints[7];
              silver += enemies[i4].controller.ints[8];
              dropWeight = (short) (dropWeight + 100);
            }
          }
          if (exp > 0) {
            // The artifact loot rate is added, then tripled: 50 experience with a 20 percent bonus
            // gives (10 + 50) * 3 = 180.
            exp = (exp * expBonus / 100 + exp) * 3;
            resultDialog.setText(heroes[i2].displayName + "\u83b7\u5f97\u7ecf\u9a8c" + exp, null, 3618615);
          }
          heroes[i2].statValues[1] = exp + heroes[i2].statValues[1];
          short oldLevel = (short) heroes[i2].statValues[0];
          // Levels up while experience covers statValues[2]: level 1 with 230 experience and 60
          // needed becomes level 2 with 170, needing expForLevel(2) = 132, then level 3 with 38,
          // needing 216.
          while (heroes[i2].statValues[1] >= heroes[i2].statValues[2]) {
            heroes[i2].statValues[0]++;
            heroes[i2].statValues[1] -= heroes[i2].statValues[2];
            heroes[i2].statValues[2] = expForLevel(heroes[i2].statValues[0]);
          }
          byte gained = (byte) (heroes[i2].statValues[0] - oldLevel);
          Quest.levelUpText(heroes[i2], gained, resultDialog, 0);
        }
      }
      GameData.syncRoleStates(heroes);
      // Silver is divided by the whole party, fallen heroes included, then gets the bonus and is
      // tripled.
      int share = silver / heroes.length;
      if (share > 0) {
        share = (share + expBonus * share / 100) * 3;
        resultDialog.setText("\u83b7\u5f97\u94f6\u4e24" + share, null, 3618615);
      }
      GameData.money = share + GameData.money;
      GameData.refreshInventory();
      // Average drop weight per enemy and hero pair, 100 normally and up to 120 for stronger
      // enemies; with no living hero it is 0 and nothing drops.
      short dropRate = (short) (dropWeight / (enemies.length * heroes.length));
      boolean materialsFull = false;
      boolean equipmentFull = false;
      for (byte i5 = 0; enemies != null && i5 < enemies.length; i5++) {
        for (byte i6 = 0; enemies[i5].controller.equipDrops != null && i6 < enemies[i5].controller.equipDrops.length; i6++) {
          // A full equipment bag stops the equipment drops of this enemy, and the warning is shown
          // once per battle.
          if (GameData.countEquipSlots() >= GameData.equipBagCapacity) {
            if (!equipmentFull) {
              resultDialog.setText("\u5305\u88f9\u4e2d\u88c5\u5907\u683c\u5b50\u4e0d\u591f\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406",
                null, 16711680);
            }
            equipmentFull = true;
            break;
          }
          boolean drop = false;
          if (enemies[i5].controller.equipChances != null && i6 < enemies[i5].controller.equipChances.length) {
            byte minStars = 0;
            if (enemies[i5].controller.equipMinStars != null && i6 < enemies[i5].controller.equipMinStars.length) {
              minStars = enemies[i5].controller.equipMinStars[i6];
            }
            if (enemies[i5].controller.typeCode >= minStars) {
              short chance = enemies[i5].controller.equipChances[i6];
              // A drop is a roll of 0-999 against the chance plus the artifact drop rate, scaled
              // by scaleByLevel and dropRate: chance 50 with 20 percent gives 60, so with dropRate
              // 100 a roll of 60 or less drops, 61 in 1000.
              int scaled = scaleByLevel(chance + Artifact.sumDropRate() * chance / 100);
              drop = Math.abs(GameCanvas.random.nextInt()) % 1000 <= scaled * dropRate / 100;
            }
          }
          if (drop) {
            short index = EquipItem.findIndex(enemies[i5].controller.equipDrops[i6]);
            if (index >= 0) {
              // The quality roll is 1-1000 plus heavenLevel * 200, and qualityWeights are percents.
              // Example: with {70, 25}, up to 700 is the first quality, up to 950 the second, and
              // above that the third.
              int roll = HudRenderer.randomInRange(1, 1000);
              if (SmsShop.heavenLevel > 0) {
                roll += SmsShop.heavenLevel * 20 * 10;
              }
              int quality;
              String line;
              if (roll <= EquipItem.qualityWeights[0] * 10) {
                quality = 1;
                line = "\u83b7\u5f97" + EquipItem.names[index] + "(\u666e\u901a)";
              } else if (roll <= (EquipItem.qualityWeights[0] + EquipItem.qualityWeights[1]) * 10) {
                quality = 2;
                line = "\u83b7\u5f97" + EquipItem.names[index] + "(\u7cbe\u81f4)";
              } else {
                quality = 3;
                line = "\u83b7\u5f97" + EquipItem.names[index] + "(\u5929\u8d50)";
              }
              GameData.equipItem(enemies[i5].controller.equipDrops[i6], quality);
              if (quality <= 1) {
                resultDialog.setText(line, null, 3618615);
              } else {
                resultDialog.setText(line, null, EquipItem.qualityColors[quality - 1]);
              }
            }
          }
        }
        for (byte i7 = 0; enemies[i5].controller.itemDrops != null && i7 < enemies[i5].controller.itemDrops.length; i7++) {
          short index = GameData.findItemIndex(enemies[i5].controller.itemDrops[i7]);
          if (index >= 0) {
            // Quest items drop only while an active quest still needs them
            boolean wanted;
            // Type 4 items are quest items; they can drop only while an active quest still needs
            // more of them, and they ignore the bag limit.
            if (GameData.itemTypes[index] == 4) {
              wanted = false;
              for (byte i9 = 0; GameData.takenQuests != null && i9 < GameData.takenQuests.length; i9++) {
                if (GameData.takenQuests[i9].state == 1 && GameData.takenQuests[i9].requiredItems != null) {
                  for (byte i10 = 0; i10 < GameData.takenQuests[i9].requiredItems.length; i10++) {
                    if (GameData.takenQuests[i9].requiredItems[i10][0] == enemies[i5].controller.itemDrops[i7]
                        && GameData.countItem(GameData.takenQuests[i9].requiredItems[i10][0]) < GameData.takenQuests[i9].requiredItems[i10][1]) {
                      wanted = true;
                    }
                  }
                }
              }
            } else {
              wanted = true;
            }
            if (wanted) {
              boolean drop = false;
              if (enemies[i5].controller.itemChances != null && i7 < enemies[i5].controller.itemChances.length) {
                byte minStars = 0;
                if (enemies[i5].controller.itemMinStars != null && i7 < enemies[i5].controller.itemMinStars.length) {
                  minStars = enemies[i5].controller.itemMinStars[i7];
                }
                if (enemies[i5].controller.typeCode >= minStars) {
                  short chance = enemies[i5].controller.itemChances[i7];
                  int scaled = scaleByLevel(chance + Artifact.sumDropRate() * chance / 100);
                  // Items get one and a half times the equipment odds.
                  drop = Math.abs(GameCanvas.random.nextInt()) % 1000 <= scaled * dropRate / 100 * 3 / 2;
                }
              }
              if (drop && (GameData.countVisibleItems() < GameData.itemBagCapacity || GameData.itemTypes[index] == 4)) {
                GameData.addItem(enemies[i5].controller.itemDrops[i7], 1);
                resultDialog.setText("\u83b7\u5f97" + GameData.itemNames[index], null, 3618615);
              }
            }
          }
        }
        for (byte i7 = 0; enemies[i5].controller.materialDrops != null && i7 < enemies[i5].controller.materialDrops.length; i7++) {
          if (GameData.stuffBagSize() >= GameData.materialBagCapacity) {
            if (!materialsFull) {
              resultDialog.setText("\u5305\u88f9\u4e2d\u6750\u6599\u683c\u5b50\u4e0d\u591f\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406",
                null, 16711680);
            }
            materialsFull = true;
            break;
          }
          // Materials without a chance entry always drop.
          boolean drop = true;
          if (enemies[i5].controller.materialChances != null && i7 < enemies[i5].controller.materialChances.length) {
            short chance = enemies[i5].controller.materialChances[i7];
            int scaled = scaleByLevel(chance + Artifact.sumDropRate() * chance / 100);
            drop = Math.abs(GameCanvas.random.nextInt()) % 1000 <= scaled * dropRate / 100;
          }
          short index = GameData.findMatIndex(enemies[i5].controller.materialDrops[i7]);
          if (drop) {
            GameData.addStuffItem(enemies[i5].controller.materialDrops[i7], 1);
            if (GameData.matQualities[index] <= 1) {
              resultDialog.setText("\u83b7\u5f97" + GameData.matNames[index], null,
                3618615);
            } else {
              resultDialog.setText("\u83b7\u5f97" + GameData.matNames[index], null,
                EquipItem.qualityColors[GameData.matQualities[index] - 1]);
            }
          }
        }
      }
      // Equipped spirits of heroes in the party gain points
      if (Artifact.artifactNames != null && GameData.artifacts != null) {
        byte count = (byte) GameData.artifacts.length;
        for (byte i5 = 0; i5 < count; i5++) {
          if (GameData.artifacts[i5] != null && GameData.artifacts[i5].active && GameData.artifacts[i5].level < Artifact.maxLevel) {
            boolean inParty = false;
            for (byte i7 = 0; i7 < heroes.length; i7++) {
              if (GameData.artifacts[i5].slot == heroes[i7].frame) {
                inParty = true;
                break;
              }
            }
            if (inParty) {
              short index = Artifact.findTableIndex(GameData.artifacts[i5].artifactId);
              if (index >= 0) {
                GameData.artifacts[i5].spirit += 2;
                resultDialog.setText(Artifact.artifactNames[index] + " \u7075\u529b\u70b9 +2",
                  null, 3618615);
                if (GameData.artifacts[i5].levelUp()) {
                  resultDialog.setText(Artifact.artifactNames[index] + " \u5347\u5230 " + GameData.artifacts[i5].level
                    + "\u7ea7", null, 9308168);
                }
              }
            }
          }
        }
      }
      // With no lines, the dialog gets one closing line.
      if (resultDialog.getLineCount() <= 0) {
        resultDialog.setText("\u6218\u6597\u7ed3\u675f", null, 9308168);
      }
      layoutResult();
      mode = 4;
    }
  }

  // Ids (10 and up) of the enemies still alive
  public final byte[] aliveEnemyTargets() {
    // Two passes over the enemies: the first counts the living ones to size the array, and the
    // second fills it. HP {0, 30, 12} gives {11, 12}.
    int count = 0;
    for (int i1 = 0; i1 < enemies.length; i1++) {
      if (enemies[i1].controller.ints[0] > 0) {
        count++;
      }
    }
    byte[] bs = new byte[count];
    int i1 = 0;
    for (int i2 = 0; i2 < enemies.length; i2++) {
      if (enemies[i2].controller.ints[0] > 0) {
        bs[i1] = (byte) (i2 + 10);
        i1++;
      }
    }
    return bs;
  }

  public final void finishLoading() {
    // Loads synchronously, then switches paint to battle mode and drops the loader; the load
    // result is not checked here.
    loadBattle();
    loadState = 1;
    battleRunning = true;
    loader = null;
  }

  // Defeat: money and experience are lost unless the battle is special
  public final void lose() {
    // Ends the battle as a loss. Outside special and story battles, money is lost (1000 above
    // 2000, otherwise half, so 1500 loses 750) and each hero loses 5 percent of current
    // experience: 230 loses 11. The dialog then shows in mode 5.
    clearBuffs();
    RenreLixMidlet.instance2.playMusic(GameData.loseMusic, 1, GameSettings.maxProgress);
    resultDialog = new TextFlowPanel();
    resultDialog.setPosition(MenuScreen.margin + 12, margin);
    resultDialog.setSize(GameCanvas.instance.screenWidth - resultDialog.x * 2, GameCanvas.instance.screenHeight / 2 - resultDialog.y * 2);
    if (!specialBattle && !GameCanvas.instance.menuView.questManager.storyMode) {
      int loss;
      if (GameData.money > 2000) {
        loss = 1000;
      } else {
        loss = GameData.money / 2;
      }
      GameData.money -= loss;
      resultDialog.setText("\u6218\u6597\u5931\u8d25", null, 9308168);
      resultDialog.setText("\u91d1\u94b1\u635f\u5931 " + loss, null, 3618615);
      boolean changed = false;
      for (byte i2 = 0; heroes != null && i2 < heroes.length; i2++) {
        int lostExp = heroes[i2].statValues[1] * 5 / 100;
        if (lostExp > heroes[i2].statValues[1]) {
          lostExp = heroes[i2].statValues[1];
        }
        if (lostExp > 0) {
          heroes[i2].statValues[1] -= lostExp;
          resultDialog.setText(heroes[i2].displayName + "\u6389\u7ecf\u9a8c" + lostExp, null,
            3618615);
          changed = true;
        }
      }
      if (changed) {
        GameData.syncRoleStates(heroes);
      }
      resultDialog.setText("\u56de\u7a0b", null, 9308168);
    } else if (GameCanvas.instance.menuView.questManager.forceDefeat) {
      resultDialog.setText("\u6218\u6597\u7ed3\u675f", null, 9308168);
    } else {
      resultDialog.setText("\u6218\u6597\u5931\u8d25", null, 9308168);
    }
    layoutResult();
    mode = 5;
  }

  // ============================================================
  //  Return from an SMS confirm opened during the battle; the
  //  shop has already set sceneSubState back to 2
  // ============================================================

  /**
   * After a confirm that does not touch the battle (service 18), bought or not: the current hero's
   * command menu opens again from its top level, with the opening animation, as nextHero shows it.
   */
  public final void returnFromShop() {
    displayMode = 0;
    animIdle = 0;
    animPhase = 18;
    if (menuPanel != null) {
      menuPanel.setAnimation(animPhase);
      menuPanel.setFrame(0);
    }
  }

  /**
   * The party restore (service 0) was bought; the shop has already set every hero's HP and SP to
   * the maximum. Heroes that had fallen (battleCommand -1, set by setHeroPose) come back as after an
   * artifact revive in tryRevive: stun and buff counters cleared, the HP floating up and the
   * revive label, then the round-end labels (mode 6) lead into the next round. With nobody
   * fallen, only the command menu opens again.
   */
  public final void refreshHeroStats() {
    boolean revived = false;
    for (byte b = 0; heroes != null && b < heroes.length; b++) {
      if (heroes[b].battleCommand == -1 && heroes[b].statValues[3] > 0) {
        heroes[b].acted = false;
        clearStatus(heroes[b]);
        // The number shows the hero's current HP, which the shop has already set to the maximum.
        floatNumbers = addFloatTextTyped(floatNumbers, "+" + heroes[b].statValues[3], heroes[b].homeX,
          heroes[b].homeY - heroes[b].spanY, hpFont, hpFontWidth, hpFontHeight, 0, 0, 3);
        statusMarks = addPendingEffect(statusMarks, 3, heroes[b].homeX, heroes[b].homeY - heroes[b].spanY);
        revived = true;
      }
    }
    if (revived) {
      mode = 6;
    } else {
      returnFromShop();
    }
  }

  /**
   * The party restore (service 0) was declined. With every hero down the battle is lost, as in
   * checkBattleEnd when no artifact revives anyone; otherwise the command menu opens again.
   */
  public final void cancelPurchase() {
    int heroHp = 0;
    for (byte b = 0; heroes != null && b < heroes.length; b++) {
      heroHp += heroes[b].statValues[3];
    }
    if (heroHp <= 0) {
      lose();
    } else {
      returnFromShop();
    }
  }

  // Counts down stun, buffs and cooldowns and starts the next round
  public final void endRound() {
    // Counts down stun, buff, damage-over-time and cooldown counters, clearing each value when its
    // counter reaches 0. In manual mode it reopens the command menu for the first hero who can
    // act. Auto battle, or a round in which no hero can act, goes straight to nextTurn from the
    // first row.
    if (GameSettings.useDirectLoad) {
      ResourceCache.clear();
    }
    // Items are refreshed first so the menu shows counts after this round's use.
    refreshItems();
    for (byte i = 0; enemies != null && i < enemies.length; i++) {
      if (enemies[i].controller.ints[0] > 0) {
        // A stun counts down only in a round where the combatant did not act. A stun applied after
        // it already acted is kept whole for the next round; acted is cleared every round.
        if (enemies[i].stunRounds > 0) {
          if (!enemies[i].acted) {
            enemies[i].stunRounds--;
          }
        }
        enemies[i].acted = false;
        // Only living enemies count down; a fallen hero's counters were already cleared by
        // tryRevive.
        if (enemies[i].attackBonusRounds > 0) {
          enemies[i].attackBonusRounds--;
          if (enemies[i].attackBonusRounds <= 0) {
            enemies[i].attackBonus = 0;
          }
        }
        if (enemies[i].hpPerTurnRounds > 0) {
          enemies[i].hpPerTurnRounds--;
          if (enemies[i].hpPerTurnRounds <= 0) {
            enemies[i].hpPerTurn = 0;
          }
        }
        if (enemies[i].defenseBonusRounds > 0) {
          enemies[i].defenseBonusRounds--;
          if (enemies[i].defenseBonusRounds <= 0) {
            enemies[i].defenseBonus = 0;
          }
        }
      }
    }
    for (byte i = 0; heroes != null && i < heroes.length; i++) {
      // Cooldowns count down every round for every hero, fallen ones included.
      for (byte i1 = 0; heroes[i].children != null && i1 < heroes[i].children.length; i1++) {
        if (heroes[i].children[i1].cooldownLeft > 0) {
          heroes[i].children[i1].cooldownLeft--;
        }
      }
      if (heroes[i].stunRounds > 0) {
        if (!heroes[i].acted) {
          heroes[i].stunRounds--;
        }
      }
      heroes[i].acted = false;
      if (heroes[i].attackBonusRounds > 0) {
        heroes[i].attackBonusRounds--;
        if (heroes[i].attackBonusRounds <= 0) {
          heroes[i].attackBonus = 0;
        }
      }
      if (heroes[i].defenseBonusRounds > 0) {
        heroes[i].defenseBonusRounds--;
        if (heroes[i].defenseBonusRounds <= 0) {
          heroes[i].defenseBonus = 0;
        }
      }
      if (heroes[i].hpPerTurnRounds > 0) {
        heroes[i].hpPerTurnRounds--;
        if (heroes[i].hpPerTurnRounds <= 0) {
          heroes[i].hpPerTurn = 0;
        }
      }
      if (heroes[i].speedBonusRounds > 0) {
        heroes[i].speedBonusRounds--;
        if (heroes[i].speedBonusRounds <= 0) {
          heroes[i].speedBonus = 0;
        }
      }
    }
    if (autoRequested) {
      autoBattle = true;
    } else {
      autoBattle = false;
    }
    if (!autoBattle) {
      mode = 1;
      if (menuPanel != null) {
        animPhase = 18;
        menuPanel.setAnimation(animPhase);
        menuPanel.setFrame(0);
      }
      displayMode = 0;
      turnCounter = 0;
      actionFrame = 0;
      actorCursor = 0;
      actorIndex = heroOrder[actorCursor];
      // The first hero in heroOrder gets the menu when alive and not stunned.
      if (heroes[actorIndex].statValues[3] > 0 && heroes[actorIndex].stunRounds <= 0) {
        return;
      }
      // First hero who can act gets the command menu
      for (byte i = 0; i < heroOrder.length; i++) {
        if (heroes[heroOrder[i]].statValues[3] > 0 && heroes[heroOrder[i]].stunRounds <= 0) {
          actorCursor = i;
          actorIndex = heroOrder[actorCursor];
          animIdle = 0;
          return;
        }
      }
    } else {
      turnCounter = 0;
      actionFrame = 0;
    }
    nextTurn();
  }

  /**
   * Fills skillMenu with the acting hero's battle skills, each with icon, SP cost and a colour
   * marking skills that cannot be used now. The remembered battleSkillIndex is clamped to the
   * list: three skills and index 5 give index 2.
   */
  public final void buildSkillMenu() {
    if (skillMenu == null) {
      skillMenu = new PagedMenu();
      skillMenu.kind = GameSettings.panShowType;
    } else {
      skillMenu.clear();
    }
    skillMenu.showCount = 1;
    for (byte b = 0; heroes[actorIndex].children != null && b < heroes[actorIndex].children.length; b++) {
      short index = Skill.indexOfSkill((short) heroes[actorIndex].children[b].skillId);
      if (index >= 0) {
        byte iconId = Skill.skillIcons[index][0];
        Bitmap2 icon = EquipItem.getImage(iconId);
        byte iconW = EquipItem.getIconCode(iconId)[0];
        byte iconH = EquipItem.getIconCode(iconId)[1];
        byte iconFrame = (byte) (Skill.skillIcons[index][1] - 1);
        int cost = Skill.effectOf(heroes[actorIndex], (short) heroes[actorIndex].children[b].skillId, heroes[actorIndex].children[b].level, (byte) 1);
        // Red when SP is short or the skill is cooling down
        int color = heroes[actorIndex].statValues[5] >= cost && heroes[actorIndex].children[b].cooldownLeft <= 0 ? 3618615 : 16711680;
        skillMenu.addItem(Skill.skillNames[index], icon, iconW, iconH, iconFrame, heroes[actorIndex].children[b].skillId, cost, color);
      }
    }
    if (skillMenu.getItemCount() > 0) {
      skillMenu.selected = 0;
      // The remembered cursor battleSkillIndex is clamped to the list, and the selection follows it.
      if (heroes[actorIndex].battleSkillIndex >= skillMenu.getItemCount()) {
        heroes[actorIndex].battleSkillIndex = (short) (skillMenu.getItemCount() - 1);
      } else {
        skillMenu.selected = heroes[actorIndex].battleSkillIndex;
      }
      skillMenu.selected = heroes[actorIndex].battleSkillIndex;
      skillCursor = (byte) skillMenu.selected;
    }
  }

  /**
   * Fills the same menu with the battle items and their counts, and clamps the hero's remembered
   * itemSlot to the list the same way as the skill menu.
   */
  public final void buildItemMenu() {
    if (skillMenu == null) {
      skillMenu = new PagedMenu();
      skillMenu.kind = GameSettings.panShowType;
    } else {
      skillMenu.clear();
    }
    skillMenu.showCount = 1;
    for (short s1 = 0; itemList != null && s1 < itemList.length; s1++) {
      short index = GameData.findItemIndex(itemList[s1][0]);
      if (index >= 0) {
        byte iconId = GameData.itemIcons[index][0];
        Bitmap2 icon = EquipItem.getImage(iconId);
        byte iconW = EquipItem.getIconCode(iconId)[0];
        byte iconH = EquipItem.getIconCode(iconId)[1];
        byte iconFrame = (byte) (GameData.itemIcons[index][1] - 1);
        skillMenu.addItem(GameData.itemNames[index], icon, iconW, iconH, iconFrame, itemList[s1][0], itemList[s1][1], 3618615);
      }
    }
    if (skillMenu.getItemCount() > 0) {
      skillMenu.selected = 0;
      if (heroes[actorIndex].itemSlot >= skillMenu.getItemCount()) {
        heroes[actorIndex].itemSlot = (short) (skillMenu.getItemCount() - 1);
      } else {
        skillMenu.selected = heroes[actorIndex].itemSlot;
      }
      skillMenu.selected = heroes[actorIndex].itemSlot;
      itemCursor = (byte) skillMenu.selected;
    }
  }

  // Moves the command menu to the next hero who can act
  public final void nextHero() {
    // After the last hero in heroOrder, nextTurn starts the round of actions from turnCounter 0.
    // Otherwise the menu restarts its opening group for the next hero; fallen or stunned heroes
    // are passed over, and if nobody is left the round starts.
    if (actorCursor >= heroOrder.length - 1) {
      nextTurn();
    } else {
      actorCursor++;
      actorIndex = heroOrder[actorCursor];
      animPhase = 18;
      menuPanel.setAnimation(animPhase);
      menuPanel.setFrame(0);
      if (heroes[actorIndex].statValues[3] <= 0 || heroes[actorIndex].stunRounds > 0) {
        for (int i = actorCursor + 1; i < heroOrder.length; i++) {
          if (heroes[heroOrder[i]].statValues[3] > 0 && heroes[heroOrder[i]].stunRounds <= 0) {
            actorCursor = (byte) i;
            actorIndex = heroOrder[actorCursor];
            displayMode = 0;
            animIdle = 0;
            return;
          }
        }
        nextTurn();
        return;
      }
      displayMode = 0;
      animIdle = 0;
    }
  }

  // Heroes targeted by the current actor
  public final Combatant[] itemTargets() {
    // Collects the heroes named by the actor's stepDirs, read as hero indices; returns null when
    // there are none.
    Combatant[] targets = null;
    Vector<Combatant> list = new Vector<>();
    for (int i = 0; heroes[actorIndex].stepDirs != null && i < heroes[actorIndex].stepDirs.length; i++) {
      list.addElement(heroes[heroes[actorIndex].stepDirs[i]]);
    }
    if (list.size() > 0) {
      targets = new Combatant[list.size()];
      list.copyInto(targets);
    }
    return targets;
  }
}
