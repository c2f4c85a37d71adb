/*
 * Drives the game's screen. A background thread asks for a redraw, waits for it, and sleeps out
 * the rest of a 33 ms frame. Meanwhile drawContent and onKeyPressed both dispatch on the shared
 * static state byte to the music prompt, the slideshow ticker, the scene and menu views, the exit
 * notice and the resume prompt. Both lock on this canvas, so a key press never switches views in
 * the middle of a frame. A modal message box and a queue of timed text lines are drawn over every
 * state except the resume prompt.
 */
package com.renrelix.game;

import app.ui.context.StateChangeException;
import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;
import java.util.Random;

public class GameCanvas extends app.ui.overlay.GameCanvas implements Runnable
{
	public static GameCanvas instance;
	/**
	 * Selects what is drawn and how keys are handled: 0 black screen, 1 music prompt, 2 ticker
	 * slideshow, 3 sceneView, 5 menuView, 6 exit notice, 7 resume prompt.
	 */
	public static byte state;
	/** 暂停前的 state，继续时恢复 */
	static byte previousState;
	/**
	 * Shared by all instances, created only once and seeded from the clock.
	 */
	static Random random;
	private Thread loopThread = null;
	private long frameStartTime;
	private long frameEndTime;
	byte frameDelay = 1;
	/**
	 * Target frame length in milliseconds; run sleeps whatever part of it the redraw did not use.
	 */
	private short frameInterval;
	/** 帧率，测试用 */
	private long fps;
	private boolean running;
	/**
	 * Set when the loop thread starts and cleared by run when it exits; together with loopThread
	 * it keeps runPendingTask from starting a second thread.
	 */
	private boolean threadRunning;
	/** 暂停状态，不进行绘图操作 */
	public boolean paused2;
	
	Ticker pageSet;
	MainMenu sceneView;
	MapScene menuView;
	private Bitmap2 musicIcon;
	
	/**
	 * Actions currently held down, each recorded at most once; added on press, removed on release,
	 * and cleared on resume so no key stays recorded as held across a pause.
	 */
	public int[] pressedKeys;
	
	protected GameCanvas()
	{
		setFullScreenMode( true );
		instance = this;
		frameInterval = ( short ) 33;
		running = false;
		paused2 = false;
		if ( random == null )
		{
			random = new Random();
			random.setSeed( System.currentTimeMillis() );
		}
		// Reads through super because the overrides below return these fields, which are still 0
		// at this point.
		screenWidth = ( short ) super.getAvailableWidth();
		screenHeight = ( short ) super.getAvailableHeight();
	}
	
	short screenWidth;
	short screenHeight;
	/**
	 * 获取显示宽度
	 * @return int
	 */
	@Override
	public final int getAvailableWidth()
	{
		return screenWidth;
	}
	
