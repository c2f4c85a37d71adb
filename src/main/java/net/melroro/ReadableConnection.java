/*
 * Joins StreamConnection and CloseableConnection; the socket, data and file connection types
 * extend it.
 */
package net.melroro;

public interface ReadableConnection extends StreamConnection, CloseableConnection {
}
