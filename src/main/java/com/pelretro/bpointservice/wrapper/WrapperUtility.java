/*
 * Holds one static check, checkIsSamsung, which always returns false whatever the device.
 */
package com.pelretro.bpointservice.wrapper;

public class WrapperUtility {

    public static boolean checkIsSamsung(){
        return false;
    }
}
