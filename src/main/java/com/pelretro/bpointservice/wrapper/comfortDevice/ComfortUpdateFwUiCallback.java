/*
 * Receives firmware-transfer events from ComfortUpdateFw's worker thread: fractional progress up
 * to 1.0, a normal stop, or an error; Null ignores them.
 */
package com.pelretro.bpointservice.wrapper.comfortDevice;

public interface ComfortUpdateFwUiCallback {
    void uiDeviceFwProgress(float progress);
    void uiDeviceFwStop();
    void uiDeviceFwDLError();

    class Null implements ComfortUpdateFwUiCallback {
        @Override
        public void uiDeviceFwProgress(float progress) {}
        @Override
        public void uiDeviceFwStop() {}
        @Override
        public void uiDeviceFwDLError() {}
    }
}
