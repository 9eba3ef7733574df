/*
 * Receives progress, completion and error events from PlugUpdateFw's send loop; the nested Null
 * class implements each of them as a no-op.
 */
package com.pelretro.bpointservice.wrapper.plugDevice;

public interface PlugUpdateFwUiCallback {
    void uiDeviceFwProgress(float progress);
    void uiDeviceFwStop();
    void uiDeviceFwDLError();

    public class Null implements PlugUpdateFwUiCallback {

        @Override
        public void uiDeviceFwProgress(float progress) {
        }

        @Override
        public void uiDeviceFwStop() {

        }

        @Override
        public void uiDeviceFwDLError() {

        }
    }
}
