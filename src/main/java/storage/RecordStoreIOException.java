/*
 * Thrown when a store's header file cannot be read or written.
 */
package storage;

public class RecordStoreIOException extends RecordStoreException
{
	public RecordStoreIOException()
	{
	}

	public RecordStoreIOException(String message)
	{
		super(message);
	}
}
