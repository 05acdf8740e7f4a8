package com.dranotia.kiddo_single.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite store for sync payloads in a single table, reached only through getInstance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {


    String TAG = DatabaseHelper.class.getName();

    // constants
    // database name
    public static final String DATABASE_NAME = "KiddoData.db";
    // table name
    public static final String TABLE_SyncData = "SyncData";
    // columns of the sync data table
    public static final String COL_Id = "id";
    public static final String COL_Data = "data";
    public static final String COL_isSynced = "isSynced";

    private static DatabaseHelper sInstance;
    // DATABASE_VERSION need to update every time when changes to be migrated to the existing databases
    public static final int DATABASE_VERSION = 1;

    /**
     * Synchronized so that concurrent first calls create only one helper.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private DatabaseHelper(Context context) {
        // Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on existing databases
        // instead of onCreate.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.e("constructor version", "" + DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // when any table or entity get added make the DATABASE_VERSION id +1.
        Log.e("onCreate version", "" + db.getVersion());
        Log.e("onCreate needUpgrade", "" + db.needUpgrade(DATABASE_VERSION));

        // onCreate also seeds the row with id 1, which is the only row update_SyncData writes.
        db.execSQL("CREATE TABLE " + TABLE_SyncData + "(" + COL_Id + " INTEGER PRIMARY KEY AUTOINCREMENT," + COL_Data + " TEXT," + COL_isSynced + " INTEGER)");
        ContentValues cv = new ContentValues();

        // inserting one row so that the update query has an entry to change later
        cv.put(COL_Id,1);
        cv.put(COL_Data, "");
        // The seeded row starts with empty data and isSynced set to 1.
        cv.put(COL_isSynced, 1);

        db.insert(TABLE_SyncData, null, cv);

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.e("onUpgrade version", "oldVersion: " + oldVersion + " newVersion: " + newVersion);

    }

    // adding syncData to table
    public boolean insert_SyncData(String datas, int isSync) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_Data, datas);
        cv.put(COL_isSynced, isSync);
        // insert returns -1 on failure, which becomes false. New rows receive autoincremented ids.
        long result = db.insert(TABLE_SyncData, null, cv);
        if (result == -1)
            return false;
        else
            return true;
    }

    //update syncdata for one entry
    public void update_SyncData(String datas) {
        SQLiteDatabase db = this.getWritableDatabase();
        // datas is bound as an argument, so any text is stored verbatim. If row 1 does not exist,
        // nothing changes and no error is raised.
        db.execSQL("UPDATE " + TABLE_SyncData + " SET " + COL_Data + " = ? WHERE " + COL_Id + " = " + 1, new Object[]{datas});
        Log.w(TAG, "update_SyncData done");
    }

    //update syncdata to new status
    public void update_SyncDataStatus(int id, int isSync) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Changes nothing when no row has the given id.
        db.execSQL("UPDATE " + TABLE_SyncData + " SET " + COL_isSynced + " = " + isSync + " WHERE " + COL_Id + " = " + id);
    }

    /**
     * delete all rows of table
     *
     * @return int
     */
    public Integer delete_syncdata() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // This also removes the seeded row 1, so update_SyncData changes nothing until a row
            // with id 1 exists again.
            db.execSQL("DELETE FROM " + TABLE_SyncData);
            Log.e(TAG, "delete_syncdata done");
            // Returns 1 on success and 0 when an exception was caught.
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }


}
