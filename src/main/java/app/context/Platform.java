/*
 * Base for the platform layer: it maps resource names to asset paths, resolves class names for
 * reflection, and exits or opens links through the shared activity, while subclasses supply update
 * and render.
 */
package app.context;

import app.audio.MediaPlayerStub;
import app.audio.PlayerRegistry;
import app.ui.overlay.GameCanvas2;

import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;

public abstract class Platform 
{
	public static Platform instance = null;
	public GameCanvas2 canvas = null;
	
	public static InputStream getResourceStream(Class cls, String resourceName)
	{
		String path;
		
		if(resourceName.startsWith("/"))
			path = resourceName.substring(1);
		else
			path = resourceName;
		
		// Such assets are stored with an extra z, so "data.gz" is opened as "data.gzz".
		if(path.endsWith(".gz"))
			path += "z";
		
		if(path.startsWith("_"))
			path = "z" + path;
		
		// Stays null when the asset cannot be opened, since the failure is swallowed.
		InputStream inputStream = null;
		
		try { inputStream = AndroidContext.assets.open(path); }
		catch(Exception ex) {}
		
		return inputStream;
	}
	
	public static Class classForName(String name) throws ClassNotFoundException
	{
		if (name.equals("javax.microedition.media.Player"))
			return new MediaPlayerStub().getClass();
		
		// Bare names are taken as app classes, e.g. "Main" becomes packageName + ".Main"; names
		// starting with java, javax, com or org are loaded as given.
		if((name.startsWith("java") == false) && (name.startsWith("javax") == false) && (name.startsWith("com") == false))
		{
			if(name.startsWith("org") == false)
				name = ManifestAttributes.packageName + "." + name;
		}
		
		return Class.forName(name);
	}
	
	public void exit()
	{
		PlayerRegistry.silenceAll();
		AndroidContext.exiting = true; 
		AndroidContext.activity.finish();
	}	
	
	public boolean openUrl(String url)
	{
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		AndroidContext.activity.startActivity(intent);
		return true;
	}
	
	public abstract void update();
	
	public String getAppProperty(String prop)
	{
		return ManifestAttributes.getManifestAttribute(prop);
	}
	
	public abstract void render();
}
