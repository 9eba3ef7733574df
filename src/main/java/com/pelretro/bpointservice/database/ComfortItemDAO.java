/*
 * Stores comfort devices in TABLE_COMFORT, one row per device, using a database handle taken from
 * ComfortDBHelper when the DAO is built. Writes go through buildContentValue, which turns each
 * part of a ComfortDevice into a text column and adds two image blobs. Text columns use "##"
 * between groups and "-" inside a group. Reads go through getRecord, which parses the same strings
 * back column by column. Each format method and its deFormat partner must change together, and
 * getRecord reads columns by position, so the CREATE_TABLE column order must stay fixed.
 */
package com.pelretro.bpointservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelretro.bpointservice.deviceInfo.ComfortDevice;
import com.pelretro.bpointservice.deviceInfo.ComfortDevice.ScheduleSection;
import com.pelretro.bpointservice.deviceInfo.ComfortDevice.TemperatureUnit;
import com.pelretro.bpointservice.deviceInfo.IRAirConditioner;
import com.pelretro.bpointservice.deviceInfo.IRDeviceBase;
import com.pelretro.brewdog.bcamera.Utilities;

import java.util.ArrayList;

public class ComfortItemDAO {
	public static final String TABLE_NAME = "TABLE_COMFORT";
    public static final String KEY_ID = "_id";

    public static final String COLUMN_DEVICE_COMMON = "device_common";
    public static final String COLUMN_DEVICE_LOCATION = "device_location";
    public static final String COLUMN_DEVICE_SPACE_IMAGE = "space_image";
    public static final String COLUMN_DEVICE_LOCATION_IMAGE = "location_image";
    public static final String COLUMN_DEVICE_FUNCTION = "device_function";
    public static final String COLUMN_DEVICE_ENV_SETTINS = "device_env_settings";
    public static final String COLUMN_AIR_CONDITIONER_SCHEDULE_SETTINGS_0 = "air_conditioner_schedule_settings_0";
    public static final String COLUMN_AIR_CONDITIONER_SCHEDULE_SETTINGS_1 = "air_conditioner_schedule_settings_1";
    public static final String COLUMN_AIR_CONDITIONER_SCHEDULE_SETTINGS_2 = "air_conditioner_schedule_settings_2";
    public static final String COLUMN_AIR_CONDITIONER_SCHEDULE_SETTINGS_3 = "air_conditioner_schedule_settings_3";
    public static final String COLUMN_IR_PAIRED_EQUIPMENT = "ir_paired_equipment";
    
    // 使用上面的欄位定義SQL 陳述句定義表格結構。
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " 
        + TABLE_NAME + " ("
        + KEY_ID + " INTEGER PRIMARY KEY, "
        + COLUMN_DEVICE_COMMON + " TEXT,"
        + COLUMN_DEVICE_LOCATION + " TEXT,"
        + COLUMN_DEVICE_SPACE_IMAGE + " BLOB,"
        + COLUMN_DEVICE_LOCATION_IMAGE + " BLOB,"
        + COLUMN_DEVICE_FUNCTION + " TEXT,"
        + COLUMN_DEVICE_ENV_SETTINS + " TEXT,"
        + COLUMN_AIR_CONDITIONER_SCHEDULE_SETTINGS_0 + " TEXT,"
        + COLUMN_AIR_CONDITIONER_SCHEDULE_SETTINGS_1 + " TEXT,"
        + COLUMN_AIR_CONDITIONER_SCHEDULE_SETTINGS_2 + " TEXT,"
        + COLUMN_AIR_CONDITIONER_SCHEDULE_SETTINGS_3 + " TEXT,"
        + COLUMN_IR_PAIRED_EQUIPMENT + " TEXT);";
    
    /**
     * Handle used by every query and write below; after close() it must not be used again.
     */
    private SQLiteDatabase db;

    public ComfortItemDAO(Context context) {
    	db = ComfortDBHelper.getDatabase(context);
    }

    /**
     * Closes the handle opened in the constructor, so this DAO cannot run further queries
     * afterwards.
     */
    public void close() {
    	db.close();	
    }

