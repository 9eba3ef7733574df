/*
 * Receives the progress, completion and failure events raised by KingtronicUpdateFw's block loop;
 * the nested Null class ignores all three.
 */
package com.pelretro.bpointservice.wrapper.kingtronicDevice;

public interface KingtronicUpdateFwUiCallback {
    void uiDeviceFwProgress(float progress);
    void uiDeviceFwStop();
    void uiDeviceFwDLError();

    public class Null implements KingtronicUpdateFwUiCallback {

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
