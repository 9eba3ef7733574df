/*
 * Lists the events a device service wrapper reports to its listener, from discovery, connection
 * state and notifications to RSSI, timeouts and the results of writes. Every callback receives the
 * wrapper itself, so one listener can serve several devices and read details back from the one
 * that fired. Null implements every method as an empty body, giving a listener that ignores all
 * events.
 */
package com.pelretro.bpointservice.wrapper.apexDevice;

/**
 * Apex関連イベント通知用コールバックインターフェイス
 *
 */

public interface ApexServiceWrapperUiCallbacks
{
  //Debug info
  public void uiCharacteristicForService(ApexServiceWrapper serviceWrapper);
  public void uiCharacteristicsDetails(ApexServiceWrapper serviceWrapper);

  public void uiDeviceStateChange(ApexServiceWrapper serviceWrapper);

  public void uiGotNotification(ApexServiceWrapper serviceWrapper);

  public void uiGotFirstNotification(ApexServiceWrapper serviceWrapper);

  public void uiFlashWrite(ApexServiceWrapper serviceWrapper);

  /**
   * The signal strength is passed directly alongside the wrapper.
   */
  public void uiNewRssiAvailable(ApexServiceWrapper serviceWrapper, int rssi);

  public void uiTimeout(ApexServiceWrapper serviceWrapper);

  /**
   * Connection timeout is a separate event from the general timeout above, so a listener can react
   * to each differently.
   */
  public void uiConnectTimeout(ApexServiceWrapper serviceWrapper);

  public void uiQueryWriteSuccess(ApexServiceWrapper serviceWrapper);

  public void uiAlarmWriteSuccess(ApexServiceWrapper serviceWrapper);

  public void uiPowerWriteSuccess(ApexServiceWrapper serviceWrapper);

  public void uiProximityWriteSuccess(ApexServiceWrapper serviceWrapper);

  public void uiSuccessfulWrite(ApexServiceWrapper serviceWrapper);

  public void  uiFailedWrite(ApexServiceWrapper serviceWrapper);

  public void uiTargetImgInfo(ApexServiceWrapper serviceWrapper);

  /**
   * Delivers one characteristic value in several forms at once: a label, an integer reading, the
   * raw bytes and a timestamp string.
   */
  public void uiNewValueForCharacteristic(ApexServiceWrapper serviceWrapper,
                                          String strLabel,int iValue, byte[] rawValue, String timestamp);

  /**
   * Empty implementation; extend it and override only the events of interest, since it already
   * supplies a body for every method.
   */
  public static class Null implements ApexServiceWrapperUiCallbacks
  {
    @Override public void uiCharacteristicForService(ApexServiceWrapper serviceWrapper) { }

    @Override public void uiCharacteristicsDetails(ApexServiceWrapper serviceWrapper) { }

    @Override public void uiDeviceStateChange(ApexServiceWrapper serviceWrapper) {  }

    @Override public void uiGotNotification(ApexServiceWrapper serviceWrapper) {  }

    @Override public void uiGotFirstNotification(ApexServiceWrapper serviceWrapper) {  }

    @Override public void uiFlashWrite(ApexServiceWrapper serviceWrapper) {  }

    @Override public void uiNewRssiAvailable(ApexServiceWrapper serviceWrapper, int rssi) {  }

    @Override public void uiTimeout(ApexServiceWrapper serviceWrapper) {  }

    @Override public void uiConnectTimeout(ApexServiceWrapper serviceWrapper) {  }

    @Override public void uiQueryWriteSuccess(ApexServiceWrapper serviceWrapper) {  }

    @Override public void uiAlarmWriteSuccess(ApexServiceWrapper serviceWrapper) {  }

    @Override public void uiPowerWriteSuccess(ApexServiceWrapper serviceWrapper) {  }

    @Override public void uiProximityWriteSuccess(ApexServiceWrapper serviceWrapper) {  }

    @Override public void uiSuccessfulWrite(ApexServiceWrapper serviceWrapper) {  }

    @Override public void  uiFailedWrite(ApexServiceWrapper serviceWrapper) {  }

    @Override public void uiTargetImgInfo(ApexServiceWrapper serviceWrapper) {  }

    @Override public void uiNewValueForCharacteristic(ApexServiceWrapper serviceWrapper, String strLabel,int iValue, byte[] rawValue, String timestamp) {  }
  }
}
