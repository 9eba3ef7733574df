package com.galtedor.bluetooth.wrapper.arkyDevice;

import android.bluetooth.BluetoothDevice;

public interface ArkyWrapperUiCallbacks {

    /**
     * No-op implementation, usable wherever a callback is required but scan results should be
     * ignored.
     */
    public class Null implements ArkyWrapperUiCallbacks {
        @Override
        public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        }
    }

    /**
     * Callback signaling that a scan found a device.
     *
     * @param device The discovered remote BLE device.
     * @param scanRecord The advertisement record associated with the given device.
     */
    void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

}
