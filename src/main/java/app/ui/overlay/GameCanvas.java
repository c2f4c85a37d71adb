/*
 * Runs a game drawing surface with touch-drawn controls: a direction pad, two soft keys, a center
 * key and a column of labelled keys on each side. paintFrame lays out the game area, centered and
 * scaled when the context reports scaling, and draws the game through drawContent. It then
 * recomputes the control positions from the bitmap sizes and paints the controls. handleTouch
 * hit-tests touches against those positions from the last painted frame. Touches and hardware keys
 * both end in dispatchPress, dispatchRelease or dispatchRepeat, which call overridable hooks and
 * then run one queued task. Control geometry and press state are static, so all instances share
 * them.
 */
package app.ui.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.context.AndroidContext;

public abstract class GameCanvas extends ViewPanel implements CanvasHandler{

	static int leftKeyX;
	static int leftKeyY;
	static int rightKeyX;
	static int rightKeyY;
	static int centerKeyX;
	static int centerKeyY;
	static int softKeyWidth;
	static int softKeyHeight;
	static int centerKeyWidth;
	static int centerKeyHeight;
	static int canvasOffsetX=0;
	static int canvasOffsetY=0;
	static int menuWidth=120;
	static int menuHeight=120;
	static int menuX=0;
	static int menuOffset=0;
	static int menuY=0;
	/**
	 * Six ints per key: x and y (filled in by paintFrame), the drawn label, the key code that also
	 * serves as its pressedZone value, the side column (-1 left, 1 right), and a flag where 0
	 * hides the key and skips its hit test.
	 */
	static int[] keyTable={
		0, 0,	'1',		'1',	-1, 1,
		0, 0,	'7',		'7',	-1, 1,
		0, 0,	'*',		'*',	-1, 1,
		0, 0,	'3',		'3',	 1, 1,
		0, 0,	'9',		'9',	 1, 1,
		0, 0,	'#',		'#',	 1, 1,
		0, 0,	'0',		'0',	 1, 1,
	};
	static int pressTimer=0;
	/**
	 * 0 means nothing is pressed. Pad directions use 1<<7 up, 1<<8 down, 1<<9 left and 1<<10
	 * right; 1<<11 is the left soft key, 1<<12 the right one and 1<<13 the center key. Table keys
	 * use their character code, such as 49 for '1', which never equals any of these bit values
	 * (128 to 8192).
	 */
	static int pressedZone=0;
	static int pressedKeyCode=0;
	static boolean keyHandled=false;
	static int pendingAction=0;
	/**
	 * Set to 1 when a touch lands on the pad and to 2 when it lands on any other control, and
	 * reset to 0 on release; a touch that moves off every control keeps the previous value.
	 */
	static int touchZone=0;
    /**
     * Thresholds for |dy|*1000/|dx|, one per 5-degree step; angleBetween takes the last entry not
     * above the slope.
     */
    public final static int[] angleBounds = {
        0, 87, 176, 267, 363, 466, 577, 700, 839, 1000,
        1191, 1428, 1732, 2144, 2747, 3732, 5671, 11430};

    public final static int[] angleValues = {
        0, 87, 173, 258, 342, 422, 500, 573, 642, 707, 766, 819, 866,
        906, 939, 965, 984, 996, 1000};

	private RedrawHandler redrawHandler = null;
	boolean redrawPending = false;
	/**
	 * Redraw requests since the last painted frame: guarded by lock, raised by requestRedraw,
	 * cleared by paintFrame and polled by waitForRedraw.
	 */
	int pendingCount=0;
	Object lock = new Object();

	protected boolean visible = true;

	protected boolean paused = false;

	/**
	 * paintFrame draws the game and overlay only while this is true, and it clears the flag;
	 * requestRedraw sets it.
	 */
	protected boolean needsPaint=true;

	/**
	 * Offscreen bitmap that renderFrame paints into; ensureBuffer keeps it the size of the view.
	 */
	Bitmap buffer=null;

	/* Handling key repeats in Android */

	int currentKey = 0;
	/**
	 * holdKey uses currentKey (0 when nothing is held), the time the held key last fired, and the
	 * number of events seen since the press.
	 */
	long keyPressTime=0;
	int repeatCount=0;

