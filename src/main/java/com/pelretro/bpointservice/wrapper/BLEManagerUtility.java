package com.pelretro.bpointservice.wrapper;

import android.app.Service;

import com.pelretro.bpointservice.wrapper.apexDevice.ApexServiceWrapper;
import com.pelretro.bpointservice.wrapper.arkyDevice.ArkyServiceWrapper;
import com.pelretro.bpointservice.wrapper.comfortDevice.ComfortServiceWrapper;
import com.pelretro.bpointservice.wrapper.kingtronicDevice.KingtronicServiceWrapper;
import com.pelretro.bpointservice.wrapper.plugDevice.PlugServiceWrapper;

/**
 * Factory of different BLEServiceWrapper
 */
public class BLEManagerUtility {
    /**
     * Matching is on the advertised name: exact for most models, substring for "RLBLE:" names. A
     * null targetName throws; an unknown name returns null, so callers must check.
     */
    static public BleServiceWrapper getWrapper(String targetName, Service parent){
        if(targetName.equals("bPoint_Plug")){
            return new PlugServiceWrapper(parent);
        }else if(targetName.equals("bPointCOMFORT")){
            return new ComfortServiceWrapper(parent);
        }else if(targetName.equals("APEX BLE Bedding")){
            return new ApexServiceWrapper(parent);
        }else if(targetName.contains("RLBLE:")){
            return new KingtronicServiceWrapper(parent);
        }

        else if(targetName.equals("ARKY01") ||
                targetName.equals("ARKY02")){
            return new ArkyServiceWrapper(parent);
        }
        return null;
    }
}
