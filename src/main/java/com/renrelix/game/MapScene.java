/*
 * Runs the game map: startLoading moves to state 1 and starts a LoadingScreen thread, whose
 * loadResources picks a scene from a save slot, a pending change or the new-game defaults, builds
 * it with loadScene, places the party and then opens state 2 behind a random wipe. Each frame
 * render dispatches on sceneState and sceneSubState; on the map, updateMap moves the script, the
 * leader, the roles, the triggers, the effects and the camera, and drawMap paints the result.
 * Script effects such as one-shot sprites, the wave, timed texts and camera pans call
 * questManager.advanceScript when they finish, so a script waits on them. A battle starts with a
 * covering wipe; onTransitionEnd then loads it as sub-state 2, and endBattle hands the result back
 * to the script.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;

/**
 * The in-game scene, GameCanvas state 5. render updates and draws one frame, onKeyPressed routes
 * a key by sceneSubState: 0 map, 1 menu, 2 battle, 3 NPC shop, 4 enhancement, 6 mall. loadResources
 * runs on the LoadingScreen thread for a new game, a saved slot or a scene change.
 */
public class MapScene
{
	/** Chapter and ending screens, sections chapter<n>: ... chapter<n>End. */
	private static final String CHAPTER_FILE = "/bin/chapter.txt";
	/**
	 * Both the ground map from scene.txt column 3 and the object layer from column 4 are read from
	 * this folder; the next folder holds the tile pictures for both loaders and the art for
	 * treasure boxes.
	 */
	private static final String MAP_DIR = "/map/";
	private static final String MAP_PICTURES = "/map/pictures";
	/** Quest marker over an NPC whose task is ready to turn in. */
	private static final String HALO_FILE = "/sys/halo.av";
	/** Marker over the speaking role. */
	private static final String SPEAKER_FILE = "/sys/speak.av";
	/** Four rows of titles; the mall draws rows 1 and 2. */
	private static final String OVERLAY_FILE = "/sys/s_title.png";

	/** The mall and the paid functions are open. Saved. */
	static boolean showSmsHint = true;
	/** Sword flight granted by the story. Saved. */
	static boolean flightEnabled;
	/** The party flies. Saved. */
	static boolean flying;
	/** High flight: the leader sits in the overlays and does not collide. Saved. */
	static boolean highFlight;
	/** Input lock while the leader takes off or lands. */
	static boolean busy;
	/** A sub-screen is open, so the map does not update. */
	static boolean paused;
	/** A scene is being loaded, so keys and walking wait. */
	static boolean frozen;
	/** A direction key was pressed since the last event started. */
	static boolean pathWalking;
	/** Index into GameData.musicPaths of the track playing on the map, -1 for none. */
	static int playingTrack = -1;
	/** Arrival points of the current scene; entrance n uses row n - 1 {x, y, facing}. */
	static short[][] currentArrivals;
	/**
	 * Static and loaded only while null, so the first loadResources reads it and later scenes
	 * reuse it.
	 */
	static Bitmap2 overlayImage;
	/** x, y and phase of each particle drawn by drawEffect. */
	private static short[] particles;
	/**
	 * drawEffect builds a new particle set when the type asked for differs from this one.
	 */
	private static byte particleType;

	/** 1 loading, 2 map play, 3 ending chapter. */
	byte sceneState;
	/**
	 * Picks which sub-screen render and onKeyPressed serve; no branch exists for 5, so that value
	 * draws and handles nothing.
	 */
	byte sceneSubState;
	/**
	 * Set only once loadResources has finished a scene.
	 */
	boolean playing;
	/** False when the menu opens: the party is placed again when it closes. */
	boolean sceneReady;
	/** Set by a chapter screen before changeScene: load at once, without the wipe. */
	boolean sceneChanged;

	/**
	 * Non-null only during state 1; render copies it into a local because the loader thread sets
	 * it to null when it finishes.
	 */
	private LoadingScreen loadingScreen;
	/**
	 * startReverse covers the screen and leads to onTransitionEnd; start uncovers it again.
	 */
	TransitionEffect transition;
	/**
	 * The ground map, drawn below the objects with drawLower and above them with drawUpper.
	 */
	TileMap2 mapView;
	/**
	 * Holds the scene roles, the treasure boxes and the party members as objects or overlays;
	 * findRole searches both lists.
	 */
	TileMap sceneLayers;
	/**
	 * Entries that are dead are removed on each map frame.
	 */
	LayerList particleLayer;
	/**
	 * Holds the speaker marker from SPEAKER_FILE; it is hidden when loaded and drawn in map
	 * coordinates only while visible.
	 */
	Cloud statusBar;
	/**
	 * Read from mapView at load and again on every map frame, because a script can replace the
	 * ground map.
	 */
	short mapWidth;
	short mapHeight;
	/**
	 * Screen size cached by the constructor and used by the camera, drawMap, the weather and
	 * captureMapPixels.
	 */
	short width;
	short height;
	/** Code of the current scene. */
	short mapId;
	/**
	 * Zero means no change is queued; loadResources then starts a new game unless a save slot is
	 * pending, so changeScene must set this before each scene load.
	 */
	private short pendingScene;
	private byte pendingEntrance;
	/** The scene change came from a script line, which goes on once the new scene is in. */
	private boolean pendingAdvance;
	/**
	 * Read and cleared by the next placeCompanions call.
	 */
	short[] sceneCompanions;

	ScriptRunner questManager;
	/**
	 * Created by the first showDialog and reused after that.
	 */
	MessageBox dialogSystem;
	/**
	 * While true, the leader cannot walk and the dialogue box replaces the soft-key labels.
	 */
	boolean dialogActive;
	MenuScreen menu;
	ShopPanel tradeView;
	EnhanceMenu upgradeView;
	SmsShop shopView;
	BattleController battleScene;
	ChapterScene chapterScene;
	/**
	 * Chapter number read by loadStory.
	 */
	byte chapterIndex;
	/**
	 * A value of 1 makes changeState(2) advance the script; it is then reset to 0.
	 */
	byte menuChoice;
	/** Rank given to bought equipment, -1 for the default. */
	int selectedEquip = -1;

	/** The map enemy that started the battle. */
	Combatant battleGroup;
	/**
	 * Row of the encounter tables used for a battle that startEncounter begins.
	 */
	byte areaIndex;
	/**
	 * Three tables filled from the area section of /bin/s<code>.txt: columns 0, 1 and 2 hold each
	 * area, its enemy ids and their chances, with the same row count in all three.
	 */
	short[][] encounterAreas;
	short[][] areaEnemyIds;
	short[][] areaEnemyChances;
	/**
	 * Battle background from column 0 of the battleMaps row chosen for this scene; null when the
	 * scene names none.
	 */
	String backgroundPath;
	/**
	 * Paths from column 1 split on commas, with positions from column 2 split first on '|' into
	 * one row per animation and then on commas.
	 */
	String[] backgroundAnimPaths;
	short[][] backgroundAnimPositions;

	/**
	 * Recomputed on every map frame from the leader's front bounds: the first box hit becomes
	 * targetBox, and the first visible non-party role with a non-zero frame becomes targetNpc.
	 */
	boolean hasTarget;
	TreasureBox targetBox;
	boolean hasNpc;
	Combatant targetNpc;

	/**
	 * Fixed camera goal used when useTargetPosition is set and targetMode is not 1.
	 */
	short targetX;
	short targetY;
	/**
	 * With value 1 and a focusRole set, the camera follows that role instead of the fixed point.
	 */
	byte targetMode;
	Combatant focusRole;
	boolean useTargetPosition;
	/**
	 * True snaps the camera to its goal; false pans 8 px a frame and advances the script on
	 * arrival.
	 */
	boolean focusCamera;
	/**
	 * Adds a random offset of -3 to 3 px on each axis to the drawn view.
	 */
	boolean screenShake;
	/**
	 * Blocks walking while set.
	 */
	boolean teleporting;
	/**
	 * Top-left of the view in map pixels.
	 */
	private short cameraX;
	private short cameraY;

