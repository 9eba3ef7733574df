/*
 * Maps ApexDevice objects to rows of TABLE_BED in the database opened by ApexDBHelper, and back.
 * Each instance holds one open handle from construction until close, and every other method uses
 * that handle. Writes go through buildContentValue, which packs the device fields into three text
 * columns as '##'-separated strings. Reads go through getRecord, which splits those strings and
 * sets the fields again. Rows are keyed by _id, and insert copies that value back into the device
 * as its database ID.
 */
package com.pelretro.bpointservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;

import java.util.ArrayList;

public class ApexItemDAO {

    public static final String TABLE_NAME = "TABLE_BED";
    // 表格中的編號欄位名稱，固定
    public static final String KEY_ID = "_id";

    // 其它表格欄位名稱
    public static final String COLUMN_DEVICE_COMMON = "device_common"; //      address_ name   add_time
    public static final String COLUMN_DEVICE_APEX = "device_common_apex"; //      alias_name

    public static final String COLUMN_DEVICE_STATUS_APEX = "device_status_apex";
    // 使用上面宣告的變數建立表格的SQL指令
    public final static String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY, " +
                    COLUMN_DEVICE_COMMON + " TEXT," +
                    COLUMN_DEVICE_APEX + " TEXT," +
                    COLUMN_DEVICE_STATUS_APEX + " TEXT);";

    private SQLiteDatabase db;

    // 建構子
    public ApexItemDAO(Context context) {
        // Each DAO gets its own connection from getDatabase, and only close releases it.
        db = ApexDBHelper.getDatabase(context);
    }

    // 關閉資料庫，一般在不會再度使用SQLiteDatabase物件時呼叫
    public void close() {
        db.close();
    }

    // 新增參數指定的物件
    public ApexDevice insert(ApexDevice item) {
        ContentValues cv = buildContentValue(item);
        // _id is not in the values, so SQLite assigns the next row id. db.insert returns -1 when
        // the row is not written, and that -1 is stored in the item as is.
        long id = db.insert(TABLE_NAME, null, cv);
        item.setDatabaseID(id);
        return item;
    }

    // 修改參數指定的物件
    public boolean update(ApexDevice item) {
        ContentValues cv = buildContentValue(item);
        // The where clause uses the stored ID, so an ID with no matching row updates nothing and
        // the method returns false.
        String where = KEY_ID + "=" + item.getDatabaseID();
        return db.update(TABLE_NAME, cv, where, null) > 0;
    }

    // 刪除參數指定編號的資料
    public boolean delete(long id) {
        // 設定條件為編號，格式為「欄位名稱=資料」
        String where = KEY_ID + "=" + id;
        // 刪除指定編號資料並回傳刪除是否成功
        return db.delete(TABLE_NAME, where, null) > 0;
    }

    // 讀取所有資料
    public ArrayList<ApexDevice> getAll() {
        ArrayList<ApexDevice> result = new ArrayList<>();
        // A null projection and no order clause return every column of every row in the table's
        // natural order.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }
        cursor.close();
        return result;
    }

    // 取得指定編號的資料物件
    public ApexDevice get(long id) {
        ApexDevice item = null;
        String where = KEY_ID + "=" + id;
        Cursor result = db.query(TABLE_NAME, null, where, null, null, null, null, null);
        // moveToFirst is false when no row has this ID, and null is returned.
        if (result.moveToFirst()) {
            item = getRecord(result);
        }
        result.close();
        return item;
    }

    // 把Cursor目前的資料包裝為物件
    public ApexDevice getRecord(Cursor cursor) {
        ApexDevice result = new ApexDevice();
        // Columns are read by position, which relies on a null projection returning them in
        // CREATE_TABLE order: 0 is _id, 1 is device_common, 2 is device_common_apex.
        result.setDatabaseID(cursor.getLong(0));
        int pos = 0;
        pos++;
        deFormatDeviceCommon(result, cursor.getString(pos));
        pos++;
        deFormatDeviceApex(result, cursor.getString(pos));

        // The status column is found by name. getColumnIndex gives -1 when the column is absent,
        // and the device then keeps whatever status values its constructor gave it.
        int index = cursor.getColumnIndex(COLUMN_DEVICE_STATUS_APEX);
        if (index > 0)
            deFormatDeviceStatusApex(result, cursor.getString(index));
        return result;
    }

