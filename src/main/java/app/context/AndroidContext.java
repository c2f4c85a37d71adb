/*
 * Keeps the app's Android objects, UI bitmaps and a frame counter in static fields shared by the
 * whole program, and derives screen sizes and scale factors from them. Every screen method reads
 * the default display's metrics through activity, so activity must be set before any of them is
 * called. Logical sizes are fixed at 240 by 320; a logical size of -1 would make these methods
 * fall back to the display's own pixels.
 */
package app.context;

import app.ui.overlay.GameHandler;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.widget.AbsoluteLayout;

public class AndroidContext 
{
	public static Platform platform;
	
	// Activity related objects
	public static AudioManager audioManager;
	public static Activity activity;
	public static AssetManager assets;
	public static PackageManager packageManager;
	public static AbsoluteLayout layout;
	public static com.ads.sdk.view.AdBanner adBanner;
	
	public static GameHandler handler = null;
	/**
	 * Set by Platform.exit before the activity is finished.
	 */
	public static boolean exiting = false;
	
	// Screen size overriding
    public static int widthOverride = 0;
    public static int heightOverride = 0;
	
	public static Bitmap dpadBitmap, dpadUpBitmap, dpadDownBitmap, dpadLeftBitmap, dpadRightBitmap, keyBitmap, keyPressedBitmap, centerKeyBitmap, centerKeyPressedBitmap, leftPanelBitmap, rightPanelBitmap;
	
	/**
	 * Counts painted frames and keeps the frames per second measured over the last whole second.
	 */
	public static class FrameTimer
	{
		/**
		 * One shared instance, so all callers count into the same totals.
		 */
		public static final FrameTimer timer = new FrameTimer();
		public int frames, fps;
		long secondStart;
		int framesInSecond;
		
		/**
		 * Call once per painted frame; frames keeps growing, while framesInSecond restarts each
		 * time a second has passed since secondStart.
		 */
		public void tick()
		{
			long now = System.currentTimeMillis();
			frames++;
			framesInSecond++;
			if(now - secondStart >= 1000)
			{
				// The first tick finds secondStart still 0, so that partial window reports 0; e.g.
				// a tick at 5000 ms opens a window, and 60 ticks up to 6000 ms then give fps 60.
				fps = (secondStart == 0) ? 0 : framesInSecond;
				secondStart = now;
				framesInSecond = 0;
			}
		}
	}
	
	/**
	 * Returns 1.0 for any sizes, so scaleWidth and scaleHeight yield 1.0.
	 */
	public static float scaleFactor(int logicalSize, int displaySize)
	{
		return 1.0f;
	}
	
	public static int logicalWidth()
	{
		return 240;
	}
	
	public static int logicalHeight()
	{
		return 320;
	}
	
	
	public static int screenWidth()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayWidth = metrics.widthPixels;
		int width = logicalWidth();
		return ((width != -1) ? width : displayWidth);
	}
	
	public static int screenHeight()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayHeight = metrics.heightPixels;
		int height = logicalHeight();
		return ((height != -1) ? height : displayHeight);
	}
	
	/**
	 * True when a logical dimension is set and differs from the display, e.g. 240 wide on a
	 * 480-pixel-wide display.
	 */
	public static boolean isScaled()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayWidth = metrics.widthPixels;
		int displayHeight = metrics.heightPixels;
		
		int width = logicalWidth();
		int height = logicalHeight();
		
		return (((width != -1) && (width != displayWidth)) ||
				((height != -1) && (height != displayHeight)));
	}

	public static float scaleWidth()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;

		int logicalWidth = logicalWidth();
		return ((logicalWidth == -1) ? 1.0f : scaleFactor(logicalWidth, width));
	}
	
	public static float scaleHeight()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;

		int logicalHeight = logicalHeight();
		return ((logicalHeight == -1) ? 1.0f : scaleFactor(logicalHeight, height));
	}
	
}
