/*
 * Models one actor on a tile map: how it is drawn, how it walks and collides, how it wanders or
 * chases the hero, and how its battle totals are summed. Each total adds raw statValues slots to
 * buff, auxiliary-skill and equipment bonuses. Most of the total methods then add artifact values
 * tied to this actor's frame, and several also add rank rows from SmsShop. Movement runs through
 * moveOneStep, which updateIdle, updateMovement and advance call each frame. When the actor is
 * GameData.team[0], each step it takes writes a new head onto the trail that followers read, and
 * each call also counts down toward a random encounter. A scripted walk begins with setTarget and
 * ends in advance, which notifies the quest manager, while takeOff and land move the actor between
 * the scene's object list and its overlays.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;

/**
 * A map actor: the hero, party members and NPCs.
 * 
 * <p>Each combatant extends {@link Layer} so it can live in the scene layer
 * list. Combat totals are computed on the fly from {@code statValues} plus
 * buff, skill, equipment, artifact and rank bonuses.
 * 
 * <p>Displays with either a static {@link Bitmap2} image ({@code state==0})
 * or an animated {@link Cloud} sprite ({@code state==1}). Also keeps the
 * trail that the party followers walk along.
 * 
 * @see Layer
 * @see GameData#team
 */
public class Combatant extends Layer {
   
    static byte tickRate = 31;
    
    static byte tickOffset = 13;
    
    /**
     * Display labels with 13 entries; bonusCount takes its value from this length, and
     * statIndexPairs has the same number of rows.
     */
    static final String[] statNames = {"精血", "真元", "攻击", "防御", "速度", "身法", "致命", "御法", "仙骨", "云体", "会心", "修为", "技能点"};
    /**
     * Has one row for each statNames entry, 13 in all. Every row holds two indices except the
     * last, which holds three.
     */
    static final short[][] statIndexPairs = {
        {25,26}, {27,28}, {1,2}, {3,4}, {29,30}, {13,14},
        {15,16}, {5,6}, {7,8}, {9,10}, {11,12}, {34,35}, {36,37,38}
    };

    /**
     * Length of statValues. Slot 30 is the highest slot read, so a baseInfo list in team.txt may
     * hold at most this many values.
     */
    static final int statCount = 31;

    /** Length of statBonus: one level-up growth per entry of statNames (lvUPAdd in team.txt). */
    static final int bonusCount = statNames.length;
    
    static byte STATE_IDLE = 0;
    
    static byte STATE_MOVING = 1;
    
    static byte STATE_ATTACK = 2;
    
    public static byte FACING_UP = 0;

    /**
     * These are the aiState values that updateMovement tests. 0 wanders, STATE_CHASE follows the
     * hero inside roomBounds, and STATE_LOCKED is set by the actor that starts an encounter.
     * STATE_WAIT holds the actor still, and STATE_RELEASE turns back into 0 on the next call.
     */
    private static byte STATE_CHASE = 1;

    private static byte STATE_LOCKED = 2;

    public static byte STATE_WAIT = 3;

    private static byte STATE_RELEASE = 4;

    /**
     * Rows of {x, y, facing}, newest at index 0. pushTrail shifts it after each step by the hero,
     * and buildTrail or buildSmoothTrail size it to followerSpacing * (team size - 1) + 1 rows.
     */
    short[][] trail;      
    /**
     * Holds one of the values listed above; resetState returns it to 0.
     */
    public byte aiState;         
    public String displayName;     
    /**
     * Extra animation drawn after the body, placed at posX and frameHeight above posY, and
     * advanced once every updateInterval frames in paint.
     */
    public Cloud halo; 
    
    /**
     * Null entries and a null array add nothing. Each buff feeds a different effectTotal value
     * into each stat sum.
     */
    NadiNode[] buffs; 
    
    public Skill[] children;
    
    /**
     * Skills whose getters (getHaste, getAttack and the rest) are added into the stat sums; a null
     * array or null entries add nothing.
     */
    public Skill[] auxChildren;
    
    /**
     * Equipment whose bonus getters are added after the artifact bonuses in every total.
     */
    public EquipItem[] effects;

    public byte stunRounds;            
    
    /**
     * Raw stat slots, statCount long. The sum and total methods read slots 4, 6 to 16, 19 to 26,
     * 29 and 30, and they expect this array to be non-null.
     */
    public int[] statValues;
    
    public int[] statBonus;
    
    public byte hpPerTurnRounds;
    
    /**
     * Pixels per step for moveOneStep. It is also the arrival tolerance in advance and the gap
     * between trail rows. setTarget overwrites it with the speed of the walk.
     */
    public byte moveStep = 5; 
    
    /**
     * How many times advanceTurn plays the current animation before it notifies the quest manager;
     * each replay decrements it.
     */
    public int playCount;         
    
    public byte defenseBonusRounds;        
    
    public byte[] stepDirs;
    /**
     * moveOneStep moves facing 0 by +moveStep in y, 1 by -moveStep in y, 2 by -moveStep in x and 3
     * by +moveStep in x. The trail and front-bounds code also treat 4 to 7 as 0 to 3.
     */
    public byte facing;
    
    public short spanX, spanY;
    
    /**
     * Where the sprite, when there is one, is drawn and measured: paint and getFrame place it here
     * instead of at posX and posY.
     */
    public short homeX, homeY;
    
    public byte speedBonusRounds;
    
    public byte attackBonusRounds;        
    
    public byte battleCommand;

    int mpAtTurnStart;
    
    int hpAtTurnStart;           
    
    /**
     * Chooses what moveOneStep does on a blocked step: 1 slides sideways, 2 stops and drops the
     * blocked direction, 3 turns at random, and any other value walks on. It also decides which
     * scene objects hitsObstacle tests when the actor is not engaged.
     */
    public byte behaviorMode;

    /**
     * The hero's {x, y}, refreshed on every chase frame; null outside a chase.
     */
    private short[] targetPos;

    public short[] enemyIds, enemyChances;
    
    public short itemSlot;            
    
    public short battleSkillIndex;
    public short speedBonus;
    
    public short defenseBonus;
    
    public short magicBonus;
    
    public short attackBonus;

    /**
     * HP change applied at the end of each battle round, negative for damage over time;
     * hpPerTurnRounds counts its remaining rounds.
     */
    public short hpPerTurn;

    /** Set once the combatant has acted this battle round; endRound counts a stun down only while it is false. */
    public boolean acted;
    
    public byte savedFacing = -1;
    
    /**
     * Box {x, y, width, height} that limits both chasing and hitsObstacle. While it is null the
     * actor never chases.
     */
    public short[] roomBounds;

    EnemyData controller; 

    /**
     * When non-null it takes the place of video for drawing and collision, placed at homeX and
     * homeY.
     */
    Cloud sprite;

    /**
     * Body box relative to the foot point, {x, y, width, height}. initBounds sets it and
     * getFrameSizes returns it.
     */
    private short[] bounds;

    /**
     * Drawing offsets added to the position in paint; getFrame ignores them, so collision does
     * too.
     */
    short offsetX, offsetY; 

    String smallBody;

    /** Battle animation file of a party role (team.txt key battleAni). */
    String battleAnimation;

    /** Action script of a party role's basic attack (team.txt attack: to attackEnd). */
    String attackScript;

    String titleText;  
    
    boolean initialized = false;  
    
    String subtitleText;  

    byte[] defaultDirs = {1, 0}; 

    /**
     * While true, advance turns the actor to face each step it takes. Arrival sets it back to
     * true, so clearing it affects only one walk.
     */
    boolean autoWander = true;  

    /**
     * Sets the axis order in advance: true closes the x gap first, false the y gap first.
     */
    boolean autoPatrol = true;

    boolean dodged;   
    
    /**
     * Stops the walking in updateIdle while true.
     */
    boolean paused; 
    
    /**
     * Set by startRandomTurn and cleared by endTurn and resetState. It gates wandering, and while
     * it is set hitsObstacle tests every scene layer except this one.
     */
    private boolean engaged; 
    /**
     * Start of the current walking stretch in milliseconds. 0 means the timer has not started, and
     * the next wander call stamps it.
     */
    private long idleSince; 

    /**
     * Start of the stop that follows a walking stretch in updateIdle; 0 means it has not started.
     */
    private long pauseSince;

    /**
     * How long the actor walks before updateIdle stops it or updateMovement picks a new direction.
     */
    private long idleTimeout = 3000L; 

    /**
     * How long updateIdle keeps the actor still after a walking stretch before it turns.
     */
    private long pauseTimeout = 500L;  
    
    /**
     * Directions still open for a random turn. Blocked steps in modes 2 and 3 remove the current
     * facing, and each random pick puts all four back.
     */
    private byte[] randomDirs = {0,1,2,3};  

    private int encounterCountdown = -1;    

    /**
     * Gates startRandomTurn, the walking in updateIdle and the wander in updateMovement.
     */
    boolean wanderEnabled;
    
    boolean inBattle;  
    
    /**
     * Set by a rank-2 takeOff. While it is set, moveOneStep skips the obstacle tests and checks
     * only the map edges.
     */
    boolean frozen; 

    /**
     * While it is set, updateIdle does not refresh the animation of an actor that is not
     * wandering.
     */
    boolean dead;   

    /**
     * advanceTurn clears it when the last play ends.
     */
    boolean animating;

    public boolean visible2;
    
    /**
     * Foot strip of a static image, relative to the position: centred, as wide as the image, 8
     * pixels tall and ending at posY.
     */
    private short[] hitboxOffsets;  

    /**
     * Half-alpha copy of image, built on the first reflected paint and reused after that.
     */
    private Bitmap2 shadowImage;  

    /**
     * Goal of the scripted walk set by setTarget. On arrival the actor takes targetDir as its
     * facing, but a value outside 0 to 3 keeps the current facing.
     */
    private short targetX, targetY;   
    private byte targetDir;            
    /**
     * True while a scripted walk runs. moveOneStep then skips the obstacle tests, and when frozen
     * it also ignores the map edges. advance clears it on arrival.
     */
    boolean pendingAction;       
    