	/**
	 * 按键处理。
	 */
	@Override
	protected final void onKeyPressed( int key )
	{
		// The resume prompt must accept keys, so a queued auto-closing message cannot block it.
		if ( state == 7 ) messageAutoClose = false;
		// While an auto-closing message is queued, every key press is dropped, including its
		// recording in pressedKeys.
		if ( !messageAutoClose )
		{
			int action = KeyMap.mapKeyToAction( key );
			// 记录单次输入的多个按键
			if ( !ResourceUtil.containsInt( pressedKeys, action ) ) pressedKeys = ResourceUtil.appendInt( pressedKeys, action );
			
			// Action 42 toggles the memory and FPS overlay, but only when allowDebug is set.
			if ( GameSettings.allowDebug && action == 42 )
			{
				GameSettings.debugMode = !GameSettings.debugMode;
			}
			
			synchronized ( this )
			{
				// An open message box takes every key before any state handler sees it.
				if ( messageBoxShown && messageBox != null )
				{
					messageBox.onKeyPressed( action );
				}
				else if ( state == 2 )
				{
					if ( pageSet != null )
					{
						// The slideshow can be skipped only when allowDebug is set; with music
						// allowed it goes to the menu, otherwise straight into the game.
						if ( GameSettings.allowDebug )
						{
							if ( GameSettings.allowMusic )
								RenreLixMidlet.instance2.enterMenu();
							else
								RenreLixMidlet.instance2.startGame();
						}
					}
				}
				else if ( state == 3 )
				{
					if ( sceneView != null )
					{
						sceneView.handleKey( action );
					}
				}
				else if ( state == 5 )
				{
					if ( menuView != null )
					{
						menuView.onKeyPressed( action );
					}
				}
				else if ( state == 1 )
				{
					// Both choices start the game and drop the icon reference.
					// The left soft key (998) sits under "是" and the right one (999) under "否".
					if ( action == 8 || action == KeyMap.softKeyLeftCode )
					{
						GameSettings.playMusic = true;
						RenreLixMidlet.instance2.startGame();
						musicIcon = null;
					}
					else if ( action == KeyMap.softKeyRightCode )
					{
						GameSettings.playMusic = false;
						RenreLixMidlet.instance2.startGame();
						musicIcon = null;
					}
				}
				else if ( state == 6 )
				{
					// Any key on the exit notice shuts the app down; a refused state change is
					// only printed.
					try
					{
						RenreLixMidlet.instance2.shutdown( true );
					}
					catch ( StateChangeException e )
					{
						e.printStackTrace();
					}
				}
				else if ( state == 7 )
				{
					if ( action == 8 )
					{
						// Restarts the music stopped in onPaused and returns to the state saved
						// there.
						RenreLixMidlet.instance2.playMusic( RenreLixMidlet.currentMusic, RenreLixMidlet.currentLoops, GameSettings.maxProgress );
						state = previousState;
					}
				}
			}
		}
	}
	
	/**
	 * Toggled between 0 and 3 every fourth frame at the end of drawContent.
	 */
	byte blinkPhase;
	
