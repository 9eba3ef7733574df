/*
 * Listener for events that KingtronicServiceWrapper reports, each call passing the wrapper itself
 * so the receiver can read its state through getters such as getImgType and getFwVersion. The
 * nested Null class implements every method as a no-op, and the wrapper's setCallback installs it
 * when given null. The shown wrapper makes most of these calls from its single-thread executor
 * rather than the main thread, so implementers that touch UI state must switch threads themselves.
 */
package com.pelretro.bpointservice.wrapper.kingtronicDevice;

public interface KingtronicServiceWrapperUiCallbacks {
	/**
	 * Called for every connection state change, including ones that reset the wrapper's ready
	 * flag.
	 */
	void uiDeviceStateChange(KingtronicServiceWrapper serviceWrapper);

	void uiCharacteristicForService(KingtronicServiceWrapper serviceWrapper);

	void uiCharacteristicsDetails(KingtronicServiceWrapper serviceWrapper);

	void uiNewValueForCharacteristic(KingtronicServiceWrapper serviceWrapper,
			String intension, int type, byte[] data, String time);

	/**
	 * Fired for each OAD identify notification, after getImgType has been updated to A or B.
	 */
	void uiTargetImgInfo(KingtronicServiceWrapper serviceWrapper);

	void uiNewRssiAvailable(KingtronicServiceWrapper serviceWrapper, int rssi);

	/**
	 * Fired for ATR replies after the first one, and for every reply containing Firmware.
	 */
	void uiGotNotification(KingtronicServiceWrapper serviceWrapper);

	/**
	 * Fired once per ready cycle, for the first ATR reply after a state change cleared the ready
	 * flag.
	 */
	void uiGotFirstNotification(KingtronicServiceWrapper serviceWrapper);

	void uiQueryWriteSuccess(KingtronicServiceWrapper serviceWrapper);

	/**
	 * Fired when a reply contains ATCA.
	 */
	void uiAlarmWriteSuccess(KingtronicServiceWrapper serviceWrapper);

	void uiPowerWriteSuccess(KingtronicServiceWrapper serviceWrapper);

	void uiSuccessfulWrite(KingtronicServiceWrapper serviceWrapper);
	
	/**
	 * Fired after every write completion on the OAD block characteristic, whatever its status.
	 */
	void uiFlashWrite(KingtronicServiceWrapper serviceWrapper);
	
	/**
	 * Fired for unrecognized replies and for non-success statuses; in the latter case the command
	 * has already been queued for a retry.
	 */
	void uiFailedWrite(KingtronicServiceWrapper serviceWrapper);

	void uiTimeout(KingtronicServiceWrapper serviceWrapper);
	
	/**
	 * Fired only if the connection state is 4 when the connect timeout runs.
	 */
	void uiConnectTimeout(KingtronicServiceWrapper serviceWrapper);
	
	/**
	 * Empty implementation of the callbacks.
	 * */
	public static class Null implements KingtronicServiceWrapperUiCallbacks {
		@Override
		public void uiDeviceStateChange(KingtronicServiceWrapper serviceWrapper) {

		}

		@Override
		public void uiCharacteristicForService(
				KingtronicServiceWrapper serviceWrapper) {

		}

		@Override
		public void uiCharacteristicsDetails(
				KingtronicServiceWrapper serviceWrapper) {

		}

		@Override
		public void uiNewValueForCharacteristic(
				KingtronicServiceWrapper serviceWrapper, String intension,
				int type, byte[] data, String time) {

		}

		@Override
		public void uiNewRssiAvailable(KingtronicServiceWrapper serviceWrapper, int rssi) {

		}

		@Override
		public void uiGotNotification(
				KingtronicServiceWrapper serviceWrapper) {

		}

		@Override
		public void uiGotFirstNotification(KingtronicServiceWrapper serviceWrapper) {
			
		}

		@Override
		public void uiQueryWriteSuccess(
				KingtronicServiceWrapper serviceWrapper) {

		}

		@Override
		public void uiAlarmWriteSuccess(
				KingtronicServiceWrapper serviceWrapper) {

		}

		@Override
		public void uiPowerWriteSuccess(
				KingtronicServiceWrapper serviceWrapper) {

		}

		@Override
		public void uiTimeout(KingtronicServiceWrapper serviceWrapper) {

		}

		@Override
		public void uiSuccessfulWrite(
				KingtronicServiceWrapper serviceWrapper) {

		}
		
		@Override
		public void uiFlashWrite(
				KingtronicServiceWrapper serviceWrapper) {

		}
		
		@Override
		public void uiFailedWrite(
				KingtronicServiceWrapper serviceWrapper) {

		}
		
		@Override
		public void uiConnectTimeout(KingtronicServiceWrapper serviceWrapper){
			
		}
		
		@Override
		public void uiTargetImgInfo(KingtronicServiceWrapper serviceWrapper){
			
		}

		@Override
		public void uiProximityWriteSuccess(
				KingtronicServiceWrapper serviceWrapper) {
			
		}
	}
	
	/**
	 * Fired when a reply contains ATCX.
	 */
	void uiProximityWriteSuccess(KingtronicServiceWrapper serviceWrapper);
}
