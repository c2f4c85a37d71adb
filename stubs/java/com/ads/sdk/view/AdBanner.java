package com.ads.sdk.view;

import android.content.Context;

/**
 * Stand-in for the advertising SDK's banner view, which can't be had here. It keeps only what
 * first.java calls: the constructor and start(). It shows nothing and is never put on screen.
 */
public class AdBanner
{
	final Context context;
	final int backgroundColor, textColor, refresh;
	boolean started;

	public AdBanner(Context context, int backgroundColor, int textColor, int refresh)
	{
		this.context = context;
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
		this.refresh = refresh;
	}

	/** The real banner starts fetching ads here; the stand-in only notes that it was started. */
	public void start()
	{
		started = true;
	}
}
