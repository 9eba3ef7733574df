/*
 * Persists PlugDevice objects in one SQLite table, TABLE_PLUG, with one row per device.
 * buildContentValue flattens a device into column values for insert and update. getRecord rebuilds
 * a device from a cursor row by column position, so get and getAll depend on the column order set
 * by CREATE_TABLE. Every method works through the one database handle taken in the constructor,
 * and close ends use of it. Booleans are kept as 1 or 0, the five time-table slots fill five
 * groups of five integer columns, and images are kept as blobs.
 */
package com.pelretro.bpointservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelretro.bpointservice.deviceInfo.PlugDevice;
import com.pelretro.brewdog.bcamera.Utilities;
import com.pelretro.logger.Logger;

import java.util.ArrayList;

public class PlugItemDAO {
	// 表格名稱。
	public static final String TABLE_NAME = "TABLE_PLUG";
	/**
	 * Declared INTEGER PRIMARY KEY, so SQLite keeps it as the row id. buildContentValue never sets
	 * it, so each insert gets a fresh id and update never changes it. insert stores the returned
	 * id on the item, which is -1 if SQLite rejected the row.
	 */
	public static final String KEY_ID = "_id";
	// 其它表格欄位名稱。
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SPACE_INDEX = "space_index";
    public static final String COLUMN_SPACE_NAME = "space_name";
    public static final String COLUMN_LOCATION_INDEX = "location_index";
    public static final String COLUMN_LOCATION_NAME = "location_name";
    public static final String COLUMN_EQUIPMENT_INDEX = "equipment_index";
    public static final String COLUMN_EQUIPMENT_NAME = "equipment_name";
    public static final String COLUMN_EQUIPMENT_PROXIMITY = "equipment_proximity";
    public static final String COLUMN_EQUIPMENT_POWER = "equipment_power";
    
    /**
     * Slot 1's state column is named alarm_state, without the _1 suffix the other four slots use.
     * CREATE TABLE IF NOT EXISTS leaves an existing table unchanged, so renaming the constant
     * alone would not rename a stored column.
     */
    public static final String COLUMN_ALARM_STATE_1 = "alarm_state";
    public static final String COLUMN_ALARM_HOUR_START_1 = "alarm_hour_start_1";
    public static final String COLUMN_ALARM_MINUTES_START_1 = "alarm_minutes_start_1";
    public static final String COLUMN_ALARM_HOUR_STOP_1 = "alarm_hour_stop_1";
    public static final String COLUMN_ALARM_MINUTES_STOP_1 = "alarm_minutes_stop_1";
    public static final String COLUMN_ALARM_STATE_2 = "alarm_state_2";
    public static final String COLUMN_ALARM_HOUR_START_2 = "alarm_hour_start_2";
    public static final String COLUMN_ALARM_MINUTES_START_2 = "alarm_minutes_start_2";
    public static final String COLUMN_ALARM_HOUR_STOP_2 = "alarm_hour_stop_2";
    public static final String COLUMN_ALARM_MINUTES_STOP_2 = "alarm_minutes_stop_2";
    public static final String COLUMN_ALARM_STATE_3 = "alarm_state_3";
    public static final String COLUMN_ALARM_HOUR_START_3 = "alarm_hour_start_3";
    public static final String COLUMN_ALARM_MINUTES_START_3 = "alarm_minutes_start_3";
    public static final String COLUMN_ALARM_HOUR_STOP_3 = "alarm_hour_stop_3";
    public static final String COLUMN_ALARM_MINUTES_STOP_3 = "alarm_minutes_stop_3";
    public static final String COLUMN_ALARM_STATE_4 = "alarm_state_4";
    public static final String COLUMN_ALARM_HOUR_START_4 = "alarm_hour_start_4";
    public static final String COLUMN_ALARM_MINUTES_START_4 = "alarm_minutes_start_4";
    public static final String COLUMN_ALARM_HOUR_STOP_4 = "alarm_hour_stop_4";
    public static final String COLUMN_ALARM_MINUTES_STOP_4 = "alarm_minutes_stop_4";
    public static final String COLUMN_ALARM_STATE_5 = "alarm_state_5";
    public static final String COLUMN_ALARM_HOUR_START_5 = "alarm_hour_start_5";
    public static final String COLUMN_ALARM_MINUTES_START_5 = "alarm_minutes_start_5";
    public static final String COLUMN_ALARM_HOUR_STOP_5 = "alarm_hour_stop_5";
    public static final String COLUMN_ALARM_MINUTES_STOP_5 = "alarm_minutes_stop_5";
    