    // 取得資料筆數
    public int getCount() {
        int result = 0;
        // COUNT(*) returns exactly one row, so the default of 0 is kept only if the cursor is
        // empty.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    // 把ApexDevice物件包裝為ContentValues物件
    private ContentValues buildContentValue(ApexDevice deviceInfo) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DEVICE_COMMON, formatDeviceCommon(deviceInfo));
        values.put(COLUMN_DEVICE_APEX, formatDeviceApex(deviceInfo));
        values.put(COLUMN_DEVICE_STATUS_APEX, formatDeviceStatusApex(deviceInfo));
        return values;
    }

    private String formatDeviceCommon(ApexDevice deviceInfo) {
        // Joins address, name and time added with '##'. For example, address 12:34, name Bed and
        // time 100 give '12:34##Bed##100'. A field containing '##' would shift the later fields on
        // reading, and a null field is written as the text 'null'.
        String str = String.format("%s" + "##" + "%s" + "##" + "%s",
                deviceInfo.getDeviceAddress(),
                deviceInfo.getDeviceName(),
                deviceInfo.getDeviceTimeAdded());
        return str;
    }

    private void deFormatDeviceCommon(ApexDevice deviceInfo, String str) {
        // A limit of -1 keeps trailing empty strings, so '12:34##Bed##' still yields three parts,
        // with name[2] equal to ''.
        String[] name = str.split("##", -1);
        deviceInfo.setDeviceAddress(name[0]);
        deviceInfo.setDeviceName(name[1]);
        deviceInfo.setDeviceTimeAdded(name[2]);
    }

    private String formatDeviceApex(ApexDevice deviceInfo) {
        // Stores the alias with a trailing "##", so "x##" reads back as "x" and "##" as "".
        String str = String.format("%s" + "##",
                deviceInfo.getAliasName());
        return str;
    }

    private void deFormatDeviceApex(ApexDevice deviceInfo, String str) {
        String[] name = str.split("##", -1);
        deviceInfo.setAliasName(name[0]);
    }

    private String formatDeviceStatusApex(ApexDevice deviceInfo) {
        // Writes the three reminder records as period-setTime-notifyTime groups and the alarm as
        // enable-time, all joined by '##'. For example: '7-100-200##0-0-0##3-5-6##1-900'. The
        // alarm flag is converted to 1 or 0 because %d does not accept a boolean.
        String str = String.format("%d-%d-%d" + "##" +  //mBedCalibrateInfo
                        "%d-%d-%d" + "##" +  //mChangeSheetInfo
                        "%d-%d-%d" + "##" + //mReverseMattressInfo
                        "%d-%d",   //mAlarmTime
                deviceInfo.getBedCalibrate().mPeriod,
                deviceInfo.getBedCalibrate().mSetUtcTime, deviceInfo.getBedCalibrate().mNotifyUtcTime,
                deviceInfo.getChangeSheet().mPeriod,
                deviceInfo.getChangeSheet().mSetUtcTime, deviceInfo.getChangeSheet().mNotifyUtcTime,
                deviceInfo.getReverseMattress().mPeriod,
                deviceInfo.getReverseMattress().mSetUtcTime, deviceInfo.getReverseMattress().mNotifyUtcTime,
                deviceInfo.getAlarmTime().mEnable ? 1 : 0, deviceInfo.getAlarmTime().mUtcTime);
        return str;
    }

    private void deFormatDeviceStatusApex(ApexDevice deviceInfo, String str) {
        // A null column value leaves all the device's status fields unchanged.
        if (str != null) {
            // Splitting '7-100-200##0-0-0##3-5-6##1-900' gives four groups. The first group splits
            // on '-' into 7, 100 and 200 for period, set time and notify time. Every number must
            // be written without a minus sign, since '-' is also the separator.
            String[] name = str.split("##");
            if (name[0] != null) {
                String[] cali = name[0].split("-");
                deviceInfo.getBedCalibrate().mPeriod = Integer.parseInt(cali[0]);
                deviceInfo.getBedCalibrate().mSetUtcTime = Long.parseLong(cali[1]);
                deviceInfo.getBedCalibrate().mNotifyUtcTime = Long.parseLong(cali[2]);
            }
            if (name[1] != null) {
                String[] change = name[1].split("-");
                deviceInfo.getChangeSheet().mPeriod = Integer.parseInt(change[0]);
                deviceInfo.getChangeSheet().mSetUtcTime = Long.parseLong(change[1]);
                deviceInfo.getChangeSheet().mNotifyUtcTime = Long.parseLong(change[2]);
            }
            if (name[2] != null) {
                String[] reverse = name[2].split("-");
                deviceInfo.getReverseMattress().mPeriod = Integer.parseInt(reverse[0]);
                deviceInfo.getReverseMattress().mSetUtcTime = Long.parseLong(reverse[1]);
                deviceInfo.getReverseMattress().mNotifyUtcTime = Long.parseLong(reverse[2]);
            }
            if (name[3] != null) {
                String[] alarm = name[3].split("-");
                // '1-900' enables the alarm with time 900; any first value other than 1 disables
                // it.
                deviceInfo.getAlarmTime().mEnable = (Integer.parseInt(alarm[0]) == 1 ? true : false);
                deviceInfo.getAlarmTime().mUtcTime = Long.parseLong(alarm[1]);
            }
        }
    }

}
