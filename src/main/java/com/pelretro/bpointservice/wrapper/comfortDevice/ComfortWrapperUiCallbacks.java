/*
 * Reports a found BluetoothDevice with its RSSI and raw record bytes; Null discards every report.
 */
package com.pelretro.bpointservice.wrapper.comfortDevice;

import android.bluetooth.BluetoothDevice;

public interface ComfortWrapperUiCallbacks {

    public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] record);

    class Null implements ComfortWrapperUiCallbacks {
        @Override
        public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] record) {}
    }
}