    /**
     * The three image columns are BLOBs holding the bytes Utilities.getBytes produces, and
     * getRecord turns them back with Utilities.getImage.
     */
    public static final String COLUMN_SPACE_IMAGE = "space_image";
    public static final String COLUMN_LOCATION_IMAGE = "location_image";
    public static final String COLUMN_EQUIPMENT_IMAGE = "equipment_image";
    
    /**
     * The added time is kept as TEXT exactly as the device supplies it. It is the last column,
     * position 39 in getRecord.
     */
    public static final String COLUMN_ADD_TIME = "time";
 
    // 使用上面定義的變數來建立表格的SQL指令字串。
    public static final String CREATE_TABLE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            KEY_ID + " INTEGER PRIMARY KEY, " +
            COLUMN_ADDRESS + " TEXT," +
            COLUMN_NAME + " TEXT," +
            COLUMN_SPACE_INDEX + " TEXT," +
            COLUMN_SPACE_NAME + " TEXT," + 
            COLUMN_LOCATION_INDEX + " TEXT," +
            COLUMN_LOCATION_NAME + " TEXT," +
            COLUMN_EQUIPMENT_INDEX + " TEXT," +
            COLUMN_EQUIPMENT_NAME + " TEXT," +
            COLUMN_EQUIPMENT_PROXIMITY + " INTEGER," +
            COLUMN_EQUIPMENT_POWER + " INTEGER," +
            
            COLUMN_ALARM_STATE_1 + " INTEGER," + 
            COLUMN_ALARM_HOUR_START_1 + " INTEGER," +
            COLUMN_ALARM_MINUTES_START_1 + " INTEGER," +
            COLUMN_ALARM_HOUR_STOP_1 + " INTEGER," +
            COLUMN_ALARM_MINUTES_STOP_1 + " INTEGER," +
            COLUMN_ALARM_STATE_2 + " INTEGER," + 
            COLUMN_ALARM_HOUR_START_2 + " INTEGER," +
            COLUMN_ALARM_MINUTES_START_2 + " INTEGER," +
            COLUMN_ALARM_HOUR_STOP_2 + " INTEGER," +
            COLUMN_ALARM_MINUTES_STOP_2 + " INTEGER," +
            COLUMN_ALARM_STATE_3 + " INTEGER," + 
            COLUMN_ALARM_HOUR_START_3 + " INTEGER," +
            COLUMN_ALARM_MINUTES_START_3 + " INTEGER," +
            COLUMN_ALARM_HOUR_STOP_3 + " INTEGER," +
            COLUMN_ALARM_MINUTES_STOP_3 + " INTEGER," +
            COLUMN_ALARM_STATE_4 + " INTEGER," + 
            COLUMN_ALARM_HOUR_START_4 + " INTEGER," +
            COLUMN_ALARM_MINUTES_START_4 + " INTEGER," +
            COLUMN_ALARM_HOUR_STOP_4 + " INTEGER," +
            COLUMN_ALARM_MINUTES_STOP_4 + " INTEGER," +
            COLUMN_ALARM_STATE_5 + " INTEGER," + 
            COLUMN_ALARM_HOUR_START_5 + " INTEGER," +
            COLUMN_ALARM_MINUTES_START_5 + " INTEGER," +
            COLUMN_ALARM_HOUR_STOP_5 + " INTEGER," +
            COLUMN_ALARM_MINUTES_STOP_5 + " INTEGER," +
 
            COLUMN_SPACE_IMAGE + " BLOB," +
            COLUMN_LOCATION_IMAGE + " BLOB," +
            COLUMN_EQUIPMENT_IMAGE + " BLOB," +
            
            COLUMN_ADD_TIME + " TEXT" + ");";
 
    /**
     * The handle that every query and write goes through. It is set once in the constructor and
     * closed by close.
     */
    private SQLiteDatabase db;
 
    public PlugItemDAO(Context context) {
        // Every other method uses the handle obtained here from PlugDBHelper.
        db = PlugDBHelper.getDatabase(context);
    }
 
    // 關閉資料庫。
    public void close() {
        // After this the other methods have no open handle to work with, so it should be the last
        // call made on this object.
        db.close();
    }

    // 新增一筆設備資料到資料庫中。
    public PlugDevice insert(PlugDevice item) {
        // 建立準備要加入的資料。
    	ContentValues cv = buildContentValue(item);
        // 執行新增與回傳結果。
        long id = db.insert(TABLE_NAME, null, cv);
        // 設定資料的編號。
        item.setDatabaseID(id);
        // 回傳結果。
        return item;
    }
 