    // 新增參數指定的物件
    public ComfortDevice insert(ComfortDevice item) {
        // 建立準備新增資料的 ContentValues 物件
        ContentValues cv = buildContentValue(item);

        // 新增一筆資料並取得編號
        // 第一個參數是表格名稱
        // 第二個參數是沒有指定欄位值的預設值
        // 第三個參數是包裝新增資料的 ContentValues 物件
        long id = db.insert(TABLE_NAME, null, cv);
        // SQLiteDatabase.insert returns -1 when the insert fails, so a failed insert leaves the
        // item with database ID -1 rather than throwing.
        item.setDatabaseID(id);
        // 回傳結果
        return item;
    }

    // 修改參數指定的物件
    public boolean update(ComfortDevice item ) {
        // 建立準備修改資料的 ContentValues 物件
        ContentValues cv = buildContentValue(item);

        // 設定修改資料的條件為編號 
        // 格式為「欄位名稱＝資料」
        String where = KEY_ID + "=" + item.getDatabaseID();

        // 執行修改資料並回傳修改的資料數量是否成功
        int rows = db.update(TABLE_NAME, cv, where, null);
        // Matches only on _id, so a device that was never inserted, or whose insert returned -1,
        // updates no row and this returns false.
        return rows > 0;
    }

    // 刪除參數指定編號的資料
    public boolean delete(long id) {
        // 設定條件為編號，格式為「欄位名稱=資料」
        String where = KEY_ID + "=" + id;
        // 刪除指定編號資料並回傳刪除是否成功
        int rows = db.delete(TABLE_NAME, where , null);
        // Returns false when no row has this id, for example a repeated delete of the same id.
        return rows > 0;
    }

