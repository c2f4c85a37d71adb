/*
 * Raised for a missing record file and when enumeration cannot give another id.
 */
package storage;

public class InvalidRecordIDException extends RecordStoreException
{
	public InvalidRecordIDException()
	{
	}

	public InvalidRecordIDException(String message)
	{
		super(message);
	}
}
