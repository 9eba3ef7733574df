/*
 * Opens the private bPoint_bed.db database that holds TABLE_BED and hands a writable handle to
 * ApexItemDAO. getDatabase first inspects the file with a direct open, and may stamp its schema
 * version. It then closes that handle and reopens the file through an ApexDBHelper, so
 * SQLiteOpenHelper calls onCreate, onUpgrade or onDowngrade by comparing the stored version with
 * VERSION. Every creation path ends in ApexItemDAO's IF NOT EXISTS script, so running it against
 * an existing table leaves that table as it is.
 */
package com.pelretro.bpointservice.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelretro.logger.Logger;

public class ApexDBHelper extends SQLiteOpenHelper {
    public final static String DATABASE_NAME = "bPoint_bed.db";
    public final static int VERSION = 1;
    final String TAG = getClass().getSimpleName();
    /**
     * Shared by all calls and reassigned on each getDatabase call. The handle returned from it
     * belongs to the caller, and ApexItemDAO.close releases it.
     */
    private static SQLiteDatabase database = null;

    public ApexDBHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        boolean database_ex = false;
        database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='" + ApexItemDAO.TABLE_NAME + "' ";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            // count(*) is 1 when TABLE_BED already exists and 0 on a fresh file; in the second
            // case the column probe below is skipped.
            if (count > 0) {
                database_ex = true;
            }
        }
        cursor.close();
        if (database_ex == true) {
            Cursor tableCursor = database.query(ApexItemDAO.TABLE_NAME, null, null, null, null, null, null);
            // A null projection returns every column, so getColumnIndex gives -1 when the table
            // has no space_id column. Only a table that has one is stamped version 1, which equals
            // VERSION, so the helper then opens it without any create or upgrade callback.
            if (tableCursor.getColumnIndex("space_id") != -1) {
                database.setVersion(1);
            }

            tableCursor.close();
        }
        // The probe handle is closed before the helper opens its own connection on the same file.
        database.close();

        database = null;
        if (database == null || !database.isOpen()) {
            database = new ApexDBHelper(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
        }

        @SuppressWarnings("unused")
        int newVersion = database.getVersion();
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ApexItemDAO.CREATE_TABLE);
        Logger.debug(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug(TAG, "oldversion=" + oldVersion);
        if (newVersion > oldVersion) {
            db.beginTransaction();
            boolean success = true;
            // Dispatches on the stored version. Case 2 has no break, so a version-2 file runs
            // updateDatabase1 and then updateDatabase2.
            switch (oldVersion) {
                case VERSION:
                    updateDatabase0(db);
                    break;
                case 2:
                    updateDatabase1(db);
                case 3:
                    updateDatabase2(db);
                    break;
            }
            if (success) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            // The table script also runs after every upgrade, so the table exists whatever the
            // migration steps did.
            onCreate(db);
        } else {
            onCreate(db);
        }
    }

    /**
     * Overriding this just to log means a file with a higher stored version still opens, rather
     * than failing as SQLiteOpenHelper's default does.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug(TAG, "onDowngrade old=" + oldVersion + "onDowngrade new=" + newVersion);
    }

    private void updateDatabase0(SQLiteDatabase db) {
    }

    private void updateDatabase1(SQLiteDatabase db) {
    }

    private void updateDatabase2(SQLiteDatabase db) {

    }
}
