package net.melroro;

import java.io.IOException;

/**
 * Thrown when the target of a connection cannot be found or reached.
 */
public class ConnectionNotFoundException extends IOException
{
	public ConnectionNotFoundException()
	{
		super();
	}

	public ConnectionNotFoundException(String message)
	{
		super(message);
	}
}
