/*
 * Callback for reporting a found Bluetooth device together with its signal strength and byte data;
 * the nested Null class ignores every report.
 */
package com.pelretro.bpointservice.wrapper.kingtronicDevice;

import android.bluetooth.BluetoothDevice;

public interface KingtronicWrapperUiCallbacks {
	void uiDeviceFound(final BluetoothDevice device, final int rssi, final byte[] data);

	public class Null implements KingtronicWrapperUiCallbacks {
		@Override
		public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] data) {}
	}
}
