/*
 * Lists the events an ArkyServiceWrapper reports to its listener, passing the wrapper itself with
 * each so one listener can serve several devices. It mirrors the Apex callback set except that it
 * has no timeout or connect-timeout events. Null gives an empty body for every method, so a
 * listener can extend it and override only what it needs.
 */
package com.pelretro.bpointservice.wrapper.arkyDevice;

public interface ArkyServiceWrapperUiCallbacks
{
  //Debug info
  public void uiCharacteristicForService(ArkyServiceWrapper serviceWrapper);
  public void uiCharacteristicsDetails(ArkyServiceWrapper serviceWrapper);

  public void uiDeviceStateChange(ArkyServiceWrapper serviceWrapper);

  public void uiGotNotification(ArkyServiceWrapper serviceWrapper);

  public void uiGotFirstNotification(ArkyServiceWrapper serviceWrapper);

  public void uiFlashWrite(ArkyServiceWrapper serviceWrapper);

  /**
   * Signal strength arrives as an argument next to the wrapper.
   */
  public void uiNewRssiAvailable(ArkyServiceWrapper serviceWrapper, int rssi);

  public void uiQueryWriteSuccess(ArkyServiceWrapper serviceWrapper);

  public void uiAlarmWriteSuccess(ArkyServiceWrapper serviceWrapper);

  public void uiPowerWriteSuccess(ArkyServiceWrapper serviceWrapper);

  public void uiProximityWriteSuccess(ArkyServiceWrapper serviceWrapper);

  /**
   * General write outcome events, separate from the per-command success callbacks above.
   */
  public void uiSuccessfulWrite(ArkyServiceWrapper serviceWrapper);

  public void  uiFailedWrite(ArkyServiceWrapper serviceWrapper);

  public void uiTargetImgInfo(ArkyServiceWrapper serviceWrapper);

  /**
   * Carries one value in several forms at once: a label, an integer reading, the raw bytes and a
   * timestamp string.
   */
  public void uiNewValueForCharacteristic(ArkyServiceWrapper serviceWrapper,
                                          String strLabel,int iValue, byte[] rawValue, String timestamp);

  /**
   * Since every method is empty, passing it where a listener is required silences all events
   * without null checks.
   */
  public static class Null implements ArkyServiceWrapperUiCallbacks
  {
    @Override public void uiCharacteristicForService(ArkyServiceWrapper serviceWrapper) { }

    @Override public void uiCharacteristicsDetails(ArkyServiceWrapper serviceWrapper) { }

    @Override public void uiDeviceStateChange(ArkyServiceWrapper serviceWrapper) {  }

    @Override public void uiGotNotification(ArkyServiceWrapper serviceWrapper) {  }

    @Override public void uiGotFirstNotification(ArkyServiceWrapper serviceWrapper) {  }

    @Override public void uiFlashWrite(ArkyServiceWrapper serviceWrapper) {  }

    @Override public void uiNewRssiAvailable(ArkyServiceWrapper serviceWrapper, int rssi) {  }

    @Override public void uiQueryWriteSuccess(ArkyServiceWrapper serviceWrapper) {  }

    @Override public void uiAlarmWriteSuccess(ArkyServiceWrapper serviceWrapper) {  }

    @Override public void uiPowerWriteSuccess(ArkyServiceWrapper serviceWrapper) {  }

    @Override public void uiProximityWriteSuccess(ArkyServiceWrapper serviceWrapper) {  }

    @Override public void uiSuccessfulWrite(ArkyServiceWrapper serviceWrapper) {  }

    @Override public void  uiFailedWrite(ArkyServiceWrapper serviceWrapper) {  }

    @Override public void uiTargetImgInfo(ArkyServiceWrapper serviceWrapper) {  }

    @Override public void uiNewValueForCharacteristic(ArkyServiceWrapper serviceWrapper, String strLabel,int iValue, byte[] rawValue, String timestamp) {  }
  }
}
