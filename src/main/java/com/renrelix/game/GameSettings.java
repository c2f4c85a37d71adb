/*
 * Holds global startup settings as static fields and fills them in one call to loadConfig. It
 * reads keyed entries from the config text into caching, image, music, debug, device and logo
 * settings, deriving a few values from others. It then reads the key file and replaces each KeyMap
 * code array whose entry is present. Declared defaults such as the three mirror flags and
 * panShowType are overwritten by what loadConfig reads.
 */
package com.renrelix.game;

public class GameSettings {

	public static byte maxProgress = 80;
	public static boolean cacheMap;
	public static byte cacheMapGroup;
	public static boolean cacheAv;
	public static byte cacheAvGroup;
	public static boolean cacheMusic;
	public static byte cacheMusicGroup;
	public static boolean cacheText;
	public static byte cacheTextGroup;
	public static boolean needCopyRight;
	public static boolean useImgColorTable;
	/**
	 * 未启用任何缓存时为 true，加载前后会清空资源缓存
	 */
	public static boolean useDirectLoad = true;

	public static boolean allowUseFrameSkip;
	public static boolean useGlassMirror = true;
	public static boolean useWaterMirror = true;
	public static boolean useAlphaMirror = true;

	public static byte cutMapImg;
	public static byte cutAvImg;
	public static byte cutImg;

	/**
	 * 是否允许播放音乐
	 */
	public static boolean allowMusic;
	/**
	 * 是否播放音乐
	 */
	public static boolean playMusic;

	public static boolean notUseMusicClose;
	/**
	 * 是否允许调试
	 */
	public static boolean allowDebug;
	/**
	 * 是否调试模式
	 */
	public static boolean debugMode;
	public static String model;
	public static String modelNo;
	public static short[] screenSize;
	public static byte rmsCount;
	public static boolean useStart;
	public static boolean useEnemyFlash;
	public static boolean unloadBeforeBattle;
	public static boolean moreSleep;

	public static byte panShowType = 3;
	public static boolean skipIntro = false;

	public static byte textRowHeight = 8;

	public static String[] logoTexts;
	public static short[] logoTimes;
	public static int[] logoBgColors;
	public static String[] crackList;

