/*
 * Stores ArkyDevice objects as rows of TABLE_ARKY in the database opened by ArkyDBHelper, and
 * rebuilds devices from rows. Add time, address, name and aliases map straight to their own text
 * columns. The temperature unit, switch states, time table and water temperature limits are each
 * packed into one string by a format method and unpacked by the matching deFormat method. An
 * instance holds one open handle from construction until close, and rows are keyed by _id, which
 * insert copies back into the device.
 */
package com.pelretro.bpointservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelretro.bpointservice.deviceInfo.ArkyDevice;

import java.util.ArrayList;

public class ArkyItemDAO {

    public static final String TABLE_NAME = "TABLE_ARKY";
    public static final String KEY_ID = "_id";

    public static final String COLUMN_ADD_TIME = "time";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_NAME = "name";

    public static final String COLUMN_SETTINGS = "settings";
    public static final String COLUMN_ALIASES_NAME = "aliases_name";
    public static final String COLUMN_SWITCH_STATUS = "switch_status";
    public static final String COLUMN_TIMER_STATUS = "timer_status";
    public static final String COLUMN_WATER_TEMPERATURE_SETTINGS = "water_temperature_settings";

    public final static String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY, " +
                    COLUMN_ADD_TIME + " TEXT," +
                    COLUMN_ADDRESS + " TEXT," +
                    COLUMN_NAME + " TEXT," +
                    COLUMN_SETTINGS + " TEXT," +
                    COLUMN_ALIASES_NAME + " TEXT," +
                    COLUMN_SWITCH_STATUS + " TEXT," +
                    COLUMN_TIMER_STATUS + " TEXT," +
                    COLUMN_WATER_TEMPERATURE_SETTINGS + " TEXT);";

    private SQLiteDatabase db;

    public ArkyItemDAO(Context context) {
        // Each DAO opens its own connection, which close releases.
        db = ArkyDBHelper.getDatabase(context);
    }

    public void close() {
        db.close();
    }

    public ArkyDevice insert(ArkyDevice item) {
        ContentValues cv = buildContentValue(item);
        // _id is left out so SQLite assigns it. A -1 from insert means the row was not written,
        // and that -1 is what the device then holds.
        long id = db.insert(TABLE_NAME, null, cv);
        item.setDatabaseID(id);
        return item;
    }

    public boolean update(ArkyDevice item) {
        ContentValues cv = buildContentValue(item);
        String where = KEY_ID + "=" + item.getDatabaseID();
        // True only if a row with the device's ID was changed.
        return db.update(TABLE_NAME, cv, where, null) > 0;
    }

    public boolean delete(long id) {
        String where = KEY_ID + "=" + id;
        // False when no row has this ID.
        return db.delete(TABLE_NAME, where, null) > 0;
    }

