/*
 * RecordStoreException subtype with an optional message, handled wherever RecordStoreException is
 * caught.
 */
package storage;

public class RecordStoreFullException extends RecordStoreException
{
	public RecordStoreFullException()
	{
	}

	public RecordStoreFullException(String message)
	{
		super(message);
	}
}
