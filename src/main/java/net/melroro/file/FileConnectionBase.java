/*
 * Marker type binding file connections to ReadableConnection.
 */
package net.melroro.file;

import net.melroro.ReadableConnection;

public interface FileConnectionBase extends ReadableConnection {

}
