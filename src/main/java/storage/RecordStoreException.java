/*
 * Base of the storage exceptions, with or without a message.
 */
package storage;

public class RecordStoreException extends Exception
{
	public RecordStoreException()
	{
		super();
	}

	public RecordStoreException(String message)
	{
		super(message);
	}
}
