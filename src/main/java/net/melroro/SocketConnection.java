/*
 * Opens a TCP stream socket to the given host and port at construction, logging the target, and
 * turns any failure into ConnectionNotFoundException; close closes that socket.
 */
package net.melroro;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;

public class SocketConnection implements SocketHandle 
{
    Socket socket;
    
    public SocketConnection(String host, int port) throws ConnectionNotFoundException
    {
        try
        {
            Log.e("MIDlet ", "SocketConnection " + host + ":" + port);
            socket = new Socket(host, port, true);
        }
        catch(Exception ex)
        {
            Log.e("MIDlet ", "Failed to open SocketConnection");
            throw new ConnectionNotFoundException();
        }
    }

	@Override
	public void close() throws IOException 
	{
        socket.close();
	}
}
