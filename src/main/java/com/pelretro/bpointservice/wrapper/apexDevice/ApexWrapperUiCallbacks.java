/*
 * Single callback for a found device, passing its signal strength and raw record bytes; Null
 * discards it.
 */
package com.pelretro.bpointservice.wrapper.apexDevice;

import android.bluetooth.BluetoothDevice;

/**
 * Apex関連イベント通知用コールバックインターフェイス
 *
 */
public interface ApexWrapperUiCallbacks
{
  public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] record);

  public static class Null implements ApexWrapperUiCallbacks
  {
    @Override public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] record) { }
  }
}
