/*
 * Thrown when opening without creation, or deleting, finds no store file.
 */
package storage;

public class RecordStoreNotFoundException extends RecordStoreException
{
	public RecordStoreNotFoundException()
	{
	}

	public RecordStoreNotFoundException(String message)
	{
		super(message);
	}
}
