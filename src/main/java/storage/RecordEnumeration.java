/*
 * Iterates record ids; RecordEnumerationImpl implements it over a RecordStore.
 */
package storage;

public interface RecordEnumeration 
{
	public int nextRecordId() throws InvalidRecordIDException;
	
	public boolean hasNextElement();
}
