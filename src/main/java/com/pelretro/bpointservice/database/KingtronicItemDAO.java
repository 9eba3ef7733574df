/*
 * Stores bed devices in TABLE_BED, one row per device, through a handle from ApexDBHelper.
 * buildContentValue writes a "##"-joined common column plus an alias column, and getRecord parses
 * a row back with the matching deFormat methods. The format and deFormat methods of each column
 * must change together, and rows are read by column position.
 */
package com.pelretro.bpointservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelretro.bpointservice.deviceInfo.KingtronicDevice;

import java.util.ArrayList;

public class KingtronicItemDAO {
	public static final String TABLE_NAME = "TABLE_BED";
    public static final String KEY_ID = "_id";

    public static final String COLUMN_DEVICE_COMMON = "device_common";
    public static final String COLUMN_DEVICE_APEX = "device_common_apex";
    
    // 使用上面的欄位定義SQL 陳述句定義表格結構。
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " 
        + TABLE_NAME + " ("
        + KEY_ID + " INTEGER PRIMARY KEY, "
        + COLUMN_DEVICE_COMMON + " TEXT,"
        + COLUMN_DEVICE_APEX + " TEXT);";
      
    
    /**
     * Handle used by every operation; after close() the DAO cannot query.
     */
    private SQLiteDatabase db;

    public KingtronicItemDAO(Context context) {
    	// The handle comes from ApexDBHelper, not KingtronicDBHelper.getDatabase.
    	db = ApexDBHelper.getDatabase(context);
    }

    public void close() {
    	db.close();	
    }

    // 新增參數指定的物件
    public KingtronicDevice insert(KingtronicDevice item) {
        // 建立準備新增資料的 ContentValues 物件
        ContentValues cv = buildContentValue(item);

        // 新增一筆資料並取得編號
        // 第一個參數是表格名稱
        // 第二個參數是沒有指定欄位值的預設值
        // 第三個參數是包裝新增資料的 ContentValues 物件
        long id = db.insert(TABLE_NAME, null, cv);
        // A failed insert returns -1 from SQLiteDatabase.insert, and that value becomes the item's
        // ID.
        item.setDatabaseID(id);
        // 回傳結果
        return item;
    }

    // 修改參數指定的物件
    public boolean update(KingtronicDevice item ) {
        // 建立準備修改資料的 ContentValues 物件
        ContentValues cv = buildContentValue(item);

        // 設定修改資料的條件為編號 
        // 格式為「欄位名稱＝資料」
        String where = KEY_ID + "=" + item.getDatabaseID();

        // 執行修改資料並回傳修改的資料數量是否成功
        int rows = db.update(TABLE_NAME, cv, where, null);
        // False when no row matches the item's ID, such as an item never inserted.
        return rows > 0;
    }

    // 刪除參數指定編號的資料
    public boolean delete(long id) {
        // 設定條件為編號，格式為「欄位名稱=資料」
        String where = KEY_ID + "=" + id;
        // 刪除指定編號資料並回傳刪除是否成功
        int rows = db.delete(TABLE_NAME, where , null);
        // False when no row has this id, including a repeated delete.
        return rows > 0;
    }

    // 讀取所有資料
    public ArrayList<KingtronicDevice> getAll() {
        ArrayList<KingtronicDevice> result = new ArrayList<KingtronicDevice>();
        Cursor cursor = db.query(
            TABLE_NAME, null, null, null, null, null, null, null);

        // Each row becomes one device through getRecord; an empty table gives an empty list.
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }

    // 取得指定編號的資料物件
    public KingtronicDevice get(long id) {
    	KingtronicDevice item = null;
        String where = KEY_ID + "=" + id;
        Cursor result = db.query(
            TABLE_NAME, null, where, null, null, null, null, null);

        // Leaves null when no row has this id.
        if (result.moveToFirst()) {
            item = getRecord(result);
        }

        result.close();
        return item;
    }

    /**
     * Reads index 0 as _id, 1 as the common column and 2 as the alias column, so a query must
     * return those columns first and in that order.
     */
    public KingtronicDevice getRecord(Cursor cursor) {
    	KingtronicDevice result = new KingtronicDevice();					              
        result.setDatabaseID(cursor.getLong(0));
        
        deFormatDeviceCommon(result, cursor.getString(1));
        deFormatDeviceApex(result, cursor.getString(2));
        return result;
    }

    // 取得資料筆數
    public int getCount() {
        int result = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);

        // COUNT(*) always returns one row holding the count.
        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    // 把 KingtronicDevice 物件內容放入 ContentValues 物件
    private ContentValues buildContentValue(KingtronicDevice deviceInfo) {
        ContentValues values = new ContentValues();
        
        values.put(COLUMN_DEVICE_COMMON, formatDeviceCommon(deviceInfo));
        // The alias string is stored in device_common_apex. Example: alias "Bed A" gives "Bed
        // A##".
        values.put(COLUMN_DEVICE_APEX, formatDeviceApex(deviceInfo));
        return values;
    }

    /**
     * Example: address "AA:BB", name "Bed", time "t1" give "AA:BB##Bed##t1". A null is written as
     * the text "null".
     */
    private String formatDeviceCommon(KingtronicDevice deviceInfo) {
    	// deviceAddress, deviceName, addedTime
    	String value = String.format("%s##%s##%s",
    			deviceInfo.getDeviceAddress(),
    			deviceInfo.getDeviceName(),
    			deviceInfo.getDeviceTimeAdded());
    	return value;
    }
    
    /**
     * Expects three "##" fields; the limit of -1 keeps empty ones. A null or shorter column throws.
     */
    private void deFormatDeviceCommon(KingtronicDevice deviceInfo, String text) {
    	String[] splitStrings = text.split("##", -1);

    	deviceInfo.setDeviceAddress(splitStrings[0]);
    	deviceInfo.setDeviceName(splitStrings[1]);
    	deviceInfo.setDeviceTimeAdded(splitStrings[2]);
    }
    
    /**
     * Writes the device's alias with a trailing "##".
     */
    private String formatDeviceApex(KingtronicDevice deviceInfo) {
    	// Alias Name
    	String value = String.format("%s##", deviceInfo.getAliasName());
    	return value;
    }
    
    /**
     * The limit of -1 keeps an empty alias as the first element.
     */
    private void deFormatDeviceApex(KingtronicDevice deviceInfo, String text) {
    	// Example: "Bed A##" gives ["Bed A", ""], and only the first element is used.
    	String[] splitStrings = text.split("##", -1);
    	
    	deviceInfo.setAliasName(splitStrings[0]);
    }

}
