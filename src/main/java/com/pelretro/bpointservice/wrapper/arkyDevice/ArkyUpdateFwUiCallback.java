/*
 * Receives firmware-transfer events from ArkyUpdateFw's own thread: progress from 0 to 1, a normal
 * stop, or an error; Null ignores all three.
 */
package com.pelretro.bpointservice.wrapper.arkyDevice;

public interface ArkyUpdateFwUiCallback {
    void uiDeviceFwProgress(float progress);
    void uiDeviceFwStop();
    void uiDeviceFwDLError();

    class Null implements ArkyUpdateFwUiCallback {
        @Override
        public void uiDeviceFwProgress(float progress) {}
        @Override
        public void uiDeviceFwStop() {}
        @Override
        public void uiDeviceFwDLError() {}
    }
}
