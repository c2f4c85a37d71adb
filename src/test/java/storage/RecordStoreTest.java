/*
 * Exercises RecordStore persistence: adding, enumerating, reading, listing and deleting stores,
 * plus the not-found errors. Before each test, setUp fills the static AndroidContext fields with a
 * fresh Robolectric activity and its package manager.
 */
package storage;

import static org.junit.Assert.*;

import android.app.Activity;
import app.context.AndroidContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

	@Before
	public void setUp() {
		AndroidContext.activity = Robolectric.buildActivity(Activity.class).get();
		AndroidContext.packageManager = AndroidContext.activity.getPackageManager();
	}

	@Test
	public void writeReadEnumerateListDelete() throws Exception {
		// With no stores yet, the expected result is null rather than an empty array.
		assertNull(RecordStore.listRecordStores());
		RecordStore store = RecordStore.openRecordStore("XD_BBX_Chit1", true);
		// IDs start at 1; offset 1 and length 3 keep only {1, 2, 3} of the four bytes.
		assertEquals(1, store.addRecord(new byte[] {9, 1, 2, 3}, 1, 3));
		assertEquals(2, store.addRecord(new byte[] {4, 5}, 0, 2));
		// With no filter or comparator, IDs are expected in insertion order, 1 then 2.
		RecordEnumeration e = store.enumerateRecords(null, null, false);
		assertArrayEquals(new byte[] {1, 2, 3}, store.getRecord(e.nextRecordId()));
		assertArrayEquals(new byte[] {4, 5}, store.getRecord(e.nextRecordId()));
		assertFalse(e.hasNextElement());
		store.closeRecordStore();

		// Closing keeps the data, so the store is listed and reopens without create.
		assertArrayEquals(new String[] {"XD_BBX_Chit1"}, RecordStore.listRecordStores());
		store = RecordStore.openRecordStore("XD_BBX_Chit1", false);
		assertArrayEquals(new byte[] {4, 5}, store.getRecord(2));
		try {
			// Only IDs 1 and 2 exist, so 3 must throw.
			store.getRecord(3);
			fail();
		} catch (InvalidRecordIDException expected) {
		}
		RecordStore.deleteRecordStore("XD_BBX_Chit1");
		assertNull(RecordStore.listRecordStores());

		// Listing and deleting must still use the full name "save_2".
		RecordStore.openRecordStore("save_2", true).addRecord(new byte[] {7}, 0, 1);	// a name ending in "_<digits>"
		assertArrayEquals(new String[] {"save_2"}, RecordStore.listRecordStores());
		RecordStore.deleteRecordStore("save_2");
		assertNull(RecordStore.listRecordStores());
	}

	@Test
	public void missingStore() throws Exception {
		try {
			// Without create, a missing store throws instead of returning null; deleting one
			// throws the same exception.
			RecordStore.openRecordStore("absent", false);
			fail();
		} catch (RecordStoreNotFoundException expected) {
		}
		try {
			RecordStore.deleteRecordStore("absent");
			fail();
		} catch (RecordStoreNotFoundException expected) {
		}
	}
}
