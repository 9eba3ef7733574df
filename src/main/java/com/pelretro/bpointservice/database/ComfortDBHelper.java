/*
 * Opens the private bPoint_comfort.db database holding TABLE_COMFORT and returns a writable
 * handle. getDatabase probes the file with a direct open and stamps version 1 when the table
 * already has a space_id column. It then closes that handle and reopens the file through a
 * ComfortDBHelper, so SQLiteOpenHelper calls onCreate, onUpgrade or onDowngrade by comparing the
 * stored version with VERSION. The table name is written as a literal in the probe, the column
 * query and the create script, so all three must change together.
 */
package com.pelretro.bpointservice.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelretro.logger.Logger;

public class ComfortDBHelper extends SQLiteOpenHelper {
    public final static String DATABASE_NAME = "bPoint_comfort.db";
    public final static int VERSION = 1;
    final String TAG = getClass().getSimpleName();
    /**
     * Reassigned on every getDatabase call; it refers only to the most recently opened handle.
     */
    private static SQLiteDatabase database = null;

    public ComfortDBHelper(Context context, String name,
                           SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        boolean database_ex = false;
        database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        // count(*) is 1 if TABLE_COMFORT is present and 0 on a fresh file; in the second case the
        // column probe is skipped.
        String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='TABLE_COMFORT' ";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            if (count > 0) {
                database_ex = true;
            }
        }
        cursor.close();
        if (database_ex == true) {
            Cursor tableCursor = database.query("TABLE_COMFORT", null, null, null, null, null, null);
            // A null projection returns all columns, so -1 here means there is no space_id column,
            // and the stored version is left unchanged.
            if (tableCursor.getColumnIndex("space_id") != -1) {
                database.setVersion(1);
            }

            tableCursor.close();
        }
        database.close();

        database = null;
        if (database == null || !database.isOpen()) {
            database = new ComfortDBHelper(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
        }

        // Reading the version here has no effect on the returned handle.
        @SuppressWarnings("unused")
        int newVersion = database.getVersion();
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run again from onUpgrade, and on a file that already has the
        // table but no stored version. The two image columns are BLOBs, and every other data
        // column is TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_COMFORT (_id INTEGER PRIMARY KEY, device_common TEXT,device_location TEXT,space_image BLOB,location_image BLOB,device_function TEXT,device_env_settings TEXT,air_conditioner_schedule_settings_0 TEXT,air_conditioner_schedule_settings_1 TEXT,air_conditioner_schedule_settings_2 TEXT,air_conditioner_schedule_settings_3 TEXT,ir_paired_equipment TEXT);");
        Logger.debug(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug(TAG, "oldversion=" + oldVersion);
        if (newVersion > oldVersion) {
            db.beginTransaction();
            boolean success = true;
            switch (oldVersion) {
                // Cases are matched against the version stored in the file before opening.
                case VERSION:
                    updateDatabase0(db);
                    break;
                case 2:
                    updateDatabase1(db);
                case 3:
                    // A stored version of 2 runs updateDatabase1 and then this step, since case 2
                    // has no break.
                    updateDatabase2(db);
                    break;
            }
            if (success) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            // The create script runs after the migration, so the table exists after any upgrade.
            onCreate(db);
        } else {
            onCreate(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs, so the file still opens when its stored version is above VERSION rather than
        // failing as the default does.
        Logger.debug(TAG, "onDowngrade old=" + oldVersion + "onDowngrade new=" + newVersion);
    }

    private void updateDatabase0(SQLiteDatabase db) {
    }

    private void updateDatabase1(SQLiteDatabase db) {
    }

    private void updateDatabase2(SQLiteDatabase db) {

    }
}
