/*
 * Connection that creates messages by type name and sends them, throwing IOException on failure.
 */
package app.sms;

import java.io.IOException;

import net.melroro.Connection;

public interface MessageConnection extends Connection {
	public void send(Message message) throws IOException;

	public Message createMessage(String s);
}
