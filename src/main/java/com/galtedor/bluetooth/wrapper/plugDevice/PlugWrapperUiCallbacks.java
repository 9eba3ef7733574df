package com.galtedor.bluetooth.wrapper.plugDevice;

import android.bluetooth.BluetoothDevice;

public interface PlugWrapperUiCallbacks {

    /**
     * No-op implementation, usable wherever a callback is required but scan results should be
     * ignored.
     */
    public class Null implements PlugWrapperUiCallbacks {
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
