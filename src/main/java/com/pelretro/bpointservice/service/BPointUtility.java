/*
 * Picks the device services and BLE scan filters for the build flavour named by
 * BuildConfig.DEVICE_SERVICE, and routes schedule alarms to the binder of the service that owns
 * the device. addService and addScanUUIDFilter branch on the same flavour strings, so a flavour
 * that neither knows gets no services and no filters. processAlarm expects a service created by
 * addService together with a device that service holds. readFully is a standalone stream helper.
 */
package com.pelretro.bpointservice.service;

import android.app.Service;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import com.pelretro.bpointservice.BuildConfig;
import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.ComfortDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.deviceInfo.DeviceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BPointUtility {
    /**
     * Services are appended and started one at a time, each before the next is created; get(0),
     * get(1) and get(2) reach the service just added only when serviceList starts empty, so the
     * caller must pass an empty list.
     */
    public static void addService(Service service, ArrayList<DeviceService> serviceList) {

        if (BuildConfig.DEVICE_SERVICE.equals("bpoint")) {
            serviceList.add(new PlugService(service));
            serviceList.get(0).serviceStart();
            serviceList.add(new ComfortService(service));
            serviceList.get(1).serviceStart();


        } else if (BuildConfig.DEVICE_SERVICE.equals("apexcare") || BuildConfig.DEVICE_SERVICE.equals("ormatek")) {

            // The apexcare and ormatek flavours share one set of plug, comfort and apex services,
            // in that order.
            serviceList.add(new PlugService(service));
            serviceList.get(0).serviceStart();
            serviceList.add(new ComfortService(service));
            serviceList.get(1).serviceStart();
            serviceList.add(new ApexService(service));
            serviceList.get(2).serviceStart();


        } else if (BuildConfig.DEVICE_SERVICE.equals("mptool")) {
            // mptool builds the same three services as apexcare but adds no scan filter in
            // addScanUUIDFilter.
            serviceList.add(new PlugService(service));
            serviceList.get(0).serviceStart();
            serviceList.add(new ComfortService(service));
            serviceList.get(1).serviceStart();
            serviceList.add(new ApexService(service));
            serviceList.get(2).serviceStart();
        } else if (BuildConfig.DEVICE_SERVICE.equals("kingtronic")) {
            // The kingtronic and arky flavours each run a single service, which sits at index 0.
            serviceList.add(new KingtronicService(service));
            serviceList.get(0).serviceStart();
        } else if (BuildConfig.DEVICE_SERVICE.equals("arky")) {
            serviceList.add(new ArkyService(service));
            serviceList.get(0).serviceStart();
        }


    }

    /**
     * Adds one ScanFilter per service UUID that this flavour's devices advertise. On API levels
     * below LOLLIPOP, where ScanFilter does not exist, the list is left untouched.
     */
    public static void addScanUUIDFilter(List<ScanFilter> filterList) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (BuildConfig.DEVICE_SERVICE.equals("bpoint")) {
                filterList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000f118-0000-1000-8000-00805f9b34fb")).build());
                filterList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000f198-0000-1000-8000-00805f9b34fb")).build());


            } else if (BuildConfig.DEVICE_SERVICE.equals("apexcare") || BuildConfig.DEVICE_SERVICE.equals("ormatek")) {

                // These are the same two UUIDs as bpoint plus a third, which matches the extra
                // ApexService that addService starts for these flavours.
                filterList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000f118-0000-1000-8000-00805f9b34fb")).build());
                filterList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000f198-0000-1000-8000-00805f9b34fb")).build());
                filterList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000f1A0-0000-1000-8000-00805f9b34fb")).build());


            } else if (BuildConfig.DEVICE_SERVICE.equals("mptool")) {
                // no service filter for this vendor
            } else if (BuildConfig.DEVICE_SERVICE.equals("kingtronic")) {
                filterList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).build());
            } else if (BuildConfig.DEVICE_SERVICE.equals("arky")) {
                filterList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000f680-0000-1000-8000-00805f9b34fb")).build());
            }
        }
    }

    /**
     * Returns true for every flavour.
     */
    public static boolean getScanConfig() {
        return true;
    }



    /**
     * Dispatch is on the device name. For COMFORT and APEX_BED the service's binder and the
     * looked-up device are cast to that kind's types, so deviceService must be the service of the
     * same kind. PLUG and any other name do nothing, and a null deviceService is ignored.
     */
    public static void processAlarm(DeviceService deviceService,DeviceBase deviceBase, int scheduleIndex) {

        if (deviceService != null) {
            if (deviceBase.getDeviceName().equals(DeviceType.COMFORT)) {
                ComfortService.MyBinder myBinder = (ComfortService.MyBinder)deviceService.getBinder();
                // The device passed on is the service's own list instance found by address, not
                // deviceBase itself, and it is null when the address is unknown.
                myBinder.processScheduleAlarm((ComfortDevice)deviceService.getDevice(deviceBase),scheduleIndex);
            } else if (deviceBase.getDeviceName().equals(DeviceType.PLUG)) {
                // plugs have no schedule alarm handling
            }else if (deviceBase.getDeviceName().equals(DeviceType.APEX_BED)) {
                ApexService.MyBinder myBinder = (ApexService.MyBinder)deviceService.getBinder();
                myBinder.processScheduleAlarm((ApexDevice)deviceService.getDevice(deviceBase),scheduleIndex);
            }


        }
    }

    /**
     * Reads the stream into the buffer until it ends or the buffer is full, since one read may
     * return only part of it; the rest of the buffer is left as it was.
     */
    public static void readFully(InputStream in, byte[] buffer) throws IOException {
        // read returns -1 at end of stream and 0 when asked for 0 bytes, which happens once the
        // buffer is full, so either case ends the loop. For example, a 10-byte buffer read as 6
        // then 4 bytes makes a third call for 0 bytes, and the loop stops.
        int total = 0, count;
        while ((count = in.read(buffer, total, buffer.length - total)) > 0)
            total += count;
    }
}
