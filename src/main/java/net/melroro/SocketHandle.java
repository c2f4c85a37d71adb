/*
 * Marker type for socket connections, implemented by SocketConnection.
 */
package net.melroro;

public interface SocketHandle extends ReadableConnection {
}
