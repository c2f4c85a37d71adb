/*
 * Marker type for binary messages that adds nothing beyond an address.
 */
package app.sms;

public interface BinaryMessage extends Message {
}