	/**
	 * Returns the angle in degrees, rounded down to a 5-degree step, from (x,y) to (x1,y1) in
	 * screen coordinates where y grows downward, so 90 points down and 270 up. For (0,0) to
	 * (10,10), j is 1000, the scan stops at index 9, alpha is 45 and the result is 45. For
	 * (10,-10), the same alpha gives -45+360 = 315.
	 */
	public final static int angleBetween(int x, int y, int x1, int y1) {

        if (x != x1) {
            int result = 0;
            int alpha = 90;
            int beta = 0;
            if (x1 > x) {
                if (y1 >= y) {
                    result = 1;
                    beta = 0;
                } else {
                	beta = 360;
                    result = -1;
                }
            } else {
                if (y1 >= y) {
                    result = -1;
                    beta = 180;
                } else {
                    result = 1;
                    beta = 180;
                }
            }
            int i = Math.abs(x1 - x);
            // The slope is scaled by 1000 and uses integer division; i cannot be zero because x !=
            // x1 in this branch.
            int j = (Math.abs(y1 - y) * 1000) / i;

            // Find the largest 5-degree step whose tangent bound is not above the ratio
            int index = angleBounds.length - 1;
            while ( index >= 0 && (j < angleBounds[index])) {
                index--;
            }
            if (index >= 0) {
            	alpha = index * 5;
			}

            return result * alpha + beta;
        } else {
            // This handles vertical lines; the same point also lands here and returns 90.
            if (y1 >= y) {
                return 90;
            } else {
                return 270;
            }
        }
    }


	/**
	 * Prepares a Looper for the calling thread if it has none, but hands the main looper to
	 * RedrawHandler. The canvas starts windowed without a top bar. Because the panel is not
	 * attached yet, these setters only store flags. drawOverlay draws only in full screen, so the
	 * controls stay hidden until setFullScreenMode(true).
	 */
	public GameCanvas() {

		if (Looper.myLooper()==null)
			Looper.prepare();
		Looper looper=Looper.getMainLooper();

		this.redrawHandler = new RedrawHandler(this, looper);

		this.view = new GameHandler(this);

		this.setFullScreen(false);
		this.setShowTopBar(false);

		visible=true;

	}

	private void drawText(Canvas c, String text, float x, float y,
			Paint paint) {
		c.drawText(text, x, y, paint);
	}

	/**
	 * Runs at most one task per call, taken from the head of the shared GameHandler2.pendingTasks
	 * queue.
	 */
	private void runPendingTask() {

		if (GameHandler2.pendingTasks.size()>0){
			((Runnable)GameHandler2.pendingTasks.poll()).run();
		}

	}

	// Maps Android key codes to the key codes used by the game
	private int mapKeyCode(int keyCode) {

		// Unlisted keys map to 0, and 0 is still dispatched.
		int m=0;

		// D-pad, menu and back map to the negative codes -1 to -7. Android codes 7 to 18
		// (KEYCODE_0 to KEYCODE_9, then star and pound) map to the characters they print.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				m=-1;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				m=-2;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				m=-3;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				m=-4;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				m=-5;
				break;
			case KeyEvent.KEYCODE_MENU:
				m=-6;
				break;
			case KeyEvent.KEYCODE_BACK:
				m=-7;
				break;
			case 7:
				m='0';
				break;
			case 8:
				m='1';
				break;
			case 9:
				m='2';
				break;
			case 10:
				m='3';
				break;
			case 11:
				m='4';
				break;
			case 12:
				m='5';
				break;
			case 13:
				m='6';
				break;
			case 14:
				m='7';
				break;
			case 15:
				m='8';
				break;
			case 16:
				m='9';
				break;
			case 17:
				m='*';
				break;
			case 18:
				m='#';
				break;
		}

