/*
 * Holds a file URL and its path with the first seven characters dropped; close does nothing.
 */
package net.melroro.file;

public class FileConnection implements FileConnectionBase {

	String fullName;
	String path;

	public FileConnection(String name) {
		fullName = name;
		path = name.substring(7);
	}

	@Override
	public void close() {
	}

}
