/*
 * Declares the events a PlugServiceWrapper reports to its listener: state changes, service and
 * characteristic discovery, new characteristic values and notifications, the firmware version, the
 * result of each kind of write, RSSI readings, timeouts and target image info. Every callback
 * receives the wrapper that raised it, so one listener can serve several wrappers and read further
 * state from it. The nested Null class implements every callback as an empty method.
 */
package com.pelretro.bpointservice.wrapper.plugDevice;

//This interface defines a set of method callbacks that UI components can implement to get
// 	notifications about various bluetooth events (discover services, connect etc).
public interface PlugServiceWrapperUiCallbacks {
    void uiDeviceStateChange(final PlugServiceWrapper serviceWrapper);

    void uiCharacteristicForService(final PlugServiceWrapper serviceWrapper);

    void uiCharacteristicsDetails(final PlugServiceWrapper serviceWrapper);

    /**
     * Besides the wrapper, this callback carries the value as text, a list index, the raw bytes
     * and a timestamp string, so a listener can both show the value and parse it.
     */
    void uiNewValueForCharacteristic(final PlugServiceWrapper serviceWrapper, final String strValue, final int listIndex, final byte[] rawValue, final String timestamp);

    void uiGotNotification(final PlugServiceWrapper serviceWrapper);

    void uiGotFWVersion(final PlugServiceWrapper serviceWrapper);

    void uiQueryWriteSuccess(final PlugServiceWrapper serviceWrapper);

    void uiAlarmWriteSuccess(final PlugServiceWrapper serviceWrapper);

    void uiPowerWriteSuccess(final PlugServiceWrapper serviceWrapper);

    void uiProximityWriteSuccess(final PlugServiceWrapper serviceWrapper);

	void uiSuccessfulWrite(final PlugServiceWrapper serviceWrapper);

	void uiFlashWrite(final PlugServiceWrapper serviceWrapper);

    void uiFailedWrite(final PlugServiceWrapper serviceWrapper);

    void uiNewRssiAvailable(final PlugServiceWrapper serviceWrapper, final int rssi);

    void uiTimeout(final PlugServiceWrapper serviceWrapper);

    void uiConnectTimeout(final PlugServiceWrapper serviceWrapper);

    void uiTargetImgInfo(final PlugServiceWrapper serviceWrapper);

	/**
	 * Every method here is empty, so events sent to an instance are dropped; use it where a
	 * non-null listener is required but no reaction is wanted.
	 */
	public class Null implements PlugServiceWrapperUiCallbacks {
		@Override
		public void uiDeviceStateChange(PlugServiceWrapper serviceWrapper) {
		}

        @Override
        public void uiCharacteristicForService(PlugServiceWrapper serviceWrapper) {

        }

        @Override
        public void uiCharacteristicsDetails(PlugServiceWrapper serviceWrapper) {

        }

        @Override
        public void uiNewValueForCharacteristic(PlugServiceWrapper serviceWrapper, String serviceName, int listIndex, byte[] rawValue, String timestamp) {

        }

        @Override
        public void uiGotNotification(PlugServiceWrapper serviceWrapper) {

        }

        @Override
        public void uiGotFWVersion(PlugServiceWrapper serviceWrapper) {

        }

        @Override
        public void uiQueryWriteSuccess(PlugServiceWrapper serviceWrapper) {

        }

        @Override
        public void uiAlarmWriteSuccess(PlugServiceWrapper serviceWrapper) {

        }

        @Override
        public void uiPowerWriteSuccess(PlugServiceWrapper serviceWrapper) {
            
        }

        @Override
        public void uiProximityWriteSuccess(PlugServiceWrapper serviceWrapper) {

        }

		@Override
        public void uiSuccessfulWrite(PlugServiceWrapper serviceWrapper) {
        }

		@Override
		public void uiFlashWrite(PlugServiceWrapper serviceWrapper) {
		}

		@Override
        public void uiFailedWrite(PlugServiceWrapper serviceWrapper) {

        }

        @Override
        public void uiNewRssiAvailable(PlugServiceWrapper serviceWrapper, int rssi) {

        }

        @Override
        public void uiTimeout(PlugServiceWrapper serviceWrapper) {

        }

        @Override
        public void uiConnectTimeout(PlugServiceWrapper serviceWrapper) {

        }

        @Override
        public void uiTargetImgInfo(PlugServiceWrapper serviceWrapper) {

        }
	}
}
