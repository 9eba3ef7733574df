/*
 * Keeps plug records in the SQLite table TABLE_PLUG and brings older database files up to the
 * current schema. getDatabase first opens the file directly. If TABLE_PLUG exists with a space_id
 * column, it sets the stored version to 1. It then closes that handle and reopens the file through
 * this helper, and SQLiteOpenHelper compares the stored version with VERSION to pick onCreate,
 * onUpgrade or onDowngrade. onUpgrade chains the updateDatabase steps in one transaction, oldest
 * first, and then calls onCreate.
 */
package com.pelretro.bpointservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelretro.logger.Logger;

public class PlugDBHelper extends SQLiteOpenHelper
{

    /**
     * Schema version handed to the helper; a file stored at any lower nonzero version is passed to
     * onUpgrade.
     */
    public static final int VERSION = 5;
    public static final String DATABASE_NAME = "bPoint_plug.db";
    /**
     * Holds the handle last returned by getDatabase; each call overwrites it, first with the raw
     * handle and then with the helper's handle.
     */
    private static SQLiteDatabase database;
    final String TAG = getClass().getSimpleName();

    public PlugDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    /**
     * Returns a writable handle whose schema has been brought to VERSION. The raw pre-check has to
     * run before the helper opens the file, because a version it sets is what the helper then
     * reads.
     */
    public static SQLiteDatabase getDatabase(Context context)
    {
        boolean isTableExist = false;

        database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        // The count is 0 on a brand-new file, so a fresh install skips the legacy check and the
        // helper sees version 0, which leads to onCreate.
        String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='TABLE_PLUG' ";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToNext())
        {
            int count = cursor.getInt(0);
            if (count > 0)
            {
                isTableExist = true;
            }
        }
        cursor.close();

        if (isTableExist)
        {
            // A "space_id" column marks the oldest schema; force a full upgrade from version 1
            Cursor c = database.query("TABLE_PLUG", null, null, null, null, null, null);
            // getColumnIndex gives -1 when the column is absent; the column list is known even
            // when the table has no rows.
            if (c.getColumnIndex("space_id") != -1)
            {
                // With the stored version at 1 and VERSION at 5, the helper calls onUpgrade(db, 1,
                // 5), which takes case 1 and starts the rebuild in updateDatabase0.
                database.setVersion(1);
            }
            c.close();
        }

        // The raw handle is closed before the helper opens the same file.
        database.close();
        database = null;

        if (database == null || !database.isOpen())
        {
            database = new PlugDBHelper(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
        }

        database.getVersion();
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Creates the full version-5 layout directly. IF NOT EXISTS makes it a no-op when it runs
        // after an upgrade that already produced the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_PLUG (_id INTEGER PRIMARY KEY, address TEXT,name TEXT,space_index TEXT,space_name TEXT,location_index TEXT,location_name TEXT,equipment_index TEXT,equipment_name TEXT,equipment_proximity INTEGER,equipment_power INTEGER,alarm_state INTEGER,alarm_hour_start_1 INTEGER,alarm_minutes_start_1 INTEGER,alarm_hour_stop_1 INTEGER,alarm_minutes_stop_1 INTEGER,alarm_state_2 INTEGER,alarm_hour_start_2 INTEGER,alarm_minutes_start_2 INTEGER,alarm_hour_stop_2 INTEGER,alarm_minutes_stop_2 INTEGER,alarm_state_3 INTEGER,alarm_hour_start_3 INTEGER,alarm_minutes_start_3 INTEGER,alarm_hour_stop_3 INTEGER,alarm_minutes_stop_3 INTEGER,alarm_state_4 INTEGER,alarm_hour_start_4 INTEGER,alarm_minutes_start_4 INTEGER,alarm_hour_stop_4 INTEGER,alarm_minutes_stop_4 INTEGER,alarm_state_5 INTEGER,alarm_hour_start_5 INTEGER,alarm_minutes_start_5 INTEGER,alarm_hour_stop_5 INTEGER,alarm_minutes_stop_5 INTEGER,space_image BLOB,location_image BLOB,equipment_image BLOB,time TEXT);");
        Logger.debug(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Logger.debug(TAG, "oldversion=" + oldVersion);

        if (newVersion > oldVersion)
        {
            boolean isOk = true;
            db.beginTransaction();

            // Each case applies every step from its version on, so each path reaches the version
            // 5 schema; the CREATE TABLE IF NOT EXISTS that follows adds no column.
            switch (oldVersion)
            {
                // Oldest layout: rebuild the table into the base layout, then add the alarm slots,
                // the image columns and the time column. For example, a version-3 file takes case
                // 3 and gets only the images and time.
                case 1:
                {
                    updateDatabase0(db);
                    updateDatabase1(db);
                    updateDatabase2(db);
                    updateDatabase3(db);
                    break;
                }
                case 2:
                {
                    updateDatabase1(db);
                    updateDatabase2(db);
                    updateDatabase3(db);
                    break;
                }
                case 3:
                {
                    updateDatabase2(db);
                    updateDatabase3(db);
                    break;
                }
                case 4:
                {
                    updateDatabase3(db);
                    break;
                }

                // Covers versions with no step listed here, including 0 and 5; nothing is altered
                // before onCreate runs.
                default:
                {
                    break;
                }

            }

            if (isOk)
            {
                db.setTransactionSuccessful();
            }

            db.endTransaction();

            // Runs after the transaction ends; on an upgraded file the table already exists, so
            // this call adds nothing.
            onCreate(db);
        }
        else
        {
            onCreate(db);
        }
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade. A newer
     * file is opened unchanged and only the two versions are logged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int old, int nnew)
    {
        Logger.debug(TAG, "onDowngrade old=" + old);
        Logger.debug(TAG, "onDowngrade new=" + nnew);
    }

    /**
     * Copies every row of the oldest table into a new table with the base layout, then swaps it in
     * under the name TABLE_PLUG.
     */
    private void updateDatabase0(SQLiteDatabase db)
    {
        String table_plug_temp = "TABLE_PLUG_TEMP";
        db.execSQL("CREATE TABLE " + table_plug_temp
                + " (_id INTEGER PRIMARY KEY, address TEXT,"
                + "name TEXT,space_index TEXT,"
                + "space_name TEXT,location_index"
                + " TEXT,location_name TEXT,"
                + "equipment_index TEXT,"
                + "equipment_name TEXT,"
                + "equipment_proximity INTEGER,"
                + "equipment_power INTEGER,"
                + "alarm_state INTEGER,"
                + "alarm_hour_start_1 INTEGER,"
                + "alarm_minutes_start_1 INTEGER,"
                + "alarm_hour_stop_1 INTEGER,"
                + "alarm_minutes_stop_1 INTEGER);");
        Logger.debug(TAG, "updateDatabase0");

        Cursor c = db
                .rawQuery("SELECT * FROM TABLE_PLUG ORDER BY ID", null);

        // One ContentValues is reused for every row; each key is put again on every pass, so no
        // value from a previous row carries over.
        ContentValues values = new ContentValues();
        while (c.moveToNext())
        {
            // The old names are moved into the index columns: space_name goes to space_index,
            // location_name to location_index and device_name to equipment_index. The new name
            // columns start as empty strings.
            int index = c.getColumnIndex("address");
            String address = c.getString(index);
            values.put("address", address);

            values.put("name", "");

            index = c.getColumnIndex("space_name");
            String space_index = c.getString(index);
            values.put("space_index", space_index);

            values.put("space_name", "");

            index = c.getColumnIndex("location_name");
            String location_index = c.getString(index);
            values.put("location_index", location_index);

            values.put("location_name", "");

            index = c.getColumnIndex("device_name");
            String equipment_index = c.getString(index);
            values.put("equipment_index", equipment_index);

            values.put("equipment_name", "");
            values.put("equipment_proximity", 0);
            values.put("equipment_power", 0);
            values.put("alarm_state", 0);
            // -1 marks an alarm time that is not set, the same value updateDatabase1 uses as the
            // DEFAULT for slots 2 to 5.
            values.put("alarm_hour_start_1", -1);
            values.put("alarm_minutes_start_1", -1);
            values.put("alarm_hour_stop_1", -1);
            values.put("alarm_minutes_stop_1", -1);

            // _id is not put, so INTEGER PRIMARY KEY assigns a fresh rowid to each copy; insert
            // returns -1 if the row could not be added.
            long id = db.insert(table_plug_temp, null, values);
            Logger.debug(TAG, "id= " + id);
        }
        c.close();

        // Dropping first frees the name, so the rename can give the new table the original name.
        db.execSQL("DROP TABLE IF EXISTS TABLE_PLUG");
        db.execSQL("ALTER TABLE " + table_plug_temp + " RENAME TO TABLE_PLUG");
    }

    /**
     * Adds alarm slots 2 to 5, each with five columns. Existing rows receive state 0 and times -1,
     * the same values updateDatabase0 writes for slot 1.
     */
    private void updateDatabase1(SQLiteDatabase db)
    {
        String alter_tb_plug = "ALTER TABLE TABLE_PLUG ADD COLUMN ";
        String integer = " integer";

        db.execSQL(alter_tb_plug + "alarm_state_2"
                + integer + " DEFAULT 0");
        db.execSQL(alter_tb_plug + "alarm_hour_start_2"
                + integer + " DEFAULT -1");
        db.execSQL(alter_tb_plug + "alarm_minutes_start_2"
                + integer + " DEFAULT -1");
        db.execSQL(alter_tb_plug + "alarm_hour_stop_2"
                + integer + " DEFAULT -1");
        db.execSQL(alter_tb_plug + "alarm_minutes_stop_2"
                + integer + " DEFAULT -1");

        db.execSQL(alter_tb_plug + "alarm_state_3"
                + integer + " DEFAULT 0");
        db.execSQL(alter_tb_plug + "alarm_hour_start_3"
                + integer + " DEFAULT -1");
        db.execSQL(alter_tb_plug + "alarm_minutes_start_3"
                + integer + " DEFAULT -1");
        db.execSQL(alter_tb_plug + "alarm_hour_stop_3"
                + integer + " DEFAULT -1");
        db.execSQL(alter_tb_plug + "alarm_minutes_stop_3"
                + integer + " DEFAULT -1");

        db.execSQL(alter_tb_plug + "alarm_state_4"
                + integer + " DEFAULT 0");
        db.execSQL(alter_tb_plug + "alarm_hour_start_4"
                + integer + " DEFAULT -1");
        db.execSQL(alter_tb_plug + "alarm_minutes_start_4"
                + integer + " DEFAULT -1");
        db.execSQL(alter_tb_plug + "alarm_hour_stop_4"
                + integer + " DEFAULT -1");
        db.execSQL(alter_tb_plug + "alarm_minutes_stop_4"
                + integer + " DEFAULT -1");

        db.execSQL(alter_tb_plug + "alarm_state_5"
                + integer + " DEFAULT 0");
        db.execSQL(alter_tb_plug + "alarm_hour_start_5"
                + integer + " DEFAULT -1");
        db.execSQL(alter_tb_plug + "alarm_minutes_start_5"
                + integer + " DEFAULT -1");
        db.execSQL(alter_tb_plug + "alarm_hour_stop_5"
                + integer + " DEFAULT -1");
        db.execSQL(alter_tb_plug + "alarm_minutes_stop_5"
                + integer + " DEFAULT -1");
    }

    /**
     * The image columns have no DEFAULT, so existing rows read them as NULL.
     */
    private void updateDatabase2(SQLiteDatabase db)
    {
        String alter_tb_plug = "ALTER TABLE TABLE_PLUG ADD COLUMN ";
        String blob = " blob";

        db.execSQL(alter_tb_plug + "space_image" + blob);
        db.execSQL(alter_tb_plug + "location_image" + blob);
        db.execSQL(alter_tb_plug + "equipment_image" + blob);
    }

    /**
     * Adds the final column of the version-5 layout; existing rows read it as NULL.
     */
    private void updateDatabase3(SQLiteDatabase db)
    {
        String alter_tb_plug = "ALTER TABLE TABLE_PLUG ADD COLUMN ";

        db.execSQL(alter_tb_plug + "time" + " TEXT");
    }
}
