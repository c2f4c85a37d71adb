package com.renrelix.game;

import app.sms.MessageConnection;
import app.sms.TextMessage;
import java.io.IOException;
import net.melroro.Connector;

/**
 * Sends one payment SMS on a thread of its own and reports the outcome through
 * {@link KeyListener#onKey(int)}: 0 once the message has been handed to the platform, 1 when
 * sending failed (no number, no connection, or an I/O failure) and 2 when the platform refused
 * the send (no SMS permission). Only a completed send reports 0.
 */
final class SmsSender implements Runnable {
    private final String text;
    private final String phoneNumber;
    private final KeyListener listener;

    private SmsSender(final String text, final String phoneNumber, final KeyListener listener) {
        this.text = text;
        this.phoneNumber = phoneNumber;
        this.listener = listener;
    }

    /**
     * Starts the send and returns at once; the result arrives later through listener.onKey. The
     * amount is the price of this message in fen (yuan times 100). An SMS is charged by its number
     * and text, so the SMS path does not pass the amount on.
     */
    static void sendAsync(final String text, final String phoneNumber, final int amount, final KeyListener listener) {
        new Thread(new SmsSender(text, phoneNumber, listener)).start();
    }

    public void run() {
        int result;
        MessageConnection connection = null;
        try {
            if (this.phoneNumber == null || this.phoneNumber.length() == 0) {
                throw new IOException("no SMS number");
            }
            connection = (MessageConnection) Connector.open("sms://" + this.phoneNumber);
            if (connection == null) {
                throw new IOException("no SMS connection");
            }
            final TextMessage message = (TextMessage) connection.createMessage("text");
            message.setText(this.text);
            connection.send(message);
            result = 0;
        } catch (final SecurityException e) {
            result = 2;
        } catch (final IOException e) {
            result = 1;
        } catch (final RuntimeException e) {
            // Any other failure still means that nothing was sent.
            result = 1;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (final IOException e) {
                    // The message has already been sent or has failed; closing changes nothing.
                }
            }
        }
        this.listener.onKey(result);
    }
}
