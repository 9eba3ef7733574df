/*
 * Creates the BLE wrapper subclass that matches a device type name and binds it to the given
 * Service. The name is checked against the DeviceType constants in a fixed order, and the first
 * match wins. Callers must check the result for null.
 */
package com.pelretro.bpointservice.wrapper;

import android.app.Service;

import com.pelretro.bpointservice.deviceInfo.DeviceType;
import com.pelretro.bpointservice.wrapper.apexDevice.ApexServiceWrapper;
import com.pelretro.bpointservice.wrapper.arkyDevice.ArkyServiceWrapper;
import com.pelretro.bpointservice.wrapper.comfortDevice.ComfortServiceWrapper;
import com.pelretro.bpointservice.wrapper.kingtronicDevice.KingtronicServiceWrapper;
import com.pelretro.bpointservice.wrapper.plugDevice.PlugServiceWrapper;

/**
 * Factory of different BLEServiceWrapper
 */
public class BLEManagerUtility {
    static public BleServiceWrapper getWrapper(String targetName, Service parent){
        if(targetName.equals(DeviceType.PLUG)){
            return new PlugServiceWrapper(parent);
        }else if(targetName.equals(DeviceType.COMFORT)){
            return new ComfortServiceWrapper(parent);
        }else if(targetName.equals(DeviceType.APEX_BED)){
            return new ApexServiceWrapper(parent);
        }else if(targetName.contains(DeviceType.KINGTRONIC_BED)){
            return new KingtronicServiceWrapper(parent);
        }

        else if(targetName.equals(DeviceType.ARKY_HERB_FISH) ||
                targetName.equals(DeviceType.ARKY_HERB_PIGGY)){
            return new ArkyServiceWrapper(parent);
        }
        // Unrecognised names fall through to here. A null targetName throws NullPointerException
        // at the first equals call.
        return null;
    }
}
