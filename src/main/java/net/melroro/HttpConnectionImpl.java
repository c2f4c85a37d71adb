/*
 * Holds an HTTP URL with its mode and flag; close disconnects the underlying HttpURLConnection, or
 * throws IOException while none is set.
 */
package net.melroro;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Hashtable;

public class HttpConnectionImpl implements HttpConnection {
	
	String url;
	int mode;
	boolean ex;
	String fallbackUrl = null;
	Hashtable headers = new Hashtable();
	HttpURLConnection connection;
	
	public HttpConnectionImpl (String url, int mode, boolean ex) {
		this.url = url;
		this.mode = mode;
		this.ex = ex;
	}
	
	@Override
	public void close() throws IOException {
		if (connection == null)
			throw new IOException();
		connection.disconnect();
	}

}
