/*
 * Holds a plug's state: space, location and equipment names, each with a resource index and an
 * optional bitmap, plus power and proximity flags and a table of schedule time sections. The
 * constructor fills the table with mTimeMaxCount default sections, so positions 0 to 4 are valid.
 * setTimeTable copies fields into an existing entry. getTimeTable returns the stored entry itself,
 * so edits made through it change the device.
 */
package com.pelretro.bpointservice.deviceInfo;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class PlugDevice extends DeviceBase {
	public static enum Image { SPACE, LOCATION, EQUIPMENT };
	/**
	 * One schedule slot; a value of -1 in any hour or minute field means that time has not been
	 * set.
	 */
	public static class TimeSection implements Serializable {
		public boolean bAlarmOn;
		public int startHour;
		public int startMinutes;
		public int stopHour;
		public int stopMinutes;
		
		public TimeSection(){
			bAlarmOn = false;
			startHour = -1;
			startMinutes = -1;
			stopHour = -1;
			stopMinutes = -1;
		}
	}
	
	private int mTimeMaxCount = 5;
	private String mSpaceResIndex = "";
	private String mSpace = "";
	private String mLocationResIndex = "";
	private String mLocation = "";
	private String mEquipmentResIndex = "";
	private String mEquipment = "";
	
	private boolean mPower = false;
	private boolean mProximity = false;
	
	/**
	 * The constructor argument is only an initial capacity; the list stays empty until the
	 * constructor adds entries.
	 */
	private ArrayList<TimeSection> mTimeTable = new ArrayList<PlugDevice.TimeSection>(mTimeMaxCount);
	private Bitmap mSpaceImage;
	private Bitmap mLocationImage;
	private Bitmap mEquipmentImage;
	
	public PlugDevice() {
		// This uses the default count of 5, so the table always starts with 5 sections.
		for( int index = 0 ; index < mTimeMaxCount; index ++ ) mTimeTable.add(new TimeSection());
		
		mSpaceImage = null;
		mLocationImage = null;
		mEquipmentImage = null;
	}
	
	public void setSpaceName(final String space) {
		mSpace = space;
	}
	
	public String getSpaceName() {
		return mSpace;
	}
	
	public void setLocationName(final String location) {
		mLocation = location;
	}
	
	public String getLocationName() {
		return mLocation;
	}
	
	public void setEquipmentName(final String equipment) {
		mEquipment = equipment;
	}
	
	public String getEquipmentName() {
		return mEquipment;
	}
	
	public boolean getPower() {
		return mPower;
	}
	
	public void setPower(final boolean isOn) {
		mPower = isOn;
	}
	
	public boolean getProximity() {
		return mProximity;
	}
	
	public void setProximity(final boolean isOn) {
		mProximity = isOn;
	}
	
	/**
	 * Position must lie within the table, or get throws IndexOutOfBoundsException; values are
	 * copied, so the caller's object is not kept.
	 */
	public void setTimeTable(final int position, final TimeSection timeSection) {
		mTimeTable.get(position).bAlarmOn = timeSection.bAlarmOn;
        mTimeTable.get(position).startHour = timeSection.startHour;
        mTimeTable.get(position).startMinutes = timeSection.startMinutes;
        mTimeTable.get(position).stopHour = timeSection.stopHour;
        mTimeTable.get(position).stopMinutes = timeSection.stopMinutes;
	}
	
	public TimeSection getTimeTable(int position) {
		return mTimeTable.get(position);
	}
	
	public void setSpaceResIndex(final String index) {
		mSpaceResIndex = index;
	}

	public String getSpaceResIndex() {
		return mSpaceResIndex;
	}
	
	public void setLocationResIndex(final String index) {
		mLocationResIndex = index;
	}
	
	public String getLocationResIndex() {
		return mLocationResIndex;
	}
	
	public void setEquipmentResIndex(final String index) {
		mEquipmentResIndex = index;
	}
	
	public String getEquipmentResIndex() {
		return mEquipmentResIndex;
	}
	
	/**
	 * This only changes the stored number; the table keeps the size it was given in the
	 * constructor.
	 */
	public void setTimeMax(final int timeMax) {
		mTimeMaxCount = timeMax;
	}
	
	public int getTimeMax() {
		return mTimeMaxCount;
	}
	
	public void setImage(final Image which, final Bitmap image) {
		// A null which makes this switch throw NullPointerException.
		switch(which) {
		case SPACE:
			mSpaceImage = image;
			break;
		case LOCATION:
			mLocationImage = image;
			break;
		case EQUIPMENT:
			mEquipmentImage = image;
			break;
		default:
			break;
		}
	}
	
	public Bitmap getImage(final Image which) {
		// Stays null when no bitmap has been set for the chosen kind.
		Bitmap image = null;
		switch(which) {
		case SPACE:
			image = mSpaceImage;
			break;
		case LOCATION:
			image = mLocationImage;
			break;
		case EQUIPMENT:
			image = mEquipmentImage;
			break;
		default:
			break;
		}
		return image;
	}

}
