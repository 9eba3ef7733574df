/*
 * Provides the database for bed devices in the file bPoint_bed.db. getDatabase first opens the
 * file directly and checks whether TABLE_BED exists and has a space_id column; in that case it
 * stamps the file as version 1. It then closes that handle and returns a writable database opened
 * through ApexDBHelper with the same file name and VERSION. onCreate creates TABLE_BED, and
 * onUpgrade runs step methods chosen by the old version inside one transaction before calling
 * onCreate.
 */
package com.pelretro.bpointservice.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelretro.logger.Logger;

public class KingtronicDBHelper extends SQLiteOpenHelper {

    final String TAG = getClass().getSimpleName();
    // 資料庫檔案名稱
    public static final String DATABASE_NAME = "bPoint_bed.db";
    // 資料庫版本，資料結構改變的時候要更改這個數字，通常是加一
    public static final int VERSION = 1;
    /**
     * Static, so the last handle returned by getDatabase is shared across calls.
     */
    private static SQLiteDatabase database;
    
    public KingtronicDBHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    
    public static SQLiteDatabase getDatabase(Context context) {
    	   
    	// Opens the file directly, without version handling, only to inspect sqlite_master and
    	// TABLE_BED.
    	database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);   

    	String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='TABLE_BED' ";   
    	Cursor cursor = database.rawQuery(sql, null);
    	boolean isTableExist = false;  
    	if(cursor.moveToNext()){
    		int count = cursor.getInt(0);   
    		if(count >0){   
    			isTableExist = true;   
    		}   
    	}  
    	cursor.close();
    	
    	if (isTableExist) {
    		Cursor tableCursor = database.query(KingtronicItemDAO.TABLE_NAME, null, null, null, null, null, null);
    		// Stamping version 1 here determines the old version seen when the helper opens the
    		// file below.
    		if (tableCursor.getColumnIndex("space_id") != -1)
            	database.setVersion(1);
            
            tableCursor.close();
    	}
    	database.close();
    	database = null;
    	
        // The direct handle was closed and cleared just above, so a fresh helper-managed handle is
        // opened on each call.
        if (database == null || !database.isOpen()) {        
        	database = new ApexDBHelper(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
        }
        
        database.getVersion();
        return database;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 建立應用程式需要的表格
        db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_BED (_id INTEGER PRIMARY KEY, device_common TEXT,device_common_apex TEXT,device_status_apex TEXT);");
        Logger.debug(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Logger.debug(TAG, "oldversion=" + oldVersion);
    	// Runs the steps for the old version in one transaction and commits it, then calls
    	// onCreate; the IF NOT EXISTS clause makes that call harmless for an existing table.
    	if (newVersion > oldVersion) {
    		db.beginTransaction();
    		boolean success = true;
    		switch (oldVersion) {
    		case 1:
    			updateDatabase0(db);
    			break;
    		case 2:
    			updateDatabase1(db);
    			updateDatabase2(db);
    			break;
    		case 3:
    			updateDatabase2(db);
    			break;
    		}
    		if (success) {
    			db.setTransactionSuccessful();
    		}
    		db.endTransaction();
	        // 呼叫onCreate建立新版的表格
	        onCreate(db);
    	} else 
    		onCreate(db);
   }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// SQLiteOpenHelper's default onDowngrade throws, so overriding it to only log lets a newer
    	// file open without error.
    	Logger.debug(TAG, "onDowngrade old="+oldVersion + "onDowngrade new="+ newVersion);
    }

	private void updateDatabase0(SQLiteDatabase db)
	{
		
	}
	
	private void updateDatabase1(SQLiteDatabase db)
	{

	}
	
	private void updateDatabase2(SQLiteDatabase db)
	{
		
	}


}
