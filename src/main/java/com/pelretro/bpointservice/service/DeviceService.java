/*
 * Keeps an in-memory list of BLE devices, each a DeviceBase matched by its address, and mirrors
 * that list to storage through the abstract insert and delete hooks. Subclasses supply the binder,
 * callback, firmware update and teardown. This class never assigns mDeviceList, so a subclass must
 * set it before serviceStart or any lookup runs. serviceStart stamps missing add times, the add,
 * remove and lookup methods work on the list, the save and delete methods push one device or all
 * of them to storage, and serviceStop marks every device disconnected and then calls finish.
 */
package com.pelretro.bpointservice.service;

import android.app.Service;

import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public abstract class DeviceService {
    public  String mServiceName;
    protected Service mParent;
    /**
     * Holds DeviceBase objects typed as Object; every method here casts each element to
     * DeviceBase, so an element of any other type fails at the cast.
     */
    protected ArrayList<Object> mDeviceList;
    /**
     * getBinder returns this as-is, and BPointUtility.processAlarm casts it to the subclass's own
     * binder type.
     */
    protected Object mBinder;

    public DeviceService(Service service) {
        mParent = service;
    }
    /**
     * Gives each device with an empty add time a timestamp in yyyy-MM-dd HH:mm:ss form. Devices
     * that already have one keep it.
     */
    protected void serviceStart() {
        for(Object object: mDeviceList ) {
            DeviceBase deviceBase = (DeviceBase)object;
            if (deviceBase.getDeviceTimeAdded().equals("")) {
                SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // offset by database id so devices without a stored time keep a distinct order
                long baseLongTime = deviceBase.getDatabaseID()*1000L;
                // For example, database id 3 adds 3000 ms, so that device's time reads three
                // seconds after now, while id 0 gets the current time.
                String newtime = sdfDateTime.format(new Date(System.currentTimeMillis()+baseLongTime));
                deviceBase.setDeviceTimeAdded(newtime);
            }
        }

    }
    /**
     * Sets every device to DISCONNECTED_STATE before finish. If mDeviceList is null, finish is
     * skipped too.
     */
    protected void serviceStop() {
        if(mDeviceList != null) {
            for(Object deviceInfo :mDeviceList) {
                ((DeviceBase)deviceInfo).setConnectionState(BleServiceWrapper.DISCONNECTED_STATE);
            }
            finish();
        }
    }
    public Object getBinder() {
        return mBinder;
    }

    /**
     * startFwUpdate only forwards to this hook, so the meaning of start and of the Boolean result
     * is up to the subclass.
     */
    protected abstract Boolean FwUpdate(DeviceBase deviceBase, boolean start);
    protected Boolean startFwUpdate(DeviceBase deviceBase, boolean start) {
        return FwUpdate(deviceBase, start);
    }
    protected abstract void finish();
    protected abstract Object getCallback();


    //database function

    protected abstract void insertOrUpdateDatabase(Object object);
    protected abstract void deleteDeviceDatabase(Object object);


    /**
     * Devices are matched by address. A new address is timestamped and appended to the list, and
     * with the flag set also saved. A known address added again with the flag set saves the
     * list's own instance, so the device keeps one row.
     */
    public void addDevice(Object object, boolean addToDatabase) {
        // The lookup runs before anything changes, so only a new device gets an add time and a
        // known address is never appended twice.
        Object knownDevice = getDevice((DeviceBase)object);
        if(addToDatabase) {
            if (knownDevice == null) {
                SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String newtime = sdfDateTime.format(new Date(System.currentTimeMillis()));
                ((DeviceBase)object).setDeviceTimeAdded(newtime);
                mDeviceList.add(object);
                insertOrUpdateDatabase(object);
            } else {
                insertOrUpdateDatabase(knownDevice);
            }
        } else {
            // Without the flag a known address is left unchanged and nothing is written.
            if (knownDevice == null) {
                SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String newtime = sdfDateTime.format(new Date(System.currentTimeMillis()));
                ((DeviceBase)object).setDeviceTimeAdded(newtime);
                mDeviceList.add(object);
            }
        }

    }
    /**
     * Only the first device with a matching address is removed. The break right after remove
     * leaves the loop before the iterator sees the changed list, which would otherwise throw a
     * concurrent modification error.
     */
    public void removeDevice(Object object) {
        for(Object deviceInfo :mDeviceList) {
            DeviceBase deviceBase = (DeviceBase)object;
            if(((DeviceBase)deviceInfo).getDeviceAddress().equals(deviceBase.getDeviceAddress())){
                mDeviceList.remove(deviceInfo);
                break;
            }
        }
    }
    /**
     * Returns the live list, not a copy, so changes made by a caller show up in this service.
     */
    public ArrayList<Object> getAllDevices() {
        return mDeviceList;
    }
    /**
     * Returns a new list holding only devices in AVAILABLE_STATE. It is empty when none match.
     */
    public ArrayList<Object> getConnectingDevice() {
        ArrayList<Object> deviceList = new ArrayList<>();

        for(Object deviceInfo :mDeviceList) {
            DeviceBase deviceBase = (DeviceBase)deviceInfo;
            if(deviceBase.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE) {
                deviceList.add(deviceInfo);
            }
        }
        return deviceList;

    }

    /**
     * Each lookup scans the list in order and returns the first match, or null when nothing
     * matches.
     */
    public Object getDevice(DeviceBase deviceBase) {
        for(Object object :mDeviceList) {
            if(((DeviceBase)object).getDeviceAddress().equals(deviceBase.getDeviceAddress())){
                return object;
            }
        }
        return null;
    }
    public Object getDevice(long databaseID) {
        for(Object object :mDeviceList) {
            if(((DeviceBase)object).getDatabaseID() == databaseID){
                return object;
            }
        }
        return null;
    }

    public Object getDevice(String deviceAddress) {
        for(Object object :mDeviceList) {
            if(((DeviceBase)object).getDeviceAddress().equals(deviceAddress)){
                return object;
            }
        }
        return null;
    }

    /**
     * Uses the iterator's remove so that every device in INIT_STATE can be dropped in one pass
     * without a concurrent modification error.
     */
    public void deleteScanningDevice() {
        Iterator<Object> iterator = mDeviceList.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if(((DeviceBase)object).getConnectionState() == BleServiceWrapper.INIT_STATE) {
                iterator.remove();
            }
        }
    }

    /**
     * Saves the list's instance with the same address, not the argument, and does nothing for an
     * unknown address.
     */
    public void saveDevice(DeviceBase deviceBase) {
        Object object = getDeviceInfo(deviceBase.getDeviceAddress());
        if(object  != null) {
            insertOrUpdateDatabase(object);
        }
    }
    /**
     * Makes one insertOrUpdateDatabase call for each device in the list, whatever its connection
     * state.
     */
    public void saveDevices() {
        for(Object object :mDeviceList) {
            insertOrUpdateDatabase(object);
        }
    }
    /**
     * Deletes only the stored row; the device stays in mDeviceList until removeDevice is called.
     */
    public void deleteDeviceFromDatabase(DeviceBase deviceBase) {

        Object object = getDeviceInfo(deviceBase.getDeviceAddress());
        if(object  != null) {
            deleteDeviceDatabase(object);
        }
    }
    /**
     * Does the same lookup as getDevice(String) and serves the save and delete paths.
     */
    protected Object getDeviceInfo(String address) {
        for(Object object :mDeviceList) {
            if(((DeviceBase)object).getDeviceAddress().equals(address)){
                return object;
            }
        }
        return null;
    }
    public int getDeviceCount() {
        return mDeviceList.size();
    }
}
