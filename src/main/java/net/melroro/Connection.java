/*
 * Root connection type: every connection can be closed, possibly throwing IOException.
 */
package net.melroro;

import java.io.IOException;

public interface Connection {
	public void close() throws IOException;
}