    // 讀取所有資料
    public ArrayList<ComfortDevice> getAll() {
        // Returns an empty list when the table has no rows; each row is parsed by getRecord.
        ArrayList<ComfortDevice> result = new ArrayList<ComfortDevice>();
        Cursor cursor = db.query(
            TABLE_NAME, null, null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }

    // 取得指定編號的資料物件
    public ComfortDevice get(long id) {
    	// Stays null when no row has this id, so callers must check for null.
    	ComfortDevice item = null;
        String where = KEY_ID + "=" + id;
        Cursor result = db.query(
            TABLE_NAME, null, where, null, null, null, null, null);

        if (result.moveToFirst()) {
            item = getRecord(result);
        }

        result.close();
        return item;
    }

    /**
     * Reads the row at the cursor's current position by index 0 to 11, following the CREATE_TABLE
     * column order. Device function is parsed before the schedules because
     * deFormatScheduleSettings builds air conditioners with the device's temperature unit, which
     * is set at that step.
     */
    public ComfortDevice getRecord(Cursor cursor) {
        ComfortDevice result = new ComfortDevice();					              
        result.setDatabaseID(cursor.getLong(0));
        
        deFormatDeviceCommon(result, cursor.getString(1));
        deFormatDeviceLocation(result, cursor.getString(2));
        result.setImage (ComfortDevice.Image.SPACE, Utilities.getImage(cursor.getBlob(3)));
        result.setImage(ComfortDevice.Image.LOCATION, Utilities.getImage(cursor.getBlob(4)));
        deFormatDeviceFunction(result, cursor.getString(5));
        deFormatDeviceEnvSettings(result, cursor.getString(6));
        // The four (exeType, index) pairs must match the ones buildContentValue writes to the same
        // columns, or schedules load into the wrong sections.
        deFormatScheduleSettings(0,-1, result, cursor.getString(7));
        deFormatScheduleSettings(1,0, result, cursor.getString(8));
        deFormatScheduleSettings(1,1, result, cursor.getString(9));
        deFormatScheduleSettings(1,2, result, cursor.getString(10));
        deFormatPairedEquipments(result, cursor.getString(11));
        return result;
    }

    // 取得資料筆數
    public int getCount() {
        int result = 0;
        // COUNT(*) always yields one row, so result stays 0 only on an empty table.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);

        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    // 把 ComfortDevice 物件內容放入 ContentValues 物件
    private ContentValues buildContentValue(ComfortDevice deviceInfo) {
        ContentValues values = new ContentValues();
        
        values.put(COLUMN_DEVICE_COMMON, formatDeviceCommon(deviceInfo));
        values.put(COLUMN_DEVICE_LOCATION, formatDeviceLocation(deviceInfo));
        // An absent image is stored as SQL NULL instead of being passed to Utilities.getBytes.
        if(deviceInfo.getImage (ComfortDevice.Image.SPACE) == null)
        	values.put(COLUMN_DEVICE_SPACE_IMAGE, (byte[])null);
        else
        	values.put(COLUMN_DEVICE_SPACE_IMAGE, Utilities.getBytes(deviceInfo.getImage (ComfortDevice.Image.SPACE)));
        if(deviceInfo.getImage (ComfortDevice.Image.LOCATION) == null)
        	values.put(COLUMN_DEVICE_LOCATION_IMAGE, (byte[])null);
        else
        	values.put(COLUMN_DEVICE_LOCATION_IMAGE, Utilities.getBytes(deviceInfo.getImage (ComfortDevice.Image.LOCATION)));
        values.put(COLUMN_DEVICE_FUNCTION, formatDeviceFunction(deviceInfo));
        values.put(COLUMN_DEVICE_ENV_SETTINS, formatDeviceEnvSettings(deviceInfo));
        // Schedule columns 0 to 3 hold the sections (0,-1), (1,0), (1,1) and (1,2); getRecord
        // reads them back with the same pairs.
        values.put(COLUMN_AIR_CONDITIONER_SCHEDULE_SETTINGS_0, formatScheduleSettings(0, -1, deviceInfo));
        values.put(COLUMN_AIR_CONDITIONER_SCHEDULE_SETTINGS_1, formatScheduleSettings(1, 0, deviceInfo));
        values.put(COLUMN_AIR_CONDITIONER_SCHEDULE_SETTINGS_2, formatScheduleSettings(1, 1, deviceInfo));
        values.put(COLUMN_AIR_CONDITIONER_SCHEDULE_SETTINGS_3, formatScheduleSettings(1, 2, deviceInfo));
        values.put(COLUMN_IR_PAIRED_EQUIPMENT, formatPairedEquipments(deviceInfo));
        return values;
    }

    /**
     * Example: address "AA:BB", name "Desk", time "t1" give "AA:BB##Desk##t1". A null value is
     * written as the text "null" and reads back as that text.
     */
    private String formatDeviceCommon(ComfortDevice deviceInfo) {
    	// deviceAddress, deviceName, addedTime
    	String value = String.format("%s##%s##%s",
    			deviceInfo.getDeviceAddress(),
    			deviceInfo.getDeviceName(),
    			deviceInfo.getDeviceTimeAdded());
    	return value;
    }
    
    private void deFormatDeviceCommon(ComfortDevice deviceInfo, String text) {
    	// The limit of -1 keeps empty fields, so "AA:BB####t1" gives an empty name rather than
    	// shifting the time into index 1.
    	String[] splitStrings = text.split("##", -1);

    	deviceInfo.setDeviceAddress(splitStrings[0]);
    	deviceInfo.setDeviceName(splitStrings[1]);
    	deviceInfo.setDeviceTimeAdded(splitStrings[2]);
    }
    
    private String formatDeviceLocation(ComfortDevice deviceInfo) {
    	// space res index, space name, location res index, location name
    	String value = String.format("%s##%s##%s##%s",
    			deviceInfo.getSpaceResIndex(),
    			deviceInfo.getSpaceName(),
    			deviceInfo.getLocationResIndex(),
    			deviceInfo.getLocationName());
    			
    	return value;
    }
    
    /**
     * The limit of -1 keeps empty fields, so a sensor with no space or location names reads back
     * with empty names.
     */
    private void deFormatDeviceLocation(ComfortDevice deviceInfo, String text) {
    	String[] splitStrings = text.split("##", -1);
    	
    	deviceInfo.setSpaceResIndex(splitStrings[0]);
    	deviceInfo.setSpaceName(splitStrings[1]);
    	deviceInfo.setLocationResIndex(splitStrings[2]);
    	deviceInfo.setLocationName(splitStrings[3]);
    }
    
    /**
     * Writes proximity and unit as 0/1 flags. Example: proximity on, Celsius gives "1##0". Any
     * unit other than C_DEGREE is stored as 1.
     */
    private String formatDeviceFunction(ComfortDevice deviceInfo) {
    	int tempUnit = 0;
    	if (deviceInfo.getTemperatureUnit() == TemperatureUnit.C_DEGREE) {
    		tempUnit = 0;
    	} else {
    		tempUnit = 1;
    	}
    	
    	String value = String.format("%d##%d",
    			(deviceInfo.getProximity()) ? 1 : 0,
    			tempUnit);
    	return value;
    }
    
    private void deFormatDeviceFunction(ComfortDevice deviceInfo, String text) {
    	// Only "1" sets proximity on and only "0" selects Celsius; any other value falls to false
    	// or F_DEGREE.
    	String[] splitStrings = text.split("##"); 
    	
    	if (splitStrings[0].equals("1")) {
    		deviceInfo.setProximity (true);
    	} else {
    		deviceInfo.setProximity (false);
    	}
    	if (splitStrings[1].equals("0")) {
    		deviceInfo.setTemperatureUnit(TemperatureUnit.C_DEGREE);
    	} else {
    		deviceInfo.setTemperatureUnit(TemperatureUnit.F_DEGREE);
    	}
    }
    
    /**
     * Example: CO2 alert on with threshold 800 and VOC alert off with threshold 300 give
     * "1-800##0-300".
     */
    private String formatDeviceEnvSettings(ComfortDevice deviceInfo) {
    	// int(CO2 enable) - int(CO2 threshold) ## int(VOC enable) - int(VOC threshold)
    	int co2Enable = (deviceInfo.getEnvCO2Notification()) ? 1 : 0;
    	int vocEnable = (deviceInfo.getEnvVOCNotification()) ? 1 : 0;
    	
    	String value = String.format("%d-%d##%d-%d",
    			co2Enable,
    			deviceInfo.getEnvCO2NotiThreshold(),
    			vocEnable,
    			deviceInfo.getEnvVOCNotiThreshold());
    	return value;
    }

    private void deFormatDeviceEnvSettings(ComfortDevice deviceInfo, String text) {
    	// The first "##" group holds CO2 enable and threshold; the threshold is parsed with
    	// Integer.parseInt, which throws on non-numeric text.
    	String[] splitStrings = text.split("##");
    	String[] envCO2Settings = splitStrings[0].split("-");
    	if (envCO2Settings[0].equals("1")) {
    		deviceInfo.setEnvCO2Notification(true);
    	} else {
    		deviceInfo.setEnvCO2Notification(false);	
    	}
		deviceInfo.setEnvCO2NotiThreshold(Integer.parseInt(envCO2Settings[1]));
    	
		// The same array is reused for the VOC group, which sits after the "##".
		envCO2Settings = splitStrings[1].split("-");
    	if (envCO2Settings[0].equals("1")) {
    		deviceInfo.setEnvVOCNotification(true);
    	} else {
    		deviceInfo.setEnvVOCNotification(false);	
    	}
		deviceInfo.setEnvVOCNotiThreshold(Integer.parseInt(envCO2Settings[1]));
    }
    
    /**
     * Writes "index-enable-start-stop##" and then, for an air conditioner, six more "-" fields.
     * Example: section 2, enabled, start "0800", stop "1000" with no equipment gives
     * "2-1-0800-1000##". None of these values may contain "-" or "##", since the reader splits on
     * them.
     */
    private String formatScheduleSettings(int exeType, int index, ComfortDevice deviceInfo) {
    	// int(index) - int(enable) - String(startTime) - String(stopTime) ## Equipment
    	ScheduleSection section = deviceInfo.getScheduler().getSection(exeType, index);
    	IRDeviceBase equipment = (IRDeviceBase) section.mEquipment;
    	String value = String.format ("%d-%d-%s-%s##" ,
    			section.mIndex, 
    			(section.bEnable) ? 1 : 0,
    			section.mStartTime,
    			section.mStopTime);
    	
    	// Equipment whose name is not "AIR_CONDITIONER" is not stored, so the column keeps only
    	// the section part.
    	if (equipment != null && equipment.mIRDeviceName.equals("AIR_CONDITIONER")) {
    			IRAirConditioner airConditioner = (IRAirConditioner) section.mEquipment; 

    			// IRDeviceName - Brand - CodeNum - Mode - Temp - FanSetting
    			value = String.format(value + "%s-%s-%s-%s-%s-%s",
    					airConditioner.mIRDeviceName,
    					airConditioner.mBrand,
    					airConditioner.mCodeNum,
    					airConditioner.mMode,
    					airConditioner.mTemp,
    					airConditioner.mFanSpeed
    	    	);
    	}
    	return value;
    }
    
    private void deFormatScheduleSettings(int exeType, int index, ComfortDevice deviceInfo, String text) {
    	// Without a limit, split drops trailing empty strings, so "2-1-0800-1000##" yields one
    	// element. That is how a section with no equipment is detected below.
    	String[] splitStrings = text.split("##"); 
    	ScheduleSection section = deviceInfo.getScheduler().getSection(exeType, index);
    	String[] sectionStrings = splitStrings[0].split("-");
    	section.mIndex = Integer.parseInt(sectionStrings[0]);
    	if (sectionStrings[1].equals("1")) {
    		section.bEnable = true;
    	} else { 
    		section.bEnable = false;
    	}
    	section.mStartTime = sectionStrings[2];
    	section.mStopTime = sectionStrings[3];
    	// A second element exists only when equipment text follows "##", and only
    	// "AIR_CONDITIONER" entries are rebuilt.
    	if (splitStrings.length != 1) {
    		// one equipment in this section
	    	String[] equipmentStrings = splitStrings[1].split("-");
	    	if (equipmentStrings[0].equals("AIR_CONDITIONER") ) {
	    		// IRDeviceName - Brand - CodeNum - Mode - Temp - FanSetting
	    		IRAirConditioner airConditioner = new IRAirConditioner(deviceInfo.getTemperatureUnit());
	    		airConditioner.mIRDeviceName = equipmentStrings[0];
	    		airConditioner.mBrand = equipmentStrings[1];
	    		airConditioner.mCodeNum = equipmentStrings[2];
	    		airConditioner.mMode = equipmentStrings[3];
	    		airConditioner.mTemp = equipmentStrings[4];
	    		airConditioner.mFanSpeed = equipmentStrings[5];
	    		
	    		deviceInfo.getScheduler().getSection(exeType, index).SetEquipment(airConditioner);
	    	}
    	} 
    }
    
    /**
     * Each paired air conditioner adds "name-brand-code-flag##", with flag 1 for mIsTest. Example:
     * two units give "AIR_CONDITIONER-b1-c1-0##AIR_CONDITIONER-b2-c2-1##". An empty list, or one
     * with no air conditioners, stores "".
     */
    private String formatPairedEquipments(ComfortDevice deviceInfo) {
    	// Equipment1 ## Equipment2
    	String value = "";
    	
    	
    	ArrayList<Object> pairedList = deviceInfo.GetPairedEquipments();
    	for (Object paired : pairedList) {
    		IRDeviceBase irDevice = (IRDeviceBase) paired;

    		if (irDevice.mIRDeviceName.equals("AIR_CONDITIONER")) {
	    		value = String.format(value + "%s-%s-%s-%d##",
	    				irDevice.mIRDeviceName,
	    				irDevice.mBrand,
	    				irDevice.mCodeNum,
	    				(irDevice.mIsTest) ? 1 : 0);
    		}
    	}
    	
    	return value;
    }
    
    /**
     * An empty column splits into one empty string whose first field is not "AIR_CONDITIONER", so
     * nothing is added. The trailing "##" yields no extra element.
     */
    private void deFormatPairedEquipments(ComfortDevice deviceInfo, String text) {
    	// Equipment1 ## Equipment2
    	String[] equipments = text.split("##");
    	
    	for (String equipment : equipments) {
	    	String[] equipmentStrings = equipment.split("-");  	
	    	if (equipmentStrings[0].equals("AIR_CONDITIONER") ) {
	    		// IRDeviceName - Brand - CodeNum - IsTest
	    		IRAirConditioner airConditioner = new IRAirConditioner(deviceInfo.getTemperatureUnit());
	    		airConditioner.mIRDeviceName = equipmentStrings[0];
	    		airConditioner.mBrand = equipmentStrings[1];
	    		airConditioner.mCodeNum = equipmentStrings[2];
	    		// Only "1" marks the unit as a test; the field must be numeric, or parseInt
	    		// throws.
	    		airConditioner.mIsTest = (Integer.parseInt(equipmentStrings[3]) ==1 ) ? true : false;
	    		deviceInfo.AddPairedEquipment(airConditioner);
	    	}
    	}
    }
}
