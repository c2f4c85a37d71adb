/*
 * Marker interface that HttpConnection builds on, over ReadableConnection.
 */
package net.melroro;

public interface DataConnection  extends ReadableConnection {
}
