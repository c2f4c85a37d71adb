/*
 * Drives the game's front end: the loading pass, the skippable intro movie, the main menu, and the
 * sub-screens for loading a save, help, about text, volume, a download list and the scrolling
 * story before play. The host calls startLoading and then loadResources, which fills the menu's
 * resources and sets the first visible state. After that, the host's frame loop calls render and
 * its key handler calls handleKey. Both switch on the shared state byte, so a key press changes
 * what the next render draws. The static bar arrays and background image are shared by the static
 * volume drawer and the instance key handling.
 */
package com.renrelix.game;

import java.util.Vector;
import app.ui.overlay.Graphics;
import app.ui.overlay.Bitmap2;
import app.ui.context.StateChangeException;
import storage.RecordStore;
import storage.RecordStoreException;
import storage.RecordStoreFullException;
import storage.RecordStoreNotFoundException;

public class MainMenu {
	
	/**
	 * Builds the menu labels in display order. The optional SmsConfig.addMenu entry is appended
	 * last, and render relies on that when it checks whether the last index is selected.
	 */
	public MainMenu() {
		Vector v=new Vector();
        v.addElement("入红尘");
		v.addElement("忆往昔");
		v.addElement("问苍天");
		// The sound entry is left out entirely when music is disabled, so indexes shift; handleKey
		// therefore matches labels by text, not by position.
		if(GameSettings.allowMusic){
			v.addElement("丝竹音");
		}
		v.addElement("逍遥游");
		v.addElement("道缘尽");
		if(SmsConfig.addMenu!=null && !SmsConfig.addMenu.equals("")){
			v.addElement(SmsConfig.addMenu);
		}
		this.menuItems = new String[v.size()];
		for(int i=0;i<this.menuItems.length;i++){
			this.menuItems[i] = v.elementAt(i).toString();
		}
		cloudLayer = new CloudLayer();
		cloudLayer.start((byte) 1);
	}
	/**
	 * Draws the volume screen: a 20 by 15 grid of 5x2 dashes on a 7-pixel pitch forming a 140x60
	 * box, animated bars over it, and the numeric label with two arrow tiles. One bar is kept per
	 * 5 volume units, so volume 50 gives 10 bars.
	 */
	public static void drawVolume(Graphics g, int volume) {
		int y;
		// With music off, the shown and stored volume are forced to 0, which also empties the
		// bars.
		if (!GameSettings.playMusic) {
			GameSettings.maxProgress = 0;
			volume = 0;
		}
		g.setColor(0xd4b8af);
		int startX = (GameCanvas.instance.screenWidth - 140) / 2;
		int startY = (GameCanvas.instance.screenHeight - 60) / 2 - 10;
		for (y = 0; y < 15; y++) {
			for (int x = 0; x < 20; x++) {
				g.fillRect(startX + x * 7, startY + (4 * y), 5, 2);
			}
		}
		// Resizes the bar arrays to volume/5 entries. When they are too short, only the difference
		// is appended (8 bars and volume 50 gives 2 new bars), each starting at 0 with a random
		// target of 0 to 59.
		y = volume/5;
		if ((MainMenu.barLevels != null) && (MainMenu.barTargets != null)) {
			if ((y >= MainMenu.barLevels.length) || (y >= MainMenu.barTargets.length)) {
				if (MainMenu.barTargets != null)
					y -= MainMenu.barTargets.length;
				for (int a = 0; a < y; a++) {
					MainMenu.barLevels = ResourceUtil.appendShort(MainMenu.barLevels, 0);
					MainMenu.barTargets = ResourceUtil.appendShort(MainMenu.barTargets, Math.abs(GameCanvas.random.nextInt()) % 60);
				}
			} else if (y == 0) {
				MainMenu.barLevels = (short[]) null;
				MainMenu.barTargets = (short[]) null;
			} else {
				short[] j = new short[y];
				System.arraycopy(MainMenu.barLevels, 0, j, 0, y - 1);
				MainMenu.barLevels = j;
				j = new short[y];
				System.arraycopy(MainMenu.barTargets, 0, j, 0, y - 1);
				MainMenu.barTargets = j;
			}
		} else {
			for (int k = 0; k < y; k++) {
				MainMenu.barLevels = ResourceUtil.appendShort(MainMenu.barLevels, 0);
				MainMenu.barTargets = ResourceUtil.appendShort(MainMenu.barTargets, Math.abs(GameCanvas.random.nextInt()) % 60);
			}
		}
		// Each bar rises 4 per frame toward its target but falls only 1, and picks a new random
		// target once it reaches the old one. This gives a fast-attack, slow-decay meter.
		for (int i = 0; (MainMenu.barLevels != null) && (MainMenu.barTargets != null) && (i < MainMenu.barLevels.length)
				&& (i < MainMenu.barTargets.length); i++) {
			if (MainMenu.barLevels[i] < MainMenu.barTargets[i]) {
				MainMenu.barLevels[i] = (short) (MainMenu.barLevels[i] + 4);
				if (MainMenu.barLevels[i] >= MainMenu.barTargets[i]) {
					MainMenu.barLevels[i] = MainMenu.barTargets[i];
					MainMenu.barTargets[i] = (short) (Math.abs(GameCanvas.random.nextInt()) % 60);
				}
			} else {
				MainMenu.barLevels[i] = (short) (MainMenu.barLevels[i] - 1);
				if (MainMenu.barLevels[i] <= MainMenu.barTargets[i]) {
					MainMenu.barLevels[i] = MainMenu.barTargets[i];
					MainMenu.barTargets[i] = (short) (Math.abs(GameCanvas.random.nextInt()) % 60);
				}
			}
			// Bars grow upward from 2 pixels above the bottom of the 60-pixel box, so a level of
			// 30 starts its rectangle at startY + 28.
			int l = ((startY + 60) - 2) - MainMenu.barLevels[i];
			g.setColor(0x476bcf);
			g.fillRect(startX + i * 7, l, 5, MainMenu.barLevels[i]);
		}
		g.setColor(0);
		String volumeLabel = "音量：" + volume;
		int textY = startY + 60 + 10;
		g.drawString(volumeLabel, GameCanvas.instance.screenWidth / 2, textY, 17);
		int labelWidth = ResourceUtil.font.measureText(volumeLabel);
		// The tile image is loaded lazily on the first frame it is missing and drawn from the next
		// frame on. The two halves of its width are drawn left and right of the label and pushed
		// outward by blinkPhase.
		if (MainMenu.backgroundImage != null) {
			ResourceUtil.drawTile(g, MainMenu.backgroundImage, MainMenu.backgroundImage.getWidth() / 2,
					MainMenu.backgroundImage.getHeight(), 0, GameCanvas.instance.screenWidth / 2 - labelWidth / 2 - 10-GameCanvas.instance.blinkPhase,
					textY, 24, 0);
			ResourceUtil.drawTile(g, MainMenu.backgroundImage, MainMenu.backgroundImage.getWidth() / 2,
					MainMenu.backgroundImage.getHeight(), 1, GameCanvas.instance.screenWidth / 2 + labelWidth / 2 + 10+GameCanvas.instance.blinkPhase, textY, 20, 0);
		} else {
			MainMenu.backgroundImage = ResourceCache.loadImage("/sys/s_a4.png",1);
		}
	}
/**
 * Pauses the game, drops the menu view and opens the given URL if there is one. The application is
 * then shut down whether or not the URL opened.
 */
private static void openLink(String url){
	RenreLixMidlet.instance2.pauseGame();
	RenreLixMidlet.instance2.game.menuView=null;
	if(url!=null)
		try {
			RenreLixMidlet.instance2.openUrl(url);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	try{
		RenreLixMidlet.instance2.shutdown(true);
	} catch (StateChangeException e) {
		e.printStackTrace();
	}
}
	/**
	 * Key 2 lowers and key 5 raises the volume in steps of 5, clamped to 0 to 100; other keys are
	 * ignored. Reaching 0 stops the music and marks it off. Raising from 0 restarts the start
	 * track stored in GameData.pendingText, instead of only setting the player volume.
	 */
	public static void adjustVolume(int keyCode) {
		if (keyCode == 2) {
			GameSettings.maxProgress -= 5;
			if (GameSettings.maxProgress < 0) {
				GameSettings.maxProgress = 0;
			}

			if (GameSettings.maxProgress == 0) {
				GameSettings.playMusic = false;

				RenreLixMidlet.instance2.stopMusic();
			} else {
				if (RenreLixMidlet.musicPlayer != null) {
					RenreLixMidlet.musicPlayer.setVolume(GameSettings.maxProgress);
				}
			}
		} else if (keyCode == 5) {
			GameSettings.maxProgress += 5;
			if (GameSettings.maxProgress > 100) {
				GameSettings.maxProgress = 100;
			}
			if (GameSettings.maxProgress > 0) {
				if (!GameSettings.playMusic) {
					GameSettings.playMusic = true;
					RenreLixMidlet.instance2.playMusic(GameData.pendingText, -1, GameSettings.maxProgress);
				} else if (RenreLixMidlet.musicPlayer != null) {
					RenreLixMidlet.musicPlayer.setVolume(GameSettings.maxProgress);
				}
			}
		}
	}

	/**
	 * Reads the help and about sections from the text resource once. It reloads only while either
	 * one is still null, and a configured SmsConfig.aboutUs replaces the file's about section.
	 */
	private void loadAboutText() {
		if ((this.helpText == null) || (this.aboutText == null)) {
			String text = ResourceUtil.loadTextAuto("/bin/about.txt");
			this.helpText = ResourceUtil.substringBetween(text, "help:", "helpEnd");
			if(SmsConfig.aboutUs!=null) this.aboutText = SmsConfig.aboutUs;
			else
			this.aboutText = ResourceUtil.substringBetween(text, "aboutUs:", "aboutUsEnd");
		}
	}

	/**
	 * Must run before loadResources, which writes progress into loadingScreen and then releases
	 * it.
	 */
	public final void startLoading() {
		this.loadingScreen = new LoadingScreen();
		this.state = 1;
		this.loadingScreen.startThread();
	}

	/**
	 * Only during the story scroll: holding key 6 or 8 speeds it to 10, otherwise it runs at 2.
	 * render calls this every frame, so the 1 set on entering the story is overridden at once.
	 */
	private void updateSpeed() {
		if (this.state == 7) {
			if (ResourceUtil.containsInt(GameCanvas.instance.pressedKeys, 6)
					|| ResourceUtil.containsInt(GameCanvas.instance.pressedKeys, 8)) {
				this.slideSpeed = 10;
			} else {
				this.slideSpeed = 2;
			}
		}
	}
	/**
	 * Dispatches a key by the current state. Each sub-screen returns to the menu on the right soft
	 * key and clears its cached view, so the view is rebuilt on the next visit.
	 */
	protected final void handleKey(int key) {
		if(state==STATE_MESSAGE){
			if ((key == KeyMap.softKeyLeftCode) || (key == 8)) {
				// The intro movie can only be skipped once it has been watched to the end
				boolean exists = false;
				// The movie counts as watched when a record store named GameData.movieStoreName
				// exists; render creates it when the movie reaches its last frame.
				String[] storeNames = RecordStore.listRecordStores();
				for (int i = 0; (storeNames != null) && (i < storeNames.length); i++) {
					if (storeNames[i].equals(GameData.movieStoreName)) {
						exists = true;
						break;
					}
				}
				if (!exists && !GameSettings.allowDebug) {
					return;
				}

				if (mainMovie != null) {
					mainMovie.setFrame(mainMovie.getFrameCount(mainMovie.getAnimation()) - 1);
				}
				if (mainMovie != null) {
					mainMovie.setAnimation(1);
				}
				state = STATE_MENU;
				mainMovie = null;
			}
		}else
		if (state == STATE_MENU) {
			if(key==KeyMap.softKeyLeftCode || key==8){
				// Starting play goes three ways. With platform support and story lines, the story
				// scroll begins from the bottom of the screen. With support but no story, the map
				// starts at once. Without support, the canvas is put into state 6.
				if (menuItems[selectedIndex].equals("入红尘")) {
					RenreLixMidlet.instance2.gameStarted = true;
					RenreLixMidlet.instance2.lastInputTime = System.currentTimeMillis();
					boolean aicegFlag = CollisionShape.isPlatformSupported();
					if ((aicegFlag) && (storyLines != null)) {
						this.slideSpeed = 1;
						this.slideTextX = 10;
						this.slideY = (short) GameCanvas.instance.screenHeight;
						// The scroll ends once the first line has moved up by the full text
						// height. For example, 20 lines at a line height of 16 give a limit of
						// -320.
						this.slideLimit = (short) (-(storyLines.length * ResourceUtil.font.getLineHeight()));
						this.state = STATE_STORY;
					} else {
						if (aicegFlag) {
							mainMovie = null;
							menuMovie = null;

							if (RenreLixMidlet.instance2.gameStarted) {
								RenreLixMidlet.instance2.startMap();
							}
						} else {
							GameCanvas.state=6;
						}
					}
				} else if (menuItems[selectedIndex].equals("忆往昔")) {
					boolean aicegFlag2 = CollisionShape.isPlatformSupported();
					if (aicegFlag2) {
						state = STATE_LOADGAME;
						GameData.loadRecordInfos();
					} else {
						GameCanvas.state = 6;
					}
				} else if (menuItems[selectedIndex].equals("问苍天")) {
					loadAboutText();
					state = STATE_HELP;
				} else if (menuItems[selectedIndex].equals("丝竹音")) {
					state = STATE_SOUNDSET;
				} else if (menuItems[selectedIndex].equals("逍遥游")) {
					loadAboutText();
					state = STATE_SUREINFO;
				} else if(menuItems[selectedIndex].equals("精品游戏推荐")){
					if(promoTitles!=null){
						// URLs are read from the application properties Tj1Url, Tj2Url and so on,
						// one per promo title and in the same order, so the list's selected index
						// picks the matching URL.
						urls = new String[promoTitles.length];
						for(int i=0;i<promoTitles.length;i++){
							urls[i] = RenreLixMidlet.instance2.getAppProperty("Tj"+(i+1)+"Url");
						}
						state = STATE_TJ;
					}
				}else
				if(menuItems[selectedIndex].equals(SmsConfig.addMenu)){
					if(SmsConfig.addMenu.equals("QQ游戏中心")){
						openLink( RenreLixMidlet.instance2.getAppProperty("QQGameUrl"));
					}else{
						openLink(SmsConfig.addMenuLink);
					}
				} else if (menuItems[selectedIndex].equals("道缘尽")) {
					 try {
						RenreLixMidlet.instance2.shutdown(true);
					} catch (StateChangeException e) {
						e.printStackTrace();
					}
				}
			}else			
			if(key==2 || key==1){
				// Up keys 2 and 1 wrap from the first entry to the last, and down keys 5 and 6
				// wrap back to 0. cursorX, three times the index, and the direction drive the
				// option movie's frame animation in render.
				if (selectedIndex > 0) {
					selectedIndex--;
				} else {
					selectedIndex = (byte) (menuItems.length - 1);
				}
				cursorDir = -1;
				cursorX = (short) (selectedIndex * 3);
			}else			
			if(key==5 || key==6){
				if (selectedIndex < menuItems.length - 1) {
					selectedIndex++;
				} else {
					selectedIndex = 0;
				}
				cursorDir = 1;
				cursorX = (short) (selectedIndex * 3);
			}
		}else
		if (state == STATE_TJ) {
			if((key == KeyMap.softKeyLeftCode) || (key == 8)){
				// textView is created by render in this state, and its selectedIndex is
				// bounds-checked against urls before opening a link.
				if(urls!=null && textView.selectedIndex<urls.length && textView.selectedIndex>=0){
					openLink(urls[textView.selectedIndex]);
				}
			}else
			if (key == KeyMap.softKeyRightCode) {
				state = STATE_MENU;
			} else if ((key == 1)) {
				if (promoTitles != null){
					if(textView.selectedIndex>0) textView.selectedIndex--;
					else textView.selectedIndex = (byte) (promoTitles.length-1);
				}
			} else if ((key == 6)) {
				if (promoTitles != null){
					if(textView.selectedIndex<promoTitles.length-1) textView.selectedIndex++;
					else textView.selectedIndex = 0;
				}
			}
		} else	if (state == STATE_LOADGAME) {
			if (key == KeyMap.softKeyRightCode) {
				state = STATE_MENU;
			} else if (key == 1) {
				if (archiveIndex > 0) {
					archiveIndex--;
				} else {
					archiveIndex = (byte) (GameData.saveSlotNames.length - 1);
				}
			} else if (key == 6) {
				if (archiveIndex < GameData.saveSlotNames.length - 1) {
					archiveIndex++;
				} else {
					archiveIndex = 0;
				}
			} else if ((key == 8) || (key == KeyMap.softKeyLeftCode)) {
				// Slots without record info only show a message. A filled slot drops both menu
				// movies and hands the slot index to the midlet's load.
				if (GameData.recordInfos[archiveIndex] == null) {
					GameCanvas.instance.showText("没有存档数据", true);
				} else {
					RenreLixMidlet.instance2.lastInputTime = System.currentTimeMillis();
					mainMovie = null;
					menuMovie = null;
					RenreLixMidlet.instance2.loadRequested = true;
					RenreLixMidlet.instance2.pendingSlot = archiveIndex;
					RenreLixMidlet.instance2.loadSavedGame();
				}
			}
		} else if (state == STATE_HELP) {
			if (key == KeyMap.softKeyRightCode) {
				state = STATE_MENU;
				textPanel = null;
			} else if ((key == 1)) {
				if (textPanel != null)
					textPanel.navigatePage(1);
			} else if ((key == 6)) {
				if (textPanel != null)
					textPanel.navigatePage(6);
			}
		} else if (state == STATE_SUREINFO) {
			if (key == KeyMap.softKeyRightCode) {
				state = STATE_MENU;
				aboutLines = (String[]) null;
			} else if ((key == 1)) {
				if (HudRenderer.pageIndex > 0)
					HudRenderer.pageIndex--;
			} else if ((key == 6)) {
				if (HudRenderer.pageIndex < HudRenderer.pageCount - 1)
					HudRenderer.pageIndex++;
			}
		} else if (state == STATE_SOUNDSET) {
			if (key == KeyMap.softKeyRightCode) {
				state = STATE_MENU;
				barLevels = (short[]) null;
				barTargets = (short[]) null;
			} else {
				adjustVolume(key);
			}
		} else	if (this.state == STATE_MUSTCLOSE) {
			this.mainMovie = null;
			this.menuMovie = null;

			if (RenreLixMidlet.instance2.gameStarted) {
				RenreLixMidlet.instance2.startMap();
			}
		}
	}

	/**
	 * Advances the per-state animation first, then clears the screen and draws the current state,
	 * so a state change made during the advance is already drawn this frame.
	 */
	public final void render(Graphics g) {
		this.updateSpeed();
		int elapsedTime;
		if (this.state == STATE_MESSAGE) {
			if (this.mainMovie != null) {
				// The intro movie advances one frame every third canvas frame. At its last frame
				// it switches to its final animation and creates the record store that later
				// allows skipping. It then hands over to the menu; the store-not-found case is
				// deliberately silent.
				if (this.mainMovie.getFrame() < this.mainMovie.getFrameCount(this.mainMovie.getAnimation()) - 1) {
					elapsedTime = GameCanvas.instance.frameCounter;
					if (elapsedTime % 3 == 0)
						this.mainMovie.nextFrame(true);
				} else {
					this.mainMovie.setAnimation(this.mainMovie.getAnimationCount() - 1);
					this.mainMovie.setFrame(0);
					try {
						RecordStore rs = RecordStore.openRecordStore(GameData.movieStoreName, true);
						rs.closeRecordStore();
					} catch (RecordStoreFullException h1) {
						h1.printStackTrace();
					} catch (RecordStoreNotFoundException e2) {
					} catch (RecordStoreException f1) {
						f1.printStackTrace();
					}
					this.state = STATE_MENU;
					this.mainMovie = null;
				}
			}
		} else if (this.state == STATE_MENU) {

		} else if (this.state == STATE_STORY) {
			// At normal speed the story moves 6 pixels per frame, and 30 when sped up.
			this.slideY = (short) (this.slideY - this.slideSpeed * 3);
			if (this.slideY <= this.slideLimit) {
				this.mainMovie = null;
				this.state = STATE_MUSTCLOSE;
			}
		}
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
		// The panel-style sub-screens share one frame and draw the option movie at the top, sized
		// from its frame bounds. movieBounds[3] is reused below to place their content at twice
		// that height under topMargin.
		if ((this.state == STATE_SOUNDSET) || (this.state == STATE_LOADGAME) || (this.state == STATE_HELP)||(this.state == STATE_SUREINFO)) {
			MenuScreen.drawPanelFrame(g);
			if (this.optionMovie != null) {
				this.movieBounds = this.optionMovie.getFrameSizes();
				this.optionMovie.setPosition(GameCanvas.instance.screenWidth >> 1,
						MenuScreen.topMargin + this.movieBounds[3]);
				this.optionMovie.paint(g);
				this.optionMovie.moveFrame(this.cursorX, this.cursorDir);
			}
		}
		if (this.state == STATE_LOADING) {
			LoadingScreen screen = this.loadingScreen;
			if ((screen != null) && (screen.loaded)) {
				screen.drawLoading(g);
			}
		} else if (this.state == STATE_MESSAGE) {
			if (this.mainMovie != null)
				this.mainMovie.paint(g);
		} else if (this.state == STATE_MENU) {
			// The menu background movie advances on every other frame.
			if (this.menuMovie != null) {
				this.menuMovie.paint(g);
				elapsedTime = GameCanvas.instance.frameCounter;
				if (elapsedTime % 2 == 0)
					this.menuMovie.nextFrame(true);
			}
			short baseY = (short) (GameCanvas.instance.screenHeight - 48);
			// When the appended extra entry is selected, its label is drawn as halo text, because
			// the option movie animation covers only the built-in entries.
			if ((this.selectedIndex == this.menuItems.length - 1)&&SmsConfig.addMenu != null && !SmsConfig.addMenu.equals("")){
				ResourceUtil.drawHaloText(g, this.menuItems[this.selectedIndex], GameCanvas.instance.getAvailableWidth() / 2,
						ResourceUtil.fontHeight + baseY, 0xffff00, 0, 33);
			} else if (this.optionMovie != null) {
				this.optionMovie.setPosition(GameCanvas.instance.screenWidth >> 1, baseY);
				this.optionMovie.paint(g);
				this.optionMovie.moveFrame(this.cursorX, this.cursorDir);
			}
			// The clip is reset to the full screen before drawing the clouds, since the movie
			// painting above may have narrowed it.
			g.setClip(0, 0,GameCanvas.instance.screenWidth,GameCanvas.instance.screenHeight);
			this.cloudLayer.updateAndDraw(g);
		} else if (this.state == STATE_LOADGAME) {
			int boxX = MenuScreen.margin + 15;
			int boxY = MenuScreen.topMargin + (this.movieBounds != null ? this.movieBounds[3] << 1 : 0);
			int boxWidth = GameCanvas.instance.screenWidth - (boxX << 1);
			GameData.drawRecordList(g, this.archiveIndex, boxX, boxY, boxWidth);

			MenuScreen.drawBottomTiles(g);
		} else if (this.state == STATE_HELP) {
			int textX = MenuScreen.margin + 15;
			int textY = MenuScreen.topMargin + (this.movieBounds != null ? this.movieBounds[3] << 1 : 0);
			int textWidth = GameCanvas.instance.screenWidth - textX * 2;
			int textHeight = GameCanvas.instance.screenHeight - textY
					- (ResourceUtil.fontHeight << 1);
			// The text panel is built and paginated once per visit; handleKey clears it on exit.
			// Its height leaves two font heights at the bottom for the tile row.
			if (this.textPanel == null) {
				this.textPanel = new TextFlowPanel();
				this.textPanel.setPosition(textX, textY);
				this.textPanel.setSize(textWidth, textHeight);
				if (this.state == STATE_HELP)
					this.textPanel.setText(this.helpText, "|", 0xf8f4ee);
				else
					this.textPanel.setText(this.aboutText, "|", 0xf8f4ee);
				this.textPanel.paginate();
			}
			this.textPanel.paint(g, 0);
			MenuScreen.drawTileBackground(g, (byte) 2);
		} else if (this.state == STATE_SUREINFO) {
			int textX = (GameCanvas.instance.screenWidth / 6);
			int textY = MenuScreen.topMargin + (this.movieBounds != null ? this.movieBounds[3] << 1 : 0);
			int textWidth = GameCanvas.instance.screenWidth - textX * 2;
			int textHeight = GameCanvas.instance.screenHeight - textY * 2;
			// The about text is split to the box width once per visit, and the line count sets up
			// HudRenderer's paging for the 10-pixel-inset box.
			if (this.aboutLines == null) {
				this.aboutLines = ResourceUtil.splitLinesByWidth(this.aboutText, "\r\n", textWidth - 10);
				HudRenderer.initPaging(this.aboutLines.length, textHeight - 10);
			}
			HudRenderer.drawTextPage(g, this.aboutLines, textX + 5, textY + 5, textWidth - 10, textHeight - 10,
					0xf8f4ee, 20);
			MenuScreen.drawTileBackground(g, (byte) 2);
		} else if (this.state == STATE_SOUNDSET) {
			MainMenu.drawVolume(g, GameSettings.maxProgress);
			MenuScreen.drawTileBackground(g, (byte) 2);

		} else if (this.state == STATE_STORY) {
			this.updateSpeed();
			g.setColor(0x00ffffff);
			for (int i = 0; (this.storyLines != null) && (i < this.storyLines.length); i++) {
				g.drawString(this.storyLines[i], this.slideTextX,this.slideY + ResourceUtil.fontHeight * i,
						36);
			}
		} else if (this.state == STATE_MUSTCLOSE) {
			String text = "按任意键开始";
			ResourceUtil.drawOutlinedText(g, text, GameCanvas.instance.screenWidth / 2,
					(GameCanvas.instance.screenHeight - ResourceUtil.fontHeight), 0xffe951, 0x212121,
					33);
		}else if(this.state==STATE_TJ){
			MenuScreen.drawPanelFrame(g);
			MenuScreen.drawBottomTiles(g);
			if(promoTitles != null) {
				int textWidth = GameCanvas.instance.screenWidth - 20;
				// The scroll list is created on the first frame of this screen and then kept, so
				// its selection survives leaving and returning.
				if(textView==null) {
					textView = new ScrollList(10, 10, textWidth, 80, GameCanvas.instance.screenHeight / 32,
							textWidth - 10, 0xf8f4ee);
					textView.addItems(promoTitles);
				}
				textView.paint(g, true, true, 20);
				HudRenderer.drawTextLine(g,"温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！",23,90,GameCanvas.instance.screenWidth-46,
						GameCanvas.instance.screenHeight-90-5,8,1,0x373737);
			}
			
		}
	}

	/**
	 * Loads menu resources while reporting progress (10, 30, 50 and then 100 percent) through
	 * loadingScreen, which startLoading must have created. It ends by choosing the intro movie
	 * state if that movie was loaded, else the menu.
	 */
	public final void loadResources() {
		if (GameSettings.useDirectLoad)
			ResourceCache.clear();
		GameData.pendingText = null;
		String text = null;
		// With the start sequence enabled, the menu, option and intro movies are loaded, and only
		// when not already present. Otherwise only the tile image used by the volume screen is
		// loaded.
		if (GameSettings.useStart) {
			loadingScreen.targetPercent = 10;

			if (this.menuMovie == null) {
				menuMovie = new Cloud();
				menuMovie.loadSheet("/movie/menuani.av", "/movie/pics", 0);
				menuMovie.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2);
				optionMovie = new Cloud();
				optionMovie.loadSheet("/movie/xuanxiang.av", "/movie/pics", 0);
			}
			if (mainMovie == null) {
				mainMovie = new Cloud();
				mainMovie.loadSheet("/movie/movie.av", "/movie/pics", 0);
				mainMovie.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2);
			}
		} else {
			loadingScreen.targetPercent = 10;
			MainMenu.backgroundImage = ResourceCache.loadImage("/sys/s_a4.png",0);
		}
		loadingScreen.targetPercent = 30;
		text = ResourceUtil.loadTextAuto("/bin/story.txt");
		GameData.pendingText = ResourceUtil.getValueByKey(text, "startMusic");
		this.storyText = ResourceUtil.substringBetween(text, "startStory:", "startStoryEnd");
		this.storyLines = ResourceUtil.splitLinesByWidth(this.storyText, "\r\n",
				GameCanvas.instance.screenWidth - 40);
		this.storyText = null;
		loadingScreen.targetPercent = 50;
		// Music starts only for a non-empty track name. The same name is kept in
		// GameData.pendingText so adjustVolume can restart it.
		if ((GameData.pendingText != null) && (!GameData.pendingText.equals(""))) {
			RenreLixMidlet.instance2.playMusic(GameData.pendingText, -1, GameSettings.maxProgress);
		}
		loadingScreen.targetPercent = 100;
		if (GameSettings.useDirectLoad)
			ResourceCache.clear();
		if (this.mainMovie != null)
			state = STATE_MESSAGE;
		else
			state = STATE_MENU;
		loadingScreen = null;
		}
	
	/**
	 * Values of the state byte. render and handleKey compare them directly, and startLoading
	 * writes STATE_LOADING as the literal 1.
	 */
	static final int STATE_LOADING = 1;
	static final int STATE_MESSAGE = 2;
	static final int STATE_MENU = 3;
	static final int STATE_HELP = 4;
	static final int STATE_SOUNDSET = 5;
	static final int STATE_STORY = 7;
	static final int STATE_MUSTCLOSE = 8;
	static final int STATE_SUREINFO = 9;
	static final int STATE_LOADGAME = 10;
	static final int STATE_TJ = 12;

	private TextFlowPanel textPanel;
	private String storyText;
	private String[] storyLines;
	private String[] menuItems;
	private byte archiveIndex;
	private Cloud optionMovie;
	private short[] movieBounds;
	private short cursorX;
	private byte cursorDir;
	private byte selectedIndex;
	byte state;
	private LoadingScreen loadingScreen;
	private short slideY;
	private short slideTextX;
	private short slideLimit;
	private byte slideSpeed;
	/**
	 * Current heights and target heights of the volume bars, kept parallel by index and cleared
	 * when the sound screen closes.
	 */
	static short[] barLevels;
	static short[] barTargets;
	private String aboutText;
	private String[] aboutLines;
	/**
	 * Arrow tile image for the volume label, loaded lazily by drawVolume or eagerly by
	 * loadResources.
	 */
	static Bitmap2 backgroundImage;
	private String helpText;

	/**
	 * Titles for the download list; urls is filled in the same order when the list opens.
	 */
	private String[] promoTitles = {"下载{ 剑侠奇缘-龙霸天下 }","下载{ 圣斗士星矢 }"};
	private ScrollList textView;
	private String[] urls;

	private Cloud mainMovie;
	private Cloud menuMovie;
	private CloudLayer cloudLayer;



}
