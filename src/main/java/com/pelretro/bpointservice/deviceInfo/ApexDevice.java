/*
 * Holds settings for one device kind on top of DeviceBase: an alias, three reminder notifications,
 * an alarm and a single memory character. The notification and alarm objects are created once and
 * handed out by reference, so callers edit them in place.
 */
package com.pelretro.bpointservice.deviceInfo;

public class ApexDevice extends DeviceBase{
	
	private String mAliasName;
	private Notification mBedCalibrate = new Notification();
	private Notification mChangeSheet = new Notification();
	private Notification mReverseMattress = new Notification();
	private Alarm mAlarm ;
	
	private char mMemory;
	
	public class Notification{
		public int mPeriod = 0;
		public long mSetUtcTime = 0;
		public long mNotifyUtcTime = 0;
	}
	
	public class Alarm{
		public boolean mEnable;
		public long mUtcTime;
	}

	public ApexDevice(){
		// '?' is the memory value until setMemory is called.
		mMemory = '?';
		
		mAlarm = new Alarm();
	}
	
	public void setAliasName(String name){
		mAliasName = name;	
	}
	
	public String getAliasName(){
		return mAliasName;	
	}
	
	public Notification getBedCalibrate(){
		
		return mBedCalibrate;
	}
	
	public Notification getChangeSheet(){
		
		return mChangeSheet;
	}
	
	public Notification getReverseMattress(){
		
		return mReverseMattress;
	}
	
	public void setMemory(char memory){
		mMemory = memory;
		
	}
	
	public char getMemory(){
		return mMemory;
		
	}
	
	/**
	 * Copies both fields into the held Alarm rather than keeping the caller's object, so a
	 * reference taken from getAlarmTime stays valid.
	 */
	public void setAlarmTime(Alarm alarm){
		mAlarm.mEnable = alarm.mEnable;
		mAlarm.mUtcTime = alarm.mUtcTime;
		
	}
	
	public Alarm getAlarmTime(){
		return mAlarm;
	}
	

}
