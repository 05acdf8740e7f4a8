/*
 * Exercises DatabaseHelper's SyncData methods on a Robolectric database and checks the table's
 * rows after each step. rows opens KiddoData.db read-only, apart from the helper, so the
 * assertions see what was written to disk rather than what the helper says it did.
 */
package com.dranotia.kiddo_single.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncStoreTest {
    @Test
    public void insertsUpdatesMarksAndDeletesSyncRows() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper store = DatabaseHelper.getInstance(context);

        // Insert returns true and adds row 2 with isSynced 0.
        assertTrue(store.insert_SyncData("{\"hr\":[80,82]}", 0));
        store.update_SyncData("{\"steps\":120}");
        // Sets row 2's isSynced to 1, as the expected rows show.
        store.update_SyncDataStatus(2, 1);
        List<String> rows = rows(context);
        // Prints the rows so a failing run shows the actual table.
        System.out.println("sync store: " + rows);
        // Row 1 is the one onCreate seeds; update_SyncData writes only that row.
        assertEquals(List.of("1 {\"steps\":120} 1", "2 {\"hr\":[80,82]} 1"), rows);

        // delete_syncdata returns 1 here, and afterwards the table is empty.
        assertEquals(Integer.valueOf(1), store.delete_syncdata());
        // Once row 1 is gone, update_SyncData does not create it again.
        store.update_SyncData("{\"steps\":0}");
        assertEquals(List.of(), rows(context));
    }

    /** The SyncData rows as "id data isSynced", read from KiddoData.db with SQLite. */
    private static List<String> rows(Context context) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor and then the database, even if a read throws.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("KiddoData.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT id, data, isSynced FROM SyncData ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                // Columns are read in SELECT order: id, data, isSynced.
                rows.add(cursor.getInt(0) + " " + cursor.getString(1) + " " + cursor.getInt(2));
            }
        }
        return rows;
    }
}
