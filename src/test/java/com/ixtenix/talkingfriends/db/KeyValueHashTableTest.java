/*
 * Checks that KeyValueHashTable stores values with a hash and reports on get whether the stored
 * value still matches that hash. The check is made only when the caller asks for it.
 */
package com.ixtenix.talkingfriends.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyValueHashTableTest {

	@Test
	public void aValueChangedOutsideLoadsWithAnInvalidHash() {
		KeyValueHashTable table = new KeyValueHashTable("state", "secret") {
		};
		SQLiteDatabase db = SQLiteDatabase.create(null);
		table.createTable(db);
		// The second put replaces the first, so the later get sees 25.
		table.put(db, "coins", "10");
		table.put(db, "coins", "25");
		assertEquals(Pair.create("25", true), table.get(db, "coins", true));
		assertNull(table.get(db, "gems", true));

		// Raw SQL changes the value without going through put, so the stored hash no longer
		// matches.
		db.execSQL("UPDATE state SET value = '9999' WHERE key = 'coins'");
		assertEquals(Pair.create("9999", false), table.get(db, "coins", true));
		// With checking off, the second element is true even for the changed value.
		assertEquals("not checked", Pair.create("9999", true), table.get(db, "coins", false));
		db.close();
	}
}