	/**
	 * A one-shot sprite; when it ends, pendingSceneData goes to placeActor (unless pendingFlag is
	 * set) and the script advances.
	 */
	Cloud bossSprite;
	/**
	 * A one-shot sprite; when it ends, its four pendingSceneData values go to setActorPosition and
	 * both flags are cleared, with no script advance.
	 */
	Cloud skillAnim;
	/**
	 * Shared by both one-shot sprites: five values for bossSprite and four for skillAnim.
	 */
	short[] pendingSceneData;
	boolean pendingFlag;
	boolean fadeTeleport;
	/**
	 * animationModes runs parallel to this array: mode 1 plays once, then advances the script with
	 * argument 2 and is removed; every other mode loops every second frame.
	 */
	Cloud[] animations;
	byte[] animationModes;
	/**
	 * Set by startInteraction; when it ends, waveRole leaves the scene and the script advances.
	 */
	private WaveEffect waveEffect;
	private Combatant waveRole;
	/**
	 * Full-screen text shown for subtitleDuration ms before the script advances.
	 */
	String subtitleText;
	long subtitleStartTime;
	int subtitleDuration = 1500;
	boolean showingSubtitle;
	/**
	 * Text on a black band, shown for captionDuration ms before the script advances.
	 */
	String sleepText;
	long captionStartTime;
	long captionDuration;
	boolean showingCaption;
	/** 0 none, 1 clouds, 2 snow, 3 rain (scene.txt column 5). */
	private byte weather;
	/**
	 * At most one of these two is built, chosen by weather; rain uses drawEffect instead.
	 */
	private CloudLayer clouds;
	private Snowfield snow;
	/**
	 * Remembers that the leader walked on the last frame, so the party's frames are reset once
	 * when walking stops.
	 */
	private boolean leaderWalked;

	public MapScene()
	{
		// The transition and the script runner live as long as the scene; everything else is
		// rebuilt per scene or on demand.
		transition = new TransitionEffect();
		questManager = new ScriptRunner();
		width = GameCanvas.instance.screenWidth;
		height = GameCanvas.instance.screenHeight;
	}

	public final void startLoading()
	{
		// State 1 makes render show only the loading screen and onKeyPressed drop every key;
		// frozen also stops walking until loadResources clears it.
		sceneState = 1;
		frozen = true;
		loadingScreen = new LoadingScreen();
		loadingScreen.startThread();
	}

