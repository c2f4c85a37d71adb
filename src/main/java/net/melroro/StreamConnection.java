/*
 * Marker interface over Connection, combined into ReadableConnection.
 */
package net.melroro;

public interface StreamConnection  extends Connection {
}
