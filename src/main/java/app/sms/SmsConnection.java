package app.sms;

import android.telephony.gsm.SmsManager;

import java.io.IOException;

public class SmsConnection implements MessageConnection {
	/**
	 * Static and reassigned by every new connection.
	 */
	public static SmsManager smsManager;
	String address = null;

	public SmsConnection() {
		smsManager = SmsManager.getDefault();
	}

	@Override
	public void close() {
	}

	@Override
	public void send(final Message msg) throws IOException {
		if (msg instanceof TextMessage) {
			final TextMessage tm = (TextMessage) msg;
			String address = tm.getAddress();
			// A null or empty message address falls back to the one given to setAddress.
			address = address != null && address.length() != 0 ? address : this.address;

			try {
				smsManager.sendTextMessage(address, null, tm.getText(), null, null);
			} catch (final SecurityException e) {
				// A refused SMS permission stays a SecurityException, so callers can tell it apart.
				throw e;
			} catch (final Exception e) {
				// Any other send failure is reported as an IOException without the cause.
				throw new IOException();
			}

		} else if (msg instanceof BinaryMessage) {
			String address = ((BinaryMessage) msg).getAddress();
			if (address == null || address.length() == 0) {
				address = this.address;
			}
			// Binary messages are not sent.
		}
	}

	public void setAddress(final String address) {
		if (address.startsWith("sms://") || address.startsWith("Sms://")) {
			this.address = address.substring(6);

		} else {
			this.address = address;
		}
	}

	@Override
	public Message createMessage(final String type) {
		// Any type other than "text" or "binary" yields null.
		return type.equals("text") ? new TextMessageImpl() : type
				.equals("binary") ? (Message) new BinaryMessageImpl() : null;
	}

}
