/*
 * Callback for a device found by a scan, with its RSSI and scan record as a string. The nested
 * Null implementation ignores every call.
 */
package com.pelretro.bpointservice.wrapper;

import android.bluetooth.BluetoothDevice;

public interface BleWrapperUiCallbacks {
    public void uiDeviceFound(final BluetoothDevice device, final int rssi, final String scanRecord);
    /** class used for no appropriate mCallbacks */
    public class Null implements BleWrapperUiCallbacks {
        @Override
        public void uiDeviceFound(BluetoothDevice device, int rssi, String scanRecord) {}
    }
}