	/**
	 * Loads the config text once and looks every key up in that string; the later part reuses the
	 * text variable for the key file.
	 */
	public static void loadConfig() {
		String text = ResourceUtil.loadText("/bin/config.txt", false);
		cutMapImg = ResourceUtil.getByteValue(text, "cutMapImg");
		cutAvImg = ResourceUtil.getByteValue(text, "cutAvImg");
		cutImg = ResourceUtil.getByteValue(text, "cutImg");
		allowMusic = ResourceUtil.isKeyNonZero(text, "allowMusic");
		playMusic = ResourceUtil.isKeyNonZero(text, "playMusic");
		notUseMusicClose = ResourceUtil.isKeyNonZero(text, "notUseMusicClose");
		allowDebug = ResourceUtil.isKeyNonZero(text, "alowDebug");
		debugMode = ResourceUtil.isKeyNonZero(text, "debug");
		model = ResourceUtil.getValueByKey(text, "model");
		allowUseFrameSkip = ResourceUtil.isKeyNonZero(text, "allowUseFrameSkip");
		useGlassMirror = ResourceUtil.isKeyNonZero(text, "useGlassMirror");
		useWaterMirror = ResourceUtil.isKeyNonZero(text, "useWaterMirror");
		useAlphaMirror = ResourceUtil.isKeyNonZero(text, "useAlphaMirror");

		// A missing model value becomes a single space, so model is never null after this call.
		if (model == null) {
			model = " ";
		}
		modelNo = ResourceUtil.getValueByKey(text, "modelNo");
		screenSize = ResourceUtil.parseShortArray(text, "screenSize");
		rmsCount = ResourceUtil.getByteValue(text, "rmsCount");
		ResourceUtil.getStringArrayValue(text, "rmsName");
		// A value of 0 falls back to 3.
		if (rmsCount == 0) {
			rmsCount = 3;
		}
		ResourceUtil.isKeyNonZero(text, "clearBackLayerCache");
		crackList = ResourceUtil.getStringArrayValue(text, "crack");
		// playMusic is overridden here to match allowMusic, so the playMusic key read above has no
		// lasting effect.
		if (allowMusic) {
			playMusic = true;
		} else {
			playMusic = false;
		}
		cacheText = ResourceUtil.isKeyNonZero(text, "cacheTxt");
		cacheTextGroup = ResourceUtil.getByteValue(text, "cacheTxtGroup");
		cacheMap = ResourceUtil.isKeyNonZero(text, "cacheMap");
		cacheMapGroup = ResourceUtil.getByteValue(text, "cacheMapGroup");
		cacheAv = ResourceUtil.isKeyNonZero(text, "cacheAv");
		cacheAvGroup = ResourceUtil.getByteValue(text, "cacheAvGroup");
		cacheMusic = ResourceUtil.isKeyNonZero(text, "cacheMusic");
		cacheMusicGroup = ResourceUtil.getByteValue(text, "cacheMusicGroup");
		needCopyRight = ResourceUtil.isKeyNonZero(text, "needCopyRight");
		useImgColorTable = ResourceUtil.isKeyNonZero(text, "useImgColorTable");
		// Any one of the four cache flags turns direct loading off; with none set, useDirectLoad
		// keeps its current value.
		if (cacheText || cacheMap || cacheAv || cacheMusic) {
			useDirectLoad = false;
		}
		useStart = ResourceUtil.isKeyNonZero(text, "useStart");
		useEnemyFlash = ResourceUtil.isKeyNonZero(text, "useEnemyFlash");
		unloadBeforeBattle = ResourceUtil.isKeyNonZero(text, "unloadBeforeBattle");
		moreSleep = ResourceUtil.isKeyNonZero(text, "moreSleep");

		// The key read here is pansShowType, and its value replaces the declared default of 3.
		panShowType = ResourceUtil.getByteValue(text, "pansShowType");

		logoTexts = ResourceUtil.getStringArrayValue(text, "logo");
		logoTimes = ResourceUtil.parseShortArray(text, "logoTime");
		logoBgColors = ResourceUtil.parseIntArray(text, "logoBgColor");

		// From here text holds the key file; each code array replaces the KeyMap value only when
		// its entry parses to non-null.
		text = ResourceUtil.loadTextAuto("/bin/key.bin");
		short[] rs = ResourceUtil.parseShortArray(text, "u");
		if (rs != null)
			KeyMap.upKeys = rs;
		rs = ResourceUtil.parseShortArray(text, "d");
		if (rs != null)
			KeyMap.downKeys = rs;
		rs = ResourceUtil.parseShortArray(text, "l");
		if (rs != null)
			KeyMap.leftKeys = rs;
		rs = ResourceUtil.parseShortArray(text, "r");
		if (rs != null)
			KeyMap.rightKeys = rs;
		rs = ResourceUtil.parseShortArray(text, "ok");
		if (rs != null)
			KeyMap.fireKeys = rs;
		rs = ResourceUtil.parseShortArray(text, "sl");
		if (rs != null)
			KeyMap.softKeyLeft = rs;
		rs = ResourceUtil.parseShortArray(text, "sr");
		if (rs != null)
			KeyMap.softKeyRight = rs;
		// Rows of the number block map by position to KeyMap.digitKeys, so row i sets entry i;
		// null rows leave that entry as it was.
		short[][] rss = ResourceUtil.readShortRows(text, "number:", "end", "=");
		for (int i = 0; rss != null && i < rss.length; i++) {
			if (rss[i] != null) {
				KeyMap.digitKeys[i] = rss[i];
			}
		}
		rs = ResourceUtil.parseShortArray(text, "star");
		if (rs != null)
			KeyMap.starKeys = rs;
		rs = ResourceUtil.parseShortArray(text, "pound");
		if (rs != null)
			KeyMap.hashKeys = rs;
	}
}
