/*
 * Per-device settings added on top of DeviceBase: an alias, three period values and a memory
 * character, each with a plain getter and setter. The periods start at 0 and the memory at '?'
 * until set, and no setter checks ranges.
 */
package com.pelretro.bpointservice.deviceInfo;

public class KingtronicDevice extends DeviceBase {
	private String mAliasName;
	private int mBedCalibrate = 0;
	private int mChangeSheet = 0;
	private int mReverseMattress = 0;
	private char mMemory = '?';
	
	public void setAliasName(final String alias) {
		mAliasName = alias;
	}
	
	public String getAliasName() {
		return mAliasName;
	}
	
	public void setBedCalibratePeriod(final int period) {
		mBedCalibrate = period;
	}
	
	public int getBedCalibratePeriod() {
		return mBedCalibrate;
	}
	
	public void setChangeSheetPeriod(final int period) {
		mChangeSheet = period;
	}
	
	public int getChangeSheetPeriod() {
		return mChangeSheet;
	}
	
	public void setReverseMattressPeriod(final int period) {
		mReverseMattress = period;
	}
	
	public int getReverseMattressPeriod() {
		return mReverseMattress;
	}
	
	public void setMemory(final char memory) {
		mMemory = memory;
	}
	
	public char getMemory() {
		return mMemory;
	}

}
