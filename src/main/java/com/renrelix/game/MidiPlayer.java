/*
 * Plays one MIDI track at a time from bytes loaded through ResourceCache or ResourceUtil, and
 * holds at most one Player. play closes any current player first; pause and resume act only when a
 * player exists; close stops the player and drops it.
 */
package com.renrelix.game;

import app.audio.AudioException;
import app.audio.Player;
import app.audio.PlayerRegistry;
import app.audio.control.VolumeControl;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * MIDI音乐播放器
 */
public class MidiPlayer{
	private Player player;
	private VolumeControl volumeControl;
	private boolean paused;
	private byte volume=(byte)100;
	public String currentName;

	/**
	 * 暂停音乐
	 */
	public final void pause(){
		// Both pause and resume flip the paused flag even when the player call throws, so the flag
		// follows the request.
		if (player!=null&&!paused){try{player.pause();}catch (AudioException g){g.printStackTrace();}paused=true;}
	}

	/**
	 * @param name 音乐名称
	 */
	public final void play(String name){
		try {
			// A paused player is resumed before close, the same order RenreLixMidlet uses.
			if (player!=null){if(paused)resume();close();}
			// With GameSettings.cacheMusic set, the bytes come from ResourceCache under
			// cacheMusicGroup. Null bytes leave no player and keep the old currentName.
			byte[] b=GameSettings.cacheMusic?ResourceCache.loadBytes(name,GameSettings.cacheMusicGroup):ResourceUtil.loadBytes(name);
			if(b != null){
			  ByteArrayInputStream is=new ByteArrayInputStream(b);
			  currentName=name;
			  player=PlayerRegistry.createPlayer(is,"audio/midi");
			  player.markReady();
			  player.setLooping(-1);
			  player.start();
			}
		}catch (IOException e) {e.printStackTrace();}
		catch (AudioException g){g.printStackTrace();}
		catch (Exception ex){ex.printStackTrace();}
	}


	/**
	 * 设置声音播放次数
	 * @param loopCount int
	 */
	public final void setLoopCount(int loopCount) {
		if(player!=null){player.setLooping(loopCount);}
	}

	/**
	 * 恢复播放
	 */
	public final void resume(){
		if (player!=null&&paused){try{player.start();}catch (AudioException g){g.printStackTrace();}paused=false;}
	}

	/**
	 * 设置音量
	 */
	public final void setVolume(int volumeLevel) {
		volume=(byte)volumeLevel;
		// The control is fetched again on each call. With no player, the value is only stored.
		if (player!=null) volumeControl=(VolumeControl)player.createControl("VolumeControl");
		if (volumeControl!=null) volumeControl.setVolume(volume);
	}

	/**
	 * 关闭音乐，释放播放器
	 */
	public final void close(){
		if (player!=null){
			player.stop();
			// release is skipped when GameSettings.notUseMusicClose is set. The reference is
			// dropped either way.
			if(!GameSettings.notUseMusicClose)player.release();
			player=null;
			volumeControl=null;
			paused=false;
			}System.gc();
		try{Thread.sleep(20);}catch (InterruptedException e){e.printStackTrace();}
	}
}
