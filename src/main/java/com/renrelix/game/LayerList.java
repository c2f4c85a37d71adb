/*
 * Keeps an ordered array of Layer items that grows by one on each add, paints them in order
 * shifted by a scroll offset, and compacts out items flagged as removed. The array is null when
 * empty, and each method checks for that.
 */
package com.renrelix.game;

import app.ui.overlay.Graphics;

/**
 * Layer列表.
 */
public class LayerList
{
	public Layer[] items;
	/** 偏移量 */
	private short offsetX;
	private short offsetY;
	
	public final void removeDead()
	{
		if ( items != null )
		{
			// Walks from the end so removing an entry never shifts ones not yet checked. Each
			// removed item's first occurrence is closed up and the array shrinks by one, e.g. [A,
			// B*, C] becomes [A, C]; a one-item list becomes null.
			for ( int i = ( items.length - 1 ); i >= 0; --i )
			{
				if ( items[i].removed )
				{
					Layer item = items[i];
					if ( items != null )
					{
						boolean done = false;
						for ( int i2 = 0; items != null && i2 < items.length; ++i2 )
						{
							Layer item2 = items[i2];
							if ( done )
							{
								if ( i2 < ( items.length - 1 ) )
								{
									items[i2] = items[i2 + 1];
								}
							}
							else if ( item2 == item )
							{
								if ( i2 < ( items.length - 1 ) )
								{
									items[i2] = items[i2 + 1];
								}
								done = true;
							}
						}
						if ( done )
						{
							if ( items.length <= 1 )
							{
								items = null;
							}
							else
							{
								Layer[] newItems = new Layer[items.length - 1];
								System.arraycopy( items, 0, newItems, 0, ( items.length - 1 ) );
								items = newItems;
							}
						}
					}
				}
			}
		}
	}
	
	public final void setOffset( int param, int param2, int param3, int param4 )
	{
		short x = ( short ) param;
		short y = ( short ) param2;
		offsetX = x;
		offsetY = y;
	}
	
	/**
	 * 遍历绘制所有Layer.
	 */
	public final void paint( Graphics g, int pX, int pY )
	{
		if ( items != null )
		{
			int offsetX2 = 0 - offsetX;
			int offsetY2 = 0 - offsetY;
			g.translate( offsetX2, offsetY2 );
			// Painting stops at the first null slot, and the translation is undone afterwards so
			// callers keep their origin.
			for ( int i = 0; items != null && i < items.length && items[i] != null; ++i )
			{
				Layer item = items[i];
				item.paint( g );
			}
			g.translate( -offsetX2, -offsetY2 );
		}
	}
	
	/**
	 * 添加Layer项
	 */
	public final void add( Layer item )
	{
		if ( items == null )
			items = new Layer[1];
		else
		{
			// Every add copies the array into one a slot longer and puts the item last.
			Layer[] temp = new Layer[items.length + 1];
			System.arraycopy( items, 0, temp, 0, items.length );
			items = temp;
		}
		items[items.length - 1] = item;
	}
}
