/*
 * Marks a device kind that adds nothing to DeviceBase and inherits all of its state and parceling.
 */
package com.pelretro.bpointservice.deviceInfo;

public class ATKeyDevice extends DeviceBase{

}
