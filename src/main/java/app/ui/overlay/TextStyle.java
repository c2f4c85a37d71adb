/*
 * Wraps a Paint built from numeric face, style and size codes, and measures text with it. Style
 * bit 0 turns on fake bold. Size codes 8, 0 and 16 give text sizes 16, 20 and 24; any other code
 * keeps the Paint default. Measurements are truncated to int.
 */
package app.ui.overlay;

import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;

public class TextStyle {

	public Paint paint;

	public TextStyle(){
		paint = new Paint();
	}

	public static TextStyle create(int face, int style, int size){

		TextStyle textStyle = new TextStyle();

		if ((style&1)!=0)
			textStyle.paint.setFakeBoldText(true);

		if (size==8){
			textStyle.paint.setTextSize(16);
		}else if (size==0){
			textStyle.paint.setTextSize(20);
		}else if (size==16){
			textStyle.paint.setTextSize(24);
		}

		return textStyle;
	}

	public int getLineHeight(){

		FontMetrics fm=paint.getFontMetrics();

		int height=(int)(fm.descent-fm.ascent);

		return height;
	}

	public int measureChar(char ch){

		String cc=""+ch;

		return (int) paint.measureText(cc);
	}

	public int measureText(String s) {
		return (int) paint.measureText(s);
	}
}
