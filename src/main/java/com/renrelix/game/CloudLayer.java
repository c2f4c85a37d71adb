/*
 * Keeps a drifting group of Cloud sprites across the view. start builds a random group to the
 * right of the view, and updateAndDraw, called each frame, draws every cloud, moves it one pixel
 * left and animates it every other frame. Once all clouds have passed -(span/2), the group is
 * dropped and rebuilt.
 */
package com.renrelix.game;

import app.ui.overlay.Graphics;

public class CloudLayer {

	private Cloud[] sprites;
	private short spacing,span;
	private byte state = STATE_NULL;

	private static final byte STATE_NULL = 0, STATE_STOP = 1;
	/**
	 * Scene 1 uses up to five clouds from one of two sheets, packed closer; other scenes use up to
	 * three of one sheet.
	 */
	private void spawnSprites(){
		int maxCount=3;
		spacing=100;
		span=160;
		if(GameData.currentSceneCode==1){
			maxCount=5;
			spacing=60;
			span=80;
		}
		// A count below maxCount, so the group may be empty.
		sprites=new Cloud[Math.abs(GameCanvas.random.nextInt())%maxCount];
		for(byte i=0;i<sprites.length;i++){
			sprites[i]=new Cloud();
			if(GameData.currentSceneCode==1)
				sprites[i].loadSheet("/sys/bm1"+((Math.abs(GameCanvas.random.nextInt())%2)==0?7:8)+".av", "/sys/pics", 1);
			else
				sprites[i].loadSheet("/sys/yun01.av", "/sys/pics", 1);
			short width=0,height=0;
			if(GameCanvas.instance.menuView!=null){
				width=GameCanvas.instance.menuView.width;
				height=GameCanvas.instance.menuView.height;
			} else {
				width=GameCanvas.instance.screenWidth;
				height=GameCanvas.instance.screenHeight;
			}
			// the first cloud starts right of the view, the others are scattered around it
			sprites[i].setPosition(i==0?width+(short)(Math.abs(GameCanvas.random.nextInt())%span):sprites[0].posX+((GameCanvas.random.nextInt())%spacing), i==0?(Math.abs(GameCanvas.random.nextInt())%height):(sprites[0].posY+((GameCanvas.random.nextInt())%spacing)));
		}
	}
	
	/**
	 * State always ends as STATE_STOP, so any earlier group is dropped and a new one is spawned.
	 */
	public final void start(byte startState){
		if(state == STATE_STOP){
			sprites=null;
			spacing=0;
			span=0;
		}
		
		state = STATE_STOP;
		if(state == STATE_STOP){
			spawnSprites();
		}
	}

	public final void updateAndDraw(Graphics g) {
		if(state == STATE_STOP){
			// set when every cloud has drifted out of view
			boolean a=(sprites!=null);
			for(byte i=0;sprites!=null&&i<sprites.length;i++){
				sprites[i].paint(g);
				if((GameCanvas.instance.frameCounter%2)==0) sprites[i].nextFrame(true);
				sprites[i].posX-=(1);
				if(sprites[i].posX>-(span/2)){
					a=false;
				}
			}
			if(a&&sprites!=null){
				sprites=null;
				spawnSprites();
			}
		}
	}

}
