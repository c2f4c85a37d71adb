/*
 * Base message type; its one method returns the destination address.
 */
package app.sms;

public interface Message {
	public String getAddress();
}
