/*
 * Message that also carries a text body, with a getter and a setter.
 */
package app.sms;

public interface TextMessage extends Message {
	public void setText(final String text);

	public String getText();
}