	/**
	 * Runs on the loader thread. A pending save slot wins, then a pending scene change; with
	 * neither a new game starts in the default scene of gameSet.txt.
	 */
	public final void loadResources()
	{
		// Any exception is printed and the method returns, leaving sceneState at 1 and frozen set.
		try
		{
			LoadingScreen screen = loadingScreen;
			short code;
			byte entrance = 0;
			short[] place = null;
			boolean newGame = false;
			// A save slot wins over a pending scene change: the game state is reset and loaded,
			// and the leader's saved state gives the position, with its flags used as the facing.
			if (RenreLixMidlet.instance2.loadRequested)
			{
				RenreLixMidlet.instance2.loadRequested = false;
				GameData.resetGameState();
				GameData.loadGameSettings();
				GameData.loadSaveSlot(RenreLixMidlet.instance2.pendingSlot);
				code = GameData.currentSceneCode;
				Animation state = GameData.findRoleState(GameData.team[0].frame);
				if (state != null)
				{
					place = new short[] { state.startX, state.startY, state.flags };
				}
				// The loaded game opens on the bare map, with no menu, pause, lock or pending auto
				// event left from before.
				menu = null;
				sceneSubState = 0;
				paused = false;
				busy = false;
				ScriptRunner.inAutoEvent = false;
			}
			else if (pendingScene == 0)
			{
				// Neither a save request nor a scene change is pending: this is a new game in the
				// first value of defaultScene, through entrance defaultScene[1] or 1.
				newGame = true;
				flying = false;
				highFlight = false;
				busy = false;
				GameData.resetGameState();
				GameData.loadGameSettings();
				GameData.loadGameData();
				code = GameData.defaultScene[0];
				entrance = GameData.defaultScene.length > 1 ? (byte) GameData.defaultScene[1] : 1;
				GameData.pendingAutoEvent = GameData.defaultAutoEvent;
				// A positive default auto event makes the first updateMap play it.
				ScriptRunner.inAutoEvent = GameData.defaultAutoEvent > 0;
			}
			else
			{
				code = pendingScene;
				entrance = pendingEntrance;
			}
			// Cleared here so that a later load without changeScene is treated as a new game.
			pendingScene = 0;
			// Auto events, the overlay image and the speaker marker are loaded once and kept
			// across scenes.
			if (ScriptRunner.autoEvents == null)
			{
				ScriptRunner.loadAutoEvents();
			}
			if (overlayImage == null)
			{
				overlayImage = HudRenderer.loadImage(overlayImage, OVERLAY_FILE);
			}
			if (statusBar == null)
			{
				statusBar = HudRenderer.loadSprite(statusBar, SPEAKER_FILE);
				statusBar.visible = false;
			}
			// Progress steps shown by the loading screen: 20 before the map, 70 before the events,
			// 90 before the music.
			screen.targetPercent = 20;
			loadScene(code);
			screen.targetPercent = 70;
			questManager.loadSceneEvents(code);
			questManager.loadAreaEvents("/bin/s" + code + "e.txt", code);
			// With no saved place, entrance n uses row n - 1 of currentArrivals, with facing 0
			// when the row has only two values; entrance 2 with three rows takes row 1. An
			// entrance of 0, one past the rows or no rows at all puts the leader at the map centre
			// facing 0.
			if (place == null)
			{
				if (entrance > 0 && currentArrivals != null && entrance <= currentArrivals.length)
				{
					short[] row = currentArrivals[entrance - 1];
					place = new short[] { row[0], row[1], row.length > 2 ? row[2] : 0 };
				}
				else
				{
					place = new short[] { (short) (mapWidth / 2), (short) (mapHeight / 2), 0 };
				}
			}
			// The leader is placed first because placeCompanions sets each companion beside the
			// leader's new position.
			refreshSprites(place[0], place[1], place[2]);
			placeCompanions();
			// Each task that can already be turned in gets its marker over the NPC.
			for (int i = 0; Quest.taskIds != null && i < Quest.taskIds.length; i++)
			{
				if (Quest.isReadyToTurnIn(Quest.taskIds[i]))
				{
					onTaskUpdated(Quest.taskIds[i]);
				}
			}
			screen.targetPercent = 90;
			playSceneMusic();
			// A snap, so the view starts on the leader and no pan arrival advances a script.
			focusCamera = true;
			useTargetPosition = false;
			focusRole = null;
			teleporting = false;
			screenShake = false;
			updateCamera();
			// Only a new game opens its default chapter screen.
			if (newGame && GameData.defaultChapter > 0)
			{
				enterChapter(GameData.defaultChapter);
			}
			// A script that changed the scene goes on with its next line.
			if (pendingAdvance && questManager.running)
			{
				questManager.advanceScript(0);
			}
			pendingAdvance = false;
			// Play begins only once the scene is complete: keys are unlocked, state 2 starts map
			// frames and a random wipe reveals the scene.
			playing = true;
			frozen = false;
			sceneState = 2;
			loadingScreen = null;
			transition.setEffectType(Math.abs(GameCanvas.random.nextInt()) % TransitionEffect.EFFECT_TOTAL);
			transition.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The scene.txt row gives the ground map (column 3), the object layer (column 4), the weather
	 * (column 5), the battleMap row (column 6) and the music (column 7). /bin/s<code>.txt places
	 * roles, boxes and encounter areas.
	 */
	private void loadScene(short code)
	{
		// An unknown code leaves index at -1; the ground map then stays empty, with no object
		// layer, battle background, weather or music.
		mapId = code;
		GameData.currentSceneCode = code;
		short index = GameData.findSceneCodeIndex(code);
		mapView = new TileMap2();
		if (index >= 0 && mapView.loadFile(MAP_DIR + GameData.sceneMapFiles[index]))
		{
			mapView.load(MAP_PICTURES);
		}
		mapWidth = mapView.getWidth();
		mapHeight = mapView.getHeight();
		sceneLayers = new TileMap();
		if (index >= 0 && GameData.sceneObjectMapFiles[index] != null)
		{
			sceneLayers.loadMap(MAP_DIR + GameData.sceneObjectMapFiles[index], MAP_PICTURES + "/", MAP_PICTURES, null, null, null, null, 0, 0);
		}
		// Object-layer entries follow the unlocked ids and the story phase of the game data.
		sceneLayers.setActiveIds(GameData.unlockedIds);
		sceneLayers.setState(GameData.storyPhase);
		// Every per-scene effect and target is dropped, so nothing from the old scene can advance
		// the script or be drawn here.
		particleLayer = new LayerList();
		bossSprite = null;
		skillAnim = null;
		pendingSceneData = null;
		pendingFlag = false;
		fadeTeleport = false;
		animations = null;
		animationModes = null;
		waveEffect = null;
		battleGroup = null;
		hasTarget = false;
		hasNpc = false;
		encounterAreas = null;
		areaEnemyIds = null;
		areaEnemyChances = null;

		String text = ResourceUtil.loadTextAuto("/bin/s" + code + ".txt");
		// Role rows: id, x, y, facing, wander flag "1", room bounds (or "0" for none), enemy ids
		// and enemy chances; the enemy columns are read only when the row has at least eight
		// columns and column 6 is not "0".
		String[][] rows = ResourceUtil.readStringTable(text, "role:", "roleEnd", null, "\t");
		for (int i = 0; rows != null && i < rows.length; i++)
		{
			short roleId = ResourceUtil.parseShort(rows[i][0]);
			// Party members are skipped so the team is not added a second time; refreshSprites
			// adds them.
			if (findPartyRole(roleId) == null)
			{
				Combatant role = GameData.createRole(roleId, null);
				if (role != null)
				{
					role.setPosition(ResourceUtil.parseInt(rows[i][1]), ResourceUtil.parseInt(rows[i][2]));
					role.setFacing(ResourceUtil.parseInt(rows[i][3]));
					role.wanderEnabled = rows[i].length > 4 && rows[i][4].equals("1");
					if (rows[i].length > 5 && !rows[i][5].equals("0"))
					{
						role.roomBounds = ResourceUtil.getShortArrayValue(rows[i][5], ",");
					}
					if (rows[i].length > 7 && !rows[i][6].equals("0"))
					{
						role.enemyIds = ResourceUtil.getShortArrayValue(rows[i][6], ",");
						role.enemyChances = ResourceUtil.getShortArrayValue(rows[i][7], ",");
					}
					role.endTurn();
					sceneLayers.addObject(role);
				}
			}
		}
		// Box rows: id, x, y and art; art ending in .av loads as an animated sprite, any other
		// file as a picture.
		rows = ResourceUtil.readStringTable(text, "box:", "boxEnd", null, "\t");
		TreasureBox.loadBoxData();
		for (int i = 0; rows != null && i < rows.length; i++)
		{
			short boxId = ResourceUtil.parseShort(rows[i][0]);
			short row = TreasureBox.indexOfItem(boxId);
			String art = rows[i][3];
			TreasureBox box;
			if (art.toLowerCase().endsWith(".av"))
			{
				box = new TreasureBox(HudRenderer.loadSprite(null, MAP_PICTURES + "/" + art));
			}
			else
			{
				box = new TreasureBox(ResourceCache.loadImage(MAP_PICTURES + "/" + art, 0));
			}
			box.x = boxId;
			box.setPosition(ResourceUtil.parseInt(rows[i][1]), ResourceUtil.parseInt(rows[i][2]));
			// Three cases: an id missing from the box table gets direction 2; an id listed in
			// GameData.questIds gets state2 1; any other box takes its type, size, tables and
			// counts from its row in the box table.
			if (row < 0)
			{
				box.direction = 2;
			}
			else if (ResourceUtil.containsShort(GameData.questIds, boxId))
			{
				box.state2 = 1;
			}
			else
			{
				box.direction = TreasureBox.types[row];
				if (TreasureBox.sizes[row] != null)
				{
					box.frame3 = TreasureBox.sizes[row][0];
				}
				box.hitBoxes = TreasureBox.itemTables[row];
				box.collisions = TreasureBox.lootTables[row];
				box.bounds = TreasureBox.extraTables[row];
				// Each count is appended one at a time to the box's flags.
				for (int k = 0; TreasureBox.counts[row] != null && k < TreasureBox.counts[row].length; k++)
				{
					box.flags = ResourceUtil.appendByte(box.flags, TreasureBox.counts[row][k]);
				}
			}
			sceneLayers.addObject(box);
		}
		rows = ResourceUtil.readStringTable(text, "area:", "areaEnd", null, "\t");
		if (rows != null)
		{
			encounterAreas = new short[rows.length][];
			areaEnemyIds = new short[rows.length][];
			areaEnemyChances = new short[rows.length][];
			for (int i = 0; i < rows.length; i++)
			{
				encounterAreas[i] = ResourceUtil.getShortArrayValue(rows[i][0], ",");
				areaEnemyIds[i] = ResourceUtil.getShortArrayValue(rows[i][1], ",");
				areaEnemyChances[i] = ResourceUtil.getShortArrayValue(rows[i][2], ",");
			}
		}

		backgroundPath = null;
		backgroundAnimPaths = null;
		backgroundAnimPositions = null;
		// A battle background is set only when both tables exist and the scene's battleMap row is
		// in range; otherwise backgroundPath stays null.
		if (index >= 0 && GameData.battleMaps != null && GameData.sceneBattleMaps != null && index < GameData.sceneBattleMaps.length && GameData.sceneBattleMaps[index] >= 0
				&& GameData.sceneBattleMaps[index] < GameData.battleMaps.length)
		{
			String[] battleMap = GameData.battleMaps[GameData.sceneBattleMaps[index]];
			backgroundPath = battleMap[0];
			// Animations need a third column and a column 1 other than "0".
			if (battleMap.length > 2 && !battleMap[1].equals("0"))
			{
				backgroundAnimPaths = ResourceUtil.splitString(battleMap[1], ",");
				String[] points = ResourceUtil.splitString(battleMap[2], "|");
				backgroundAnimPositions = new short[points.length][];
				for (int i = 0; i < points.length; i++)
				{
					backgroundAnimPositions[i] = ResourceUtil.getShortArrayValue(points[i], ",");
				}
			}
		}

		weather = index >= 0 && GameData.sceneWeathers != null && index < GameData.sceneWeathers.length ? GameData.sceneWeathers[index] : 0;
		clouds = null;
		snow = null;
		if (weather == 1)
		{
			clouds = new CloudLayer();
			clouds.start((byte) 0);
		}
		else if (weather == 2)
		{
			snow = new Snowfield();
			// The flake count scales with screen width: 50 flakes at 240 px wide, and 176 * 50 /
			// 240 = 36 at 176 px.
			snow.init(0, 0, width, height, width * 50 / 240);
		}
		// Dropping the particles makes rain start with a fresh set in the new scene.
		releaseParticles();
	}

	/** The companions of the last scene change stand beside the leader. */
	private void placeCompanions()
	{
		// Companions alternate sides and step out by 24 px: i = 0 stands 24 px right of the
		// leader, i = 1 24 px left, i = 2 48 px right and i = 3 48 px left, all on the leader's
		// row and with its facing.
		Combatant leader = GameData.team[0];
		for (int i = 0; sceneCompanions != null && i < sceneCompanions.length; i++)
		{
			Combatant role = findRole(sceneCompanions[i]);
			if (role == null)
			{
				// A companion not yet in the scene is created and added; an id that creates no
				// role is skipped.
				role = GameData.createRole(sceneCompanions[i], null);
				if (role == null)
				{
					continue;
				}
				sceneLayers.addObject(role);
			}
			int side = (i % 2 == 0) ? 1 : -1;
			role.setPosition(leader.posX + side * 24 * (i / 2 + 1), leader.posY);
			role.setFacing(leader.facing);
		}
		sceneCompanions = null;
	}

	private void playSceneMusic()
	{
		// Music restarts only when the scene's track differs from playingTrack, so changing to a
		// scene with the same track keeps it playing; setting playingTrack to -1 forces a restart.
		short index = GameData.findSceneCodeIndex(mapId);
		if (index >= 0 && GameData.sceneMusic != null && index < GameData.sceneMusic.length && GameData.musicPaths != null)
		{
			int track = GameData.sceneMusic[index];
			if (track != playingTrack && track >= 0 && track < GameData.musicPaths.length)
			{
				RenreLixMidlet.instance2.stopMusic();
				RenreLixMidlet.instance2.playMusic(GameData.musicPaths[track], -1, GameSettings.maxProgress);
				playingTrack = track;
			}
		}
	}

	public final void render(Graphics g)
	{
		// The clip is reset because a sub-screen may have narrowed it on the last frame.
		g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
		if (sceneState == 1)
		{
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
			LoadingScreen screen = loadingScreen;
			if (screen != null && screen.loaded)
			{
				screen.drawLoading(g);
			}
			return;
		}
		// An open chapter screen takes the frame over from every sub-state.
		if (chapterScene != null)
		{
			chapterScene.render(g);
		}
		else if (sceneState == 3)
		{
			// The ending chapter has closed without naming a state.
			changeState((byte) 0);
			return;
		}
		else if (sceneSubState == 0)
		{
			if (sceneState == 2)
			{
				if (!paused)
				{
					updateMap();
				}
				drawMap(g);
			}
		}
		else if (sceneSubState == 1)
		{
			if (menu != null)
			{
				menu.paint(g);
			}
		}
		else if (sceneSubState == 2)
		{
			if (battleScene != null)
			{
				battleScene.paint(g);
			}
		}
		else if (sceneSubState == 3)
		{
			if (tradeView != null)
			{
				tradeView.draw(g);
			}
		}
		else if (sceneSubState == 4)
		{
			if (upgradeView != null)
			{
				upgradeView.paint(g);
			}
		}
		else if (sceneSubState == 6)
		{
			if (shopView != null)
			{
				shopView.paint(g);
			}
		}
		// The wipe is drawn last, over whichever screen was painted.
		g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
		transition.draw(g);
	}

	/** One map frame: script, leader, roles, triggers, effects and camera. */
	private void updateMap()
	{
		// The leader is always team member 0.
		Combatant leader = GameData.team[0];
		// 换地图 can swap the ground map for one of another size.
		mapWidth = mapView.getWidth();
		mapHeight = mapView.getHeight();
		// A battle or a chapter screen played its own music.
		if (playingTrack < 0)
		{
			playSceneMusic();
		}
		// A pending auto event starts once no chapter screen is open and the runner is unlocked;
		// clearing the flag first keeps it from starting twice.
		if (ScriptRunner.inAutoEvent && chapterScene == null && !questManager.locked)
		{
			ScriptRunner.inAutoEvent = false;
			questManager.playEvent(GameData.pendingAutoEvent);
		}
		questManager.update();

		int direction = -1;
		// Keys 1, 6, 2 and 5 steer; if several are held, the last one in pressedKeys wins.
		for (int i = 0; GameCanvas.instance.pressedKeys != null && i < GameCanvas.instance.pressedKeys.length; i++)
		{
			int key = GameCanvas.instance.pressedKeys[i];
			if (key == 1 || key == 6 || key == 2 || key == 5)
			{
				direction = key;
			}
		}
		if (direction < 0)
		{
			pathWalking = false;
		}
		// The leader steps only while a direction is held and nothing else holds the map: no
		// locked script, dialogue, message box, wipe, flight lock, teleport, scene load, battle or
		// pending action.
		if (pathWalking && !questManager.locked && !dialogActive && !GameCanvas.instance.messageBoxShown && !transition.isRunning() && !busy && !teleporting
				&& !frozen && battleScene == null && !leader.pendingAction)
		{
			// Keys 1, 6, 2 and 5 turn the leader to facings 1, 0, 2 and 3.
			leader.setFacing(direction == 1 ? 1 : direction == 6 ? 0 : direction == 2 ? 2 : 3);
			leader.moveOneStep();
			leaderWalked = true;
		}
		else if (leaderWalked)
		{
			leaderWalked = false;
			for (int i = 0; i < GameData.team.length; i++)
			{
				GameData.team[i].setFrame(0);
			}
		}
		// Take-off (animation 4) and landing (animation 5) run once; then the lock opens.
		if (busy && leader.video != null)
		{
			if (leader.video.getFrame() < leader.video.getCurrentFrameCount() - 1)
			{
				if (GameCanvas.instance.frameCounter % 2 == 0)
				{
					leader.video.nextFrame(false);
				}
			}
			else
			{
				busy = false;
				if (leader.video.getAnimation() == 5)
				{
					leader.land(leader.posX, leader.posY, leader.facing);
				}
				else
				{
					leader.setFacing(leader.facing);
				}
			}
		}

		// Each role gets at most one update, in this order: a pending action, then a turn
		// animation stepped every updateInterval frames; dead, paused and party roles, and all
		// roles during a battle, are skipped; enemy roles (with enemyIds) move, and the rest turn
		// and idle.
		Layer[] objects = sceneLayers.objects;
		for (int i = 0; objects != null && i < objects.length; i++)
		{
			if (objects[i] != null && objects[i].kind == 1)
			{
				Combatant role = (Combatant) objects[i];
				if (role.pendingAction)
				{
					role.advance();
				}
				else if (role.animating)
				{
					if (GameCanvas.instance.frameCounter % GameData.updateInterval == 0)
					{
						role.advanceTurn();
					}
				}
				else if (role.dead || role.paused || GameData.isInTeam(role) || battleScene != null)
				{
					continue;
				}
				else if (role.enemyIds != null)
				{
					role.updateMovement();
				}
				else
				{
					role.startRandomTurn();
					role.updateIdle();
				}
			}
		}

		// Touch triggers use the leader's box and run only when no battle is open.
		if (battleScene == null)
		{
			short[] rect = leader.getFrame(1);
			questManager.checkSceneTouch(rect);
			questManager.checkAreaTouch(rect);
			questManager.findTriggeredEvent(rect);
		}
		// The targets are recomputed from scratch each frame, so they clear as soon as the leader
		// turns away.
		short[] front = leader.getFrontBounds();
		hasTarget = false;
		hasNpc = false;
		objects = sceneLayers.objects;
		for (int i = 0; front != null && objects != null && i < objects.length; i++)
		{
			Layer layer = objects[i];
			short[] size = layer != null && layer.visible ? layer.getFrameSizes() : null;
			if (size != null && ResourceUtil.rectsIntersect(front[0], front[1], front[2], front[3], layer.posX + size[0], layer.posY + size[1], size[2], size[3]))
			{
				if (layer instanceof TreasureBox && !hasTarget)
				{
					hasTarget = true;
					targetBox = (TreasureBox) layer;
				}
				else if (layer.kind == 1 && !hasNpc && ((Combatant) layer).frame > 0 && !GameData.isInTeam(layer))
				{
					hasNpc = true;
					targetNpc = (Combatant) layer;
				}
			}
		}

		// Effects run before the camera, so a pan that a script started this frame is followed at
		// once.
		updateEffects();
		particleLayer.removeDead();
		updateCamera();
	}

	/** Script effects the runner waits for; each one advances it when it is over. */
	private void updateEffects()
	{
		// The script advances only after placeActor, so its next line already sees the actor in
		// place.
		if (bossSprite != null && playOnce(bossSprite))
		{
			bossSprite = null;
			if (pendingSceneData != null && !pendingFlag)
			{
				short[] data = pendingSceneData;
				pendingSceneData = null;
				ScriptRunner.placeActor(data[0], data[1], data[2], data[3], data[4]);
			}
			questManager.advanceScript(0);
		}
		if (skillAnim != null && playOnce(skillAnim))
		{
			skillAnim = null;
			short[] data = pendingSceneData;
			pendingSceneData = null;
			pendingFlag = false;
			fadeTeleport = false;
			if (data != null)
			{
				ScriptRunner.setActorPosition(data[0], data[1], data[2], data[3]);
			}
		}
		// Removing an entry shifts the later ones down; the i-- keeps the entry that moved into
		// slot i from being skipped.
		for (int i = 0; animations != null && i < animations.length; i++)
		{
			if (animationModes[i] == 1)
			{
				if (playOnce(animations[i]))
				{
					animations = removeAnimation(animations, i);
					animationModes = ResourceUtil.removeByteAt(animationModes, i);
					questManager.advanceScript(2);
					i--;
				}
			}
			else if (GameCanvas.instance.frameCounter % 2 == 0)
			{
				animations[i].nextFrame(true);
			}
		}
		if (waveEffect != null)
		{
			waveEffect.step();
			if (!waveEffect.active)
			{
				waveEffect = null;
				sceneLayers.removeObject(waveRole);
				sceneLayers.sortLayers();
				sceneLayers.trimArrays();
				waveRole = null;
				questManager.advanceScript(0);
			}
		}
		// Both timers use wall-clock time, so their length does not depend on the frame rate.
		if (showingSubtitle && System.currentTimeMillis() - subtitleStartTime > subtitleDuration)
		{
			showingSubtitle = false;
			questManager.advanceScript(0);
		}
		if (showingCaption && System.currentTimeMillis() - captionStartTime > captionDuration)
		{
			showingCaption = false;
			questManager.advanceScript(0);
		}
	}

	/** Steps a one-shot animation every second frame; true once its last frame is shown. */
	private static boolean playOnce(Cloud anim)
	{
		// The animation moves on only on even frame counts; one with a single frame returns true
		// on the first call.
		if (anim.getFrame() < anim.getCurrentFrameCount() - 1)
		{
			if (GameCanvas.instance.frameCounter % 2 == 0)
			{
				anim.nextFrame(false);
			}
			return false;
		}
		return true;
	}

	private static Cloud[] removeAnimation(Cloud[] list, int index)
	{
		// Removing the only entry returns null rather than an empty array, so loops that check for
		// null stop at once.
		if (list.length <= 1)
		{
			return null;
		}
		Cloud[] rest = new Cloud[list.length - 1];
		// Copies the entries before and after index; removing index 1 of three keeps entries 0 and
		// 2 in slots 0 and 1.
		System.arraycopy(list, 0, rest, 0, index);
		System.arraycopy(list, index + 1, rest, index, rest.length - index);
		return rest;
	}

	/**
	 * Follows the leader, or the script's target. A script target is reached by panning; the first
	 * frame at the goal advances the waiting script.
	 */
	private void updateCamera()
	{
		Combatant leader = GameData.team[0];
		int goalX = leader.posX;
		int goalY = leader.posY;
		if (useTargetPosition)
		{
			if (targetMode == 1 && focusRole != null)
			{
				goalX = focusRole.posX;
				goalY = focusRole.posY;
			}
			else
			{
				goalX = targetX;
				goalY = targetY;
			}
		}
		// On a map larger than the screen, the goal is centred and clamped to the edges: with a
		// 640 px map and a 240 px screen, goal 100 gives -20 and then 0, and goal 600 gives 480
		// and then 400. A map smaller than the screen is centred with a negative offset: 200
		// against 240 gives -20.
		int wantX = mapWidth <= width ? (mapWidth - width) / 2 : Math.max(0, Math.min(goalX - width / 2, mapWidth - width));
		int wantY = mapHeight <= height ? (mapHeight - height) / 2 : Math.max(0, Math.min(goalY - height / 2, mapHeight - height));
		if (focusCamera)
		{
			cameraX = (short) wantX;
			cameraY = (short) wantY;
		}
		else
		{
			// Each axis moves up to 8 px a frame: from 0 toward 20 it goes 8, 16, 20, and the
			// frame where both axes arrive snaps the camera and advances the script.
			cameraX = (short) (Math.abs(wantX - cameraX) <= 8 ? wantX : cameraX + (wantX > cameraX ? 8 : -8));
			cameraY = (short) (Math.abs(wantY - cameraY) <= 8 ? wantY : cameraY + (wantY > cameraY ? 8 : -8));
			if (cameraX == wantX && cameraY == wantY)
			{
				focusCamera = true;
				questManager.advanceScript(0);
			}
		}
	}

	private void drawMap(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		int viewX = cameraX;
		int viewY = cameraY;
		if (screenShake)
		{
			// A remainder of nextInt by 4 lies between -3 and 3, so the view jitters both ways.
			viewX += GameCanvas.random.nextInt() % 4;
			viewY += GameCanvas.random.nextInt() % 4;
		}
		// Draw order: the ground below, the objects, effect sprites and the marker in map
		// coordinates, particles, the ground above, overlays and zones, then weather and text in
		// screen coordinates.
		mapView.setViewport(viewX, viewY, width, height);
		mapView.drawLower(g, 0, 0);
		sceneLayers.setViewport(viewX, viewY, width, height);
		sceneLayers.drawView(g, 0, 0);
		// The translation turns map positions into screen positions; it is undone before the
		// particle layer, which takes its own offset.
		g.translate(-viewX, -viewY);
		if (bossSprite != null)
		{
			bossSprite.paint(g);
		}
		if (skillAnim != null)
		{
			skillAnim.paint(g);
		}
		for (int i = 0; animations != null && i < animations.length; i++)
		{
			animations[i].paint(g);
		}
		if (waveEffect != null)
		{
			waveEffect.draw(g);
		}
		if (statusBar != null && statusBar.visible)
		{
			statusBar.paint(g);
			if (GameCanvas.instance.frameCounter % 2 == 0)
			{
				statusBar.nextFrame(true);
			}
		}
		g.translate(viewX, viewY);
		particleLayer.setOffset(viewX, viewY, width, height);
		particleLayer.paint(g, 0, 0);
		mapView.drawUpper(g, 0, 0);
		sceneLayers.drawOverlays(g, 0, 0);
		sceneLayers.drawZones(g, 0, 0);
		g.setClip(0, 0, width, height);
		if (clouds != null)
		{
			clouds.updateAndDraw(g);
		}
		else if (snow != null)
		{
			snow.drawFlakes(g);
		}
		else if (weather == 3)
		{
			drawEffect(g, 0, 0, width, height, 40, 1, 2);
		}
		// Debug drawing shows the map and script shapes in map coordinates over the scene.
		if (GameSettings.debugMode)
		{
			g.translate(-viewX, -viewY);
			mapView.drawSprites(g);
			sceneLayers.drawAll(g);
			questManager.render(g);
			questManager.drawEventLabels(g);
			g.translate(viewX, viewY);
		}
		g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
		if (dialogActive && dialogSystem != null)
		{
			dialogSystem.render(g);
		}
		else if (!questManager.running && !GameCanvas.instance.messageBoxShown)
		{
			ResourceUtil.drawOutlinedText(g, "菜单", 2, GameCanvas.instance.screenHeight - 2, 0xFFFFFF, 0, 36);
			if (showSmsHint)
			{
				ResourceUtil.drawOutlinedText(g, "商城", GameCanvas.instance.screenWidth - 2, GameCanvas.instance.screenHeight - 2, 0xFFFFFF, 0, 40);
			}
		}
		if (showingCaption && sleepText != null)
		{
			drawCentredText(g, sleepText, false);
		}
		if (showingSubtitle && subtitleText != null)
		{
			drawCentredText(g, subtitleText, true);
		}
	}

	/** Text on a black band, or on a black screen for 黑屏. */
	private static void drawCentredText(Graphics g, String text, boolean fullScreen)
	{
		// Lines wrap at the screen width less 20 px, with a pitch of fontHeight + 2. With three
		// lines, a font height of 12 and a 320 px screen, the text is 42 px tall and starts at
		// 139, and the band runs from 131 for 58 px.
		String[] lines = ResourceUtil.splitByWidth(text, GameCanvas.instance.screenWidth - 20);
		int textHeight = lines.length * (ResourceUtil.fontHeight + 2);
		int top = (GameCanvas.instance.screenHeight - textHeight) / 2;
		g.setColor(0);
		if (fullScreen)
		{
			g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
		}
		else
		{
			g.fillRect(0, top - 8, GameCanvas.instance.screenWidth, textHeight + 16);
		}
		for (int i = 0; i < lines.length; i++)
		{
			ResourceUtil.drawOutlinedText(g, lines[i], GameCanvas.instance.screenWidth / 2, top + i * (ResourceUtil.fontHeight + 2), 0xFFFFFF, 0, 17);
		}
	}

	public final void onKeyPressed(int action)
	{
		// Keys are dropped while loading, during a scene change or while a wipe runs.
		if (sceneState == 1 || frozen || transition.isRunning())
		{
			return;
		}
		if (chapterScene != null)
		{
			chapterScene.onKey(action);
		}
		else if (sceneSubState == 0)
		{
			// A direction key only arms walking; updateMap moves the leader while the key is held.
			// Every key, including a direction, also goes on to ScrollList.handleKey.
			if (action == 1 || action == 6 || action == 2 || action == 5)
			{
				pathWalking = true;
			}
			ScrollList.handleKey(action);
		}
		else if (sceneSubState == 1)
		{
			FloatText.handleKey(action);
		}
		else if (sceneSubState == 2)
		{
			onBattleKey(action);
		}
		else if (sceneSubState == 3)
		{
			if (tradeView != null)
			{
				tradeView.onKey(action);
			}
		}
		else if (sceneSubState == 4)
		{
			if (upgradeView != null)
			{
				upgradeView.handleKey(action);
			}
		}
		else if (sceneSubState == 6)
		{
			if (shopView != null)
			{
				shopView.handleKey(action);
			}
		}
	}

	/**
	 * Battle keys. The command menu is a ring of six turned with 2 and 5 along
	 * BattleController.ENEMY_SHAKE_STEPS {command, key, next command, animation}: 0 attack, 1 skill,
	 * 2 item, 3 party restore (the shop's SMS confirm for service 0), 4 auto battle, 5 trade.
	 * Cancel steps back one list; on the result page the battle ends.
	 */
	private void onBattleKey(int action)
	{
		// Keys wait until the battle has loaded.
		BattleController battle = battleScene;
		if (battle == null || battle.loadState == 0)
		{
			return;
		}
		// Key 8 or the left soft key confirms.
		boolean confirm = action == 8 || action == KeyMap.softKeyLeftCode;
		// On the won or lost page, confirm turns the page or, on the last one, ends the battle;
		// any other key goes to the result dialogue.
		if (battle.mode == 4 || battle.mode == 5)
		{
			if (confirm)
			{
				if (battle.resultDialog == null || battle.resultDialog.isLastPage())
				{
					endBattle();
				}
				else
				{
					battle.resultDialog.navigatePage(6);
				}
			}
			else if (battle.resultDialog != null)
			{
				battle.resultDialog.navigatePage(action);
			}
			return;
		}
		// During auto battle the only key action is to withdraw the request, once, with a notice.
		if (battle.autoBattle)
		{
			if (battle.autoRequested && (confirm || action == KeyMap.softKeyRightCode))
			{
				battle.autoRequested = false;
				GameCanvas.instance.showText("取消自动战斗", true);
			}
			return;
		}
		// Commands are taken only in battle mode 1.
		if (battle.mode != 1)
		{
			return;
		}
		Combatant hero = battle.heroes[battle.actorIndex];
		if (battle.displayMode == 0)
		{
			// The ring turns only when no turn animation runs, that is when animPhase equals the
			// current command: the row that matches the command and the key gives the next command
			// and the animation to play.
			if ((action == 2 || action == 5) && BattleController.animPhase == battle.animIdle)
			{
				for (int i = 0; i < BattleController.ENEMY_SHAKE_STEPS.length; i++)
				{
					byte[] step = BattleController.ENEMY_SHAKE_STEPS[i];
					if (step[0] == battle.animIdle && step[1] == action)
					{
						battle.animIdle = step[2];
						battle.animLoop = step[3];
						BattleController.animPhase = battle.animLoop;
						battle.menuPanel.setAnimation(BattleController.animPhase);
						battle.menuPanel.setFrame(0);
						break;
					}
				}
			}
			else if (confirm && BattleController.animPhase == battle.animIdle)
			{
				chooseCommand(battle, hero, battle.animIdle);
			}
		}
		else if (battle.displayMode == 1 || battle.displayMode == 3 || battle.displayMode == 5)
		{
			// Target ids of 10 and above are enemies; below 10 they are hero indexes.
			boolean enemies = hero.stepDirs[0] >= 10;
			if (action == 1 || action == 6 || action == 2 || action == 5)
			{
				// Only a single target cycles, through alive enemies or all heroes: with ids {10,
				// 11, 12} and 11 chosen, key 2 gives (1 + 2) % 3 = 0, so 10, and key 5 gives 2, so
				// 12. A target not in the list counts as position 0.
				if (hero.stepDirs.length == 1)
				{
					byte[] ids = enemies ? battle.aliveEnemyTargets() : heroIds(battle);
					int at = 0;
					for (int i = 0; i < ids.length; i++)
					{
						if (ids[i] == hero.stepDirs[0])
						{
							at = i;
						}
					}
					at = (at + (action == 2 || action == 1 ? ids.length - 1 : 1)) % ids.length;
					hero.stepDirs[0] = ids[at];
				}
			}
			else if (confirm)
			{
				if (battle.displayMode == 5)
				{
					// A null refusal allows the item; an empty refusal blocks it with no message.
					String refusal = GameData.checkItemUsable(battle.itemTargets(), battle.itemList[battle.itemCursor][0]);
					if (refusal != null)
					{
						if (!refusal.equals(""))
						{
							GameCanvas.instance.showMessage(refusal, (byte) 0, 0);
						}
						return;
					}
				}
				battle.nextHero();
			}
			else if (action == KeyMap.softKeyRightCode)
			{
				// Cancel goes from targets back to the list that led there: 1 to the command ring,
				// 3 to skills, 5 to items.
				battle.displayMode = (byte) (battle.displayMode == 1 ? 0 : battle.displayMode - 1);
			}
		}
		else if (battle.displayMode == 2 || battle.displayMode == 4)
		{
			boolean skills = battle.displayMode == 2;
			if (action == 1 || action == 6 || action == 2 || action == 5)
			{
				// The list keeps its own cursor; the skill or item cursor of the battle and of the
				// hero is copied from it.
				battle.skillMenu.onKey(action);
				if (skills)
				{
					battle.skillCursor = (byte) battle.skillMenu.selected;
					hero.battleSkillIndex = battle.skillCursor;
				}
				else
				{
					battle.itemCursor = (byte) battle.skillMenu.selected;
					hero.itemSlot = battle.itemCursor;
				}
			}
			else if (confirm)
			{
				if (skills && hero.children != null)
				{
					chooseSkill(battle, hero);
				}
				else if (!skills && battle.itemList != null)
				{
					// An item first targets the acting hero, then moves to target choice in mode
					// 5.
					hero.battleCommand = 2;
					hero.itemSlot = battle.itemCursor;
					hero.stepDirs = new byte[] { battle.actorIndex };
					battle.displayMode = 5;
				}
			}
			else if (action == KeyMap.softKeyRightCode)
			{
				battle.displayMode = 0;
			}
		}
		else if (battle.displayMode == 6)
		{
			if (tradeView != null)
			{
				tradeView.onKey(action);
			}
		}
	}

	private static byte[] heroIds(BattleController battle)
	{
		// Hero targets are the indexes 0 to n - 1 of battle.heroes.
		byte[] ids = new byte[battle.heroes.length];
		for (byte i = 0; i < ids.length; i++)
		{
			ids[i] = i;
		}
		return ids;
	}

	private void chooseCommand(BattleController battle, Combatant hero, int command)
	{
		if (command == 0)
		{
			hero.battleCommand = 0;
			// An attack first aims at the first alive enemy, and the player can then move the
			// target.
			hero.stepDirs = new byte[] { battle.aliveEnemyTargets()[0] };
			battle.displayMode = 1;
		}
		else if (command == 1)
		{
			battle.buildSkillMenu();
			battle.displayMode = 2;
		}
		else if (command == 2)
		{
			battle.refreshItems();
			battle.buildItemMenu();
			battle.displayMode = 4;
		}
		else if (command == 3)
		{
			if (showSmsHint)
			{
				SmsShop.openConfirm((byte) 0, "全队" + Combatant.statNames[0] + "、" + Combatant.statNames[1] + "恢复全满，倒下的队员也将复活");
			}
			else
			{
				GameCanvas.instance.showMessage("抱歉，此功能暂未开放。", (byte) 0, 0);
			}
		}
		else if (command == 4)
		{
			// Both flags are set, and the turn starts at once without choosing targets.
			battle.autoRequested = true;
			battle.autoBattle = true;
			battle.nextTurn();
		}
		else if (command == 5)
		{
			battle.openTrade(0);
		}
	}

	/** A damage skill aims at enemies, a support skill at heroes; a group skill takes them all. */
	private void chooseSkill(BattleController battle, Combatant hero)
	{
		Skill skill = hero.children[battle.skillCursor];
		short index = Skill.indexOfSkill((short) skill.skillId);
		// Only type 1 (aimed at enemies) and type 2 (aimed at heroes) can be used in battle.
		byte type = Skill.getTypeInfo((short) skill.skillId)[0];
		if (index < 0 || (type != 1 && type != 2))
		{
			GameCanvas.instance.showText("此技能不能在战斗中使用", true);
			return;
		}
		// The skill's cost, from effectOf with argument 1, is checked against statValues[5] before
		// the cooldown.
		if (hero.statValues[5] < Skill.effectOf(hero, (short) skill.skillId, skill.level, (byte) 1))
		{
			GameCanvas.instance.showText("精元不够", true);
			return;
		}
		if (skill.cooldownLeft > 0)
		{
			GameCanvas.instance.showText("技能冷却中", true);
			return;
		}
		hero.battleCommand = 1;
		hero.battleSkillIndex = battle.skillCursor;
		// A body type of 1 takes one target: the first alive enemy or the acting hero; any other
		// body type takes every alive enemy or every hero.
		boolean single = Skill.bodyTypes[index] == 1;
		if (type == 1)
		{
			byte[] alive = battle.aliveEnemyTargets();
			hero.stepDirs = single ? new byte[] { alive[0] } : alive;
		}
		else
		{
			hero.stepDirs = single ? new byte[] { battle.actorIndex } : heroIds(battle);
		}
		battle.displayMode = 3;
	}

	/**
	 * Back from the result page: the result goes to 战斗结果 (1 won, 2 lost), a beaten map enemy
	 * leaves, an ordinary defeat returns to the revive point, and a script battle goes on.
	 */
	private void endBattle()
	{
		boolean won = battleScene.mode == 4;
		boolean special = battleScene.specialBattle;
		// The battle is released before the script reads battleResult, so the script does not see
		// the old battle.
		battleScene.release();
		battleScene = null;
		tradeView = null;
		questManager.battleResult = (byte) (won ? 1 : 2);
		boolean story = questManager.storyMode;
		questManager.storyMode = false;
		questManager.forceDefeat = false;
		// A map enemy that was beaten leaves the layers; after a loss it stays on the map.
		if (battleGroup != null)
		{
			if (won)
			{
				sceneLayers.removeObject(battleGroup);
				sceneLayers.sortLayers();
				sceneLayers.trimArrays();
			}
			battleGroup = null;
		}
		if (!won)
		{
			// Every team member gets statValues[3] and statValues[5] set to their maximum from
			// totalMaxHpA and totalMaxMpA, and the role states are synced.
			for (int i = 0; i < GameData.team.length; i++)
			{
				GameData.team[i].statValues[3] = GameData.team[i].totalMaxHpA();
				GameData.team[i].statValues[5] = GameData.team[i].totalMaxMpA();
			}
			GameData.syncRoleStates(GameData.team);
		}
		sceneSubState = 0;
		paused = false;
		// Only an ordinary loss outside a story, with a revive scene set, sends the party to
		// liveBackScene.
		if (!won && !special && !story && GameData.liveBackScene > 0)
		{
			changeScene(GameData.liveBackScene, GameData.liveBackPos);
			return;
		}
		if (special)
		{
			questManager.advanceScript(0);
		}
	}

	/** Script battle: the tokens from position on are the enemy ids. */
	public final void showDialogLines(String[] command, int position)
	{
		// Each token from position onward adds one enemy id; with no tokens the ids stay null, and
		// the battle becomes an encounter rather than a script battle.
		short[] enemyIds = null;
		for (int i = position; i < command.length; i++)
		{
			enemyIds = ResourceUtil.appendShort(enemyIds, ResourceUtil.parseShort(command[i]));
		}
		startBattle(enemyIds);
	}

	/** Battle with the map enemy in battleGroup, or with the enemies of encounter area areaIndex. */
	public final void startEncounter()
	{
		startBattle(null);
	}

	private void startBattle(short[] enemyIds)
	{
		// A second request while a battle exists is ignored.
		if (battleScene != null)
		{
			return;
		}
		battleScene = new BattleController();
		battleScene.heroes = GameData.getActiveTeam();
		battleScene.enemyIds = enemyIds;
		battleScene.specialBattle = enemyIds != null;
		resetScene();
		// The track is cleared so the map music starts again when the party returns.
		playingTrack = -1;
		transition.setEffectType(Math.abs(GameCanvas.random.nextInt()) % TransitionEffect.EFFECT_TOTAL);
		transition.startReverse();
	}

	/** Called when a wipe has covered the screen: the battle or the next scene loads. */
	public final void onTransitionEnd()
	{
		// The first covering wipe after startBattle loads the battle and then uncovers it; any
		// other covering wipe loads the scene queued by changeScene.
		if (battleScene != null && sceneSubState != 2)
		{
			sceneSubState = 2;
			battleScene.startLoading();
			transition.start();
		}
		else
		{
			startLoading();
		}
	}

	/** Leaves for scene code through its entrance (1-based). */
	public final void changeScene(short code, byte entrance)
	{
		pendingScene = code;
		pendingEntrance = entrance;
		// A change that a chapter screen requested loads at once and does not advance the script;
		// one from a script advances it once the new scene is in.
		pendingAdvance = !sceneChanged;
		frozen = true;
		pathWalking = false;
		// The party's frames are reset so it stands still while the scene loads.
		for (int i = 0; i < GameData.team.length; i++)
		{
			GameData.team[i].setFrame(0);
		}
		if (sceneChanged)
		{
			sceneChanged = false;
			startLoading();
		}
		else
		{
			transition.setEffectType(Math.abs(GameCanvas.random.nextInt()) % TransitionEffect.EFFECT_TOTAL);
			transition.startReverse();
		}
	}

	/**
	 * A chapter screen hands over with {2, state}: state 2 goes back to the map (and on with the
	 * script of 游戏结局), any other state ends the game at the title.
	 */
	public final void changeState(byte state)
	{
		chapterScene = null;
		sceneState = state;
		if (state == 2)
		{
			if (menuChoice == 1)
			{
				questManager.advanceScript(0);
			}
			menuChoice = 0;
		}
		else
		{
			RenreLixMidlet.instance2.startGame();
		}
	}

	public final void enterChapter(byte chapter)
	{
		playingTrack = -1;
		chapterScene = new ChapterScene();
		// If the chapter fails to load, the script advances at once instead of waiting for a
		// screen that never opened.
		if (!chapterScene.loadChapter(CHAPTER_FILE, chapter))
		{
			chapterScene = null;
			questManager.advanceScript(0);
		}
	}

	/** The ending chapter chosen by 游戏结局. */
	public final void loadStory()
	{
		playingTrack = -1;
		chapterScene = new ChapterScene();
		// If loading fails, no screen opens and the script does not advance here.
		if (!chapterScene.loadChapter(CHAPTER_FILE, chapterIndex))
		{
			chapterScene = null;
		}
	}

	/** Stops the party before a sub-screen opens. */
	public final void resetScene()
	{
		paused = true;
		pathWalking = false;
		hasTarget = false;
		hasNpc = false;
		for (int i = 0; i < GameData.team.length; i++)
		{
			GameData.team[i].setFrame(0);
		}
		// Held keys are cleared so a key held on the sub-screen does not walk once the map
		// resumes.
		GameCanvas.instance.pressedKeys = null;
	}

	/** Back to the map after a sub-screen has closed. */
	public final void resumeScene()
	{
		sceneSubState = 0;
		paused = false;
		// A menu that cleared sceneReady has the party placed again at the leader's own position
		// and facing, which reloads its sprite.
		if (!sceneReady)
		{
			Combatant leader = GameData.team[0];
			refreshSprites(leader.posX, leader.posY, leader.facing);
			sceneReady = true;
		}
	}

	/** The party may have changed: stats, followers and who is shown. */
	public final void refreshRoles()
	{
		GameData.syncRoleStates(GameData.team);
		for (int i = 1; i < GameData.team.length; i++)
		{
			// Followers show only when they are marked visible and the party is not flying.
			GameData.team[i].visible = GameData.team[i].visible2 && !flying;
		}
		GameData.refreshTeamFollowers();
	}

	public final void openShop(String kind, int shopId, String name)
	{
		resetScene();
		tradeView = new ShopPanel();
		// Three kinds of shop are named; any other kind gets shop type 4.
		if (kind.equals("买道具"))
		{
			tradeView.shopType = 1;
		}
		else if (kind.equals("卖道具"))
		{
			tradeView.shopType = 2;
		}
		else if (kind.equals("买装备"))
		{
			tradeView.shopType = 3;
		}
		else
		{
			tradeView.shopType = 4;
		}
		tradeView.itemId = (byte) shopId;
		tradeView.open();
		sceneSubState = 3;
	}

	/** materialKind is the mat.txt type the enhancement takes: 2 ore, 4 fur, 5 gem. */
	public final void openUpgrade(String kind, int materialKind)
	{
		resetScene();
		upgradeView = new EnhanceMenu();
		// The material kind sets both the kind and the filter of the menu.
		upgradeView.kind = (byte) materialKind;
		upgradeView.kindFilter = (byte) materialKind;
		upgradeView.enter();
		sceneSubState = 4;
	}

	public final void showDialog(String[] command, int position)
	{
		if (dialogSystem == null)
		{
			dialogSystem = new MessageBox();
		}
		// The messages are the command tokens from position onward, one per page.
		String[] messages = new String[command.length - position];
		System.arraycopy(command, position, messages, 0, messages.length);
		dialogSystem.messages = messages;
		dialogSystem.messageIndex = 0;
		dialogSystem.loadMessage();
		dialogSystem.active = true;
		dialogActive = true;
		faceNpc();
	}

	/** The last page or the chosen option is confirmed: the dialogue closes. */
	public final void selectNext()
	{
		dialogActive = false;
		dialogSystem.reset();
	}

	/** The NPC of the running event turns to the leader and stays until the script ends. */
	public final void faceNpc()
	{
		EntryData event = questManager.currentEvent;
		Combatant npc = event != null ? event.owner : null;
		if (npc != null && !GameData.isInTeam(npc))
		{
			int dx = GameData.team[0].posX - npc.posX;
			int dy = GameData.team[0].posY - npc.posY;
			// The original facing is saved only the first time, so a second dialogue before the
			// script ends keeps it.
			if (npc.savedFacing < 0)
			{
				npc.savedFacing = npc.facing;
			}
			// The NPC turns toward the leader along the longer axis, with ties going sideways:
			// with the leader 50 px above and straight over it, dy is -50, so it takes facing 1.
			npc.setFacing(Math.abs(dy) > Math.abs(dx) ? (dy < 0 ? 1 : 0) : (dx < 0 ? 2 : 3));
			npc.paused = true;
		}
	}

	/** 清除人物: the role breaks up in a wave, then leaves the scene. */
	public final void startInteraction(int roleId)
	{
		Combatant role = findRole(roleId);
		if (role == null)
		{
			// A role that is missing advances the script at once, so the script does not wait on a
			// wave that never starts.
			questManager.advanceScript(0);
			return;
		}
		waveRole = role;
		waveEffect = new WaveEffect(role);
		role.visible = false;
	}

	/** 复活: a dead role of the scene stands again. */
	public final void addTask(int roleId)
	{
		Combatant role = findRole(roleId);
		if (role != null)
		{
			role.dead = false;
			role.visible = true;
			role.setFrame(0);
		}
		// The script advances whether or not the role was found.
		questManager.advanceScript(0);
	}

	/** The task's NPC (task.txt info column 1) shows the marker while the task can be turned in. */
	public final void onTaskUpdated(int taskId)
	{
		short index = Quest.indexOfTask(taskId);
		if (index >= 0 && Quest.taskInfo[index] != null && Quest.taskInfo[index].length >= 2)
		{
			Combatant npc = findRole(Quest.taskInfo[index][1]);
			if (npc != null)
			{
				// The marker is loaded new when the task can be turned in, and removed when it
				// cannot.
				npc.halo = Quest.isReadyToTurnIn(taskId) ? HudRenderer.loadSprite(null, HALO_FILE) : null;
			}
		}
	}

	public final Combatant findRole(int roleId)
	{
		if (sceneLayers == null)
		{
			return null;
		}
		// Objects are searched before overlays; a role's id is its frame field.
		Combatant role = findRole(sceneLayers.objects, roleId);
		return role != null ? role : findRole(sceneLayers.overlays, roleId);
	}

	private static Combatant findRole(Layer[] layers, int roleId)
	{
		for (int i = 0; layers != null && i < layers.length; i++)
		{
			if (layers[i] != null && layers[i].kind == 1 && layers[i].frame == roleId)
			{
				return (Combatant) layers[i];
			}
		}
		return null;
	}

	static Combatant findPartyRole(int roleId)
	{
		for (int i = 0; GameData.team != null && i < GameData.team.length; i++)
		{
			if (GameData.team[i].frame == roleId)
			{
				return GameData.team[i];
			}
		}
		return null;
	}

	static Combatant findPlayerRole()
	{
		return GameData.team[0];
	}

	/**
	 * Puts the party on the map at x, y: the leader walks with its role.txt sprite, or flies with
	 * the changeBody sprite of its smallBody; followers are hidden while it flies.
	 */
	static void refreshSprites(int x, int y, int facing)
	{
		Combatant leader = GameData.team[0];
		String file = null;
		// A flying leader uses column 1 of the bodyChanges row for its smallBody; a walking leader
		// uses its role file. A file not ending in .av leaves the current sprite as it is.
		if (flying)
		{
			byte index = GameData.findBodyChangeIndex(ResourceUtil.parseInt(leader.smallBody));
			if (index >= 0 && GameData.bodyChanges[index].length > 1)
			{
				file = GameData.bodyChanges[index][1];
			}
		}
		else
		{
			short index = GameData.findRoleIndex(leader.frame);
			if (index >= 0)
			{
				file = GameData.roleFiles[index];
			}
		}
		if (file != null && file.toLowerCase().endsWith(".av"))
		{
			Cloud body = new Cloud();
			// A bare file name loads from /role/ with pictures in /role/pics; a path such as
			// /a/b/x.av takes its pictures from /a/b/pics.
			if (file.indexOf('/') < 0)
			{
				body.loadSheet("/role/" + file, "/role/pics");
			}
			else
			{
				body.loadSheet(file, file.substring(0, file.lastIndexOf('/') + 1) + "pics");
			}
			leader.video = body;
			leader.initBounds();
		}
		leader.setPosition(x, y);
		leader.setFacing(facing);
		leader.visible = true;
		leader.buildTrail();
		for (int i = 1; i < GameData.team.length; i++)
		{
			GameData.team[i].visible = GameData.team[i].visible2 && !flying;
		}
		GameData.refreshTeamFollowers();
		// Static, so it works through the map scene that GameCanvas holds; any party member in
		// neither list is added, and the team is handed to setExtras.
		MapScene scene = GameCanvas.instance.menuView;
		if (scene != null && scene.sceneLayers != null)
		{
			for (int i = 0; i < GameData.team.length; i++)
			{
				if (findRole(scene.sceneLayers.objects, GameData.team[i].frame) == null && findRole(scene.sceneLayers.overlays, GameData.team[i].frame) == null)
				{
					scene.sceneLayers.addObject(GameData.team[i]);
				}
			}
			scene.sceneLayers.setExtras(GameData.team);
		}
	}

	/** Landing is allowed where the leader's box hits nothing. */
	static boolean canLand()
	{
		// Tests the leader's box at its current place.
		return !GameData.team[0].hitsObstacle(GameData.team[0].getFrame(1));
	}

	/** Flight needs a scene of kind 1 (scene.txt column 2). */
	static boolean sceneAllowsFlight()
	{
		short index = GameData.findSceneCodeIndex(GameCanvas.instance.menuView.mapId);
		return index >= 0 && GameData.sceneKinds[index] == 1;
	}

	/**
	 * A w x h thumbnail of the scene sceneCode around the leader, read from the scene's map file so
	 * it works while a sub-screen is open.
	 */
	public final int[] captureMapPixels(int w, int h, int sceneCode)
	{
		short index = GameData.findSceneCodeIndex(sceneCode);
		TileMap2 map = new TileMap2();
		if (index < 0 || !map.loadFile(MAP_DIR + GameData.sceneMapFiles[index]))
		{
			return null;
		}
		map.load(MAP_PICTURES);
		// Unlike the camera, a map smaller than the screen is drawn from 0 and not centred.
		int viewX = map.getWidth() <= width ? 0 : Math.max(0, Math.min(GameData.team[0].posX - width / 2, map.getWidth() - width));
		int viewY = map.getHeight() <= height ? 0 : Math.max(0, Math.min(GameData.team[0].posY - height / 2, map.getHeight() - height));
		Bitmap2 view = Bitmap2.createBlank(width, height);
		Graphics g = view.getGraphics();
		map.setViewport(viewX, viewY, width, height);
		map.drawLower(g, 0, 0);
		map.drawUpper(g, 0, 0);
		int[] pixels = new int[width * height];
		view.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] thumbnail = new int[w * h];
		// Nearest-pixel sampling: on a 240 x 320 screen, a 60 x 80 thumbnail takes the screen
		// pixel at (4x, 4y) for each of its pixels.
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				thumbnail[y * w + x] = pixels[(y * height / h) * width + x * width / w];
			}
		}
		return thumbnail;
	}

	/** Forgets the particles, so the next drawEffect starts a fresh set. */
	static void releaseParticles()
	{
		particles = null;
	}

	/**
	 * count particles inside x, y, w, h: type 0 twinkles in place (the artifact shine), type 1
	 * falls as slanted streaks speed px a frame faster than a base of 4 (rain).
	 */
	static void drawEffect(Graphics g, int x, int y, int w, int h, int count, int type, int speed)
	{
		// The set is rebuilt when there is none or when the type or count changes; each particle
		// has three values, x, y and a phase from 0 to 15.
		if (particles == null || particleType != type || particles.length != count * 3)
		{
			particleType = (byte) type;
			particles = new short[count * 3];
			for (int i = 0; i < particles.length; i += 3)
			{
				particles[i] = (short) Math.abs(GameCanvas.random.nextInt() % w);
				particles[i + 1] = (short) Math.abs(GameCanvas.random.nextInt() % h);
				particles[i + 2] = (short) Math.abs(GameCanvas.random.nextInt() % 16);
			}
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// Drawing is clipped to the effect box, and the caller's clip is restored at the end.
		g.setClip(x, y, w, h);
		for (int i = 0; i < particles.length; i += 3)
		{
			int px = x + particles[i];
			int py = y + particles[i + 1];
			if (type == 1)
			{
				g.setColor(0xC8D2DC);
				// A streak is drawn 2 px left and 8 px down, then moves 1 px left and 4 + speed px
				// down, so 6 px a frame at speed 2. Once it falls below the box or leaves its left
				// edge, it starts again at the top at a random x.
				g.drawLine(px, py, px - 2, py + 8);
				particles[i] -= 1;
				particles[i + 1] += 4 + speed;
				if (particles[i + 1] > h || particles[i] < 0)
				{
					particles[i] = (short) Math.abs(GameCanvas.random.nextInt() % w);
					particles[i + 1] = 0;
				}
			}
			else
			{
				int phase = particles[i + 2];
				// The cross grows and shrinks with the phase: phases 0 to 7 give sizes 0 to 3, and
				// phases 8 to 15 give 3 back down to 0.
				int size = (phase < 8 ? phase : 15 - phase) / 2;
				g.setColor(0xFFFFFF);
				g.drawLine(px - size, py, px + size, py);
				g.drawLine(px, py - size, px, py + size);
				particles[i + 2] = (short) ((phase + 1 + speed) % 16);
				// A phase that wraps past 15 ends the cycle, and the particle moves to a new
				// random place.
				if (particles[i + 2] < phase)
				{
					particles[i] = (short) Math.abs(GameCanvas.random.nextInt() % w);
					particles[i + 1] = (short) Math.abs(GameCanvas.random.nextInt() % h);
				}
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
