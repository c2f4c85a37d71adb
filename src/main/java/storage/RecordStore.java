/*
 * Stores records as files in the app's data directory: a header file named pocket_ plus the store
 * name holding two ints, and one file per record named after it with _ and the record id. The
 * first header int starts at 0 and grows by one per added record; the second starts at 1 and is
 * the id the next record will take. Ids and counts are reread from the header whenever needed, so
 * an instance holds only the file reference.
 */
package storage;

import app.context.AndroidContext;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public final class RecordStore 
{
	public File file;

	/**
	 * When the header is missing, a true flag creates it holding 0 and 1, and false throws
	 * RecordStoreNotFoundException; an existing header is not read here.
	 */
	protected RecordStore(String name, boolean invalidIndex) throws RecordStoreException
	{
		String path;
		
		try
		{
			PackageManager manager = AndroidContext.packageManager;
			ApplicationInfo info = manager.getApplicationInfo(AndroidContext.activity.getPackageName(), 0);
			path = info.dataDir + "/pocket_" + name;
		}
		catch(Exception ex)
		{
			throw new RecordStoreException();
		}
		
		file = new File(path);
		
		if(file.exists() == false)
		{
			if(invalidIndex != false)
			{
				try
				{
					file.createNewFile();
					
					DataOutputStream stream = new DataOutputStream(new FileOutputStream(file));
					stream.writeInt(0);
					stream.writeInt(1);
					stream.close();
				}
				catch(Exception ex)
				{	
					throw new RecordStoreException();
				}
			}
			else
			{
				throw new RecordStoreNotFoundException();
			}
		}
	}
	
	public static RecordStore openRecordStore(String name, boolean invalidIndex) throws RecordStoreException
	{
		// Each call builds a new instance over the same file.
		return new RecordStore(name, invalidIndex);
	}
	
	private void writeHeader(int nextId, int recordCount) throws RecordStoreIOException
	{
		try
		{
			// Opening the stream truncates the file, so the header is rewritten as exactly two
			// ints.
			FileOutputStream fileWriter = new FileOutputStream(file);
			DataOutputStream stream = new DataOutputStream(fileWriter);
			stream.writeInt(nextId);
			stream.writeInt(recordCount);
			stream.close();
			fileWriter.close();
		}
		catch(Exception ex)
		{
			throw new RecordStoreIOException();
		}
	}
	
	public static void deleteRecordStore(String name) throws RecordStoreException
	{
		String path;
		
		try
		{
			PackageManager manager = AndroidContext.packageManager;
			ApplicationInfo info = manager.getApplicationInfo(AndroidContext.activity.getPackageName(), 0);
			path = info.dataDir + "/pocket_" + name;
		}
		catch(Exception ex)
		{
			throw new RecordStoreException();
		}
		
		File file = new File(path);
		
		if(file.exists() == false)
		{
			throw new RecordStoreNotFoundException();
		}
		
		// The header goes first; record files are then deleted from id 1 upward until a delete
		// fails, so removal stops at the first missing id.
		if(file.delete() == false)
		{	
			throw new RecordStoreException();
		}
		
		// The records go with the header, so none is left to be read or listed as a store.
		for(int i = 1; new File(path + "_" + i).delete(); i++);
	}
	
	public static String[] listRecordStores()
	{
		ApplicationInfo info;
		String[] files = null;
		
		try
		{
			PackageManager manager = AndroidContext.packageManager;
			info = manager.getApplicationInfo(AndroidContext.activity.getPackageName(), 0);
		}
		catch(Exception ex)
		{
			// Null here and when no store is found, never an empty array.
			return files;
		}
		
		files = new File(info.dataDir).list();
		
		Vector stores = new Vector();
		
		for(int i = 0; i < files.length; i++)
		{
			String fileName = files[i];
			// E.g. "pocket_save_3" beside an existing "pocket_save" is skipped as a record, while
			// "pocket_lvl_2" with no "pocket_lvl" is listed as "lvl_2".
			int underscore = fileName.indexOf('_');
			int lastUnderscore = fileName.lastIndexOf('_');
			boolean ext = false;
			
			// Record files end in "_<digits>" after their store's header and are skipped; a
			// header whose own name ends so is kept.
			if((underscore != lastUnderscore) && new File(info.dataDir, fileName.substring(0, lastUnderscore)).exists())
			{
				String extension = fileName.substring(lastUnderscore + 1);
				
				ext = true;
				for(int j = 0; j < extension.length(); j++)
				{
					char ch = extension.charAt(j);
					if((ch < '0') || (ch > '9'))
					{
						ext = false;
						break;
					}
				}
			}
			
			if((ext != false) || (underscore == -1))
			{	
				continue;
			}
			
			// The name is everything after the first underscore, and only the pocket prefix
			// counts.
			String name = fileName.substring(underscore + 1);
			String prefix = fileName.substring(0, underscore);
			
			if((prefix.equals("pocket") != false) && (name.length() > 0))
			{	
				stores.add(name);
			}
		}
		
		if(stores.size() == 0)
		{
			files = null;
		}
		else
		{
			files = new String[stores.size()];
			for(int i = 0; i < files.length; i++)
			{	
				files[i] = (String)stores.elementAt(i);
			}
		}
		
		return files;
	}
	
	public int addRecord(byte[] data, int offset, int length) throws RecordStoreException
	{
		FileOutputStream stream;
		
		// The record goes to the file named by the header's second int, which is returned as its
		// id; e.g. a new store writes its first record to _1, and its header becomes 1 and 2.
		int nextId = readNextId();
		int recordCount = readRecordCount();
		
		String path = file.getAbsolutePath() + "_" + recordCount;
		
		try
		{
			stream = new FileOutputStream(path);
			stream.write(data, offset, length);
			stream.close();
		}
		catch(Exception ex)
		{	
			throw new RecordStoreException();
		}
		
		// The header is rewritten only after the record file is written, so a failed write leaves
		// the ids unchanged.
		writeHeader(nextId + 1, recordCount + 1);
		return recordCount;
	}
	
	public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean invalidIndex)
	{
		return new RecordEnumerationImpl(this);
	}
	
	public byte[] getRecord(int recordId) throws RecordStoreException
	{
		byte[] data;
		
		String path = file.getAbsolutePath() + "_" + recordId;
		File recordFile = new File(path);
		
		// A missing file raises InvalidRecordIDException, a read failure the general
		// RecordStoreException.
		if(recordFile.exists() == false)
		{	
			throw new InvalidRecordIDException();
		}
		
		try
		{
			data = new byte[(int)recordFile.length()];
			FileInputStream stream = new FileInputStream(recordFile);
			stream.read(data);
			stream.close();
		}
		catch(Exception ex)
		{	
			throw new RecordStoreException();
		}
		
		return data;
	}
	
	public void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException
	{
		// Clearing file makes later header reads fail with RecordStoreIOException.
		file = null;
	}
	
	public int readRecordCount() throws RecordStoreIOException
	{
		try
		{
			FileInputStream fileReader = new FileInputStream(file);
			DataInputStream stream = new DataInputStream(fileReader);
			// Skips the first header int to reach the second.
			stream.readInt();
			int recordCount = stream.readInt();
			stream.close();
			fileReader.close();
			
			return recordCount;
		}
		catch(Exception ex)
		{	
			throw new RecordStoreIOException();
		}
	}
	
	public int readNextId() throws RecordStoreIOException
	{
		try
		{
			DataInputStream stream = new DataInputStream(new FileInputStream(file));
			int nextId = stream.readInt();
			stream.close();
			return nextId;
		}
		catch(Exception ex)
		{	
			throw new RecordStoreIOException();
		}
	}

}
