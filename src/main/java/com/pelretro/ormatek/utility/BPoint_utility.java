/*
 * Helpers for a comfort device: find which schedule section covers the current wall-clock time,
 * format temperatures held in tenths of a degree, build a brand key string, test whether any
 * schedule entry is enabled, and order devices by when they were added. The schedule lookup reads
 * section times as four-character HHmm strings. It places those times on today's date in the
 * default time zone and compares them with now. Every member is static; the comparator keeps no
 * state.
 */
package com.pelretro.ormatek.utility;

import com.pelretro.bpointservice.deviceInfo.ComfortDevice;
import com.pelretro.bpointservice.deviceInfo.ComfortDevice.ScheduleSection;
import com.pelretro.bpointservice.deviceInfo.ComfortDevice.Scheduler;
import com.pelretro.bpointservice.deviceInfo.ComfortDevice.TemperatureUnit;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;

import java.util.Calendar;
import java.util.Comparator;

public class BPoint_utility {

	/**
	 * Returns a two-element array {section index, kind}: {-1, 0} when the enabled all-day section
	 * covers now, {i, 1} for the first general section i that does, or null when nothing matches.
	 * If the all-day section is enabled, general sections are not examined at all, so a miss there
	 * returns null.
	 */
	public static Object[] getScheduleSectionByCurrentTime(ComfortDevice cd)
	{
		Object[] result = new Object[2];
		Object[] temp = null;
		
		// index of the matching section
		result[0] = -1;
		// -1:all day select
		// otherwise:index of the scheduler section
		result[1] = -1;
		// 0:all day 1:scheduler
		
		// get current time
		Calendar c = Calendar.getInstance();
		// Captured before c is changed. Each later set() replaces only hour and minute, so the
		// seconds and milliseconds of now carry into every boundary.
		long curTime = c.getTimeInMillis();
		ScheduleSection ss = cd.getScheduler().getSection(Scheduler.ALL_DAY, -1);
		if(ss.bEnable)
		{
			// check all-day is enabled
			int hour = Integer.parseInt(ss.mStartTime.substring(0, 2));
			// Times are HHmm, e.g. "0830" gives hour 8 and minute 30. A shorter string throws
			// StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
			int minute = Integer.parseInt(ss.mStartTime.substring(2, 4));
			// set to calendar
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			long sectStartTime = c.getTimeInMillis();
			
			hour = Integer.parseInt(ss.mStopTime.substring(0, 2));
			minute = Integer.parseInt(ss.mStopTime.substring(2, 4));
			// set to calendar
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			long sectStopTime = c.getTimeInMillis();

			// Both bounds are exclusive here, while the general sections below include their start
			// time.
			if(curTime>sectStartTime&&curTime<sectStopTime)
			{
				result[0] = -1;
				result[1] = 0;
				return result;
			}
		}
		else
		{
			// check general scheduler sections
			for(int i=0;i<cd.getGeneralSchedulerCount();i++)
			{
				ss = cd.getScheduler().getSection(Scheduler.GENERAL, i);
				
				int hour = Integer.parseInt(ss.mStartTime.substring(0, 2));
				int minute = Integer.parseInt(ss.mStartTime.substring(2, 4));
				// set to calendar
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, minute);
				long sectStartTime = c.getTimeInMillis();
				
				hour = Integer.parseInt(ss.mStopTime.substring(0, 2));
				minute = Integer.parseInt(ss.mStopTime.substring(2, 4));
				// set to calendar
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, minute);
				long sectStopTime = c.getTimeInMillis();
				
				// if next day 
				if(sectStopTime<sectStartTime)
				{
					// reset hour
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					long timecheck = c.getTimeInMillis();
					if(curTime>=sectStartTime&&curTime<(timecheck+(24*60*60*1000)))
					{
						result[0] = i;
						result[1] = 1;
						return result;
					}
					else if(curTime>=timecheck&&curTime<sectStopTime)
					{
						result[0] = i;
						result[1] = 1;
						return result;
					}
				}
				else
				{
					if(curTime>=sectStartTime&&curTime<sectStopTime)
					{
						result[0] = i;
						result[1] = 1;
						return result;
					}
				}
			}
		}
				
		return temp;
	}
	
	public static String getTemperatureString(ComfortDevice cd,float temperature){
		String strTemperature;
		// -127 marks a missing reading and prints dashes. Other values are tenths of a degree,
		// e.g. 235 gives "23.5° " in Celsius or 9×23.5/5+32 = "74.3° " otherwise.
		if (temperature == -127){
			strTemperature = String.format("- - °" + " ");
		}else {
			strTemperature = String.format("%.01f°" + " ", cd.getTemperatureUnit() == com.pelretro.bpointservice.deviceInfo.ComfortDevice.TemperatureUnit.C_DEGREE ?
					temperature / 10 : (((9.0f * (temperature / 10)) / 5) + 32));
		}
		return strTemperature;
	}
	
	public static String getTemperatureString(TemperatureUnit tUnit,String temperature,boolean isAirConditionPower){
		String strTemperature;
		// An empty string or power off both yield dashes; otherwise the text is shown as given
		// with a degree sign and no unit conversion.
		if (temperature.equals("")){
			strTemperature = String.format("- - °" + " ");
		}else {
			if (isAirConditionPower){
				strTemperature = String.format("%s°",temperature);
			}else{
				strTemperature = String.format("- -°" + " ");
			}
		}
		return strTemperature;
	}

	public static String getTemperatureString(TemperatureUnit tUnit,float temperature){
		String strTemperature;
		if (temperature == -127){
			strTemperature = String.format("- - °" + " ");
		}else {
			// Same conversion as the device-based overload, but with no trailing space after the
			// degree sign.
			strTemperature = String.format("%.01f°",tUnit == com.pelretro.bpointservice.deviceInfo.ComfortDevice.TemperatureUnit.C_DEGREE ?
					temperature / 10 : (((9.0f * (temperature / 10)) / 5) + 32));
		}
		return strTemperature;
	}
	
    public static String getAirConditionerBrandLocalize(String strBrandNo){
    	// For brand "3" this yields "comfort_air_brand_3"; the text is appended exactly as given.
    	String airConditionerBrand = "comfort_air_brand_" + strBrandNo;
    	return airConditionerBrand;
    }
    
    /**
     * True when the all-day section is enabled or any entry in the scheduler table is; the loop
     * stops at the first enabled one.
     */
    public static boolean IsSchedulerEnable(ComfortDevice ncd){
    	boolean bEnable = false;
    	ScheduleSection ss = ncd.getScheduler().getSection(Scheduler.ALL_DAY, -1);
    	if (ss.bEnable){
    		bEnable = true;
    	}else{
    		for (ScheduleSection sstemp:ncd.getScheduler().getSchedulerTable()){
    			if (sstemp.bEnable){
    				bEnable = true;
    				break;
    			}
    		}
    	}
    	return bEnable;
    }
    /**
     * Orders objects that must be DeviceBase instances, since others cause ClassCastException.
     * Sorting is by time added in descending order, because the right operand is compared to the
     * left.
     */
    static public class SortComparator implements Comparator<Object>
    {
    	@Override
    	public int compare(Object lhs, Object rhs)
    	{
    		DeviceBase toLeftDB = (DeviceBase)lhs;
    		DeviceBase toRightDB = (DeviceBase)rhs;
    		
    		return toRightDB.getDeviceTimeAdded().compareTo(toLeftDB.getDeviceTimeAdded());
    	}
    	
    }
}
