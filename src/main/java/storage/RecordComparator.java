package storage;

/**
 * Orders the records of an enumeration: compare returns PRECEDES when rec1 comes first.
 */
public interface RecordComparator
{
	public static final int EQUIVALENT = 0;
	public static final int FOLLOWS = 1;
	public static final int PRECEDES = -1;

	public int compare(byte[] rec1, byte[] rec2);
}
