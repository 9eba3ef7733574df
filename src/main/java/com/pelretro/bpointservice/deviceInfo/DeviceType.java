/*
 * String constants naming each supported device kind, grouped by family; the class holds no state
 * or methods, so callers compare device names against these shared values.
 */
package com.pelretro.bpointservice.deviceInfo;

public class DeviceType {
	// apex
	public static final String APEX_BED = "APEX BLE Bedding";

	// comfort
	public static final String COMFORT = "bPointCOMFORT";

	// kingtronic
	public static final String KINGTRONIC_BED = "RLBLE:";

	// arky
	public static final String ARKY_HERB_FISH = "ARKY01";
	public static final String ARKY_HERB_PIGGY = "ARKY02";
	public static final String ARKY_MUSIC_PIGGY = "ARKY03";
	public static final String ARKY_HERB_ = "ARKY04";

	// plug
	public static final String PLUG = "bPoint_Plug";

}
