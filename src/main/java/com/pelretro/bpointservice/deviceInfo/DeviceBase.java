/*
 * Common device record: type, firmware strings, update and new flags, database ID, time added,
 * delete flag, name, address and connection state. It is Parcelable, but only the name, address,
 * connection state and time added travel through a Parcel. CREATOR always rebuilds a plain
 * DeviceBase, so subclass data and the other fields are not carried.
 */
package com.pelretro.bpointservice.deviceInfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelretro.bpointservice.wrapper.BleServiceWrapper;

public class DeviceBase implements Parcelable{

	private int mDeviceType;
	
	private boolean mIsNew, mNeedUpdate;
	
	private String mFwVer = "";
	private String mFwVer1 = "";
	public void setFwVer(String version){mFwVer = version; }
	public String getFwVer(){ return mFwVer; }
	public void setFwVer1(String version){mFwVer1 = version; }
	public String getFwVer1(){ return mFwVer1; }	
	public void setNeedUpdate(boolean needUpdate){mNeedUpdate = needUpdate; }
	public boolean getNeedUpdate(){ return mNeedUpdate; }		
	
	private long mDatabaseID = -1;    //AndroidSystemDatabase ID, -1 mean no use
	public void setDatabaseID(long databaseID) {mDatabaseID = databaseID; }
	public long getDatabaseID(){ return mDatabaseID; }
	
	private String mDeviceTimeAdded = "";  //DeviceAddedTime
	public void setDeviceTimeAdded(String timeAdded) {mDeviceTimeAdded = timeAdded; }
	public String getDeviceTimeAdded(){ return mDeviceTimeAdded; }

	public void setIsNew(boolean isNew){mIsNew = isNew; }

	public boolean getIsNew(){return  mIsNew; }
		
	/**
	 * A boxed Boolean, so setBeDelete accepts null and getBeDelete can then return null.
	 */
	private Boolean mIsDelete = false;

	private String mDeviceName = null, mDeviceAddress = null;
	
	/**
	 * Starts disconnected until setConnectionState records otherwise.
	 */
	private int mConnectState = BleServiceWrapper.DISCONNECTED_STATE;
	
	
	/**
	 * Reads the fields in the same order writeToParcel writes them; changing one side without the
	 * other misaligns every later field.
	 */
	public static final Parcelable.Creator<DeviceBase> CREATOR = new Parcelable.Creator<DeviceBase>() {
		// create object after build Parcel 
		@Override
		public DeviceBase createFromParcel(
				Parcel source) {
			DeviceBase deviceInfo = new DeviceBase();
			deviceInfo.mDeviceName = source.readString();
			deviceInfo.mDeviceAddress = source.readString();
			deviceInfo.mConnectState = source.readInt();
			deviceInfo.mDeviceTimeAdded = source.readString();
			
			return deviceInfo;
		}

		@Override
		public DeviceBase[] newArray(int size) {
			
			return new DeviceBase[size];
		}
	};
	public DeviceBase() {
		
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order of two strings, an int, then a string is what createFromParcel reads back.
		dest.writeString(mDeviceName);
		dest.writeString(mDeviceAddress);
		dest.writeInt(mConnectState);
		dest.writeString(mDeviceTimeAdded);
	}
	
	public void setDeviceType(int type){
		mDeviceType = type;
	}

	public int getDeviceType(){
		return mDeviceType;
	}

	public void setBeDelete(Boolean isDelete){mIsDelete = isDelete; }

	public Boolean getBeDelete(){return mIsDelete;}
	
	public void setDeviceAddress(String deviceAddress){
		mDeviceAddress = deviceAddress;
	}

	public String getDeviceAddress(){
		return mDeviceAddress;
	}

	public void setConnectionState(int connectState){
		mConnectState = connectState;
	}

	public int getConnectionState(){
		return mConnectState;
	}
	
	public void setDeviceName(String deviceName){
		mDeviceName = deviceName;
	}

	public String getDeviceName(){
		return mDeviceName;
	}
}