		return m;
	}

	@Override
	public int getAvailableWidth() {
		return super.getAvailableWidth();
	}

	protected void onKeyPressed(int keyCode) {

	}

	/**
	 * a is the MotionEvent action: 0 for down, 1 for up, 2 for move. Down and move first sort the
	 * touch into touchZone, then find the exact control and hold it; up releases whatever was
	 * pressed. Positions come from the last paintFrame, so touches before the first frame test
	 * against the field defaults.
	 */
	public void handleTouch(int tx, int ty, int a) {

		pressTimer = 0;
		pendingAction = 0;

		if (a == 0 || a == 2) {
			if ((tx > menuX && tx <= menuX + menuWidth)
					&& (ty > menuY && ty <= menuY + menuHeight))

				touchZone = 1;
			else if ((tx > leftKeyX && tx <= leftKeyX + softKeyWidth)
					&& (ty > leftKeyY && ty <= leftKeyY + softKeyHeight))

				touchZone = 2;
			else if ((tx > rightKeyX && tx <= rightKeyX + softKeyWidth)
					&& (ty > rightKeyY && ty <= rightKeyY + softKeyHeight))

				touchZone = 2;
			else if ((tx > (centerKeyX - centerKeyWidth / 2) && tx <= (centerKeyX + centerKeyWidth / 2))
					&& (ty > (centerKeyY - centerKeyHeight / 2) && ty <= (centerKeyY + centerKeyHeight / 2)))
				touchZone = 2;
			else {
				for (int i = 0; i < keyTable.length; i += 6) {
					if (keyTable[i + 5] == 0)
						continue;
					if ((tx > keyTable[i + 0] && tx <= keyTable[i + 0] + softKeyWidth)
							&& (ty > keyTable[i + 1] && ty <= keyTable[i + 1] + softKeyHeight)) {
						touchZone = 2;
						break;
					}

				}
			}

		}

		if (a == 2 || a==0) {
			boolean keyDown=false;
			if ((tx > menuX && tx <= menuX + menuWidth) 
					&& (ty > menuY && ty <= menuY + menuHeight)) {

				touchZone=1;
				// The angle from the pad center to the finger picks a 90-degree quadrant. For
				// example, a touch straight below the center gives 90, which falls in 45..135 and
				// presses down (-2).
				int angle=angleBetween(menuX + menuWidth / 2, menuY + menuHeight /2, tx, ty);

				if (angle>315 || angle<=45){
					pressedZone = 1 << 10;
					pressedKeyCode = -4 ;
				}else if (angle>45&&angle<=135){
					pressedZone = 1 << 8;
					pressedKeyCode = -2 ;
				}else if (angle>135&&angle<=225){
					pressedZone = 1 << 9;
					pressedKeyCode = -3 ;
				}else{
					pressedZone = 1 << 7;
					pressedKeyCode = -1 ;
				}

				pressTimer = 10;

				keyDown=true;
			}

			// When controls overlap, later matches win, so the center key, checked last, overrides
			// a soft key or table key.
			if (touchZone==2){
				if ((tx > leftKeyX && tx <= leftKeyX + softKeyWidth)
						&& (ty > leftKeyY && ty <= leftKeyY + softKeyHeight)) {
					pressedZone = 1 << 11;
					pressedKeyCode = -6;
					keyDown=true;
				}

				if ((tx > rightKeyX && tx <= rightKeyX + softKeyWidth)
						&& (ty > rightKeyY && ty <= rightKeyY + softKeyHeight)) {
					pressedZone = 1 << 12;
					pressedKeyCode = -7;
					keyDown=true;
				}

				for (int i = 0; i < keyTable.length; i += 6) {
					if (keyTable[i+5]==0) continue;
					if ((tx > keyTable[i+0] && tx <= keyTable[i+0] + softKeyWidth)
							&& (ty > keyTable[i+1] && ty <= keyTable[i+1] + softKeyHeight)) {
						pressedZone = keyTable[(i+3)];
						pressedKeyCode = keyTable[(i+3)];
						keyDown=true;
						break;
					}
				}

				if ((tx > (centerKeyX - centerKeyWidth / 2) && tx <= (centerKeyX + centerKeyWidth / 2))
						&& (ty > (centerKeyY - centerKeyHeight / 2) && ty <= (centerKeyY + centerKeyHeight / 2))) {
					pressedZone = 1 << 13;
					pressedKeyCode = -5;
					keyDown=true;
				}

			}

			// Returning here skips the release path. On moves that stay on the same key, holdKey
			// turns the repeated events into timed repeats.
			if (keyDown){
		      	keyHandled = true;
				holdKey(pressedKeyCode);
				return;
			}
		}

		// A release is sent only if something was pressed, and the key released is the one holdKey
		// recorded.
		if (a == 1) {
			touchZone = 0;
			if (pressedZone!=0) {
				releaseKey(pressedKeyCode);
			}
			pressedZone = 0;
		}

		int x=tx-canvasOffsetX;
		int y=ty-canvasOffsetY;

  		if (AndroidContext.isScaled()){
  	 		x=(int) (x/AndroidContext.scaleWidth());
  	 		y=(int) (y/AndroidContext.scaleHeight());
  	 	}

	}

	/**
	 * Hardware keys go straight to dispatchPress, bypassing holdKey, so currentKey and repeat
	 * timing are untouched.
	 */
	@Override
	public void onKeyDown(int keyCode, KeyEvent event) {
		keyCode = mapKeyCode(keyCode);
		dispatchPress(keyCode);
	}

	/**
	 * Subclasses draw the game here; paintFrame has already translated the canvas and clipped it
	 * to the game area.
	 */
	protected abstract void drawContent(Graphics g);

	/**
	 * If target is given, it is blitted instead of calling drawContent; both calls in this class
	 * pass null. The frame timer ticks on every call, even when nothing is drawn.
	 */
	protected void paintFrame(Canvas canvas, Bitmap target) {

		AndroidContext.FrameTimer.timer.tick();

		Canvas c=canvas;

		// Drawing is skipped when the view is hidden, the canvas is inactive or no paint was
		// requested; the lock reset and onPaint below still run.
		if (view.getVisibility()==View.VISIBLE && visible && needsPaint) {

			float scaleW=AndroidContext.scaleWidth();
			float scaleH=AndroidContext.scaleHeight();

			boolean scaled=AndroidContext.isScaled();

			int sw=AndroidContext.screenWidth();
			int sh=AndroidContext.screenHeight();
			// For example, a 240x320 screen with scale 2.0 gives a 480x640 game area.
			if (scaled){
				sh=(int) (sh*scaleH);
				sw=(int) (sw*scaleW);
			}

			int saveCount=c.save();

			canvasOffsetX=0;
			canvasOffsetY=0;
			if (scaled){
				// This centers the game area: (width - sw)*8/16 is half the spare width, so a view
				// 800 wide with sw 480 gives an offset of 160.
				canvasOffsetX=(view.getWidth()-sw)*8/16;
				canvasOffsetY=(view.getHeight()-sh)/2;
				c.translate(canvasOffsetX, canvasOffsetY);
			}

			// REPLACE discards any earlier clip, so drawing is confined to the game area whatever
			// the canvas held before.
			c.clipRect(0, 0, sw,  sh, Region.Op.REPLACE);

			// The flag is cleared before drawing, so a requestRedraw made from drawContent sets it
			// again and is not lost.
			needsPaint=false;
			if (target!=null){
				c.drawBitmap(target, 0, 0, null);
			}else{
				Graphics g=new Graphics(c);
				try {
					this.drawContent(g);
				} catch (Exception e) {
					Log.e("MIDlet", "paint error", e);
				}
			}

			// Also drops what drawContent's Graphics left saved (its clip and translation).
			c.restoreToCount(saveCount);

			// Fills the margins around the game area: black bands above and below it, and the side
			// strips with panel bitmaps or black; x and y are the spare width on the right and the
			// spare height below.
			if (AndroidContext.isScaled()){

				int x=view.getWidth()-sw-canvasOffsetX;
				int y=view.getHeight()-sh-canvasOffsetY;

				c.clipRect(0, 0, view.getWidth(),  view.getHeight(), Region.Op.REPLACE);

				Paint p=new Paint();
					p.setColor(0xff000000);
					p.setStyle(Paint.Style.FILL);

				c.drawRect(canvasOffsetX, 0, canvasOffsetX + sw, canvasOffsetY, p);
				c.drawRect(canvasOffsetX, canvasOffsetY+sh,canvasOffsetX+sw, canvasOffsetY + sh + y,p);

				if (AndroidContext.leftPanelBitmap!=null)
					c.drawBitmap(AndroidContext.leftPanelBitmap, null, new RectF(0, 0, 0 + canvasOffsetX, 0 + view.getHeight()), null);
				else
					c.drawRect(0 , 0, 0 + canvasOffsetX,  0 + view.getHeight(), p);
				if (AndroidContext.rightPanelBitmap!=null)
					c.drawBitmap(AndroidContext.rightPanelBitmap, null, new RectF(canvasOffsetX+sw, 0, canvasOffsetX+sw + x, 0 + view.getHeight()), null);
				else
					c.drawRect(canvasOffsetX+sw , 0, canvasOffsetX+sw + x,  0 + view.getHeight(), p);

			}

			// Control sizes are read from the bitmaps on every frame, so the hit tests in
			// handleTouch follow the artwork.
			softKeyWidth = AndroidContext.keyBitmap.getWidth();
			softKeyHeight = AndroidContext.keyBitmap.getHeight();

			centerKeyWidth = AndroidContext.centerKeyBitmap.getWidth();
			centerKeyHeight = AndroidContext.centerKeyBitmap.getHeight();

			menuWidth = AndroidContext.dpadBitmap.getWidth();
			menuHeight = AndroidContext.dpadBitmap.getHeight();

			// The pad sits above the soft keys with a 15-pixel gap. For example, a pad 120 high
			// and keys 40 high put menuY 175 above the bottom of the game area.
			menuOffset = menuHeight + 15 + softKeyHeight;
			menuY = canvasOffsetY + sh - menuOffset;

			// The left key sits just left of the game area, clamped to the view's left edge; the
			// right key sits just right of it, clamped so it stays inside the view.
			leftKeyX=canvasOffsetX-softKeyWidth;
			if (leftKeyX<0) leftKeyX=0;
			leftKeyY=canvasOffsetY + sh - softKeyHeight;

			rightKeyX=canvasOffsetX + sw;
			if (rightKeyX+softKeyWidth>view.getWidth())	rightKeyX=view.getWidth()-softKeyWidth;
			rightKeyY=canvasOffsetY + sh - AndroidContext.keyBitmap.getHeight();

			// The center key is centered in the strip right of the game area. For example, a view
			// 800 wide, offset 100 and sw 600 give x 750, which is pulled in if half the key width
			// would cross the right edge. Its bottom stops 10 pixels above the soft keys.
			centerKeyX=(view.getWidth() + canvasOffsetX + sw)/2;
			if (centerKeyX + centerKeyWidth/2 > view.getWidth())
				centerKeyX = view.getWidth() - centerKeyWidth/2;
			centerKeyY=canvasOffsetY + sh - 10 - softKeyHeight - centerKeyHeight/2;

			int spaceL=5;
			int spaceR=5;
			// Enabled table keys stack down each side from the top of the game area with 5-pixel
			// gaps; with 40-pixel keys and no offset, the left ones land at y 5, 50 and 95.
			for(int i=0; i<keyTable.length; i+=6) {
				if(keyTable[i+5] == 0) continue;

				if(keyTable[i+4] == -1 ) {
					keyTable[i+0] = 0;
					keyTable[i+1] = canvasOffsetY + spaceL;
					spaceL += softKeyHeight + 5;
				}else if(keyTable[i+4] == 1 ) {
					keyTable[i+0] = view.getWidth() - softKeyWidth;
					keyTable[i+1] = canvasOffsetY + spaceR;
					spaceR += softKeyHeight + 5;
				}
			}

			this.drawOverlay(c);

			keyHandled = false;

		}

    // Any redraw requested before this point counts as served, which is what lets waitForRedraw
    // return.
    synchronized(lock){
        pendingCount = 0;
    }

    if(redrawPending) {
			needsPaint = true;
        redrawHandler.schedule(10L);
    }

    // onPaint runs on every call, even when the frame was skipped.
    this.onPaint(c);

	}

	protected void onPaint(Canvas c) {
	}

	/**
	 * The bitmap is reallocated only when it is missing or its size no longer matches the view.
	 */
	protected void ensureBuffer(){

		if (buffer==null ||
				buffer.getWidth()!=view.getWidth() ||
				buffer.getHeight()!=view.getHeight()){
			buffer=Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		}

	}

	/**
	 * Paints into the offscreen buffer, then copies it onto the locked surface. Nothing is painted
	 * if the surface gives no canvas, and a locked canvas is always unlocked and posted.
	 */
	public void renderFrame() {

		ensureBuffer();

			Canvas c=new Canvas(buffer);

			Canvas canvas=null;

			try {

				canvas = ((GameHandler)view).getHolder().lockCanvas(null);

	            if (canvas!=null) {
	            	this.paintFrame(c, null);
	    	        canvas.drawBitmap(buffer, 0, 0, null);
	            }

			} finally {
				if (canvas != null) {
					((GameHandler)view).getHolder().unlockCanvasAndPost(canvas);
				}
			}


	}

	@Override
	public void onTouch(MotionEvent event) {
		handleTouch((int)event.getX(), (int)event.getY(), event.getAction());
	}

	@Override
	public int getAvailableHeight() {
		return super.getAvailableHeight();
	}

	protected void onKeyReleased(int keyCode) {

	}

	@Override
	public void onKeyUp(int keyCode, KeyEvent event) {
		keyCode = mapKeyCode(keyCode);
		dispatchRelease(keyCode);
	}

	@Override
	public void onDraw(Canvas canvas) {
		this.paintFrame(canvas, null);
	}

	/**
	 * A new key releases the held one and fires a press. The same key again fires a repeat once
	 * enough time has passed since the last fire: 250 for pad zones and 350 for other keys, minus
	 * repeatCount capped at 4. repeatCount counts events, not fired repeats; at 3, the pad
	 * threshold is 247.
	 */
	public void holdKey(int keyCode){

		if (keyCode==this.currentKey){
			int delay=0;
			if (pressedZone==1<<7 || pressedZone==1<<8 || pressedZone==1<<9 || pressedZone==1<<10){
				delay=250;
			}else{
				delay=350;
			}
			repeatCount++;
			int i=(repeatCount>4?4:repeatCount);
			if ((System.currentTimeMillis()-keyPressTime)>=(delay-i)){
				keyPressTime=System.currentTimeMillis();
				this.dispatchRepeat(keyCode);
			}

		}else{
			if (this.currentKey!=0) this.releaseKey(currentKey);
			repeatCount=0;
			currentKey=keyCode;
			keyPressTime=System.currentTimeMillis();
			this.dispatchPress(keyCode);
		}
	}

	/**
	 * Each control shows its pressed bitmap when pressedZone names it. Labels are centered using
	 * the measured bounds of "#" for every character, and the center key is labelled "5".
	 */
	public void drawOverlay(Canvas c) {

		if (!isFullScreen()) return;

		Paint p=new Paint();
			p.setColor(0xffffffff);
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			p.setTextSize(16);

			Rect r = new Rect();
			p.getTextBounds("#", 0, 1, r);

		if (pressedZone==1<<9){
			c.drawBitmap(AndroidContext.dpadLeftBitmap, menuX, menuY, null);
		}else if (pressedZone==1<<10){
			c.drawBitmap(AndroidContext.dpadRightBitmap, menuX, menuY, null);
		}else if (pressedZone==1<<7){
			c.drawBitmap(AndroidContext.dpadUpBitmap, menuX, menuY, null);
		}else if (pressedZone==1<<8){
			c.drawBitmap(AndroidContext.dpadDownBitmap, menuX, menuY, null);
		}else {
			c.drawBitmap(AndroidContext.dpadBitmap, menuX, menuY, null);
		}

		if (pressedZone==1<<11){
			c.drawBitmap(AndroidContext.keyPressedBitmap, leftKeyX, leftKeyY, null);
		}else{
			c.drawBitmap(AndroidContext.keyBitmap, leftKeyX, leftKeyY, null);
		}

		if (pressedZone==1<<12){
			c.drawBitmap(AndroidContext.keyPressedBitmap, rightKeyX, rightKeyY, null);
		}else{
			c.drawBitmap(AndroidContext.keyBitmap, rightKeyX, rightKeyY, null);
		}

		for(int i=0; i<keyTable.length; i+=6) {
			if(keyTable[i+5] == 0) continue;
			if (pressedZone==keyTable[i+3]){
				c.drawBitmap(AndroidContext.keyPressedBitmap, keyTable[i+0], keyTable[i+1], null);
			}else{
				c.drawBitmap(AndroidContext.keyBitmap, keyTable[i+0], keyTable[i+1], null);
			}
			// The baseline is placed at the key's middle minus half the text height, minus the
			// font ascent (which is negative), so the glyph sits vertically centered.
			drawText(c, String.valueOf((char)keyTable[i+2]),keyTable[i+0] + softKeyWidth /2 - r.width()/2, keyTable[i+1]+softKeyHeight /2-r.height()/2 -p.getFontMetrics().ascent, p);
		}

		if (pressedZone==1<<13){
			c.drawBitmap(AndroidContext.centerKeyPressedBitmap, centerKeyX - AndroidContext.centerKeyPressedBitmap.getWidth()/2 , centerKeyY - AndroidContext.centerKeyPressedBitmap.getHeight()/2, null);
		}else {
			c.drawBitmap(AndroidContext.centerKeyBitmap, centerKeyX - AndroidContext.centerKeyBitmap.getWidth()/2, centerKeyY - AndroidContext.centerKeyBitmap.getHeight()/2, null);
		}

		drawText(c, "5", centerKeyX -  r.width()/2,  centerKeyY - r.height()/2 -p.getFontMetrics().ascent, p);

	}

	/**
	 * The release goes out for currentKey, the key holdKey recorded, and then clears it so the
	 * next holdKey counts as a fresh press.
	 */
	public void releaseKey(int keyCode){

		this.dispatchRelease(currentKey);

		this.currentKey=0;
		repeatCount=0;

	}

	@Override
	public void setActive(boolean active) {


		// visible also gates requestRender and paintFrame, so an inactive canvas stops painting.
		if (active){
			this.resume();
			visible=true;
		}else{
			this.pause();
			visible=false;
		}
	}

	public void run() {

		Log.e("MIDlet ", "canvas run");

	}

	protected void onPaused(){
	}

	/**
	 * The hook runs before the one queued task, so a task the hook enqueues can run in the same
	 * call.
	 */
	protected void dispatchPress(int keyCode) {

		onKeyPressed(keyCode);

		runPendingTask();
	}

	public void setFullScreenMode(boolean fullscreen) {
		this.setFullScreen(fullscreen);

	}

	protected void onResumed(){
	}

	protected void dispatchRelease(int keyCode) {

		onKeyReleased(keyCode);

		runPendingTask();
	}

	protected void dispatchRepeat(int keyCode) {

		onKeyRepeated(keyCode);

		runPendingTask();
	}

	/**
	 * Paints synchronously on the calling thread; it is skipped while the app is exiting or the
	 * canvas is inactive.
	 */
	public void requestRender(){

		if (AndroidContext.exiting)
			return;

  	if (visible){
    	this.renderFrame();
  	}

	}

	protected void onKeyRepeated(int keyCode) {

	}

	/**
	 * Acts only once the surface is ready and the canvas is paused, so repeated calls do nothing.
	 * Exceptions from the hook and the task are swallowed, so paused still clears and a redraw is
	 * requested.
	 */
	protected void resume() {

			if (((GameHandler)view).surfaceReady==true && paused==true){

				try{
					this.onResumed();
					this.runPendingTask();
				}catch(Exception e){}


        paused = false;

				this.requestRedraw();

			}

	}

	/**
	 * Only the first call after running fires onPaused and runs one queued task; later calls do
	 * nothing until resume.
	 */
	protected void pause() {

		if(!paused) {

        paused = true;

		try{
			this.onPaused();
		}catch(Exception e){}


		this.runPendingTask();

		}

	}

	@Override
	public int getRepeatDelay() {
		return isFullScreen() ? 0 : 50;
	}

	/**
	 * Counts the request under lock for waitForRedraw, then marks a paint as needed and has
	 * redrawHandler schedule one with a delay of 3.
	 */
	public void requestRedraw() {
       synchronized(lock){
           ++pendingCount;
       }
    this.needsPaint=true;
    redrawHandler.schedule(3L);
	}

	/**
	 * Yields until paintFrame clears pendingCount, giving up after five yields. It returns at once
	 * when nothing is pending and does not guarantee the frame was painted.
	 */
	public final void waitForRedraw() {

    int backoff = 0;
    for(;;) {
      int count;
      synchronized(lock) {
       count = pendingCount;
      }
      if(count != 0) {
       if(++backoff > 5) {
        break;
       }
      }
      else {
       break;
      }
      Thread.yield();
    }
	}
}