    boolean wasMoving;      

    /**
     * Build a static-image combatant.
     * @param image source sprite sheet
     */
    public Combatant(Bitmap2 image) {
        // State 0 draws image at the foot point. The hitbox and bounds are built from the image
        // size, so image must not be null. A 32x48 image gives hitbox {-16, -8, 32, 8} and bounds
        // {-16, -48, 32, 48}.
        this.state = 0;
        this.image = image;
        this.hitboxOffsets = new short[] { (short)(-image.getWidth() / 2), (short)-8, (short)image.getWidth(), (short)8 };
        initBounds();
    }
    
    /** Build an animated combatant backed by a {@link Cloud} sprite. */
    public Combatant(Cloud cloud) {
        // State 1 takes its bounds from the Cloud's frame sizes in initBounds.
        this.state = 1;
        this.video = cloud;
        initBounds();
    }
    
    /** Sum of stat slots 19, 23 (doubled), 7, 11 plus buff and auxiliary-skill bonuses. */
    private int sumStatA() {
        int total = 0;
        // The shift by 1 doubles slots 19 and 23. With 10 and 5 there, and 4 and 6 in slots 7 and
        // 11, the base is 30 + 4 + 6 = 40 before buffs and skills.
        total = (statValues[19] + statValues[23]) << 1;
        total += statValues[7];
        total += statValues[11];
        // The loop index is narrowed to byte here, as in every sum below; a null buffs array skips
        // the loop.
        for (int i = 0; buffs != null && i < buffs.length; i = (byte)(i + 1)) {
            if (buffs[i] != null)
                total += buffs[i].effectTotal7();
        }
        if (auxChildren != null) {
            for (int i = 0; i < auxChildren.length; i = (byte)(i + 1)) {
                if (auxChildren[i] != null)
                    total += auxChildren[i].getHaste();
            }
        }
        return total;
    }

    /** Sum of stat slots 20, 24 (× 3), 8, 12 plus buff and auxiliary-skill bonuses. */
    private int sumStatB() {
        int total = 0;
        // Slots 20 and 24 count three times: with 4 and 2 there the base is 18, plus slots 8 and
        // 12.
        total = (statValues[20] + statValues[24]) * 3;
        total += statValues[8];
        total += statValues[12];
        for (int i = 0; buffs != null && i < buffs.length; i = (byte)(i + 1)) {
            if (buffs[i] != null)
                total += buffs[i].effectTotal8();
        }
        if (auxChildren != null) {
            for (int i = 0; i < auxChildren.length; i = (byte)(i + 1)) {
                if (auxChildren[i] != null)
                    total += auxChildren[i].getAccuracy();
            }
        }
        return total;
    }

    /** Sum of stat slots 20, 24 (× 10), 4, 13 plus buff and auxiliary-skill bonuses. */
    private int sumStatC() {
        int total = 0;
        // Slots 20 and 24 count ten times here, so 4 and 2 give 60.
        total = (statValues[20] + statValues[24]) * 10;
        total += statValues[4];
        total += statValues[13];
        for (int i = 0; buffs != null && i < buffs.length; i = (byte)(i + 1)) {
            if (buffs[i] != null)
                total += buffs[i].effectTotal5();
        }
        if (auxChildren != null) {
            for (int i = 0; i < auxChildren.length; i = (byte)(i + 1)) {
                if (auxChildren[i] != null)
                    total += auxChildren[i].getPhysicalPower();
            }
        }
        return total;
    }

    /** Sum of stat slots 22, 26 (× 8), 6, 14 plus buff and auxiliary-skill bonuses. */
    private int sumStatD() {
        int total = 0;
        // The shift by 3 multiplies by 8, so slots 22 and 26 at 3 and 1 give 32.
        total = (statValues[22] + statValues[26]) << 3;
        total += statValues[6];
        total += statValues[14];
        for (int i = 0; buffs != null && i < buffs.length; i = (byte)(i + 1)) {
            if (buffs[i] != null)
                total += buffs[i].effectTotal6();
        }
        if (auxChildren != null) {
            for (int i = 0; i < auxChildren.length; i = (byte)(i + 1)) {
                if (auxChildren[i] != null)
                    total += auxChildren[i].getMagicPower();
            }
        }
        return total;
    }

    /** Sum of stat slots 21, 25, 9, 15 plus buff and auxiliary-skill bonuses. */
    private int sumStatE() {
        // Slots 21 and 25 count once here, with no multiplier.
        int total = statValues[21] + statValues[25];
        total += statValues[9];
        total += statValues[15];
        for (int i = 0; buffs != null && i < buffs.length; i = (byte)(i + 1)) {
            if (buffs[i] != null)
                total += buffs[i].effectTotal11();
        }
        if (auxChildren != null) {
            for (int i = 0; i < auxChildren.length; i = (byte)(i + 1)) {
                if (auxChildren[i] != null)
                    total += auxChildren[i].getResist();
            }
        }
        return total;
    }

    /** Sum of half of stat slots 21, 25 plus slots 10, 16 and buff and auxiliary-skill bonuses. */
    private int sumStatF() {
        int total = 0;
        // Integer division truncates: slots 21 and 25 at 4 and 3 give 3, not 3.5.
        total = (statValues[21] + statValues[25]) / 2;
        total += statValues[10];
        total += statValues[16];
        for (int i = 0; buffs != null && i < buffs.length; i = (byte)(i + 1)) {
            if (buffs[i] != null)
                total += buffs[i].effectTotal9();
        }
        if (auxChildren != null) {
            for (int i = 0; i < auxChildren.length; i = (byte)(i + 1)) {
                if (auxChildren[i] != null)
                    total += auxChildren[i].getEvasion();
            }
        }
        return total;
    }

    /** Sum of half of stat slots 22, 26 plus slots 29, 30 and buff and auxiliary-skill bonuses. */
    private int sumStatG() {
        int total = 0;
        // The same truncating half applies to slots 22 and 26, so 5 and 0 give 2.
        total = (statValues[22] + statValues[26]) / 2;
        total += statValues[29];
        total += statValues[30];
        for (int i = 0; buffs != null && i < buffs.length; i = (byte)(i + 1)) {
            if (buffs[i] != null)
                total += buffs[i].effectTotal10();
        }
        if (auxChildren != null) {
            for (int i = 0; i < auxChildren.length; i = (byte)(i + 1)) {
                if (auxChildren[i] != null)
                    total += auxChildren[i].getDodge();
            }
        }
        return total;
    }
    
    /** Shift the movement trail: slide each entry down by one, open slot 0 for the lead. */
    private void pushTrail() {
        // Copying runs from the tail down, so each older row is moved before it is overwritten;
        // copying upward would spread row 0 into every row. Values are copied one by one, so rows
        // never share arrays. A null trail turns this into a no-op.
        if (this.trail != null) {
            for (int i = this.trail.length - 1; i > 0; i--) {
                this.trail[i][0] = this.trail[i - 1][0];
                this.trail[i][1] = this.trail[i - 1][1];
                this.trail[i][2] = this.trail[i - 1][2];
            }
            this.trail[0][0] = posX;
            this.trail[0][1] = posY;
            this.trail[0][2] = (short)this.facing;
            // Followers are repositioned right after the new head is written, so they read this
            // step's trail.
            GameData.refreshTeamFollowers();
        }
    }

    /** Sync the animation frame with the facing direction for animated combatants. */
    private void refreshState() {
       // Only animated actors with a video change here; a static image is left as it is.
       if (state == 1 && video != null) {
           // Sheets with one or two animations only cycle frames, and only when the current
           // animation has more than one frame.
           if (video.getAnimationCount() != 1 && video.getAnimationCount() != 2) {
               if (video.getAnimationCount() == 8) {
                   // Sheets with eight animations switch to the second group of four and keep the
                   // direction: animation 1 becomes 5, and 5 stays 5.
                   video.setAnimation(video.getAnimation() % 4 + 4);
                   // Frames advance only once every updateInterval frames, which slows the cycle.
                   if (GameCanvas.instance.frameCounter % GameData.updateInterval == 0)
                       video.nextFrame(true);
               }
           } else if (video.getFrameCount(video.getAnimation()) > 1) {
               video.nextFrame(true);
           }
       }
    }
    
    /** Begin a turn in which the actor may face a random direction. */
    public final void startRandomTurn() {
        // engaged is claimed first, so a second call before endTurn does nothing.
        if (this.wanderEnabled && !this.engaged) {
            this.engaged = true;
            // rand is 0 to 3, one of the four facings moveOneStep handles.
            byte rand = (byte)(Math.abs(GameCanvas.random.nextInt()) % 4);
            // Mode 2 also sets the animation row through setFacing. Mode 3 sets only the field.
            // Other modes keep their facing.
            if (this.behaviorMode == 2) {
                setFacing(rand);
            } else if (this.behaviorMode == 3) {
                this.facing = rand;
            }
        }
    }
    
    /**
     * Clear what a role carries over from its time as a map NPC or from a battle before it joins
     * the party: chase and wander state, a pending scripted walk, the frozen and dead flags, and
     * the battle status counters and bonuses.
     */
    public final void resetState() {
        this.aiState = 0;
        this.targetPos = null;
        this.pendingAction = false;
        this.wasMoving = false;
        this.engaged = false;
        this.paused = false;
        this.frozen = false;
        this.dead = false;
        // Zeroing both timestamps restarts the wander timers on the next call, and -1 disarms the
        // hero's encounter countdown.
        this.idleSince = 0L;
        this.pauseSince = 0L;
        this.encounterCountdown = -1;
        this.stunRounds = 0;
        this.hpPerTurnRounds = 0;
        this.attackBonusRounds = 0;
        this.defenseBonusRounds = 0;
        this.speedBonusRounds = 0;
        this.attackBonus = 0;
        this.defenseBonus = 0;
        this.magicBonus = 0;
        this.speedBonus = 0;
        this.hpPerTurn = 0;
        this.acted = false;
    }

