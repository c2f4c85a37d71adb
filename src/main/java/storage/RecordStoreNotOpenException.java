package storage;

/**
 * Thrown when a store is used after it has been closed.
 */
public class RecordStoreNotOpenException extends RecordStoreException
{
	public RecordStoreNotOpenException()
	{
	}

	public RecordStoreNotOpenException(String message)
	{
		super(message);
	}
}
