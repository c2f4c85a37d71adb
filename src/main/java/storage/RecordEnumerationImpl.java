/*
 * Walks a store's record ids upward from 1, rereading the header on each call so records added
 * later are seen. The header's first int grows by one per added record and recordIndex counts the
 * ids already returned, so the walk ends after that many ids.
 */
package storage;

public class RecordEnumerationImpl implements RecordEnumeration
{
	int recordIndex;
	int nextId;
	RecordStore store;
	
	protected RecordEnumerationImpl(RecordStore store)
	{
		this.store = store;
		reset();
	}
	
	@Override
	public int nextRecordId() throws InvalidRecordIDException
	{
		int nextId;
		
		try
		{
			nextId = store.readNextId();
		}
		catch(Exception ex)
		{	
			throw new InvalidRecordIDException();
		}
		
		// E.g. after two additions the header holds 2, so a third call throws.
		if(recordIndex >= nextId)
		{	
			throw new InvalidRecordIDException();
		}
		
		// Skip ids whose record file is missing
		while(true)
		{
			try
			{
				store.getRecord(this.nextId);
			}
			catch(Exception ex)
			{
				this.nextId++;
				continue;
			}
			
			break;
		}
		
		recordIndex++;
		return this.nextId++;
	}
	
	@Override
	public boolean hasNextElement()
	{
		try
		{
			int recordCount = store.readNextId();
			return recordIndex < recordCount;
		}
		catch(Exception ex)
		{	
			return false;
		}
	}
	
	/**
	 * Restarts at id 1, the first suffix addRecord uses after creation.
	 */
	public void reset()
	{
		nextId = 1;
		recordIndex = 0;
	}
}
