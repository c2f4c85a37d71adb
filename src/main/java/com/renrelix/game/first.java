/*
 * Android activity that hosts the game engine. onCreate builds a full-screen window around a
 * shared absolute layout, stores the activity, system services and on-screen key bitmaps in
 * AndroidContext, starts an ad banner and then creates the engine once. Lifecycle calls are
 * forwarded, with onPause calling the engine's render and onResume its update. The back key asks
 * for confirmation; confirming sets the exiting flag and finishes, and onDestroy then ends the
 * process.
 */
package com.renrelix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;
import app.context.AndroidContext;
import app.context.Platform;
import app.ui.overlay.GameCanvas2;

public class first extends Activity implements View.OnClickListener, DialogInterface.OnClickListener, SensorEventListener,
		View.OnFocusChangeListener, View.OnTouchListener
{
	/**
	 * Static, so the same engine survives re-creation of the activity within one process.
	 */
	public static Platform engine = null;
	static boolean resumed = false;
	
	/**
	 * Creates the engine only on the first call and publishes it as the platform.
	 */
	public void initEngine()
	{
		if ( engine == null )
		{
			engine = new RenreLixMidlet();
			AndroidContext.platform = engine;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
	 */
	@Override
	public void onAccuracyChanged( Sensor arg0, int arg1 )
	{
		Log.e( "MIDlet ", "haha 245425 " );
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick( DialogInterface arg0, int which )
	{
		// Only the positive button acts; the negative one just lets the dialog close.
		switch ( which )
		{
		case DialogInterface.BUTTON_POSITIVE:
			// exiting must be set before finish so that onDestroy ends the process instead of
			// keeping it alive.
			AndroidContext.exiting = true;
			AndroidContext.activity.finish();
			break;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick( View arg0 )
	{
		System.out.println( "haha youmi 4" );
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate( Bundle arg )
	{
		super.onCreate( arg );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		// The layout is static in AndroidContext and reused by later instances of this activity.
		if ( AndroidContext.layout == null )
			AndroidContext.layout = new AbsoluteLayout( this );
		LayoutParams param = new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0 );
		
		setContentView( AndroidContext.layout, param );
		
		AndroidContext.activity = this;
		
		// On re-creation the engine already exists, so its current display is set again to attach
		// it to this activity. On first launch this is skipped and the engine is created at the
		// end of onCreate.
		if ( engine != null )
		{
			GameCanvas2 overlay = GameCanvas2.forPlatform( engine );
			overlay.setCurrent( overlay.getCurrent() );
		}
		
		AndroidContext.adBanner = new com.ads.sdk.view.AdBanner( this, Color.GRAY, Color.WHITE, 100 );
		
		AndroidContext.widthOverride = 30;
		
		AndroidContext.adBanner.start();
		
		AndroidContext.audioManager = ( AudioManager ) getSystemService( Context.AUDIO_SERVICE );
		AndroidContext.packageManager = getPackageManager();
		AndroidContext.assets = getAssets();
		
		// Bitmaps for the on-screen directional pad and keys, in their normal and pressed forms.
		AndroidContext.dpadBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.d_c );
		AndroidContext.dpadUpBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.d_u );
		AndroidContext.dpadDownBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.d_d );
		AndroidContext.dpadLeftBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.d_l );
		AndroidContext.dpadRightBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.d_r );
		AndroidContext.centerKeyBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.rb_u );
		AndroidContext.centerKeyPressedBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.rb_d );
		AndroidContext.keyBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.sb_u );
		AndroidContext.keyPressedBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.sb_d );
		
		// Set before initEngine so the properties already exist when the engine is constructed.
		System.setProperty( "microedition.profiles", "MIDP2.0" );
		System.setProperty( "microedition.configuration", "CLDC1.1" );
		System.setProperty( "microedition.locale", "en_US" );
		System.setProperty( "microedition.encoding", "ISO-8859-1" );
		
		initEngine();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Exiting kills the process, which discards the static engine and layout. Otherwise the
		// content is replaced so the shared layout is no longer this window's view.
		if ( AndroidContext.exiting )
			System.exit( 0 );
		else
			setContentView( R.layout.main );
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
	 */
	@Override
	public void onFocusChange( View v, boolean hasFocus )
	{
		System.out.println( "haha youmi 5 " + hasFocus );
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent msg )
	{
		// Returning true consumes the back key, so the activity finishes only if the dialog is
		// confirmed.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			AlertDialog dlg = new AlertDialog.Builder( this ).create();
			dlg.setTitle( "注意" );
			dlg.setMessage( "真的要退出吗？" );
			dlg.setButton( DialogInterface.BUTTON_POSITIVE, "是", this );
			dlg.setButton( DialogInterface.BUTTON_NEGATIVE, "否", this );
			dlg.show();
			return true;
		}
		return super.onKeyDown( keyCode, msg );
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// engine is assigned in onCreate, which Android runs before any onPause or onResume.
		engine.render();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart()
	{
		super.onRestart();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		engine.update();
		resumed = true;
	}
	
	/* (non-Javadoc)
	 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
	 */
	@Override
	public void onSensorChanged( SensorEvent arg0 )
	{
		Log.e( "MIDlet ", "haha 238656 " );
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch( View v, MotionEvent event )
	{
		System.out.println( "haha youmi 3" );
		// Returning false leaves touch events unconsumed for other handlers.
		return false;
	}
}
