/*
 * Holds the one intent action string this package defines, ACTION_ARKY_ALARM.
 */
package com.pelretro.bpointservice.wrapper.arkyDevice;

public class ArkyMsg {
    public static final String ACTION_ARKY_ALARM = "com.pelretro.arky.alarm";

}
