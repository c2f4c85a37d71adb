/*
 * Marker interface adding nothing to Connection's close method.
 */
package net.melroro;

public interface CloseableConnection extends Connection {
}