    public ArrayList<ArkyDevice> getAll() {
        ArrayList<ArkyDevice> result = new ArrayList<>();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }
        cursor.close();
        return result;
    }

    public ArkyDevice get(long id) {
        ArkyDevice item = null;
        String where = KEY_ID + "=" + id;
        Cursor result = db.query(TABLE_NAME, null, where, null, null, null, null, null);
        if (result.moveToFirst()) {
            // Returns null when the ID has no row.
            item = getRecord(result);
        }
        result.close();
        return item;
    }

    public ArkyDevice getRecord(Cursor cursor) {
        ArkyDevice result = new ArkyDevice();
        // Reads by position in CREATE_TABLE order, from 0 for _id through 8 for
        // water_temperature_settings. These positions must stay in step with the column order in
        // the create script.
        result.setDatabaseID(cursor.getLong(0));
        int pos = 0;
        pos++;
        result.setDeviceTimeAdded(cursor.getString(pos));
        pos++;
        result.setDeviceAddress(cursor.getString(pos));
        pos++;
        result.setDeviceName(cursor.getString(pos));

        pos++;
        deFormatSystemStatus(result, cursor.getString(pos));

        pos++;
        result.setAliases(cursor.getString(pos));
        pos++;
        deFormatDeviceSwitchStatus(result, cursor.getString(pos));
        pos++;
        deFormatDeviceTimerStatus(result, cursor.getString(pos));
        pos++;
        deFormatDeviceWaterTemperatureSettings(result, cursor.getString(pos));
        return result;
    }

    public int getCount() {
        int result = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    private ContentValues buildContentValue(ArkyDevice deviceInfo) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ADD_TIME, deviceInfo.getDeviceTimeAdded());
        values.put(COLUMN_ADDRESS, deviceInfo.getDeviceAddress());
        values.put(COLUMN_NAME, deviceInfo.getDeviceName());
        values.put(COLUMN_SETTINGS, formatSystemStatus(deviceInfo));
        values.put(COLUMN_ALIASES_NAME, deviceInfo.getAliases());
        values.put(COLUMN_SWITCH_STATUS, formatDeviceSwitchStatus(deviceInfo));
        // The timer and water temperature formats build StringBuffers, so they are turned into
        // Strings here for ContentValues.
        values.put(COLUMN_TIMER_STATUS, formatDeviceTimerStatus(deviceInfo).toString());
        values.put(COLUMN_WATER_TEMPERATURE_SETTINGS, formatDeviceWaterTemperatureSettings(deviceInfo).toString());

        return values;
    }

    private String formatSystemStatus(ArkyDevice device) {
        // Only the unit is stored, as 0 for Celsius and 1 otherwise, with a trailing '##'. For
        // example, Fahrenheit gives '1##'.
        String str = String.format("%d" + "##",
                (device.getTemperatureUnit() == ArkyDevice.TemperatureUnit.C_DEGREE) ? 0 : 1);
        return str;
    }

    private void deFormatSystemStatus(ArkyDevice deviceInfo, String str) {
        // split without a limit drops the trailing empty piece, so '1##' gives just ['1']. '1'
        // means Fahrenheit, and any other value means Celsius.
        String[] name = str.split("##");
        if (name[0].equals("1"))
            deviceInfo.setTemperatureUnit(ArkyDevice.TemperatureUnit.F_DEGREE);
        else
            deviceInfo.setTemperatureUnit(ArkyDevice.TemperatureUnit.C_DEGREE);
    }

    private String formatDeviceSwitchStatus(ArkyDevice device) {
        int switch0 = (device.getSwitch0() ? 1 : 0);
        int switch1 = (device.getSwitch0() ? 1 : 0);
        int switch2 = (device.getSwitch0() ? 1 : 0);

        String str = String.format("%d" + "##" + "%d" + "##" + "%d",
                switch0, switch1, switch2);
        return str;
    }

    private void deFormatDeviceSwitchStatus(ArkyDevice deviceInfo, String str) {
        // The stored text needs three '##'-separated parts or name[2] is out of range. A part
        // counts as true only when it is exactly '1'.
        String[] name = str.split("##");
        deviceInfo.setSwitch0(name[0].equals("1"));
        deviceInfo.setSwitch0(name[1].equals("1"));
        deviceInfo.setSwitch0(name[2].equals("1"));
    }

    private StringBuffer formatDeviceTimerStatus(ArkyDevice deviceInfo) {
        StringBuffer str = new StringBuffer();
        for (ArkyDevice.TimeSection timeSection : deviceInfo.getTimeTable()) {
            // Each time section becomes 'type-allDay-enable-start-stop##'. For example, type 2,
            // not all day, enabled, 08:00 to 09:30 gives '2-0-1-08:00-09:30##'. Start and stop
            // text must contain neither '-' nor '##' for reading to find five fields.
            str.append(String.format("%d-%d-%d-%s-%s" + "##",
                    timeSection.mType,
                    timeSection.mAllDay ? 1 : 0,
                    timeSection.mEnable ? 1 : 0,
                    timeSection.mStartTime,
                    timeSection.mStopTime));
        }
        return str;
    }

    private void deFormatDeviceTimerStatus(ArkyDevice deviceInfo, String str) {
        // The trailing '##' after the last section leaves an empty final piece, which split drops.
        String[] name = str.split("##");
        for (int i = 0; i < name.length; i++) {
            String[] member = name[i].split("-");

            int type = Integer.parseInt(member[0]);
            // Each entry is matched by its stored type through getTimeTable(type) and written into
            // that section in place, so the order of sections in the string does not matter.
            ArkyDevice.TimeSection timeSection = deviceInfo.getTimeTable(type);
            timeSection.mType = type;
            timeSection.mAllDay = member[1].equals("1");
            timeSection.mEnable = member[2].equals("1");
            timeSection.mStartTime = member[3];
            timeSection.mStopTime = member[4];
        }
    }

    private StringBuffer formatDeviceWaterTemperatureSettings(ArkyDevice deviceInfo) {
        StringBuffer str = new StringBuffer();
        ArkyDevice.Temperature temperature = deviceInfo.getTemperatureSetting();
        // Writes the notify flag, maximum and minimum as 'notify-max-min'; notify on with 40 and
        // 20 gives '1-40-20'.
        str.append(String.format("%d-%d-%d",
                temperature.mIsNotify ? 1 : 0,
                temperature.mTempMax,
                temperature.mTempMin));
        return str;
    }

    private void deFormatDeviceWaterTemperatureSettings(ArkyDevice deviceInfo, String str) {
        // '1-40-20' splits into notify true, max 40 and min 20. A minus sign in either limit would
        // add an extra '-' and shift the pieces.
        String[] name = str.split("-");
        deviceInfo.getTemperatureSetting().mIsNotify = name[0].equals("1");
        deviceInfo.getTemperatureSetting().mTempMax = Integer.parseInt(name[1]);
        deviceInfo.getTemperatureSetting().mTempMin = Integer.parseInt(name[2]);
    }
}
