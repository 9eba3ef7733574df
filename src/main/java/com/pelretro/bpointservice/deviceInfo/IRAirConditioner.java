/*
 * Models an infrared air conditioner whose settings are kept as strings and joined into a command.
 * The constructor sets the defaults: power on, cool mode, auto fan, and a temperature chosen from
 * the unit. GetDefaultCommand prefixes the code number inherited from the base class.
 */
package com.pelretro.bpointservice.deviceInfo;

public class IRAirConditioner extends IRDeviceBase {

	private static final String TYPE = "AIR_CONDITIONER";
	
	public static final String MODE_COOL = "0" ;	// 冷氣
	public static final String MODE_DRY = "1";	// 除濕
	public static final String MODE_FAN = "2";		// 送風
	public static final String MODE_HEAT = "3";	// 暖氣
	public static final String MODE_AUTO = "4";	// 自動
	
	public static final String FAN_AUTO = "0";		// 自動轉速
	public static final String FAN_SPEED_1 = "1";	// 低速
	public static final String FAN_SPEED_2 = "2";	// 中速
	public static final String FAN_SPEED_3 = "3";	// 高速

	public String mIsOn ;
	public String mTemp ;
	public String mMode ;
	public String mFanSpeed ;
	
	public IRAirConditioner(ComfortDevice.TemperatureUnit unit) {
		mIRDeviceName = TYPE;
		mIsOn = "1";
		// 25 and 77 are the same temperature in Celsius and Fahrenheit; for any other unit mTemp
		// is left null.
		if( unit == ComfortDevice.TemperatureUnit.C_DEGREE )
			mTemp = "25";
		else if( unit == ComfortDevice.TemperatureUnit.F_DEGREE )
			mTemp = "77";
		mMode	= MODE_COOL;
		mFanSpeed = FAN_AUTO;
	}
	
	public String GetTemperature(){
		return mTemp;
	}

	public void SetTemperature(String temp){
		mTemp = temp;
	}

	@Override
	public String GetDefaultCommand(final boolean isOn) {
		// With mCodeNum "123", isOn true and the defaults in Celsius, this gives "123" + "1" + "0"
		// + "25" + "0" + "0" = "123102500".
		String cmd = mCodeNum + ((isOn == true)?"1":"0") + mMode + mTemp + mFanSpeed + "0";
		return cmd;
	}

}
