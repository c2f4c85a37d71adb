package com.renrelix.stubs;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Stand-in for the phone's SMS billing, installed as a Robolectric shadow of
 * android.telephony.SmsManager (robolectric.properties, for the launcher and the tests). The
 * game's payment SMS goes through app.sms to android.telephony.gsm.SmsManager, which hands every
 * text to android.telephony.SmsManager.sendTextMessage; here no SMS leaves this machine, so no
 * purchase can be paid. Every text message is answered as failed: the send throws, the layer
 * reports an I/O failure and the game shows its "send failed" page, granting nothing. Only a
 * test's own call to {@link #answerSent(int)} makes the next sends answer as sent, and only
 * within that test (that application): a new one starts refused again with nothing recorded.
 */
@Implements(SmsManager.class)
public class BillingStandIn extends ShadowSmsManager {

	private static Object owner;
	private static int sendsAllowed;
	private static final List<String> sent = new ArrayList<>();

	/** For tests only: the next count text messages answer as sent (they are only recorded). */
	public static synchronized void answerSent(int count) {
		scope();
		sendsAllowed = count;
	}

	/** The texts answered as sent in this test, in order. */
	public static synchronized List<String> sentTexts() {
		scope();
		return new ArrayList<>(sent);
	}

	/** Robolectric keeps static state from test to test: a new application starts afresh. */
	private static void scope() {
		Object application = RuntimeEnvironment.getApplication();
		if (owner != application) {
			owner = application;
			sendsAllowed = 0;
			sent.clear();
		}
	}

	private static synchronized void answer(String text) {
		scope();
		if (sendsAllowed <= 0)
			throw new IllegalStateException("billing stand-in: no SMS leaves this machine, the payment failed");
		sendsAllowed--;
		sent.add(text);
	}

	@Override
	@Implementation
	protected void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
		answer(text);
		super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
	}

	@Override
	@Implementation
	protected void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, long messageId) {
		answer(text);
		super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent, messageId);
	}
}
