/*
 * Reports the firmware upload: a progress fraction up to 1 per accepted block, stop when all
 * blocks are sent, error when it aborts.
 */
package com.pelretro.bpointservice.wrapper.apexDevice;

public interface ApexUpdateFwUiCallback {

  public void uiDeviceFwProgress(float progress);

  public void uiDeviceFwStop();

  public void uiDeviceFwDLError();

  public static class Null implements ApexUpdateFwUiCallback
  {
    @Override public void uiDeviceFwProgress(float progress) {  }

    @Override public void uiDeviceFwStop() {  }

    @Override public void uiDeviceFwDLError() {  }
  }
}
