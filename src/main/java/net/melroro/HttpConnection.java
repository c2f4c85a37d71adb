/*
 * Marker type for HTTP connections, implemented by HttpConnectionImpl.
 */
package net.melroro;

public interface HttpConnection extends DataConnection {
}
