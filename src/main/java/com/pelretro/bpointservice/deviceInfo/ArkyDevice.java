/*
 * Holds the state of one device kind: an alias, three switch flags plus two more flags, a
 * five-entry table of time sections, a current temperature string, temperature alert limits and a
 * notification time. The time table and the temperature setting are built once in the constructor
 * and returned by reference, so callers change them in place or through setTimeTable.
 * setTemperatureUnit rewrites the stored reading and both limits whenever the unit actually
 * changes. While Fahrenheit is active, setCurrentTemp converts readings that arrive in Celsius.
 */
package com.pelretro.bpointservice.deviceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class ArkyDevice extends DeviceBase{

	private String mAliases;
	
	public static final int SWITCH_0 = 0;
	public static final int SWITCH_1 = 1;
	public static final int SWITCH_2 = 2;
	
	public static final int FEEDING_TIME = 3;
	public static final int TEMPERATURE_WARNNING = 4;
	public static final int LUCKY_COOKIE = 5;
	
	
	/**
	 * Used as the table's initial capacity and reported by getTimeMax; it matches the five
	 * sections the constructor adds.
	 */
	private int mTimeMaxCount = 5;
	
	private boolean mSwitch0;
	private boolean mSwitch1;
	private boolean mSwitch2;
	
	private boolean mMircoSwitch;
	private boolean mUpSwitch;
	
	private long mNotificationTime = 0;
	
	/**
	 * Defaults to a disabled, all-day section from "00:00" to "24:00"; mType holds one of the type
	 * constants above.
	 */
	public static class TimeSection implements Serializable{
		public int mType;      
		public boolean mEnable;
		public String mStartTime;
		public String mStopTime;
		public boolean mAllDay;
		
		public TimeSection(int type){
			mType = type;
			mEnable = false;
			mStartTime = "00:00";
			mStopTime = "24:00";
			mAllDay = true;
		}
	}
	
	private ArrayList<TimeSection> mTimeTable;
	
	
	public enum TemperatureUnit
	{
		C_DEGREE, 
		F_DEGREE;
	}
	
	/**
	 * An empty string means no reading yet, and setTemperatureUnit skips converting it in that
	 * case.
	 */
	private String mTemperater = "";
	private TemperatureUnit mTemperatureUnit = TemperatureUnit.C_DEGREE;
	
	public class Temperature{
		public boolean mIsNotify = false;
		/**
		 * The limits start at 30 and 15 in Celsius, because the unit starts as C_DEGREE.
		 */
		public int mTempMax = 30;
		public int mTempMin = 15;
	}
	private Temperature mTemperatureSetting;
	
	public ArkyDevice() {
		super();
		mTimeTable = new ArrayList<TimeSection>(mTimeMaxCount);
		
		mTimeTable.add(new TimeSection(SWITCH_0));
		mTimeTable.add(new TimeSection(SWITCH_1));
		mTimeTable.add(new TimeSection(SWITCH_2));
		
		// No section of type TEMPERATURE_WARNNING is added, so getTimeTable(TEMPERATURE_WARNNING)
		// returns null.
		mTimeTable.add(new TimeSection(FEEDING_TIME));
		
		mTimeTable.add(new TimeSection(LUCKY_COOKIE));
		
		
		mTemperatureSetting = new Temperature();
		
	}
	
	public String getAliases(){
		return mAliases;
	}
	
	public void setAliases(String aliases){
		 mAliases = aliases;	
	}
	
	public ArrayList<TimeSection> getTimeTable(){
		return mTimeTable;
	}
	
	
	public boolean getSwitch0(){
		return mSwitch0;
	}
	
	
	public boolean getSwitch1(){
		return mSwitch1;
	}
	
	public boolean getSwitch2(){
		return mSwitch2;
	}
	
	public boolean getMircoSwitch(){
		return mMircoSwitch;
	}
	
	public boolean getUpSwitch(){
		return mUpSwitch;
	}
	
	public void setSwitch0(boolean power){
		mSwitch0 = power;
	}
	
	public void setSwitch1(boolean power){
		mSwitch1 = power;
	}
	
	public void setSwitch2(boolean power){
		mSwitch2 = power;
	}
	
	public void setMircoSwitch(boolean power){
		mMircoSwitch = power;
	}
	
	public void setUpSwitch(boolean power){
		mUpSwitch = power;
	}
	
	
	public String getCurrentTemp(){
		return mTemperater;
		
	}
	/**
	 * The incoming value is taken as Celsius and must parse as an int when Fahrenheit is active;
	 * for example "25" becomes 25*9/5+32 = 77, and integer division truncates, so "22" gives 71.
	 */
	public void setCurrentTemp(String mTemperature){
		if(mTemperatureUnit == TemperatureUnit.C_DEGREE){
			mTemperater = mTemperature;
		}else{
			int temper = Integer.parseInt(mTemperature);
			temper = ((temper * 9) / 5) + 32;
			mTemperater = String.format("%d", temper);
		}
	}
	
	/**
	 * index is a list position, not a type; only enable, start and stop are copied, so mType and
	 * mAllDay keep their values.
	 */
	public void setTimeTable(int index, TimeSection timeSection){
		mTimeTable.get(index).mEnable = timeSection.mEnable;
		mTimeTable.get(index).mStartTime = timeSection.mStartTime;
		mTimeTable.get(index).mStopTime = timeSection.mStopTime;
	}
	
	/**
	 * Searches by mType and returns the first matching section, or null when none matches.
	 */
	public TimeSection getTimeTable(int type){
		TimeSection timeSection = null;
		for (Iterator<TimeSection> iterator = mTimeTable.iterator(); iterator.hasNext();) {
			timeSection = iterator.next();
			if(timeSection.mType == type){
				return timeSection;
			}
        }
		
		return null;
	}
	
	public Temperature getTemperatureSetting(){
		return mTemperatureSetting;
	}
	
	public int getTimeMax(){
		return mTimeMaxCount;
		
	}
	
	/**
	 * A call with the current unit changes nothing. Limits of 30/15 C become 86/59 F and convert
	 * back to 30/15, but truncation can drift: 22 C goes to 71 F and back to 21 C.
	 */
	public void setTemperatureUnit(TemperatureUnit unit){
		if(mTemperatureUnit != unit){
			mTemperatureUnit = unit;
			if(unit == TemperatureUnit.C_DEGREE){
				if(!mTemperater.equals("")){
					int temper = Integer.parseInt(mTemperater);
					temper = ((temper - 32) * 5) / 9 ;
					mTemperater = String.format("%d", temper);
				}
				mTemperatureSetting.mTempMax = ((mTemperatureSetting.mTempMax - 32) * 5) / 9 ;
				mTemperatureSetting.mTempMin = ((mTemperatureSetting.mTempMin - 32) * 5) / 9 ;
			}else{
				if(!mTemperater.equals("")){
					int temper = Integer.parseInt(mTemperater);
					temper = ((temper * 9) / 5) + 32;
					mTemperater = String.format("%d", temper);
				}
				mTemperatureSetting.mTempMax = ((mTemperatureSetting.mTempMax * 9) / 5) + 32 ;
				mTemperatureSetting.mTempMin = ((mTemperatureSetting.mTempMin * 9) / 5) + 32 ;
			}

		}
	}
	
	public TemperatureUnit getTemperatureUnit(){
		return mTemperatureUnit;
	}
	
	
	public void setNotificationTime(long timeMills){
		mNotificationTime = timeMills;
		
	}
	
	public long getNotificationTime(){
		return mNotificationTime;
	}
}