    // 修改參數指定的設備。
    public boolean update(PlugDevice item) {
        // 建立準備修改的資料。
    	Logger.debug("Test", "proximity = " + item.getProximity());
    	// This is the same column mapping as insert, without _id, so every stored field of the row
    	// is overwritten with the item's current values, including images and null fields.
    	ContentValues cv = buildContentValue(item);
        // 設定修改資料的條件為編號。
        String where = KEY_ID + "=" + item.getDatabaseID();
        // 執行修改資料並回傳修改的資料數量是否成功。
        int count = db.update(TABLE_NAME, cv, where, null);
        // True when at least one row matched the id. An item that was never inserted, or whose
        // insert gave -1, matches nothing and yields false.
        return count > 0;
    }
 
    // 刪除參數指定的設備。
    public boolean delete(long id) {
        // 設定條件為編號，格式為「欄位名稱=資料」。
        String where = KEY_ID + "=" + id;
        // 刪除指定編號資料並回傳刪除是否成功。
        int count = db.delete(TABLE_NAME, where, null);
        // True only if a row with that id existed and was removed, so deleting the same id twice
        // gives true and then false.
        return count > 0;
    }
    
    // 取得目前資料表中所有的資料。
    public ArrayList<PlugDevice> getAll() {
        // The list starts empty, so an empty table yields an empty list, never null.
        ArrayList<PlugDevice> result = new ArrayList<PlugDevice>();
        // A null column list selects every column in table order, which getRecord's positional
        // reads rely on. No ORDER BY is given, so the list order is whatever SQLite returns.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);
        // On a fresh cursor the first moveToNext lands on the first row, so each row is read
        // exactly once.
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }
        cursor.close();
        return result;
    }
    
    // 取得參數指定編號的設備。
    public PlugDevice get(long id) {
        // Stays null when no row has the id, and that null is what the caller receives.
        PlugDevice item = null;
        // 設定查詢資料的條件為編號。
        String where = KEY_ID + "=" + id;
        // 執行查詢。
        Cursor result = db.query(TABLE_NAME, null, where, null, null, null, null, null);
        // _id is the primary key, so at most one row can match and only that row is read.
        if (result.moveToFirst()) {
            item = getRecord(result);
        }
        // 關閉 Cursor。
        result.close();
        return item;
    }
    
    // 把目前游標所指的資料轉換為 PlugDevice 物件。
    public PlugDevice getRecord(Cursor cursor) {
        // 準備回傳結果用的物件。
        PlugDevice result = new PlugDevice();
        // Positions follow CREATE_TABLE's column order. Position 0 is _id, 1 to 8 are the address,
        // the name and the space, location and equipment index/name pairs, 9 and 10 are the two
        // flags, 11 to 35 are the alarm slots, 36 to 38 are the images and 39 is the added time.
        // Adding or reordering a column shifts every index after it.
        result.setDatabaseID(cursor.getLong(0));	// 編號
        result.setDeviceAddress(cursor.getString(1));	// 地址
        result.setDeviceName(cursor.getString(2));	// 名稱
        // A null space index is read back as "home". The location and equipment indexes get no
        // such default and can come back null.
        if (cursor.getString(3) != null)
        	result.setSpaceResIndex(cursor.getString(3));
        else
        	result.setSpaceResIndex("home");
        result.setSpaceName(cursor.getString(4));	// 空間
        result.setLocationResIndex(cursor.getString(5));
        result.setLocationName(cursor.getString(6));	// 地點
        result.setEquipmentResIndex(cursor.getString(7));
        result.setEquipmentName(cursor.getString(8));	// 設備
                
        // Only a stored 1 counts as true; 0 or any other number reads as false.
        result.setProximity(cursor.getInt(9) == 1);	// 設備 proximity
        result.setPower(cursor.getInt(10) == 1);
        
        // Slot n of the time table takes five columns starting at 11 + 5n: state, start hour,
        // start minutes, stop hour and stop minutes. For slot 2, the stop hour is at 11 + 10 + 3 =
        // 24.
        result.getTimeTable(0).bAlarmOn = cursor.getInt(11) == 1;
        result.getTimeTable(0).startHour = cursor.getInt(12);
        result.getTimeTable(0).startMinutes = cursor.getInt(13);
        result.getTimeTable(0).stopHour = cursor.getInt(14);
        result.getTimeTable(0).stopMinutes = cursor.getInt(15);
        
        result.getTimeTable(1).bAlarmOn = cursor.getInt(16) == 1;
        result.getTimeTable(1).startHour = cursor.getInt(17);
        result.getTimeTable(1).startMinutes = cursor.getInt(18);
        result.getTimeTable(1).stopHour = cursor.getInt(19);
        result.getTimeTable(1).stopMinutes = cursor.getInt(20);
        
        result.getTimeTable(2).bAlarmOn = cursor.getInt(21) == 1;
        result.getTimeTable(2).startHour = cursor.getInt(22);
        result.getTimeTable(2).startMinutes = cursor.getInt(23);
        result.getTimeTable(2).stopHour = cursor.getInt(24);
        result.getTimeTable(2).stopMinutes = cursor.getInt(25);
        
        result.getTimeTable(3).bAlarmOn = cursor.getInt(26) == 1;
        result.getTimeTable(3).startHour = cursor.getInt(27);
        result.getTimeTable(3).startMinutes = cursor.getInt(28);
        result.getTimeTable(3).stopHour = cursor.getInt(29);
        result.getTimeTable(3).stopMinutes = cursor.getInt(30);
        
        result.getTimeTable(4).bAlarmOn = cursor.getInt(31) == 1;
        result.getTimeTable(4).startHour = cursor.getInt(32);
        result.getTimeTable(4).startMinutes = cursor.getInt(33);
        result.getTimeTable(4).stopHour = cursor.getInt(34);
        result.getTimeTable(4).stopMinutes = cursor.getInt(35);
        
        // No default is chosen for images here; each blob goes to Utilities.getImage exactly as
        // the cursor returns it.
        result.setImage(PlugDevice.Image.SPACE, Utilities.getImage(cursor.getBlob(36)));	// 空間照片
        result.setImage(PlugDevice.Image.LOCATION, Utilities.getImage(cursor.getBlob(37)));	// 地點照片
        result.setImage(PlugDevice.Image.EQUIPMENT, Utilities.getImage(cursor.getBlob(38)));	// 設備照片

        // A missing time becomes an empty string, so callers always get a non-null added time.
        if (cursor.getString(39) == null)
        	result.setDeviceTimeAdded("");
        else
        	result.setDeviceTimeAdded(cursor.getString(39));	// 建立日期
        
        // 回傳結果。
        return result;
    }
 
    // 取得紀錄數量。
    public int getCount() {
        int result = 0;
        // COUNT(*) returns exactly one row even for an empty table, giving 0 in that case.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
        // The result falls back to 0 if the cursor unexpectedly has no row.
        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    // 把設備資料包裝成ContentValues物件的工具方法。
    private ContentValues buildContentValue(PlugDevice deviceInfo) {
        // 建立準備要加入的資料。
        ContentValues cv = new ContentValues();
        // Values are keyed by column name, not position, so the order of the puts does not matter.
        // _id is left out, so the database assigns it on insert and keeps it on update.
        cv.put(COLUMN_ADDRESS, deviceInfo.getDeviceAddress());
        cv.put(COLUMN_NAME, deviceInfo.getDeviceName());
        cv.put(COLUMN_SPACE_INDEX, deviceInfo.getSpaceResIndex());
        cv.put(COLUMN_SPACE_NAME, deviceInfo.getSpaceName());
        cv.put(COLUMN_LOCATION_INDEX, deviceInfo.getLocationResIndex());
        cv.put(COLUMN_LOCATION_NAME, deviceInfo.getLocationName());
        cv.put(COLUMN_EQUIPMENT_INDEX, deviceInfo.getEquipmentResIndex());
        cv.put(COLUMN_EQUIPMENT_NAME, deviceInfo.getEquipmentName());
        // Booleans are stored as 1 or 0 to match getRecord's == 1 test.
        cv.put(COLUMN_EQUIPMENT_PROXIMITY, deviceInfo.getProximity() ? 1 : 0);
        cv.put(COLUMN_EQUIPMENT_POWER, deviceInfo.getPower() ? 1 : 0);
        
        // Time-table slot indexes 0 to 4 map to column suffixes 1 to 5, with slot 0 using
        // alarm_state.
        cv.put(COLUMN_ALARM_STATE_1, deviceInfo.getTimeTable(0).bAlarmOn ? 1 : 0);
        cv.put(COLUMN_ALARM_HOUR_START_1, deviceInfo.getTimeTable(0).startHour);
        cv.put(COLUMN_ALARM_MINUTES_START_1, deviceInfo.getTimeTable(0).startMinutes);
        cv.put(COLUMN_ALARM_HOUR_STOP_1, deviceInfo.getTimeTable(0).stopHour);
        cv.put(COLUMN_ALARM_MINUTES_STOP_1, deviceInfo.getTimeTable(0).stopMinutes);
        
        cv.put(COLUMN_ALARM_STATE_2, deviceInfo.getTimeTable(1).bAlarmOn ? 1 : 0);
        cv.put(COLUMN_ALARM_HOUR_START_2, deviceInfo.getTimeTable(1).startHour);
        cv.put(COLUMN_ALARM_MINUTES_START_2, deviceInfo.getTimeTable(1).startMinutes);
        cv.put(COLUMN_ALARM_HOUR_STOP_2, deviceInfo.getTimeTable(1).stopHour);
        cv.put(COLUMN_ALARM_MINUTES_STOP_2, deviceInfo.getTimeTable(1).stopMinutes);
        
        cv.put(COLUMN_ALARM_STATE_3, deviceInfo.getTimeTable(2).bAlarmOn ? 1 : 0);
        cv.put(COLUMN_ALARM_HOUR_START_3, deviceInfo.getTimeTable(2).startHour);
        cv.put(COLUMN_ALARM_MINUTES_START_3, deviceInfo.getTimeTable(2).startMinutes);
        cv.put(COLUMN_ALARM_HOUR_STOP_3, deviceInfo.getTimeTable(2).stopHour);
        cv.put(COLUMN_ALARM_MINUTES_STOP_3, deviceInfo.getTimeTable(2).stopMinutes);
        
        cv.put(COLUMN_ALARM_STATE_4, deviceInfo.getTimeTable(3).bAlarmOn ? 1 : 0);
        cv.put(COLUMN_ALARM_HOUR_START_4, deviceInfo.getTimeTable(3).startHour);
        cv.put(COLUMN_ALARM_MINUTES_START_4, deviceInfo.getTimeTable(3).startMinutes);
        cv.put(COLUMN_ALARM_HOUR_STOP_4, deviceInfo.getTimeTable(3).stopHour);
        cv.put(COLUMN_ALARM_MINUTES_STOP_4, deviceInfo.getTimeTable(3).stopMinutes);
        
        cv.put(COLUMN_ALARM_STATE_5, deviceInfo.getTimeTable(4).bAlarmOn ? 1 : 0);
        cv.put(COLUMN_ALARM_HOUR_START_5, deviceInfo.getTimeTable(4).startHour);
        cv.put(COLUMN_ALARM_MINUTES_START_5, deviceInfo.getTimeTable(4).startMinutes);
        cv.put(COLUMN_ALARM_HOUR_STOP_5, deviceInfo.getTimeTable(4).stopHour);
        cv.put(COLUMN_ALARM_MINUTES_STOP_5, deviceInfo.getTimeTable(4).stopMinutes);
        
        // A missing image is written as an explicit NULL, so an update clears any picture the row
        // held before. Otherwise the image is converted with Utilities.getBytes. The byte[] cast
        // picks the ContentValues.put overload, since a bare null would be ambiguous between
        // overloads.
        if (deviceInfo.getImage(PlugDevice.Image.SPACE) == null)
        	cv.put(COLUMN_SPACE_IMAGE, (byte[])null);
        else
        	cv.put(COLUMN_SPACE_IMAGE, Utilities.getBytes(deviceInfo.getImage(PlugDevice.Image.SPACE)));
        
        if (deviceInfo.getImage(PlugDevice.Image.LOCATION) == null)
        	cv.put(COLUMN_LOCATION_IMAGE, (byte[])null);
        else
        	cv.put(COLUMN_LOCATION_IMAGE, Utilities.getBytes(deviceInfo.getImage(PlugDevice.Image.LOCATION)));
        
        if (deviceInfo.getImage(PlugDevice.Image.EQUIPMENT) == null)
        	cv.put(COLUMN_EQUIPMENT_IMAGE, (byte[])null);
        else
        	cv.put(COLUMN_EQUIPMENT_IMAGE, Utilities.getBytes(deviceInfo.getImage(PlugDevice.Image.EQUIPMENT)));
        
        // The time is written as given, so a null time stays NULL and getRecord later reads it as
        // empty text.
        cv.put(COLUMN_ADD_TIME, deviceInfo.getDeviceTimeAdded());
        // 回傳結果。
        return cv;
    }
}
