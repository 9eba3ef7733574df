/*
 * Shared base for infrared devices: a device counts as paired only when both brand and code number
 * are non-empty, and a reset clears the code number, or both when isAll is true.
 */
package com.pelretro.bpointservice.deviceInfo;

public abstract class IRDeviceBase {

	public String mIRDeviceName;
    public boolean mIsTest = false;
	public String mBrand = "";
	public String mCodeNum = "";

	IRDeviceBase() {}
	
	public boolean IsPaired(){
		return  ( !mBrand.equals("") && !mCodeNum.equals("") );
	}
	
	public void resetIRDevice( final boolean isAll ){
		if( isAll == true ){
			mBrand = "";
			mCodeNum = "";
		}
		else {
			mCodeNum = "";
		}
	}

	public abstract String GetDefaultCommand(final boolean isOn );

}
