/*
 * Opens the private arky.db database holding TABLE_ARKY and returns a writable handle for
 * ArkyItemDAO. getDatabase probes the file with a direct open and sets the stored version to 1
 * when the table has a space_id column. It then closes that handle and reopens the file through an
 * ArkyDBHelper, so SQLiteOpenHelper picks onCreate, onUpgrade or onDowngrade from the stored
 * version against VERSION. All creation paths run ArkyItemDAO's IF NOT EXISTS script, so an
 * existing table is kept.
 */
package com.pelretro.bpointservice.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ArkyDBHelper extends SQLiteOpenHelper {
    public final static String DATABASE_NAME = "arky.db";
    public final static int VERSION = 1;
    final String TAG = getClass().getSimpleName();
    private static SQLiteDatabase database = null;

    public ArkyDBHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        boolean database_ex = false;
        database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='" + ArkyItemDAO.TABLE_NAME + "' ";
        Cursor cursor = database.rawQuery(sql, null);
        // The count is 1 when TABLE_ARKY already exists and 0 on a new file; in the second case
        // the column probe is skipped.
        if (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            if (count > 0) {
                database_ex = true;
            }
        }
        cursor.close();
        if (database_ex == true) {
            Cursor tableCursor = database.query(ArkyItemDAO.TABLE_NAME, null, null, null, null, null, null);
            if (tableCursor.getColumnIndex("space_id") != -1) {
                database.setVersion(1);
            }

            tableCursor.close();
        }
        database.close();

        database = null;
        if (database == null || !database.isOpen()) {
            // Each call builds a new helper and so opens a new connection; the static field refers
            // only to the latest one.
            database = new ArkyDBHelper(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
        }

        @SuppressWarnings("unused")
        int newVersion = database.getVersion();
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ArkyItemDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            db.beginTransaction();
            boolean success = true;
            switch (oldVersion) {
                case VERSION:
                    updateDatabase1(db);
                    break;
            }
            if (success) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            // The create script runs after the migration step so the table is present after any
            // upgrade.
            onCreate(db);
        } else {
            onCreate(db);
        }
    }

    /**
     * An empty override lets a file with a higher stored version open, instead of throwing as
     * SQLiteOpenHelper's default does.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void updateDatabase1(SQLiteDatabase db) {
    }
}