	@Override
	protected final void drawContent( Graphics g )
	{
		synchronized ( this )
		{
			g.setFont( ResourceUtil.font );
			if ( state == 2 )
			{
				if ( pageSet != null )
				{
					Ticker ticker = pageSet;
					// Background colour for each slide comes from ids, or is orange when no
					// colours are given.
					if ( ticker.ids != null )
					{
						g.setColor( ticker.ids[ticker.index] );
					}
					else
					{
						g.setColor( 0xff9000 );
					}
					g.setClip( 0, 0, instance.getAvailableWidth(), instance.getAvailableHeight() );
					g.fillRect( 0, 0, instance.getAvailableWidth(), instance.getAvailableHeight() );
					
					// Each slide's resource is loaded once, on its first frame: a .av name becomes
					// a centred Cloud animation, and a .gf or .png name becomes a still image with
					// its start time recorded.
					if ( !ticker.shown[ticker.index] )
					{
						if ( ticker.messages[ticker.index].toLowerCase().endsWith( ".av" ) )
						{
							ticker.view = new Cloud();
							ticker.view.loadSheet( ticker.messages[ticker.index], 1 );
							ticker.view.setPosition( instance.getAvailableWidth() / 2, instance.getAvailableHeight() / 2 );
						}
						else if ( ticker.messages[ticker.index].toLowerCase().endsWith( ".gf" )
								|| ticker.messages[ticker.index].toLowerCase().endsWith( ".png" ) )
						{
							ticker.display = ResourceCache.loadImage( ticker.messages[ticker.index], 1 );
							ticker.startTime = System.currentTimeMillis();
						}
						ticker.shown[ticker.index] = true;
					}
					
					// Still images call tick on every frame; animations advance one frame on every
					// third frameCounter value and call tick only once they reach their last
					// frame.
					if ( ticker.messages[ticker.index].toLowerCase().endsWith( ".gf" ) || ticker.messages[ticker.index].toLowerCase().endsWith( ".png" ) )
					{
						if ( ticker.display != null )
							g.drawImage( ticker.display, instance.getAvailableWidth() / 2, instance.getAvailableHeight() / 2, 3 );
						ticker.tick();
					}
					else if ( ticker.messages[ticker.index].toLowerCase().endsWith( ".av" ) )
					{
						if ( ticker.view != null )
						{
							ticker.view.paint( g );
							if ( ticker.view.getFrame() < ticker.view.getFrameCount( 0 ) - 1 )
							{
								if ( ( instance.frameCounter % 3 ) == 0 )
								{
									ticker.view.nextFrame( false );
								}
							}
							else
							{
								ticker.tick();
							}
						}
					}
				}
			}
			else if ( state == 3 )
			{
				if ( sceneView != null )
				{
					sceneView.render( g );
				}
			}
			else if ( state == 5 )
			{
				if ( menuView != null )
				{
					try
					{
						menuView.render( g );
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			}
			else if ( state == 0 )
			{
				g.setColor( 0 );
				g.fillRect( 0, 0, instance.getAvailableWidth(), instance.getAvailableHeight() );
			}
			else if ( state == 1 )
			{
				g.setColor( 0 );
				g.fillRect( 0, 0, instance.getAvailableWidth(), instance.getAvailableHeight() );
				musicIcon = HudRenderer.loadImage( musicIcon, "/sys/musicIcon.png" );
				g.drawImage( musicIcon, instance.getAvailableWidth() / 2, ( instance.getAvailableHeight() / 2 ) - ResourceUtil.fontHeight - 3, 33 );
				ResourceUtil.drawOutlinedText( g, "是否开启音乐？", instance.getAvailableWidth() / 2, instance.getAvailableHeight() / 2, 0xffff00, 0, 33 );
				g.setColor( 0xffff00 );
				g.drawString( "否", instance.getAvailableWidth() - 1, instance.getAvailableHeight() - 1, 40 );
				g.drawString( "是", 1, instance.getAvailableHeight() - 1, 36 );
			}
			else if ( state == 6 )
			{
				g.setColor( 0 );
				g.fillRect( 0, 0, instance.getAvailableWidth(), instance.getAvailableHeight() );
				g.setColor( 0xff0000 );
				g.drawString( "支持正版!", instance.getAvailableWidth() / 2, ( instance.getAvailableHeight() / 2 ) - ResourceUtil.fontHeight, 33 );
				g.drawString( "请在手机上", instance.getAvailableWidth() / 2, instance.getAvailableHeight() / 2, 33 );
				g.drawString( "进行游戏", instance.getAvailableWidth() / 2, ( instance.getAvailableHeight() / 2 ) + ResourceUtil.fontHeight, 33 );
			}
			else if ( state == 7 )
			{
				g.setColor( 0 );
				g.fillRect( 0, 0, instance.getAvailableWidth(), instance.getAvailableHeight() );
				g.setColor( 0xffffff );
				g.drawString( "按5键/确定键继续", instance.getAvailableWidth() >> 1, instance.getAvailableHeight() >> 1, 33 );
			}
			
			// The resume prompt is drawn alone, without the message box or queued messages.
			if ( state != 7 )
			{
				if ( messageBoxShown && messageBox != null )
				{
					messageBox.paint( g );
				}
				// Queued messages show one at a time. The first entry is wrapped to its width on
				// one frame and drawn from the next. Once 500 ms have passed since its start, it
				// is dropped and the next entry gets a fresh timer.
				if ( messageLines != null && messageActive )
				{
					if ( messageActive )
					{
						if ( messageLines != null && lineWidths != null && messageLines[0] != null )
						{
							if ( wrappedLines == null )
							{
								if ( lineWidths != null )
								{
									wrappedLines = ResourceUtil.splitLinesByWidth( messageLines[0], "#", lineWidths[0] );
								}
							}
							else
							{
								if ( lineWidths != null )
								{
									// The box is the text width plus 18 by one font height per
									// line plus 18, centred; e.g. width 100, two lines and font
									// height 16 on a 240x320 screen give a 118x50 box at (61,135),
									// with text starting 9 px inside.
									int w = lineWidths[0] + 18;
									int h = wrappedLines.length * ResourceUtil.fontHeight + 18;
									int x = ( instance.screenWidth - w ) / 2;
									int y = ( instance.screenHeight - h ) / 2;
									
									MenuScreen.drawOutlinedBox( g, x, y, w, h );
									
									g.setColor( 0x373737 );
									for ( int i = 0; i < wrappedLines.length; ++i )
									{
										g.drawString( wrappedLines[i], instance.getAvailableWidth() / 2, y + 9 + ( ResourceUtil.fontHeight * i ), 17 );
									}
								}
							}
						}
						if ( !messageDone )
						{
							if ( ( System.currentTimeMillis() - messageStartTime ) > 500 )
							{
								messageLines = ResourceUtil.dropFirst( messageLines, 0 );
								lineWidths = ResourceUtil.removeShortAt( lineWidths, 0 );
								wrappedLines = null;
								if ( messageLines != null )
									messageStartTime = System.currentTimeMillis();
								else
								{
									// Queue empty: keys are accepted again and the overlay stops
									// drawing.
									messageAutoClose = false;
									messageActive = false;
								}
							}
						}
					}
				}
			}
			
			g.setClip( 0, 0, instance.getAvailableWidth(), instance.getAvailableHeight() );
			
			// 输出FPS信息
			if ( GameSettings.debugMode )
			{
				g.setColor( 0xff0000 );
				// Free and total heap shown in kilobytes.
				g.drawString( "内存:" + ( Runtime.getRuntime().freeMemory() >> 10 ) + "/" + ( Runtime.getRuntime().totalMemory() >> 10 ), 2, instance.getAvailableHeight() - 2,
						36 );
				g.drawString( "FPS:" + instance.fps, 2, instance.getAvailableHeight() - ResourceUtil.fontHeight - 2, 36 );
			}
			
			// Counts 0..126 and wraps; e.g. 124 toggles, then come 125, 126 and 0, which toggles
			// again, so blinkPhase flips after three frames at the wrap instead of four.
			frameCounter++;
			if ( frameCounter >= 127 )
				frameCounter = 0;
			if ( ( instance.frameCounter % 4 ) == 0 )
			{
				if ( blinkPhase == 0 )
				{
					blinkPhase = 3;
				}
				else
				{
					blinkPhase = 0;
				}
			}
		}
	}
	
	public short frameCounter;
	
	/**
	 * Set by showMessage; while true the box receives keys and is painted over every state except
	 * 7.
	 */
	boolean messageBoxShown;
	public boolean messageActive;
	ActionHandler messageBox;
	
	/**
	 * 装载并显示一个屏幕提示。
	 */
	public final void showMessage( final String msg, final byte direction, final int mode )
	{
		// An empty message opens nothing and leaves the box as it was.
		if ( !"".equals( msg ) )
		{
			messageBoxShown = true;
			if ( messageBox == null )
				messageBox = new ActionHandler();
			// The box spans the width less 15 px margins and four font lines plus 10 in height,
			// centred vertically. Screens 128 px wide or less use 5 px margins, e.g. 128 wide
			// gives width 118 at x 5.
			int w = instance.screenWidth - 30;
			int h = ResourceUtil.fontHeight * 4 + 10;
			int y = ( instance.screenHeight - h ) / 2;
			int x = 15;
			if ( instance.screenWidth <= 128 )
			{
				w = instance.screenWidth - 10;
				x = 5;
			}
			messageBox.setPosition( x, y );
			messageBox.setSize( w, h );
			messageBox.mode = ( byte ) mode;
			// 显示对话内容
			messageBox.show( msg, direction );
		}
	}
	
	private String[] messageLines;
	private long messageStartTime;
	/** 为 true 时忽略按键 */
	private boolean messageAutoClose;
	/**
	 * 为 false 时消息按时依次移除。
	 */
	private boolean messageDone;
	private String[] wrappedLines;
	private short[] lineWidths;
	
	public final void showText( final String text, final boolean trim10 )
	{
		// Queued as auto-closing, so keys are ignored until it has been shown, and its own
		// measured width is used as the wrap width.
		setMessage( text, true, false, ResourceUtil.font.measureText( text ) );
	}
	
	/**
	 * Appends to the queue. The timer starts only when the queue was idle, so a message added
	 * while another shows waits its turn instead of restarting it. autoClose replaces the flag for
	 * the whole queue.
	 */
	public final void setMessage( final String text, final boolean autoClose, final boolean justify, final int lineWidth )
	{
		messageAutoClose = autoClose;
		messageLines = ResourceUtil.appendString( messageLines, text );
		lineWidths = ResourceUtil.appendShort( lineWidths, lineWidth );
		messageDone = false;
		if ( !messageActive )
		{
			messageActive = true;
			messageStartTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * 获取显示高度
	 * @return int
	 */
	@Override
	public final int getAvailableHeight()
	{
		return screenHeight;
	}
	
	@Override
	protected final void onKeyReleased( int key )
	{
		int action = KeyMap.mapKeyToAction( key );
		if ( ResourceUtil.containsInt( pressedKeys, action ) )
		{
			pressedKeys = ResourceUtil.removeInt( pressedKeys, action );
		}
	}
	
	private long frameTimeAfterSleep;
	
	/**
	 * Only the first call starts a thread; later calls just set running, which keeps a live loop
	 * going.
	 */
	public final void runPendingTask()
	{
		running = true;
		if ( loopThread == null && !threadRunning )
		{
			loopThread = new Thread( this );
			loopThread.start();
			threadRunning = true;
		}
	}
	
	public final void stopLoop()
	{
		// The loop exits once its current iteration finishes.
		running = false;
	}
	
	@Override
	protected final void onPaused()
	{
		// The paused flag keeps one pause from stopping music and overwriting previousState twice.
		if ( !RenreLixMidlet.paused )
		{
			RenreLixMidlet.paused = true;
			// When already on the resume prompt, the saved state is kept so resuming still returns
			// to the real game state.
			if ( state != 7 )
				previousState = state;
			
			RenreLixMidlet.instance2.stopMusic();
		}
		
		paused2 = true;
	}
	
	@Override
	protected final void onResumed()
	{
		if ( RenreLixMidlet.paused )
		{
			RenreLixMidlet.paused = false;
			// Shows the resume prompt; the saved state comes back only after action 8 there.
			state = 7;
		}
		
		paused2 = false;
		
		pressedKeys = null;
	}
	
	@Override
	public void run()
	{
		while ( running )
		{
			if ( !paused2 )
			{
				frameStartTime = System.currentTimeMillis();
				requestRedraw();
				waitForRedraw();
				
				frameEndTime = System.currentTimeMillis();
				// Sleeps out the rest of the frame: a 13 ms redraw sleeps 20 ms, giving about 30
				// fps; a 50 ms redraw skips the sleep and reports 20 fps.
				if ( ( frameEndTime - frameStartTime ) < frameInterval )
				{
					try
					{
						Thread.sleep( ( frameInterval - ( frameEndTime - frameStartTime ) ) );
					}
					catch ( InterruptedException e )
					{
						e.printStackTrace();
					}
				}
				frameTimeAfterSleep = System.currentTimeMillis();
				
				// Guards the division when no millisecond has passed.
				if ( frameTimeAfterSleep > frameStartTime )
					fps = 1000L / ( frameTimeAfterSleep - frameStartTime );
			}
			else
			{
				try
				{
					// While paused, polls every two seconds instead of drawing.
					Thread.sleep( 2000 );
				}
				catch ( InterruptedException e )
				{
					e.printStackTrace();
				}
			}
		}
		
		threadRunning = false;
	}
}
