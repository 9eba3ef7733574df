/*
 * Listener through which ComfortServiceWrapper reports device events: state changes, service and
 * characteristic discovery, new values, notifications, firmware version, write results, RSSI,
 * timeouts and target image info. Every method receives the wrapper itself, so one listener can
 * tell several connected devices apart.
 */
package com.pelretro.bpointservice.wrapper.comfortDevice;

public interface ComfortServiceWrapperUiCallbacks {

    public void uiDeviceStateChange(ComfortServiceWrapper bleDevice);
    public void uiCharacteristicForService(ComfortServiceWrapper bleDevice);
    public void uiCharacteristicsDetails(ComfortServiceWrapper bleDevice);
    /**
     * Hands over one value in several forms at once, a string, an int and the raw bytes, plus its
     * timestamp as a String.
     */
    public void uiNewValueForCharacteristic(ComfortServiceWrapper bleDevice,
                                            String strValue,
                                            int intValue,
                                            byte[] rawValue,
                                            String timestamp);
    public void uiGotNotification(ComfortServiceWrapper bleDevice, char x);
    public void uiGotFWVersion(ComfortServiceWrapper bleDevice);
    /**
     * These four success callbacks each name a specific write kind, alongside the generic
     * uiSuccessfulWrite and uiFailedWrite below.
     */
    public void uiQueryWriteSuccess(ComfortServiceWrapper bleDevice);
    public void uiAlarmWriteSuccess(ComfortServiceWrapper bleDevice);
    public void uiPowerWriteSuccess(ComfortServiceWrapper bleDevice);
    public void uiProximityWriteSuccess(ComfortServiceWrapper bleDevice);
    public void uiSuccessfulWrite(ComfortServiceWrapper bleDevice);
    public void uiFailedWrite(ComfortServiceWrapper bleDevice);
    public void uiNewRssiAvailable(ComfortServiceWrapper bleDevice, int rssi);
    public void uiTimeout(ComfortServiceWrapper bleDevice);
    /**
     * A separate event from uiTimeout, so connection timeouts can be handled apart from the
     * others.
     */
    public void uiConnectTimeout(ComfortServiceWrapper bleDevice);
    public void uiTargetImgInfo(ComfortServiceWrapper bleDevice);

    /**
     * Every method has an empty body, so events are dropped; a caller can install it in place of
     * null. Any method added to the interface must be added here too, or this class stops
     * compiling.
     */
    class Null implements ComfortServiceWrapperUiCallbacks {

        @Override
        public void uiDeviceStateChange(ComfortServiceWrapper bleDevice) {}
        @Override
        public void uiCharacteristicForService(ComfortServiceWrapper bleDevice) {}
        @Override
        public void uiCharacteristicsDetails(ComfortServiceWrapper bleDevice) {}
        @Override
        public void uiNewValueForCharacteristic(ComfortServiceWrapper bleDevice,
                                                String strValue,
                                                int intValue,
                                                byte[] rawValue,
                                                String timestamp) {}
        @Override
        public void uiGotNotification(ComfortServiceWrapper bleDevice, char x) {}
        @Override
        public void uiGotFWVersion(ComfortServiceWrapper bleDevice) {}
        @Override
        public void uiQueryWriteSuccess(ComfortServiceWrapper bleDevice) {}
        @Override
        public void uiAlarmWriteSuccess(ComfortServiceWrapper bleDevice) {}
        @Override
        public void uiPowerWriteSuccess(ComfortServiceWrapper bleDevice) {}
        @Override
        public void uiProximityWriteSuccess(ComfortServiceWrapper bleDevice) {}
        @Override
        public void uiSuccessfulWrite(ComfortServiceWrapper bleDevice) {}
        @Override
        public void uiFailedWrite(ComfortServiceWrapper bleDevice) {}
        @Override
        public void uiNewRssiAvailable(ComfortServiceWrapper bleDevice, int rssi) {}
        @Override
        public void uiTimeout(ComfortServiceWrapper bleDevice) {}
        @Override
        public void uiConnectTimeout(ComfortServiceWrapper bleDevice) {}
        @Override
        public void uiTargetImgInfo(ComfortServiceWrapper bleDevice) {}
    }
}
