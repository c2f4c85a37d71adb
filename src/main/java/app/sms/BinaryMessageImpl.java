/*
 * Binary message with public address and payload fields, both null until set.
 */
package app.sms;

public class BinaryMessageImpl implements BinaryMessage {

	public String address = null;
	public byte[] payload = null;

	public BinaryMessageImpl() {
	}

	@Override
	public String getAddress() {
		return this.address;
	}
}