    /** End a wander turn: release engagement lock and refresh animation. */
    public final void endTurn() {
        // Releasing engaged lets the next startRandomTurn pick a direction again.
        this.engaged = false;
        refreshState();
    }
    
    /** Wander tick: step until {@code idleTimeout} elapses, then pause and turn to a random direction after {@code pauseTimeout}. */
    public final void updateIdle() {
        // With the defaults, the actor takes a step on every call for 3000 ms, then stands for 500
        // ms with its animation refreshed, then turns to a random open direction and starts a new
        // 3000 ms stretch.
        if (this.wanderEnabled && this.engaged && !this.paused) {
            if (this.idleSince == 0L)
                this.idleSince = System.currentTimeMillis(); 
            if (System.currentTimeMillis() - this.idleSince > this.idleTimeout) {
                refreshState();
                if (this.pauseSince == 0L)
                    this.pauseSince = System.currentTimeMillis(); 
                if (System.currentTimeMillis() - this.pauseSince > this.pauseTimeout) {
                    this.pauseSince = 0L;
                    this.idleSince = System.currentTimeMillis();
                    int idx = Math.abs(GameCanvas.random.nextInt()) % this.randomDirs.length;
                    setFacing(this.randomDirs[idx]);
                    // All four directions come back after each pick, so a direction dropped by a
                    // blocked step is skipped for only one turn.
                    this.randomDirs = new byte[] { 0, 1, 2, 3 };
                } 
            } else {
                moveOneStep();
            } 
        } else if (!this.pendingAction && !this.dead) {
            // An actor outside a scripted walk keeps animating in place when it is not wandering.
            refreshState();
        } 
    }

    /** Per-frame AI: start an encounter on contact with the hero, chase the hero inside {@code roomBounds}, or wander. */
    public final void updateMovement() {
        // aiState 2 and 3 keep the actor still every frame. 4 becomes 0 here and only takes effect
        // on the next call.
        if (this.aiState != 0 && this.aiState != STATE_CHASE) {
            if (this.aiState != STATE_WAIT && this.aiState == STATE_RELEASE) {
                this.aiState = 0;
            }
        } else {
            // Both boxes come from getFrame(1), which also moves each video to its actor's
            // position.
            short[] playerBounds = GameData.team[0].getFrame(1);
            short[] selfBounds = getFrame(1);
            // Contact and chasing run only during normal map play. Menus, the skip-intro setting,
            // flight, a locked quest or a message box all send the actor back to wandering.
            if (GameCanvas.instance.menuView.playing && !GameSettings.skipIntro && !MapScene.flying && !GameCanvas.instance.menuView.questManager.locked && !GameCanvas.instance.messageBoxShown) {
                // Contact means the boxes overlap, or the positions are within half this actor's
                // width plus 10 across and half its height plus 10 down. A 30 by 40 box gives 25
                // and 30 pixels.
                if (ResourceUtil.shortRectsIntersect(playerBounds, selfBounds) || (Math.abs(GameData.team[0].posX - posX) <= selfBounds[2] / 2 + 10 && Math.abs(GameData.team[0].posY - posY) <= selfBounds[3] / 2 + 10)) {
                    // Only the first actor to touch claims battleGroup, but every touching actor
                    // returns and skips movement this frame.
                    if (GameCanvas.instance.menuView.battleGroup == null) {
                        this.aiState = STATE_LOCKED;
                        GameCanvas.instance.menuView.battleGroup = this;
                        GameCanvas.instance.menuView.startEncounter();
                    } 
                    return;
                } 
                if (this.roomBounds != null) {
                    // Chasing starts only while the hero's box overlaps roomBounds, and leaving
                    // the room ends it.
                    if (ResourceUtil.rectsIntersect(this.roomBounds[0], this.roomBounds[1], this.roomBounds[2], this.roomBounds[3], playerBounds[0], playerBounds[1], playerBounds[2], playerBounds[3])) {
                        if (this.aiState == 0) {
                            this.aiState = STATE_CHASE;
                            this.targetPos = new short[] { GameData.team[0].posX, GameData.team[0].posY };
                            int diffY = this.targetPos[1] - this.posY;
                            int diffX = this.targetPos[0] - this.posX;
                            // The larger gap picks the axis, and a tie picks x. A hero 20 to the
                            // left with a y gap of 5 has |5| not greater than |20|, so the actor
                            // takes facing 2.
                            if (Math.abs(diffY) > Math.abs(diffX)) {
                                if (diffY < 0) {
                                    this.facing = 1;
                                } else {
                                    this.facing = 0;
                                } 
                            } else if (diffX < 0) {
                                this.facing = 2;
                            } else {
                                this.facing = 3;
                            } 
                        } else if (this.aiState == STATE_CHASE) {
                            this.targetPos = new short[] { GameData.team[0].posX, GameData.team[0].posY };
                        } 
                    } else {
                        this.aiState = 0;
                        this.targetPos = null;
                    } 
                } 
            } else {
                this.aiState = 0;
                this.targetPos = null;
            } 
            // This wander differs from the one in updateIdle: there is no pause, the direction is
            // set without setFacing, and a step is taken every frame.
            if (this.aiState == 0) {
                if (this.wanderEnabled && this.engaged) {
                    if (this.idleSince == 0L)
                        this.idleSince = System.currentTimeMillis(); 
                    if (System.currentTimeMillis() - this.idleSince > this.idleTimeout) {
                        this.idleSince = System.currentTimeMillis();
                        int idx = Math.abs(GameCanvas.random.nextInt()) % this.randomDirs.length;
                        this.facing = this.randomDirs[idx];
                        this.randomDirs = new byte[] { 0, 1, 2, 3 };
                    } 
                    moveOneStep();
                } 
            } else if (this.aiState == STATE_CHASE) {
                // Each axis moves 2 pixels toward the hero. When less than 5 pixels of room
                // remain, the move is only the gap to the room edge. With a box left edge at 103
                // and the room at 100, posX drops by 3. Equal coordinates take the increasing
                // branch.
                if (this.targetPos != null && this.roomBounds != null) {
                    if (this.targetPos[0] < posX) {
                        if (selfBounds[0] - 5 >= this.roomBounds[0]) {
                            posX -= 2;
                        } else {
                            posX -= selfBounds[0] - this.roomBounds[0];
                        } 
                    } else if (selfBounds[0] + selfBounds[2] + 5 <= this.roomBounds[0] + this.roomBounds[2]) {
                        posX += 2;
                    } else {
                        posX += this.roomBounds[0] + this.roomBounds[2] - (selfBounds[0] + selfBounds[2]);
                    } 
                    if (this.targetPos[1] < posY) {
                        if (selfBounds[1] - 5 >= this.roomBounds[1]) {
                            posY -= 2;
                        } else {
                            posY -= selfBounds[1] - this.roomBounds[1];
                        } 
                    } else if (selfBounds[1] + selfBounds[3] + 5 <= this.roomBounds[1] + this.roomBounds[3]) {
                        posY += 2;
                    } else {
                        posY += this.roomBounds[1] + this.roomBounds[3] - (selfBounds[1] + selfBounds[3]);
                    } 
                } 
                // The chase advances its own animation once every updateInterval frames, since it
                // does not go through moveOneStep.
                if (GameCanvas.instance.frameCounter % GameData.updateInterval == 0)
                    requestRedraw(true);
            } 
        } 
    }
    
    /** Set a walk target {@code step} units ahead along the current facing. */
    public final void moveAlongFacing(int step, byte direction) {
        // The walk keeps the current facing as its final direction, and the byte argument becomes
        // moveStep through setTarget. A facing outside 0 to 3 sets no target.
        if (this.facing == 1) {
            setTarget(posX, posY - step, this.facing, direction);
        } else if (this.facing == 0) {
            setTarget(posX, posY + step, this.facing, direction);
        } else if (this.facing == 2) {
            setTarget(posX - step, posY, this.facing, direction);
        } else if (this.facing == 3) {
            setTarget(posX + step, posY, this.facing, direction);
        } 
    }

    /** Take off: the party flies from {@code (x, y)} with the given facing. */
    public final void takeOff(int x, int y, int facing) {
        // At rank 2 this moves the actor from the layer's objects into its overlays; land
        // moves it back.
        MapScene.flying = true;
        if (SmsShop.swordLevel == 2) {
            this.flag = true;
            MapScene.highFlight = true;
            this.frozen = true;
        } else {
            this.frozen = false;
        } 
        this.wasMoving = false;
        // Sprites are refreshed at the take-off point before the actor leaves the object list.
        MapScene.refreshSprites(x, y, facing);
        if (this.flag && GameCanvas.instance.menuView.sceneLayers != null) {
            GameCanvas.instance.menuView.sceneLayers.removeObject(this);
            // overlays grows by one slot on each such take-off, with this actor in the last slot;
            // a null array starts at length 1.
            if (GameCanvas.instance.menuView.sceneLayers.overlays == null) {
                GameCanvas.instance.menuView.sceneLayers.overlays = new Layer[1];
            } else {
                Layer[] tmp = new Layer[(GameCanvas.instance.menuView.sceneLayers.overlays).length + 1];
                System.arraycopy(GameCanvas.instance.menuView.sceneLayers.overlays, 0, tmp, 0, (GameCanvas.instance.menuView.sceneLayers.overlays).length);
                GameCanvas.instance.menuView.sceneLayers.overlays = tmp;
            } 
            GameCanvas.instance.menuView.sceneLayers.overlays[(GameCanvas.instance.menuView.sceneLayers.overlays).length - 1] = this;
        } 
    }

    /** Set target coordinates, final direction and step size, and mark the walk as pending. */
    public final void setTarget(int targetX, int targetY, int dir, byte speed) {
        // Coordinates are narrowed to short, so values outside the short range wrap. Nothing moves
        // until advance runs.
        this.targetX = (short)targetX;
        this.targetY = (short)targetY;
        this.targetDir = (byte)dir;
        this.pendingAction = true;
        this.moveStep = speed;
    }
    
