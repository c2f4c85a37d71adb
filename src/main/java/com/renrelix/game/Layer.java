/*
 * Abstract base for a LayerList item. It holds the item's position, frame, size, still image or
 * Cloud animation, and its visibility, removal and activity flags. Subclasses supply painting,
 * updating and frame data.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;

public abstract class Layer
{
	public byte kind;
	public short frame;
	public boolean removed;
	public boolean visible = true;
	public Bitmap2 image;
	public Cloud video;
	public short posX;
	public short posY;
	boolean flag;
	public short frameWidth;
	public short frameHeight;
	public byte state;
	public boolean active = true;
	
	public final void setPosition( int x, int y )
	{
		posX = ( short ) x;
		posY = ( short ) y;
	}
	
	public abstract void update( Graphics g );
	
	public abstract void paint( Graphics g );
	
	public abstract short[] getFrameSizes();
	
	public abstract short[] getFrame( int direction );
}
