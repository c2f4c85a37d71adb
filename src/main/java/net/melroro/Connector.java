/*
 * Turns a URL into a connection by its scheme prefix, lowercase or capitalized: sms, http, socket
 * or file. Any exception while building one becomes a plain IOException, and an unknown scheme
 * gives null.
 */
package net.melroro;

import app.sms.SmsConnection;
import net.melroro.file.FileConnection;

import android.util.Log;

import java.io.IOException;

public class Connector 
{
	public static Connection open(String url) throws IOException
	{
		return Connector.openConnection(url, 3, false);
	}
	
	public static Connection openConnection(String url, int param, boolean bl) throws IOException
	{
		Connection conn;
		
		try {
			conn = null;
		
			if (url.startsWith("sms:") || url.startsWith("Sms:")) {
				conn = (new SmsConnection());
				((SmsConnection)conn).setAddress(url);
			} else if(url.startsWith("http:") || url.startsWith("Http:")) {
				conn = (new HttpConnectionImpl(url, param, bl));
			} else if(url.startsWith("socket:") || url.startsWith("Socket:")) {
				int offset = 0;
				if ((offset = url.indexOf("://")) == -1)
					throw new ConnectionNotFoundException();
				offset += 3;
				int offsetColon = 0;
				if((offsetColon = url.indexOf(":", offset)) == -1)
					throw new ConnectionNotFoundException();
				String host = url.substring(offset, offsetColon);
				int port = Integer.parseInt(url.substring(offsetColon + 1));
				conn = (new SocketConnection(host, port));
			} else if(url.startsWith("file:") || url.startsWith("File:")) {
				conn = (new FileConnection(url));
			}
		} catch(Exception ex) {
			Log.e("MIDlet ", "Failed to create connection");
			throw new IOException();
		}
		
		return conn;
	}
	
}
