/*
 * Platform entry point: it builds the canvas, loads packed resources, configuration, save slots
 * and SMS settings, and then drives GameCanvas.state between the start screen, menu, main-menu
 * loading and map loading. It owns the single static MidiPlayer: playMusic replaces the track and
 * stopMusic drops it. render pauses the game and stops music, and update shows the canvas again
 * and moves it to state 7.
 */
package com.renrelix.game;

import app.context.Platform;
import app.ui.overlay.GameCanvas2;

public class RenreLixMidlet extends Platform{
	public static RenreLixMidlet instance2;
	public static GameCanvas2 display;
	GameCanvas game;boolean mapReady,gameStarted;byte phase;
	/** Set with pendingSlot before the map loads: MapScene.loadResources reads that save slot. */
	boolean loadRequested;byte pendingSlot;
	public static MidiPlayer musicPlayer;
	static String currentMusic;
	static int currentLoops=-1;
	static boolean paused=false;
	/** Play time is counted from lastInputTime: set when play starts, moved on by each save. */
	long lastInputTime,nowMillis;

	public RenreLixMidlet(){
		instance2=this;
        display = GameCanvas2.create(this);
        game = new GameCanvas();
		PackedResources.loadIndex("/00");
		GameSettings.loadConfig();
		GameData.initSaveSlots(GameSettings.rmsCount);
		HudRenderer.drawEnabled=1;
		SmsConfig.loadConfig();
		String cid = getAppProperty("cid");
		String sid = getAppProperty("sid");
		// cid is used only when it is exactly two characters long. Without sid, loadSubChannels
		// supplies the sub-channels.
		if (cid != null && cid.length() == 2) SmsConfig.channelId = cid;
		if (sid != null) SmsConfig.subChannels = sid;
		else SmsConfig.loadSubChannels();
		String copyRight=instance2.getAppProperty("needCopyRight");
		// needCopyRight changes only when the property exists: "1" sets it true, and any other
		// value sets it false.
		if(copyRight!=null) if(copyRight.equals("1")) GameSettings.needCopyRight=true;else GameSettings.needCopyRight=false;
		// Each positive configured dimension overrides the canvas size. The setting is then
		// cleared.
		if(GameSettings.screenSize!=null){
			if (GameSettings.screenSize[0] > 0) game.screenWidth = GameSettings.screenSize[0];
			if (GameSettings.screenSize[1] > 0) game.screenHeight = GameSettings.screenSize[1];
			GameSettings.screenSize = null;
		}
		// The first state is chosen before the canvas is shown.
		showStartScreen();
		game.runPendingTask();
        display.setCurrent(game);
	}
	/**
	 * The track is started and plays on. The volume is also stored as a byte in
	 * GameSettings.maxProgress.
	 */
	public final void playMusic(String name,int loops, int volume){
		// Nothing happens when music is off or the name is null or empty. The bare name is stored,
		// while the player is given the /music/ path.
		if (GameSettings.playMusic&&name!=null&&!name.equals("")) {
			currentMusic=name;
			name = "/music/" + name;
			if (musicPlayer == null) musicPlayer = new MidiPlayer();
			else {
				musicPlayer.resume();
				musicPlayer.close();
			}
			musicPlayer.play(name);
			// The loop count and volume are applied after play, so they override the player's own
			// looping setting.
			musicPlayer.setLoopCount(loops);
			musicPlayer.setVolume(volume);

			currentLoops = loops;
			GameSettings.maxProgress = (byte) volume;
		}

	}
	/**
	 * Stops the game loop and waits 200 ms before exiting.
	 */
	protected final void shutdown(boolean unconditional){
		// close all the resources
		if(game!=null){
			game.stopLoop();
			try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}
		}
		this.exit();

	}
    @Override
    public final void update(){
        if(game!=null) {
			display.setCurrent(game);
			// Only after render has set paused does update switch to state 7. pressedKeys and
			// paused2 are reset on every call.
			if (paused) {
				paused=false;
				GameCanvas.state = 7;
			}
			GameCanvas.instance.pressedKeys=null;
			game.paused2=false;
		}
    }
	@Override
	public final void render(){
        if(game!=null){
			if (!paused) {
				paused=true;
				// State 7 is never stored as previousState, and the !paused guard keeps a second
				// render from overwriting it.
				if(GameCanvas.state!=7)GameCanvas.previousState = GameCanvas.state;
				stopMusic();
			}
			game.paused2=true;
        }
	}
	public final void enterMenu() {
		GameCanvas.state = 1;
	}
	public final void showStartScreen(){
		// With no logo and no logo texts, the start screen is skipped: allowMusic chooses the menu
		// (state 1) or starts the game directly.
		if(SmsConfig.logo==null&&GameSettings.logoTexts==null){
			if(GameSettings.allowMusic)	enterMenu();
			else startGame();
		}
		else{
			game.pageSet = new Ticker();
			GameCanvas.state = 2;
		}

	}
	public final void startGame(){
		// State 0 is held while the scene is replaced, then state 3 is set once MainMenu loading
		// has begun.
		GameCanvas.state = 0;
		game.menuView = null;
		game.pageSet = null;
		if(GameSettings.useDirectLoad)ResourceCache.clear();
		if(GameSettings.moreSleep){
			try{
				System.gc();
				Thread.sleep(200);
			}catch (InterruptedException e){
				e.printStackTrace();
			}
		}

		game.sceneView = new MainMenu();
		game.sceneView.startLoading();

		GameCanvas.state = 3;
		}
	/**
	 * Unlike loadSavedGame, this also calls loadRecordInfos and sets mapReady before loading
	 * starts.
	 */
	public final void startMap(){
		game.sceneView = null;
		GameCanvas.state = 0;
		stopMusic();
		if(GameSettings.useDirectLoad)ResourceCache.clear();
			GameData.loadRecordInfos();
			if(GameCanvas.instance.menuView == null){
				try{Thread.sleep(200);} catch (InterruptedException e){e.printStackTrace();}
				GameCanvas.instance.menuView = new MapScene();
				GameData.loadRoleData();
			}
			mapReady = true;
			game.menuView.startLoading();
			GameCanvas.state = 5;
	}
    public final void loadSavedGame(){
		GameCanvas.state = 0;
		stopMusic();
		game.sceneView = null;
		if(GameSettings.useDirectLoad)ResourceCache.clear();
	    if(GameCanvas.instance.menuView == null){
	      try{
	        Thread.sleep(200);} catch (InterruptedException e){e.printStackTrace();}
	        GameCanvas.instance.menuView = new MapScene();
	        GameData.loadRoleData();
	    }
	    game.menuView.startLoading();
		GameCanvas.state = 5;
    }
   	public final void stopMusic(){
		if(musicPlayer!=null){musicPlayer.resume();musicPlayer.close();musicPlayer=null;}
	}
	/**
	 * 游戏暂停
	 */
	public final void pauseGame(){
		// The 2 s wait after stopping the loop blocks the calling thread.
		if (game!=null) {game.stopLoop();try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}}
	}

}
