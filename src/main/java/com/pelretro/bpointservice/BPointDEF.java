/*
 * Holds string constants shared by the service and the UI: broadcast and intent action names,
 * intent extra keys, alarm type names and a timer action, grouped in static nested classes.
 */
package com.pelretro.bpointservice;

public class BPointDEF {

	/**
	 * Intent filters compare action strings exactly, so senders and receivers must use these
	 * constants rather than retyped literals. The alarm screens register for ACTION_STATE_CHANGE
	 * and ACTION_STATUS_UPDATE.
	 */
	public static class BPointService {
		//블루투스 스캔 상태변경 알림 action
		public static final String ACTION_STATE_CHANGE = "com.ormatek.ACTION_CHANGE";
		//기기 상태 갱신 알림 action
		public static final String ACTION_STATUS_UPDATE = "com.ormatek.ACTION_DEVICE_UPDATE";
		//주변 스캔 중 기기 정보 갱신 알림 action
		public static final String ACTION_STATUS_SCAN_DEVICE = "com.ormatek.ACTION_STATUS_SCAN_DEVICE";
		//디바이스 요청 action
		public static final String DEVICE_ACTION = "com.ormatek.DEVICE_ACTION";
		//펌웨어 업데이트 관련 action
		public static final String ACTION_FW_UPDATE = "com.ormatek.ACTION_FW_UPDATE";
		public static final String ACTION_FW_UPDATE_PROGRESS = "com.ormatek.ACTION_FW_UPDATE_PROGRESS";
		public static final String ACTION_FW_UPDATE_FINISH = "com.ormatek.ACTION_FW_UPDATE_FINISH";
		public static final String ACTION_FW_UPDATE_ERROR = "com.ormatek.ACTION_FW_UPDATE_ERROR";
		
		public static final String ACTION_RECONNECT_ALARM = "com.ormatek.ACTION_RECONNECT_ALARM";
		public static final String ACTION_SCHEDULE_ALARM = "com.ormatek.ACTION_SCHEDULE_ALARM";
		public static final String ACTION_SNOOZE_ALARM = "com.ormatek.ACTION_SNOOZE_ALARM";
		
		public static final String ACTION_SERVICE_STOP = "com.ormatek.ACTION_SERVICE_STOP";
		/**
		 * These two use a different prefix from the rest, and any receiver must match the full
		 * string as written.
		 */
		public static final String ACTION_SERVICE_START = "com.pelretro.ormatek.ACTION_SERVICE_START";
		public static final String ACTION_SERVICE_ERROR = "com.pelretro.ormatek.ACTION_SERVICE_ERROR";

		public static final String DEVICE_ALARM_FINISH = "com.ormatek.DEVICE_ALARM_FINISH";

		public static final String COMFORT_FW_UPDATE_READY = "com.ormatek.COMFORT_FW_UPDATE_READY";
	}
	
	/**
	 * DEVICE_BASE is the extra key under which the alarm screens read a parcelable DeviceBase from
	 * their launching intent.
	 */
	public static class BPointUI {
		//디바이스 선택 관련 extra
		public static final String DEVICE_BASE = "com.ormatek.BPointUI.DEVICE_BASE";
		//FW 진행 관련 extra
		public static final String FW_PROGRESS = "com.ormatek.BPointUI.FW_PROGRESS";
	}

	public static class BPointAlarmType {
		public static final String ALARM_SINGLE = "com.ormatek.ALARM_SINGLE";
		public static final String ALARM_MULTIPLE = "com.ormatek.ALARM_MULTIPLE";
	}

	public static class bPointTimer {
		public static final String ACTION_SCAN_TIMER = "com.ormatek.ACTION_SCAN_TIMER";
	}
}
