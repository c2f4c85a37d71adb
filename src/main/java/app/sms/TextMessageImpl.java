/*
 * Holds a text message in two public fields. The address has no setter, so callers assign it
 * directly, and both fields start null.
 */
package app.sms;

public class TextMessageImpl implements TextMessage {

	public String address;
	public String text;

	public TextMessageImpl() {
		this.text = this.address = null;
	}

	@Override
	public String getAddress() {
		return this.address;
	}

	@Override
	public void setText(final String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return this.text;
	}
}
