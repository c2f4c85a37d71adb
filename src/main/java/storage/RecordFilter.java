package storage;

/**
 * Chooses which records an enumeration returns.
 */
public interface RecordFilter
{
	public boolean matches(byte[] candidate);
}