    /**
     * Render the combatant.
     * 
     * <p>When water reflections are enabled, a reflected copy is drawn
     * clipped to each reflection area of the map that overlaps the actor,
     * half transparent if alpha reflections are enabled.
     * </p>
     */
    @Override
    public final void paint(Graphics g) {
        // Nothing is drawn while visible is false, and that includes the halo.
        if (this.visible) {
            if (this.state == 0) {
                if (this.image != null) {
                    // Reflections need cutAvImg 0, the water-mirror setting, and a hero whose flag
                    // is clear; a rank-2 takeOff sets that flag and land clears it.
                    if (GameSettings.cutAvImg == 0 && GameSettings.useWaterMirror) {
                        if (!GameData.team[0].flag) {
                            short[] clipRects = GameCanvas.instance.menuView.mapView.getRects(2);
                            if (clipRects != null) {
                                // effectRect flips bounds to below the foot point: bounds {-16,
                                // -48, 32, 48} give {-16, 0, 32, 48}, the area the reflection
                                // covers.
                                short[] effectRect = { bounds[0], (short)-(bounds[1] + bounds[3]), bounds[2], bounds[3] };
                                // getRects(2) is a flat list of {x, y, w, h} groups; stopping at
                                // length - 3 skips a partial group at the end.
                                for (int i = 0; i < clipRects.length - 3; i += 4) {
                                    if (ResourceUtil.rectsIntersect(clipRects[i], clipRects[i+1], clipRects[i+2], clipRects[i+3], this.posX + this.offsetX + effectRect[0], this.posY + this.offsetY + effectRect[1], effectRect[2], effectRect[3])) {
                                        // The clip is saved and restored so the reflection cannot
                                        // cut into later drawing.
                                        int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipW = g.getClipWidth(), oldClipH = g.getClipHeight();
                                        g.setClip(clipRects[i], clipRects[i+1], clipRects[i+2], clipRects[i+3]);
                                        if (GameSettings.useAlphaMirror) {
                                            if (this.shadowImage == null) {
                                                int[] rgba = new int[image.getWidth() * image.getHeight()];
                                                image.getPixels(rgba, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                                                // halve the alpha of every pixel
                                                for (int p = 0; p < rgba.length; p++) {
                                                    // A pixel with alpha 255 becomes 127 (255 * 50 /
                                                    // 100, truncated) and keeps its colour.
                                                    int a = rgba[p] >> 24 & 0xFF;
                                                    int rgb = rgba[p] & 0xFFFFFF;
                                                    rgba[p] = (a * 50 / 100 << 24) + rgb;
                                                } 
                                                // Built once; later paints reuse the cached copy.
                                                this.shadowImage = Bitmap2.createFromPixels(rgba, image.getWidth(), image.getHeight(), true);
                                            } 
                                            g.drawRegion(this.shadowImage, 0, 0, this.shadowImage.getWidth(), this.shadowImage.getHeight(), 1, this.posX + this.offsetX, this.posY + this.offsetY, 17);
                                        } else {
                                            g.drawRegion(this.image, 0, 0, image.getWidth(), image.getHeight(), 1, this.posX + this.offsetX, this.posY + this.offsetY, 17);
                                        } 
                                        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                                    }
                                }
                            } 
                        } 
                    }
                    
                    // The upright image is drawn last, over its reflection, at the foot point.
                    g.drawImage(this.image, this.posX + this.offsetX, this.posY + this.offsetY, 33);
                }
            }
            else if (state == 1) {
                if (this.sprite != null) {
                    // A sprite is placed at homeX and homeY instead of posX and posY, and it gets
                    // no reflection.
                    this.sprite.posX = (short)(this.homeX + this.offsetX);
                    this.sprite.posY = (short)(this.homeY + this.offsetY);
                    this.sprite.paint(g);
                } else if (this.video != null) {
                    this.video.posX = (short)(this.posX + this.offsetX);
                    this.video.posY = (short)(this.posY + this.offsetY);
                    if (GameSettings.cutAvImg == 0 && GameSettings.useWaterMirror) {
                        if (!GameData.team[0].flag) {
                            short[] clipRects = GameCanvas.instance.menuView.mapView.getRects(2);
                            if (clipRects != null) {
                                short[] effectRect = { bounds[0], (short)-(bounds[1] + bounds[3]), bounds[2], bounds[3] };
                                for (int i = 0; i < clipRects.length - 3; i += 4) {
                                    if (ResourceUtil.rectsIntersect(clipRects[i], clipRects[i+1], clipRects[i+2], clipRects[i+3], this.video.posX + effectRect[0], this.video.posY + effectRect[1], effectRect[2], effectRect[3])) {
                                        int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipW = g.getClipWidth(), oldClipH = g.getClipHeight();
                                        g.setClip(clipRects[i], clipRects[i+1], clipRects[i+2], clipRects[i+3]);
                                        if (GameSettings.useAlphaMirror) {
                                            // The faded sheet images are made once. imageVariant 1
                                            // selects them for the reflection only, and is reset
                                            // to 0 so the normal paint uses the full images.
                                            if (this.video.sheet.fadedImages == null)
                                                this.video.sheet.setAlpha(60, 1); 
                                            this.video.sheet.imageVariant = 1;
                                        } 
                                        this.video.drawReflection(g, false, true);
                                        this.video.sheet.imageVariant = 0;
                                        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                                    } 
                                } 
                            } 
                        } 
                    } 
                    this.video.paint(g);
                } 
            } 
            if (this.halo != null) {
                // The halo sits frameHeight above the foot point, over the body.
                this.halo.setPosition(this.posX, this.posY - this.frameHeight);
                this.halo.paint(g);
                if (GameCanvas.instance.frameCounter % GameData.updateInterval == 0)
                    this.halo.nextFrame(true);
            } 
        } 
    }
    
    /** Advance the animation if the combatant is animated. */
    public final void requestRedraw(boolean dummy) {
        // The flag argument is not read, and static actors ignore the call.
        if (this.state == 1 && this.video != null)
            this.video.nextFrame(true); 
    }
    
    /**
     * Collision test: checks rectangles against the map edges, room bounds,
     * the map's blocking areas, and scene objects.
     * @param testRects one or more collision rectangles to test
     * @return {@code true} if any rectangle overlaps solid geometry
     */
    public final boolean hitsObstacle(short[] testRects) {
        // A null array counts as no hit. Each group of four values is one rectangle. Leaving the
        // map or roomBounds counts as a hit before any other test runs.
        if (testRects != null)
        {
            for (int i = 0; i < testRects.length; i += 4)
            {
                if (testRects[i] < 0 || testRects[i] + testRects[i+2] > GameCanvas.instance.menuView.mapWidth || testRects[i+1] < 0 || testRects[i+1] + testRects[i+3] > GameCanvas.instance.menuView.mapHeight)
                    return true;
                if (this.roomBounds != null && (testRects[i] < this.roomBounds[0] || testRects[i] + testRects[i+2] > this.roomBounds[0] + this.roomBounds[2] || testRects[i+1] < this.roomBounds[1] || testRects[i+1] + testRects[i+3] > this.roomBounds[1] + this.roomBounds[3]))
                {
                    return true;
                }
            }
            
            // The map's blocking areas are tested against all the rectangles at once.
            if (GameCanvas.instance.menuView.mapView.hasCollision(testRects))
            {
                return true;
            }
            
            if (GameCanvas.instance.menuView.sceneLayers != null) {
                // A wandering actor collides with every scene layer except itself, the party
                // included.
                if (this.engaged) {
                    if (GameCanvas.instance.menuView.sceneLayers.collidesWith(testRects, new Layer[] {this}, 1))
                        return true; 
                } else if (this.behaviorMode == 1) {
                    // A mode-1 actor runs its own search while the hero flies. Otherwise a mode-1
                    // actor tests the scene layers with the whole party left out. Non-engaged
                    // actors in other modes skip scene objects.
                    if (GameData.team[0].flag) {
                        Combatant[] myTeam = GameData.team;
                        byte[] exceptKinds = {3};
                        boolean match;
                        // The labelled block leaves with match true as soon as any rectangle
                        // overlaps; getting through all the loops sets it false.
                        search: {
                            if (testRects != null) {
                                for (int j = 0; GameCanvas.instance.menuView.sceneLayers.tileData != null && j < GameCanvas.instance.menuView.sceneLayers.tileData.length; j++)
                                {
                                    // Each active tile adds event rectangles from its sprite,
                                    // computed at the tile's stored position.
                                    if ((GameCanvas.instance.menuView.sceneLayers.tileData)[j] != null && GameCanvas.instance.menuView.sceneLayers.isTileActive(j)) {
                                        int spriteIndex = GameCanvas.instance.menuView.sceneLayers.tileData[j][0];
                                        short[] eventRects = GameCanvas.instance.menuView.sceneLayers.sprites[spriteIndex].computePoints(GameCanvas.instance.menuView.sceneLayers.tileData[j][1], GameCanvas.instance.menuView.sceneLayers.tileData[j][2], 1);
                                        if (eventRects != null)
                                        {
                                            for (int i = 0; i < testRects.length; i += 4) {
                                                for (int k = 0; k < eventRects.length; k += 4) {
                                                    if (ResourceUtil.rectsIntersect(testRects[i], testRects[i+1], testRects[i+2], testRects[i+3], eventRects[k], eventRects[k+1], eventRects[k+2], eventRects[k+3])) {
                                                        match = true;
                                                        break search;
                                                    } 
                                                } 
                                            } 
                                        }
                                    } 
                                } 
                                for (int j = 0; GameCanvas.instance.menuView.sceneLayers.objects != null && j < GameCanvas.instance.menuView.sceneLayers.objects.length; j++) {
                                    // Skipped here: null or hidden objects, and kind-1 objects
                                    // whose behaviorMode is 3. Kind-1 objects are cast to
                                    // Combatant for this test.
                                    if (!((GameCanvas.instance.menuView.sceneLayers.objects)[j] != null && (GameCanvas.instance.menuView.sceneLayers.objects)[j].kind == 1 && ResourceUtil.containsByte(exceptKinds, ((Combatant)GameCanvas.instance.menuView.sceneLayers.objects[j]).behaviorMode)) && (GameCanvas.instance.menuView.sceneLayers.objects)[j] != null && (GameCanvas.instance.menuView.sceneLayers.objects)[j].visible) {
                                        // isTeam stays true only when the object is not a party
                                        // member, and only such objects are tested.
                                        boolean isTeam = true;
                                        for (int k = 0; myTeam != null && k < myTeam.length; k++)
                                        {
                                            if (myTeam[k] == GameCanvas.instance.menuView.sceneLayers.objects[j]) {
                                                isTeam = false;
                                                break;
                                            } 
                                        } 
                                        if (isTeam) {
                                            short[] objBounds = (GameCanvas.instance.menuView.sceneLayers.objects[j]).getFrameSizes();
                                            // A quick test of the first rectangle against the
                                            // object's bounds comes first. Only then are all the
                                            // rectangles checked against the object's frame
                                            // rectangles.
                                            if (objBounds != null && ResourceUtil.rectsIntersect(testRects[0], testRects[1], testRects[2], testRects[3], objBounds[0] + (GameCanvas.instance.menuView.sceneLayers.objects[j]).posX, objBounds[1] + (GameCanvas.instance.menuView.sceneLayers.objects[j]).posY, objBounds[2], objBounds[3])) {
                                                objBounds = (GameCanvas.instance.menuView.sceneLayers.objects[j]).getFrame(1);
                                                if (objBounds != null)
                                                    for (int i = 0; i < testRects.length; i += 4) {
                                                        for (int k = 0; k < objBounds.length; k += 4) {
                                                            if (ResourceUtil.rectsIntersect(testRects[i], testRects[i+1], testRects[i+2], testRects[i+3], objBounds[k], objBounds[k+1], objBounds[k+2], objBounds[k+3])) {
                                                                match = true;
                                                                break search;
                                                            } 
                                                        } 
                                                    }  
                                            } 
                                        } 
                                    } 
                                } 
                            } 
                            match = false;
                        }
                        if (match)
                            return true; 
                    } else if (GameCanvas.instance.menuView.sceneLayers.collidesWith(testRects, GameData.team, 1)) {
                        return true;
                    } 
                } 
            }
            return false;
        }
        return false;
    }
    
    /** @return the collision rectangle relative to the actor's position. */
    @Override
    public final short[] getFrameSizes() {
        // The field itself is returned, so a caller writing into it changes this actor's bounds.
        return this.bounds;
    }

    /** Compute the collision rectangles at the current position, or {@code null} if none. */
    @Override
    public final short[] getFrame(int arg) {
        // Side effect: the sprite or video is moved to this actor's position before its rectangles
        // are read. Any exception is printed and turned into a null result.
        short[] frameData = null;
        try {
            if (this.state == 0) {
                if (this.image != null) {
                    // Static actors return only the foot strip, in map coordinates.
                    frameData = new short[] { (short)(this.posX + this.hitboxOffsets[0]), (short)(this.posY + this.hitboxOffsets[1]), this.hitboxOffsets[2], this.hitboxOffsets[3] };
                }
            }
            else if (state == 1) {
                if (this.sprite != null) {
                    this.sprite.posX = this.homeX;
                    this.sprite.posY = this.homeY;
                    frameData = this.sprite.getLayerRects(0, arg);
                } else if (this.video != null) {
                    this.video.posX = this.posX;
                    this.video.posY = this.posY;
                    frameData = this.video.getLayerRects(0, arg);
                } 
            } 
        } catch (Exception exception) {
            exception.printStackTrace();
            frameData = null;
        } 
        return frameData;
    }

    /** Derive collision shape from image or animation; cache {@code frameWidth}/{@code frameHeight}. */
    public final void initBounds() {
        if (this.state == 0) {
            // A static image's box is centred on posX and rises from the foot point to the image
            // height.
            this.bounds = new short[] { (short)(-this.image.getWidth() / 2), (short)-this.image.getHeight(), (short)this.image.getWidth(), (short)this.image.getHeight() };
        } else {
            if (this.state != 1) {
                return;
            }
            // In state 1 with no video, bounds keeps its earlier value.
            if (this.video != null) {
                this.bounds = this.video.getFrameSizes();
            } 
        } 
        // frameWidth and frameHeight place the halo in paint and bound the slides in moveOneStep.
        this.frameWidth = this.bounds[2];
        this.frameHeight = this.bounds[3];
    }
    
    /** Set the current animation frame if animated. */
    public final void setFrame(int frameIdx) {
        if (this.state == 1 && this.video != null)
            this.video.setFrame(frameIdx); 
    }
            
    /**
     * Land, undoing takeOff for a team role: clear flying and frozen, refresh sprites, and
     * return the actor from overlays to the object list.
     */
    public final void land(int x, int y, int facing) {
        // Only party roles land; for any other actor this does nothing.
        if (GameData.findRoleIndex(this.frame) >= 0)
        {   
            MapScene.flying = false;
            this.frozen = false;
            this.wasMoving = false;
            MapScene.refreshSprites(x, y, facing);
            // Only a rank-2 takeOff sets flag, so only then does the actor change lists.
            if (this.flag)
            {
                this.flag = false;
                MapScene.highFlight = false;
                if (GameCanvas.instance.menuView.sceneLayers != null)
                {
                    TileMap tileMap = GameCanvas.instance.menuView.sceneLayers;
                    int slotIndex = -1;
                    if (tileMap.overlays != null)
                    {
                        for (int i = 0; i < tileMap.overlays.length; i++)
                        {
                            if (tileMap.overlays[i] == this)
                            {
                                slotIndex = i;
                                break;
                            }
                        }
                    }
                    // The overlay slot is cleared but the array keeps its length, and a later
                    // takeOff appends a new slot after it.
                    if (slotIndex >= 0){
                        tileMap.overlays[slotIndex] = null;
                    }
                    tileMap.addObject(this);  
                }
            }
        }
    }

    /** Draw the collision outlines (red) and room bounds (blue). */
    @Override
    public final void update(Graphics g) {
        g.setColor(16711680);
        // Animated actors let the sprite or video draw their own outlines, and room bounds are
        // drawn only in the video case; static actors outline each hitbox group.
        if (this.state == 1)
        {
            if (this.sprite != null)
            {
                this.sprite.update(g);
            }
            else if (this.video != null)
            {
                this.video.setPosition(this.posX, this.posY);
                this.video.update(g);
                if (this.roomBounds != null) {
                    g.setColor(255);
                    g.drawRect(this.roomBounds[0], this.roomBounds[1],this.roomBounds[2], this.roomBounds[3]);
                }
            }
        }
        else if (this.state == 0)
        {
            for (int i = 0; this.hitboxOffsets != null && i < this.hitboxOffsets.length; i += 4)
            {
                g.drawRect(this.posX + this.hitboxOffsets[i], this.posY + this.hitboxOffsets[i + 1], this.hitboxOffsets[i + 2], this.hitboxOffsets[i + 3]);
            }
        }
    }
    
    /** Walk one step toward the pending target; on arrival face {@code targetDir} and signal the quest manager. */
    public final void advance() {
        // With no walk pending it returns without moving.
        if (!this.pendingAction)
            return; 
        // One axis is closed at a time, and an axis counts as reached once it is within moveStep.
        // With posX 100, target 112 and step 5, the actor steps to 105 and then 110. A further
        // step would reach 115 and pass 112, so the x leg ends 2 short.
        if (this.autoPatrol) {
            if (posX - this.moveStep > this.targetX) {
                if (this.autoWander) setFacing(2); 
                moveOneStep();
            } else if (posX + this.moveStep < this.targetX) {
                if (this.autoWander) setFacing(3); 
                moveOneStep();
            } else if (posY - this.moveStep > this.targetY) {
                if (this.autoWander) setFacing(1); 
                moveOneStep();
            } else if (posY + this.moveStep < this.targetY) {
                if (this.autoWander) setFacing(0); 
                moveOneStep();
            } else {
                // Arrival resets the frame, applies targetDir and restores autoWander before
                // advanceScript(2) lets the script go on.
                setFrame(0);
                this.pendingAction = false;
                if (this.targetDir >= 0 && this.targetDir <= 3)
                    setFacing(this.targetDir); 
                this.autoWander = true;
                GameCanvas.instance.menuView.questManager.advanceScript(2);
            } 
        } else if (posY - this.moveStep > this.targetY) {
            if (this.autoWander) setFacing(1); 
            moveOneStep();
        } else if (posY + this.moveStep < this.targetY) {
            if (this.autoWander) setFacing(0); 
            moveOneStep();
        } else if (posX - this.moveStep > this.targetX) {
            if (this.autoWander) setFacing(2); 
            moveOneStep();
        } else if (posX + this.moveStep < this.targetX) {
            if (this.autoWander) setFacing(3); 
            moveOneStep();
        } else {
            setFrame(0);
            this.pendingAction = false;
            if (this.targetDir >= 0 && this.targetDir <= 3)
                setFacing(this.targetDir); 
            this.autoWander = true;
            GameCanvas.instance.menuView.questManager.advanceScript(2);
        } 
    }
    
    /** Set facing direction and, for animated combatants, the matching animation row. */
    public final void setFacing(int newDir) {
        // Static actors keep their facing, since only state 1 records a new direction.
        if (this.state == 1) {
            this.facing = (byte)newDir;
            if (this.video != null)
                this.video.setAnimation(newDir); 
        } 
    }
    
    /**
     * Attempt one step in the current facing direction; when blocked, the
     * behaviour mode decides whether to slide, turn or stop.
     */
    public final void moveOneStep() {
        // Static actors never move here.
        if (state == 1 && this.video != null) {
            this.video.posX = this.posX;
            this.video.posY = this.posY;
            short[] boundsRect = this.video.getLayerRects(0, 0);
            boolean canMove;
            if (!this.frozen) {
                boolean blocked;
                // A scripted walk skips these tests and always steps, so it can pass through
                // obstacles.
                if (!this.pendingAction) {
                    // For box {100, 200, 20, 10}, facing 3 and step 5, a free actor tests {100,
                    // 200, 25, 10}. An actor that already overlaps something tests only {120, 200,
                    // 5, 10}, so it can walk out of an overlap.
                    if (hitsObstacle(boundsRect)) {
                        // already overlapping: test only the strip about to be entered
                        if (boundsRect != null)
                            for (int i = 0; i < boundsRect.length; i += 4) {
                                if (this.facing == 1) {
                                    boundsRect[i + 1] = (short)(boundsRect[i + 1] - this.moveStep);
                                    boundsRect[i + 3] = (short)this.moveStep;
                                } else if (this.facing == 0) {
                                    boundsRect[i + 1] = (short)(boundsRect[i + 1] + boundsRect[i + 3]);
                                    boundsRect[i + 3] = (short)this.moveStep;
                                } else if (this.facing == 2) {
                                    boundsRect[i] = (short)(boundsRect[i] - this.moveStep);
                                    boundsRect[i + 2] = (short)this.moveStep;
                                } else if (this.facing == 3) {
                                    boundsRect[i] = (short)(boundsRect[i] + boundsRect[i + 2]);
                                    boundsRect[i + 2] = (short)this.moveStep;
                                } 
                            }  
                        blocked = hitsObstacle(boundsRect);
                    } else {
                        // extend the rectangle by one step in the facing direction
                        if (boundsRect != null)
                            for (int i = 0; i < boundsRect.length; i += 4) {
                                if (this.facing == 1) {
                                    boundsRect[i + 1] = (short)(boundsRect[i + 1] - this.moveStep);
                                    boundsRect[i + 3] = (short)(boundsRect[i + 3] + this.moveStep);
                                } else if (this.facing == 0) {
                                    boundsRect[i + 3] = (short)(boundsRect[i + 3] + this.moveStep);
                                } else if (this.facing == 2) {
                                    boundsRect[i] = (short)(boundsRect[i] - this.moveStep);
                                    boundsRect[i + 2] = (short)(boundsRect[i + 2] + this.moveStep);
                                } else if (this.facing == 3) {
                                    boundsRect[i + 2] = (short)(boundsRect[i + 2] + this.moveStep);
                                } 
                            }  
                        blocked = hitsObstacle(boundsRect);
                    } 
                } else {
                    blocked = false;
                }
                if (blocked) {
                    // Mode 1 slides around the obstacle: a vertical mover tries 3 pixels right,
                    // then left, and a horizontal mover tries down, then up. Only the first
                    // rectangle is tried.
                    if (this.behaviorMode == 1) {
                        // try sliding sideways around the obstacle
                        short[] slide;
                        if (boundsRect != null) {
                            if (this.facing != 2 && this.facing != 3) {
                                if (this.facing == 1 || this.facing == 0) {
                                    short[] right = { (short)(boundsRect[0] + 3), boundsRect[1], boundsRect[2], boundsRect[3] };
                                    short[] left = { (short)(boundsRect[0] - 3), boundsRect[1], boundsRect[2], boundsRect[3] };
                                    if (!hitsObstacle(right)) {
                                        slide = new short[] { 1, 0 };
                                    } else if (!hitsObstacle(left)) {
                                        slide = new short[] { -1, 0 };
                                    } else {
                                        slide = null;
                                    }
                                } else {
                                    slide = null;
                                }
                            } else {
                                short[] down = { boundsRect[0], (short)(boundsRect[1] + 3), boundsRect[2], boundsRect[3] };
                                short[] up = { boundsRect[0], (short)(boundsRect[1] - 3), boundsRect[2], boundsRect[3] };
                                if (!hitsObstacle(down)) {
                                    slide = new short[] { 0, 1 };
                                } else if (!hitsObstacle(up)) {
                                    slide = new short[] { 0, -1 };
                                } else {
                                    slide = null;
                                }
                            }
                        } else {
                            slide = null;
                        }
                        if (slide != null) {
                            // The slide moves a full moveStep sideways and must stay inside the
                            // map, with half the frame width as margin at the sides; a locked
                            // quest lifts these limits.
                            if (this.posY + this.moveStep * slide[1] > boundsRect[3] && this.posY + this.moveStep * slide[1] < GameCanvas.instance.menuView.mapHeight
                                    && this.posX + this.moveStep * slide[0] > this.frameWidth / 2 && this.posX + this.moveStep * slide[0] < GameCanvas.instance.menuView.mapWidth - this.frameWidth / 2
                                    || GameCanvas.instance.menuView.questManager.locked) {
                                this.posX += this.moveStep * slide[0];
                                this.posY = (short)(this.posY + slide[1] * this.moveStep);
                                if ((this.moveStep * slide[0] != 0 || this.moveStep * slide[1] != 0) && this == GameData.team[0])
                                    pushTrail();
                                if (GameCanvas.instance.frameCounter % GameData.updateInterval == 0)
                                    requestRedraw(true);
                                return;
                            }
                            // A slide that would leave the map keeps the actor still for this
                            // step.
                            canMove = false;
                        } else {
                            refreshState();
                            if (this.pendingAction) {
                                this.pendingAction = false;
                                GameCanvas.instance.menuView.questManager.advanceScript(6);
                                refreshState();
                                return;
                            }
                            canMove = false;
                        }
                    } else if (this.behaviorMode != 2) {
                        // Mode 3 removes the blocked direction and then turns at random among the
                        // rest, so facing 2 chooses among 0, 1 and 3.
                        if (this.behaviorMode == 3) {
                            if (this.randomDirs != null)
                                this.randomDirs = ResourceUtil.removeByte(this.randomDirs, this.facing);
                            int idx = Math.abs(GameCanvas.random.nextInt()) % this.randomDirs.length;
                            setFacing(this.randomDirs[idx]);
                            this.randomDirs = new byte[] { 0, 1, 2, 3 };
                            canMove = false;
                        } else {
                            // Modes other than 1, 2 and 3 step anyway, even when blocked.
                            canMove = true;
                        }
                    } else {
                        // Mode 2 stands still and drops the blocked direction, so the next random
                        // pick in updateIdle or updateMovement avoids it.
                        refreshState();
                        if (this.randomDirs != null)
                            this.randomDirs = ResourceUtil.removeByte(this.randomDirs, this.facing);
                        canMove = false;
                    }
                } else {
                    canMove = true;
                }
            } else {
                // While frozen, only the strip ahead is tested and only against the map edges; a
                // scripted walk may leave the map.
                if (boundsRect != null)
                    for (int i = 0; i < boundsRect.length; i += 4) {
                        if (this.facing == 1) {
                            boundsRect[i + 1] = (short)(boundsRect[i + 1] - this.moveStep);
                            boundsRect[i + 3] = (short)this.moveStep;
                        } else if (this.facing == 0) {
                            boundsRect[i + 1] = (short)(boundsRect[i + 1] + boundsRect[i + 3]);
                            boundsRect[i + 3] = (short)this.moveStep;
                        } else if (this.facing == 2) {
                            boundsRect[i] = (short)(boundsRect[i] - this.moveStep);
                            boundsRect[i + 2] = (short)this.moveStep;
                        } else if (this.facing == 3) {
                            boundsRect[i] = (short)(boundsRect[i] + boundsRect[i + 2]);
                            boundsRect[i + 2] = (short)this.moveStep;
                        } 
                    }  
                boolean outOfMap = false;
                if (boundsRect != null)
                    for (int i = 0; i < boundsRect.length; i += 4) {
                        if (boundsRect[i] < 0 || boundsRect[i] + boundsRect[i + 2] > GameCanvas.instance.menuView.mapWidth || boundsRect[i + 1] < 0 || boundsRect[i + 1] + boundsRect[i + 3] > GameCanvas.instance.menuView.mapHeight) {
                            outOfMap = true;
                            break;
                        } 
                    }  
                if (outOfMap && !this.pendingAction)
                    canMove = false;
                else
                    canMove = true;
            } 
            if (canMove) {
                if (facing==0) {
                    posY=(short)(posY+ this.moveStep);
                }
                else if (facing==1 ){
                    posY=(short)(posY- this.moveStep);
                }
                else if (facing==2 ){
                    posX=(short)(posX- this.moveStep);
                }
                else if (facing==3 ){
                    posX=(short)(posX+ this.moveStep);
                }
                // Every step the hero takes moves the trail head, and the followers with it.
                if (this == GameData.team[0])
                    pushTrail();
            }
            
            // Modes 1 and 2 animate only when they moved, and mode 3 animates even when it only
            // turned. Other modes do not advance frames here.
            if (this.behaviorMode == 1 || this.behaviorMode == 2) {
                if (canMove)
                    if (GameCanvas.instance.frameCounter % GameData.updateInterval == 0)
                        requestRedraw(true);  
            } else if (this.behaviorMode == 3) {
                if (GameCanvas.instance.frameCounter % GameData.updateInterval == 0)
                    requestRedraw(true); 
            } 
            // Only the hero counts toward random encounters, outside debug mode and under the same
            // play conditions that gate contact encounters. The countdown moves on every call,
            // including calls where the step was blocked.
            if (this == GameData.team[0]) {
                if (!GameSettings.debugMode) {
                    if (GameCanvas.instance.menuView.playing && !GameSettings.skipIntro && !MapScene.flying && !GameCanvas.instance.menuView.questManager.locked)
                        if (!GameCanvas.instance.messageBoxShown) {
                            // An encounterCountdown of -1 means unarmed; arming sets a countdown of about
                            // 100 to 149 calls.
                            if (this.encounterCountdown == -1)
                            {
                                this.encounterCountdown = Math.abs(GameCanvas.random.nextInt()) % 50 + 100;  
                            }
                            else if (this.encounterCountdown > 0)
                            {
                                // these handsets count down three times as fast
                                if (GameSettings.model.equals("N7610") || GameSettings.model.equals("X800") || GameSettings.model.equals("D608") || GameSettings.model.equals("E398") || GameSettings.model.equals("L6") || GameSettings.model.equals("L7") || GameSettings.model.equals("K1") || GameSettings.model.equals("N6230i") || GameSettings.model.equals("N5500") )
                                    this.encounterCountdown -= 3;
                                else
                                    this.encounterCountdown--; 
                            }
                            else
                            {
                                // The countdown is disarmed first, so returning early re-arms it
                                // on the next call. An encounter starts only when sceneState is 2,
                                // no scripted walk is pending, and the hero's box overlaps an
                                // encounter area.
                                this.encounterCountdown = -1;  
                                if (GameCanvas.instance.menuView.sceneState != 2)
                                    return; 
                                if (!GameCanvas.instance.menuView.questManager.locked && !this.pendingAction)
                                {
                                    boolean inEncounterArea = false;
                                    // The first box overlapping the hero wins, and its index is
                                    // kept in areaIndex.
                                    for (int i=0; GameCanvas.instance.menuView.encounterAreas!=null && i<GameCanvas.instance.menuView.encounterAreas.length; i++) {
                                        if (GameCanvas.instance.menuView.encounterAreas[i]!=null
                                                && ResourceUtil.shortRectsIntersect(GameCanvas.instance.menuView.encounterAreas[i], GameData.team[0].getFrame(1))) {
                                            GameCanvas.instance.menuView.areaIndex = (byte)i;
                                            inEncounterArea = true;
                                            break;
                                        }                                            
                                    }
                                    if (inEncounterArea) {
                                        GameCanvas.instance.menuView.startEncounter();
                                    }        
                                } 
                            } 
                        }  
                } 
            } 
        }
    }
        
    /**
     * Stat slots 19 and 23 plus buff, auxiliary-skill and equipment bonuses. Enabled artifacts add
     * nothing.
     */
    public final int totalHpBonus() {
        // A flat sum with no percentages or rank rows: slots 19 and 23 at 10 and 5, one buff
        // adding 3 and one item adding 2 give 20.
        int val = this.statValues[19] + this.statValues[23];
        for (int i = 0; this.buffs != null && i < this.buffs.length; i++) {
            if (this.buffs[i] != null)
                val += this.buffs[i].effectTotal1(); 
        } 
        if (this.auxChildren != null)
            for (int i = 0; i < this.auxChildren.length; i++) {
                if (this.auxChildren[i] != null)
                    val += this.auxChildren[i].getAttack(); 
            }  
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame) {
                // artifact bonuses are not added to this value
            }
        } 
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getBonusOne(); 
        }
        return val;
    }
    
    /** @return stat slots 20 and 24 plus buff, auxiliary-skill and equipment bonuses. */
    public final int totalMpBonus() {
        // Follows the same pattern as totalHpBonus, with slots 20 and 24, getDefense from
        // auxiliary skills and getBonusTwo from equipment.
        int val = this.statValues[20] + this.statValues[24];
        for (int i = 0; this.buffs != null && i < this.buffs.length; i++) {
            if (this.buffs[i] != null)
                val += this.buffs[i].effectTotal2(); 
        } 
        if (this.auxChildren != null)
            for (int i = 0; i < this.auxChildren.length; i++) {
                if (this.auxChildren[i] != null)
                    val += this.auxChildren[i].getDefense(); 
            }  
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame) {
                // artifact bonuses are not added to this value
            }
        } 
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getBonusTwo(); 
        }
        return val;
    }
  
    /**
     * Stat slots 21 and 25 plus buff, auxiliary-skill and equipment bonuses. Enabled artifacts add
     * nothing.
     */
    public final int totalAtkBonus() {
        int val = this.statValues[21] + this.statValues[25];
        for (int i = 0; this.buffs != null && i < this.buffs.length; i++) {
            if (this.buffs[i] != null)
                val += this.buffs[i].effectTotal3(); 
        } 
        if (this.auxChildren != null)
            for (int i = 0; i < this.auxChildren.length; i++) {
                if (this.auxChildren[i] != null)
                    val += this.auxChildren[i].getSpeed(); 
            }  
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame) {
                // artifact bonuses are not added to this value
            }
        }
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getBonusThree(); 
        } 
        return val;
    }
 
    /**
     * Stat slots 22 and 26 plus buff, auxiliary-skill and equipment bonuses. Enabled artifacts add
     * nothing.
     */
    public final int totalDefBonus() {
        int val = this.statValues[22] + this.statValues[26];
        for (int i = 0; this.buffs != null && i < this.buffs.length; i++) {
            if (this.buffs[i] != null)
                val += this.buffs[i].effectTotal4(); 
        } 
        if (this.auxChildren != null)
            for (int i = 0; i < this.auxChildren.length; i++) {
                if (this.auxChildren[i] != null)
                    val += this.auxChildren[i].getCritical(); 
            }  
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame) {
                // artifact bonuses are not added to this value
            }
        } 
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getBonusFour(); 
        } 
        return val;
    }

    /** Power total: {@link #sumStatA()} raised by artifact percentages, plus equipment and rank bonuses. */
    public final int totalPowerA() {
        // base comes from sumStatA, so buffs and auxiliary skills are already in it and are scaled
        // by the artifact percentage. Equipment and rank bonuses are added afterwards and are not
        // scaled.
        int base = sumStatA();
        int artifactBonus = 0;
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame)
                artifactBonus += GameData.artifacts[i].attackPercent;
        }
        // Artifact percentages are summed first and applied once. Base 200 with artifacts at 10
        // and 5 gives 200 + 200*15/100 = 230, and the division truncates.
        int val = base + base * artifactBonus / 100;
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getAttackTotal();
        }
        // Rank rows 0 to swordLevel - 1 each add their column 2. At level 2, with column values
        // 30, 50 and 80, the gain is 30 + 50 = 80.
        if (SmsShop.swordLevel > 0) {
            for (int i = 0; i < SmsShop.rankBonuses.length; i++) {
                if (SmsShop.swordLevel >= i + 1)
                    val += SmsShop.rankBonuses[i][2];
            }
        }
        return val;
    }

    /** Like {@link #totalPowerA()} but including {@code attackBonus}. */
    public final int totalPowerB() {
        // attackBonus joins the base before the artifact percentage, so it is scaled too.
        int base = sumStatA() + this.attackBonus;
        int artifactBonus = 0;
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame)
                artifactBonus += GameData.artifacts[i].attackPercent;
        }
        // Base 200 plus an attackBonus of 20, with artifacts summing to 15, gives 220 + 220*15/100
        // = 253.
        int val = base + base * artifactBonus / 100;
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getAttackTotal();
        }
        if (SmsShop.swordLevel > 0) {
            for (int i = 0; i < SmsShop.rankBonuses.length; i++) {
                if (SmsShop.swordLevel >= i + 1)
                    val += SmsShop.rankBonuses[i][2];
            }
        }
        return val;
    }

    /** Defence total: {@link #sumStatB()} plus artifact, equipment and rank bonuses. */
    public final int totalDefenseA() {
        // Rank column 3 is added below, once for each rank up to swordLevel.
        int base = sumStatB();
        int artifactBonus = 0;
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame)
                artifactBonus += GameData.artifacts[i].defenseBonus;
        }
        // Here artifact values are flat additions, not percentages as in the power totals.
        int val = base + artifactBonus;
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getDefenseTotal();
        }
        if (SmsShop.swordLevel > 0) {
            for (int i = 0; i < SmsShop.rankBonuses.length; i++) {
                if (SmsShop.swordLevel >= i + 1)
                    val += SmsShop.rankBonuses[i][3];
            }
        }
        return val;
    }

    /** Like {@link #totalDefenseA()} but including {@code defenseBonus}. */
    public final int totalDefenseB() {
        // defenseBonus joins the base; the artifact values stay flat.
        int base = sumStatB() + this.defenseBonus;
        int artifactBonus = 0;
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame)
                artifactBonus += GameData.artifacts[i].defenseBonus;
        }
        int val = base + artifactBonus;
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getDefenseTotal();
        }
        if (SmsShop.swordLevel > 0) {
            for (int i = 0; i < SmsShop.rankBonuses.length; i++) {
                if (SmsShop.swordLevel >= i + 1)
                    val += SmsShop.rankBonuses[i][3];
            }
        }
        return val;
    }

    /** Max HP total: {@link #sumStatC()} plus artifact, equipment and rank bonuses. */
    public final int totalMaxHpA() {
        // Max HP adds artifact hpBonus as a flat value, then equipment getHpTotal and rank column
        // 0.
        int base = sumStatC();
        int artifactBonus = 0;
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame)
                artifactBonus += GameData.artifacts[i].hpBonus;
        }
        int val = base + artifactBonus;
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getHpTotal();
        }
        if (SmsShop.swordLevel > 0) {
            for (int i = 0; i < SmsShop.rankBonuses.length; i++) {
                if (SmsShop.swordLevel >= i + 1)
                    val += SmsShop.rankBonuses[i][0];
            }
        }
        return val;
    }

    /** Like {@link #totalMaxHpA()} but including {@code magicBonus}. */
    public final int totalMaxHpB() {
        // magicBonus joins the base; the artifact values stay flat.
        int base = sumStatC() + this.magicBonus;
        int artifactBonus = 0;
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame)
                artifactBonus += GameData.artifacts[i].hpBonus;
        }
        int val = base + artifactBonus;
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getHpTotal();
        }
        if (SmsShop.swordLevel > 0) {
            for (int i = 0; i < SmsShop.rankBonuses.length; i++) {
                if (SmsShop.swordLevel >= i + 1)
                    val += SmsShop.rankBonuses[i][0];
            }
        }
        return val;
    }

    /** Max MP total: {@link #sumStatD()} plus artifact, equipment and rank bonuses. */
    public final int totalMaxMpA() {
        // Max MP adds artifact mpBonus as a flat value, then equipment getMpTotal and rank column
        // 1.
        int base = sumStatD();
        int artifactBonus = 0;
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame)
                artifactBonus += GameData.artifacts[i].mpBonus;
        }
        int val = base + artifactBonus;
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getMpTotal();
        }
        if (SmsShop.swordLevel > 0) {
            for (int i = 0; i < SmsShop.rankBonuses.length; i++) {
                if (SmsShop.swordLevel >= i + 1)
                    val += SmsShop.rankBonuses[i][1];
            }
        }
        return val;
    }

    /** Same value as {@link #totalMaxMpA()}. */
    public final int totalMaxMpB() {
        int base = sumStatD();
        int artifactBonus = 0;
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame)
                artifactBonus += GameData.artifacts[i].mpBonus;
        }
        int val = base + artifactBonus;
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getMpTotal();
        }
        if (SmsShop.swordLevel > 0) {
            for (int i = 0; i < SmsShop.rankBonuses.length; i++) {
                if (SmsShop.swordLevel >= i + 1)
                    val += SmsShop.rankBonuses[i][1];
            }
        }
        return val;
    }

    /** Speed total: {@link #sumStatE()} plus artifact and equipment bonuses. */
    public final int totalSpeedA() {
        // Speed gets no rank rows, and equipment adds getMagicTotal here.
        int base = sumStatE();
        int artifactBonus = 0;
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame)
                artifactBonus += GameData.artifacts[i].speedBonus;
        }
        int val = base + artifactBonus;
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getMagicTotal();
        }
        return val;
    }

    /** Same value as {@link #totalSpeedA()}. */
    public final int totalSpeedB() {
        int base = sumStatE();
        int artifactBonus = 0;
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame)
                artifactBonus += GameData.artifacts[i].speedBonus;
        }
        int val = base + artifactBonus;
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getMagicTotal();
        }
        return val;
    }

    /** Agility total: {@link #sumStatF()} plus artifact, equipment and rank bonuses. */
    public final int totalAgilityA() {
        // Agility adds artifact agilityBonus as a flat value, then equipment getSpeedTotal and
        // rank column 4.
        int base = sumStatF();
        int artifactBonus = 0;
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame)
                artifactBonus += GameData.artifacts[i].agilityBonus;
        }
        int val = base + artifactBonus;
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getSpeedTotal();
        }
        if (SmsShop.swordLevel > 0) {
            for (int i = 0; i < SmsShop.rankBonuses.length; i++) {
                if (SmsShop.swordLevel >= i + 1)
                    val += SmsShop.rankBonuses[i][4];
            }
        }
        return val;
    }

    /** Like {@link #totalAgilityA()} but including {@code speedBonus}. */
    public final int totalAgilityB() {
        // speedBonus joins the base; the artifact values stay flat.
        int base = sumStatF() + this.speedBonus;
        int artifactBonus = 0;
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; i++) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].active && GameData.artifacts[i].slot == frame)
                artifactBonus += GameData.artifacts[i].agilityBonus;
        }
        int val = base + artifactBonus;
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getSpeedTotal();
        }
        if (SmsShop.swordLevel > 0) {
            for (int i = 0; i < SmsShop.rankBonuses.length; i++) {
                if (SmsShop.swordLevel >= i + 1)
                    val += SmsShop.rankBonuses[i][4];
            }
        }
        return val;
    }

    /** Crit total: {@link #sumStatG()} plus artifact crit and equipment bonuses. */
    public final int totalCritA() {
        int base = sumStatG();
        // The artifacts' crit sum takes the place of the artifact loop, and this total gets no
        // rank bonus.
        int artifactBonus = Artifact.sumCritBonus(frame);
        int val = base + artifactBonus;
        // Equipment adds getLuckTotal to the crit total.
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getLuckTotal();
        }
        return val;
    }

    /** Same value as {@link #totalCritA()}. */
    public final int totalCritB() {
        int base = sumStatG();
        int artifactBonus = Artifact.sumCritBonus(frame);
        int val = base + artifactBonus;
        for (int i = 0; this.effects != null && i < this.effects.length; i++) {
            if (this.effects[i] != null)
                val += this.effects[i].getLuckTotal();
        }
        return val;
    }

    /** Rebuild the follower trail as a straight line behind the current position. */
    public final void buildTrail() {
        // Rows are sized so the team.length - 1 followers can sit followerSpacing rows apart:
        // spacing 4 with a team of 3 gives 9 rows.
        this.trail = null;
        GameData.computeFollowerSpacing(this.moveStep);
        int totalCount = GameData.followerSpacing * (GameData.team.length - 1) + 1;
        this.trail = new short[totalCount][3];
        this.trail[0][0] = posX;
        this.trail[0][1] = posY;
        this.trail[0][2] = (short)this.facing;
        for (int step = 1; step < this.trail.length; step = (byte)(step + 1)) {
            this.trail[step][0] = this.trail[step - 1][0];
            this.trail[step][1] = this.trail[step - 1][1];
            this.trail[step][2] = this.trail[step - 1][2];
            // Each row lies one moveStep further behind, against the facing: facing 3 steps +x, so
            // its trail lines up toward -x. Facings 4 to 7 act as 0 to 3, and any other facing
            // leaves every row at the head.
            if (this.facing == 1 || this.facing == 5) {
                this.trail[step][1] = (short)(this.trail[step - 1][1] + this.moveStep);
                continue;
            } 
            if (this.facing == 0 || this.facing == 4) {
                this.trail[step][1] = (short)(this.trail[step - 1][1] - this.moveStep);
                continue;
            } 
            if (this.facing == 2 || this.facing == 6) {
                this.trail[step][0] = (short)(this.trail[step - 1][0] + this.moveStep);
                continue;
            } 
            if (this.facing == 3 || this.facing == 7)
                this.trail[step][0] = (short)(this.trail[step - 1][0] - this.moveStep); 
        } 
    }  

    /** Rebuild the follower trail, keeping its head entry. */
    public final void buildSmoothTrail() {
        // A trail must already exist, since row 0 is copied from the old one; buildTrail has to
        // run first.
        GameData.computeFollowerSpacing(this.moveStep);
        int totalCount = GameData.followerSpacing * (GameData.team.length - 1) + 1;
        short[][] tmpArray2D = new short[totalCount][3];
        tmpArray2D[0][0] = this.trail[0][0];
        tmpArray2D[0][1] = this.trail[0][1];
        tmpArray2D[0][2] = this.trail[0][2];
        // Each later row starts at the current position and moves only one axis from the row
        // before. With the old head at (50, 60), the actor at (70, 80), facing 3 and step 5, rows
        // 1 and 2 are (45, 80) and (40, 80).
        for (int step = 1; step < tmpArray2D.length; step = (byte)(step + 1)) {
            tmpArray2D[step][0] = posX;
            tmpArray2D[step][1] = posY;
            tmpArray2D[step][2] = (short)this.facing;
            if (this.facing == 1) {
                tmpArray2D[step][1] = (short)(tmpArray2D[step - 1][1] + this.moveStep);
                continue;
            } 
            if (this.facing == 0) {
                tmpArray2D[step][1] = (short)(tmpArray2D[step - 1][1] - this.moveStep);
                continue;
            } 
            if (this.facing == 2) {
                tmpArray2D[step][0] = (short)(tmpArray2D[step - 1][0] + this.moveStep);
                continue;
            } 
            if (this.facing == 3)
                tmpArray2D[step][0] = (short)(tmpArray2D[step - 1][0] - this.moveStep); 
        } 
        this.trail = null;
        this.trail = tmpArray2D;
    }
    
    /** @return the collision rectangle shifted one body length in the facing direction. */
    public final short[] getFrontBounds() {
        // The box moves one full width or height ahead, not one step: {100, 200, 20, 30} facing 0
        // gives {100, 230, 20, 30}. The result is null when there is no frame or the facing is
        // outside 0 to 7.
        short[] frontBounds = null;
        short[] bbox = getFrame(1);
        if (bbox != null) {
            if (this.facing == 1 || this.facing == 5) {
                frontBounds = new short[] { bbox[0], (short)(bbox[1] - bbox[3]), bbox[2], bbox[3] };
                return frontBounds;
            } 
            if (this.facing == 0 || this.facing == 4) {
                frontBounds = new short[] { bbox[0], (short)(bbox[1] + bbox[3]), bbox[2], bbox[3] };
                return frontBounds;
            } 
            if (this.facing == 2 || this.facing == 6) {
                frontBounds = new short[] { (short)(bbox[0] - bbox[2]), bbox[1], bbox[2], bbox[3] };
                return frontBounds;
            } 
            if (this.facing == 3 || this.facing == 7)
                frontBounds = new short[] { (short)(bbox[0] + bbox[2]), bbox[1], bbox[2], bbox[3] }; 
        } 
        return frontBounds;
    }
    
    /** Play the current animation through {@code playCount} times, then signal the quest manager. */
    public final void advanceTurn() {
        // playCount counts plays, so 3 plays the animation three times before notifying. A video is
        // required when state is 1.
        if (this.state == 1)
            if (this.video.getFrame() < this.video.getFrameCount(this.video.getAnimation()) - 1) {
                // Frames advance without looping until the last frame of the current animation.
                this.video.nextFrame(false);
            } else if (this.playCount <= 1) {
                this.animating = false;
                GameCanvas.instance.menuView.questManager.advanceScript(2);
            } else {
                // A replay rewinds to frame 0, and a playCount of 0 or 1 both end after a single
                // play.
                this.playCount--;
                this.video.setFrame(0);
            }
    }
}
