/*
 * Tracks smart plugs reached over BLE and keeps their cached PlugDevice records in sync with what
 * the devices report. The constructor loads the stored device list and starts a background handler
 * thread. The callback object from getCallback turns each wrapper event into a Message, and the
 * handler runs the matching process method on that thread, one at a time, updating the cached
 * device and broadcasting an Intent that usually carries it. MyBinder gives the UI command methods
 * that reach the device through the BLEManager's wrapper for its address. FwUpdate(…, true) must
 * run before a target image info event arrives, because processImgInfo uses the updater it
 * creates.
 */
package com.pelretro.bpointservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelretro.bpointservice.BPointFWResource;
import com.pelretro.bpointservice.database.PlugItemDAO;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.deviceInfo.PlugDevice;
import com.pelretro.bpointservice.wrapper.BLEManager;
import com.pelretro.bpointservice.wrapper.plugDevice.PlugServiceWrapper;
import com.pelretro.bpointservice.wrapper.plugDevice.PlugServiceWrapperUiCallbacks;
import com.pelretro.bpointservice.wrapper.plugDevice.PlugUpdateFw;
import com.pelretro.bpointservice.wrapper.plugDevice.PlugUpdateFwUiCallback;
import com.pelretro.brewdog.bcamera.Utilities;
import com.pelretro.logger.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class PlugService extends DeviceService {
    /**
     * Taken from the runtime class name; the constructor also uses it as mServiceName.
     */
    final String TAG = getClass().getSimpleName();
    private PlugItemDAO mItemDAO;
    private HandlerThread mActionHandlerThread;
    private Handler mActionHandler;

    /**
     * Stays null until FwUpdate is called with bOnOff true, which replaces it each time;
     * processImgInfo reads it on the handler thread.
     */
    private PlugUpdateFw mBleUpdateFw = null;

    /**
     * Message codes posted by the callbacks in newServiceCallback and dispatched in handleMessage;
     * the values must stay distinct, since a shared value would run the first matching case.
     */
    private static final int ACT_STATE_CHANGE = 1;
    private static final int ACT_NOTIFICATION = 2;
    private static final int ACT_POWER_WRITE = 3;
    private static final int ACT_PROXIMITY_WRITE = 4;
    private static final int ACT_QUERY = 5;
    private static final int ACT_ALARM_WRITE = 6;
    private static final int ACT_DELAY_TIMEOUT = 7;
    private static final int ACT_CONNECT_TIMEOUT = 8;
    private static final int ACT_FW_VERSION = 9;
    private static final int ACT_TARGET_IMG_INFO = 10;

    /**
     * mBinder must be a MyBinder, because processFWVersion casts it back to call its command
     * methods.
     */
    public PlugService(Service parent) {
        super(parent);
        mServiceName=TAG;
        mBinder = new MyBinder();
        Logger.debug(TAG, "onCreate() executed");
        mItemDAO = new PlugItemDAO(mParent);
        // The device list is read from the database once, here; the raw cast throws
        // ClassCastException if getAll returns any other List type.
        mDeviceList = (ArrayList) mItemDAO.getAll();

        // start Handler Thread ---------------------
        mActionHandlerThread = new HandlerThread("actionHandlerThread");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        mActionHandlerThread.start();
        // Binding the handler to that looper runs every process method serially, in posting order,
        // off the thread that delivered the BLE callback.
        mActionHandler = new Handler(mActionHandlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                // Every message posted here carries a PlugServiceWrapper in obj, and a what value
                // with no case does nothing beyond the base call.
                PlugServiceWrapper serviceWrapper = (PlugServiceWrapper)msg.obj;
                switch (msg.what){
                    case ACT_STATE_CHANGE:
                        processStateChange(serviceWrapper);
                        break;
                    case ACT_NOTIFICATION:
                        processNotification(serviceWrapper);
                        break;
                    case ACT_POWER_WRITE:
                        processPowerWrite(serviceWrapper);
                        break;
                    case ACT_PROXIMITY_WRITE:
                        processProximityWrite(serviceWrapper);
                        break;
                    case ACT_QUERY:
                        processQuery(serviceWrapper);
                        break;
                    case ACT_ALARM_WRITE:
                        processAlarmWrite(serviceWrapper);
                        break;
                    case ACT_DELAY_TIMEOUT:
                        processDelayTimeout(serviceWrapper);
                        break;
                    case ACT_CONNECT_TIMEOUT:
                        processConnectTimeout(serviceWrapper);
                        break;
                    case ACT_TARGET_IMG_INFO:
                        processImgInfo(serviceWrapper);
                        break;
                    case ACT_FW_VERSION:
                        processFWVersion(serviceWrapper);
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public Object getCallback() {
        // Each call builds a new callback instance, but all of them post to the same
        // mActionHandler.
        return newServiceCallback();
    }

    /**
     * For an address not in the device list, a temporary PlugDevice is built only to carry the new
     * connection state in the broadcast; it is never added to the list or saved.
     */
    private void processStateChange(PlugServiceWrapper serviceWrapper){
        Logger.debug(TAG, "processStateChange");
        // Devices are looked up by the string form of the wrapper's address, the same key the
        // binder methods pass to getBleService.
        PlugDevice deviceInfo = (PlugDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if(deviceInfo != null){
            deviceInfo.setConnectionState(serviceWrapper.getConnectState());
        }else{
            deviceInfo = new PlugDevice();
            deviceInfo.setConnectionState(serviceWrapper.getConnectState());
            deviceInfo.setDeviceAddress(serviceWrapper.getDeviceAddress().toString());
        }
        // Receivers get the whole device as a Parcelable under the DEVICE_BASE key, as in the
        // other device broadcasts.
        Intent intent = new Intent("com.ormatek.ACTION_CHANGE");
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
        intent.putExtras(bundle);
        mParent.sendBroadcast(intent);
    }

    /**
     * Runs when the device reports its firmware version: it records the version, flags an update,
     * picks the alarm mode and slot count, then pushes the cached settings back to the device.
     */
    private void processFWVersion(PlugServiceWrapper serviceWrapper){
        PlugDevice deviceInfo = (PlugDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        boolean powerUpdate = false;
        if(deviceInfo != null ) {
            Logger.debug(TAG, "processFWVersion");
            deviceInfo.setFwVer1(serviceWrapper.getFwVersionNum());
            // An empty version skips the check. Otherwise the strings are compared with
            // String.compareTo, which is character by character, so a version counts as needing an
            // update when ALLOW_UPDATE_FW_VER_PLUG <= version < LATEST_FW_VER_PLUG. This method
            // only ever sets the flag to true.
            if(!serviceWrapper.getFwVersionNum().equals(""))
            {
                if( (serviceWrapper.getFwVersionNum().compareTo(BPointFWResource.FWVersion.ALLOW_UPDATE_FW_VER_PLUG) >= 0) &&
                        (serviceWrapper.getFwVersionNum().compareTo(BPointFWResource.FWVersion.LATEST_FW_VER_PLUG) < 0))
                {
                    deviceInfo.setNeedUpdate(true);
                    Logger.debug(TAG, "need updata"+deviceInfo.getDeviceName()+serviceWrapper.getFwVersionNum());
                }
            }

            // Single mode gets one timer slot and multiple mode gets five. Any other reported
            // string is treated as multiple. getTimeMax then bounds every loop over the time
            // table.
            if (serviceWrapper.getFwVersion().equals("com.ormatek.ALARM_SINGLE")){
                deviceInfo.setFwVer("com.ormatek.ALARM_SINGLE");
                deviceInfo.setTimeMax(1);
            }else if (serviceWrapper.getFwVersion().equals("com.ormatek.ALARM_MULTIPLE")) {
                deviceInfo.setFwVer("com.ormatek.ALARM_MULTIPLE");
                deviceInfo.setTimeMax(5);
            }else{
                deviceInfo.setFwVer("com.ormatek.ALARM_MULTIPLE");
                deviceInfo.setTimeMax(5);
            }

            // For a device marked new, proximity is pushed from the cache and the countdown is
            // cleared with 0 minutes. The flag is then reset so this branch runs once per device.
            if(deviceInfo.getIsNew()){
                //初始化flag
                serviceWrapper.setPowerCommand(false);
                //反白，自動
                ((MyBinder)mBinder).setProximity(deviceInfo,true);
                ((MyBinder)mBinder).setSchedulePowerByTime(deviceInfo,0);
                deviceInfo.setIsNew(false);
            }else{
                //app端有送出反白的手動行為
                if(serviceWrapper.isManualInterrupt()){powerUpdate = true;}

                // Clearing every slot first makes the following table resend write 0,0 for each
                // one, so the device's timers stop as well as the cached ones.
                if (powerUpdate){
                    //重置計時時間內容
                    for(int i = 0; i < deviceInfo.getTimeMax(); i++){
                        deviceInfo.getTimeTable(i).bAlarmOn=false;
                    }
                }

                //如果 app 端時間計時有設定，重送設定給裝置
                ((MyBinder)mBinder).setSchedulePowerTable(deviceInfo);

                //如果 app 端反白有設定，重送設定給裝置
                ((MyBinder)mBinder).setProximity(deviceInfo,true);
            }
        }
    }

    /**
     * Copies the power, proximity and firmware state from a device notification into the cached
     * device, adjusts its timer flags and broadcasts a device update.
     */
    private void processNotification(PlugServiceWrapper serviceWrapper){
        PlugDevice deviceInfo = (PlugDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if(deviceInfo != null) {
            Logger.debug(TAG, "processNotification");
            boolean bPower = serviceWrapper.isPowerON();
            deviceInfo.setPower(bPower);
            deviceInfo.setProximity(serviceWrapper.isProximityOn());
            deviceInfo.setFwVer1(serviceWrapper.getFwVersionNum());
            if(!serviceWrapper.getFwVersionNum().equals(""))
            {
                  if( (serviceWrapper.getFwVersionNum().compareTo(BPointFWResource.FWVersion.ALLOW_UPDATE_FW_VER_PLUG) >= 0) &&
                        (serviceWrapper.getFwVersionNum().compareTo(BPointFWResource.FWVersion.LATEST_FW_VER_PLUG) < 0))
                {
                    deviceInfo.setNeedUpdate(true);
                    Logger.debug(TAG, "need updata"+deviceInfo.getDeviceName()+serviceWrapper.getFwVersionNum());
                }
            }
            deviceInfo.setFwVer1(serviceWrapper.getFwVersionNum());

            // This branches on the mode stored by processFWVersion. In single mode a delay of 0
            // minutes means the countdown has ended, so slot 0 is switched off in the cache.
            if (deviceInfo.getFwVer().equals("com.ormatek.ALARM_SINGLE")){
                if(serviceWrapper.getDelayMinutes()==0){
                    deviceInfo.getTimeTable(0).bAlarmOn = false;
                }
            }else{
                //手動中斷計時
                if(serviceWrapper.isManualInterrupt()){
                    for(int i = 0; i < deviceInfo.getTimeMax(); i++){
                        deviceInfo.getTimeTable(i).bAlarmOn=false;
                    }
                }
                // Any mode other than single is normalised to multiple here.
                deviceInfo.setFwVer("com.ormatek.ALARM_MULTIPLE");
            }

            Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
            intent.putExtras(bundle);
            mParent.sendBroadcast(intent);
        }
    }

    /**
     * Runs after a power write succeeds; the power state is read back from the wrapper rather than
     * from what was requested.
     */
    private void processPowerWrite(PlugServiceWrapper serviceWrapper){
        PlugDevice deviceInfo = (PlugDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if(deviceInfo != null) {
            boolean bPower = serviceWrapper.isPowerON();
            deviceInfo.setPower(bPower);
            Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
            intent.putExtras(bundle);
            mParent.sendBroadcast(intent);
        }
    }

    /**
     * Turning proximity on clears the slot 0 countdown flag in the cache, which is the slot
     * setSchedulePower uses; turning it off leaves the slots untouched.
     */
    private void processProximityWrite(PlugServiceWrapper serviceWrapper){
        PlugDevice deviceInfo = (PlugDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if(deviceInfo != null) {
            boolean bProximity = serviceWrapper.isProximityOn();
            deviceInfo.setProximity(bProximity);
            if(bProximity){
                deviceInfo.getTimeTable(0).bAlarmOn = false;
            }
            Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
            intent.putExtras(bundle);
            mParent.sendBroadcast(intent);
        }
    }

    private void processQuery(PlugServiceWrapper serviceWrapper){
    }

    /**
     * A delay of 0 minutes reported after an alarm write means the countdown was cleared, so slot
     * 0 is switched off before the alarm-finish broadcast.
     */
    private void processAlarmWrite(PlugServiceWrapper serviceWrapper){
        PlugDevice deviceInfo = (PlugDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if(deviceInfo != null) {
            if(serviceWrapper.getDelayMinutes()==0){
                deviceInfo.getTimeTable(0).bAlarmOn = false;
            }
            Intent intent = new Intent("com.ormatek.DEVICE_ALARM_FINISH");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
            intent.putExtras(bundle);
            mParent.sendBroadcast(intent);
        }
    }

    /**
     * Unlike the other device updates, this broadcast has no extras, so receivers get no device
     * with it.
     */
    private void processDelayTimeout(PlugServiceWrapper serviceWrapper){
        PlugDevice deviceInfo = (PlugDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if(deviceInfo != null) {
            serviceWrapper.isPowerON();
            Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
            mParent.sendBroadcast(intent);
        }
    }

    /**
     * The new connection state is stored in the cache, but the broadcast carries no device, so
     * receivers have to read it elsewhere.
     */
    private void processConnectTimeout(PlugServiceWrapper serviceWrapper){
        PlugDevice deviceInfo = (PlugDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if(deviceInfo != null) {
            deviceInfo.setConnectionState(serviceWrapper.getConnectState());
            Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
            mParent.sendBroadcast(intent);
        }
    }

    private void processImgInfo(PlugServiceWrapper serviceWrapper){
        PlugDevice deviceInfo = (PlugDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if(deviceInfo != null) {
            // The buffer size of 256 KiB caps the firmware image. It is read until the file ends,
            // and the rest of the buffer stays zero. The device
            // reporting image A gets image B and vice versa, so the inactive bank is written.
            // mBleUpdateFw must have been created by FwUpdate(true) beforehand.
            byte[] fw = new byte[262144];
            // Any image type other than "A" or "B" does nothing, and no broadcast is sent.
            if (serviceWrapper.getImgType().equals("A")) {
                try {
                    InputStream is = mParent.getAssets().open(BPointFWResource.Plug.FW_FILE_B);//load FW B
                    BPointUtility.readFully(is, fw);
                    is.close();
                    mBleUpdateFw.loadFile(fw,true);
                    mBleUpdateFw.start();
                }catch(Exception e){
                    // Any failure, including a missing asset or a null mBleUpdateFw from skipping
                    // FwUpdate, ends in the same error broadcast, with no retry.
                    mParent.sendBroadcast(new Intent("com.ormatek.ACTION_FW_UPDATE_ERROR"));
                }
            } else if (serviceWrapper.getImgType().equals("B")) {
                try {
                    InputStream is = mParent.getAssets().open(BPointFWResource.Plug.FW_FILE_A);//load FW A
                    BPointUtility.readFully(is, fw);
                    is.close();
                    mBleUpdateFw.loadFile(fw,true);
                    mBleUpdateFw.start();
                }catch(Exception e){
                    mParent.sendBroadcast(new Intent("com.ormatek.ACTION_FW_UPDATE_ERROR"));
                }
            }
        }
    }

    /**
     * Command API for the UI. Each device method casts mParent to BPointService to get the
     * BLEManager, then finds the wrapper for the device's address. If either is missing, it
     * returns without sending anything or reporting it.
     */
    public class MyBinder extends Binder {
        /**
         * Only "space", "location" and "equipment" set an image. The device is saved to the
         * database even when the key matches none of them.
         */
        public void setDeviceImage(String deviceAddress, String whichImage, byte[] image){
            PlugDevice device = (PlugDevice)getDeviceInfo(deviceAddress);
            if(device != null){
                if(whichImage.equals("space")){
                    device.setImage(PlugDevice.Image.SPACE,Utilities.getImage(image));
                }else if(whichImage.equals("location")) {
                    device.setImage(PlugDevice.Image.LOCATION,Utilities.getImage(image));
                }else if(whichImage.equals("equipment")){
                    device.setImage(PlugDevice.Image.EQUIPMENT,Utilities.getImage(image));
                }
                insertOrUpdateDatabase(device);
            }
        }

        /**
         * With auto true, this cancels proximity and any running timers, then toggles power. With
         * auto false, it resends the wrapper's current power state unchanged.
         */
        public void setPower(PlugDevice device, boolean auto){
            Logger.debug(TAG, "setPower() executed");
            BLEManager bleManager = ((BPointService) mParent).getBLEManager();
            if(bleManager != null){
                PlugServiceWrapper service = (PlugServiceWrapper)bleManager.getBleService(device.getDeviceAddress());
                Logger.debug(TAG, "service = " + service);
                if(service != null) {
                    if(auto) {
                        // Proximity is on in this branch, so its negation always sends proximity
                        // off.
                        if(service.isProximityOn()){
                            //時間定時執行中，要中斷
                            boolean bProximity = !service.isProximityOn();
                            service.setProximityCommand(bProximity);
                        }

                        // Single mode cancels its countdown with 0 minutes. Multiple mode writes
                        // 0,0 to each active slot. Any other mode string cancels no timers before
                        // the toggle.
                        if (device.getFwVer().equals("com.ormatek.ALARM_SINGLE")) {
                            if (device.getTimeTable(0).bAlarmOn) {
                                service.setSchedulePowerCommand(0);
                                //ui顯示 計數中斷
                                device.getTimeTable(0).bAlarmOn = false;
                            }
                        } else if (device.getFwVer().equals("com.ormatek.ALARM_MULTIPLE")) {
                            //時間定時執行中，要中斷(清除所有時間定時器)
                            for (int i = 0; i < device.getTimeMax(); i++) {
                                if (device.getTimeTable(i).bAlarmOn) {
                                    service.setScheduleTableCommand(i, 0, 0);
                                    //ui顯示 計數中斷
                                    device.getTimeTable(i).bAlarmOn = false;
                                }
                            }
                        }
                        // The toggle is based on the wrapper's last known power state, not the
                        // cached PlugDevice value.
                        boolean bPower = !service.isPowerON();
                        service.setPowerCommand(bPower);
                    }else{
                        service.setPowerCommand(service.isPowerON());
                    }
                }
            }
        }

        /**
         * bForceSet true sends the cached proximity value. false sends its inverse, which toggles
         * it. For example, a cached true with bForceSet false sends false.
         */
        public void setProximity(PlugDevice device,boolean bForceSet){
            Logger.debug(TAG, "setProximity() executed");
            BLEManager bleManager = ((BPointService) mParent).getBLEManager();
            if(bleManager != null){
                PlugServiceWrapper service = (PlugServiceWrapper)bleManager.getBleService(device.getDeviceAddress());
                if(service != null) {
                    boolean bProximity = device.getProximity();
                    if(bForceSet){
                        //用來同步UI 和裝置資料
                        service.setProximityCommand(bProximity);
                    }else{
                        service.setProximityCommand(!bProximity);
                    }
                }
            }
        }

        /**
         * Only slot 0 is used. An active slot sends a countdown in minutes from getTimeDifference,
         * always at least 1, and an inactive slot sends 0, which cancels it.
         */
        public void setSchedulePower(PlugDevice device){
            Logger.debug(TAG, "setSchedulePower() executed");
            BLEManager bleManager = ((BPointService) mParent).getBLEManager();
            if(bleManager != null){
                PlugServiceWrapper service = (PlugServiceWrapper)bleManager.getBleService(device.getDeviceAddress());
                if(service != null) {
                    if(device.getTimeTable(0).bAlarmOn){
                        int minute = getTimeDifference(device);
                        service.setSchedulePowerCommand(minute);
                    }else{
                        service.setSchedulePowerCommand(0);
                    }
                }
            }
        }

        /**
         * The minutes go to the device unchanged; processFWVersion passes 0 to clear the countdown
         * of a new device.
         */
        public void setSchedulePowerByTime(PlugDevice device, int minute){
            Logger.debug(TAG, "setSchedulePowerByTime() executed");
            BLEManager bleManager = ((BPointService) mParent).getBLEManager();
            if(bleManager != null){
                PlugServiceWrapper service = (PlugServiceWrapper)bleManager.getBleService(device.getDeviceAddress());
                if(service != null) {
                    service.setSchedulePowerCommand(minute);
                }
            }
        }

        public void setQuery(PlugDevice device){
            Logger.debug(TAG, "setQuery() executed");
            BLEManager bleManager = ((BPointService) mParent).getBLEManager();
            if(bleManager != null){
                PlugServiceWrapper service = (PlugServiceWrapper)bleManager.getBleService(device.getDeviceAddress());
                if(service != null) {
                    service.setQueryCommand();
                }
            }
        }

        /**
         * timeOn and timeOff are minutes from midnight, the same form setSchedulePowerTable builds
         * from a TimeSection.
         */
        public void setSchedulePowerTableByIndex(PlugDevice device,int index,int timeOn, int timeOff){
            Logger.debug(TAG, "setSchedulePowerTableByIndex() executed");
            BLEManager bleManager = ((BPointService) mParent).getBLEManager();
            if(bleManager != null){
                PlugServiceWrapper service = (PlugServiceWrapper)bleManager.getBleService(device.getDeviceAddress());
                if(service != null) {
                    service.setScheduleTableCommand(index,timeOn,timeOff);
                }
            }
        }

        /**
         * Every slot up to getTimeMax is written, so the device table matches the cache exactly.
         * Inactive slots go as 0,0.
         */
        public void setSchedulePowerTable(PlugDevice device){
            Logger.debug(TAG, "setSchedulePowerTable() executed");
            BLEManager bleManager = ((BPointService) mParent).getBLEManager();
            if(bleManager != null){
                PlugServiceWrapper service = (PlugServiceWrapper)bleManager.getBleService(device.getDeviceAddress());
                if(service != null) {
                    for(int i = 0; i < device.getTimeMax(); i++){
                        //bAlarmOn, startHour,startMinutes,stopHour,stopMinutes
                        PlugDevice.TimeSection ts = device.getTimeTable(i);
                        if(ts.bAlarmOn){
                            // Hours and minutes become minutes from midnight. For example, a start
                            // of 7:30 and a stop of 22:15 send 450 and 1335.
                            service.setScheduleTableCommand(i,ts.startHour*60 + ts.startMinutes, ts.stopHour*60 + ts.stopMinutes);
                        }else{
                            service.setScheduleTableCommand(i,0,0);
                        }
                    }
                }
            }
        }
    }

    ///計算時間差，預備送給裝置倒數 使用
    private int getTimeDifference(PlugDevice plugDevice) {
        // Both calendars start as now and are set to today's start and stop times of slot 0 with
        // seconds zeroed. A stop earlier than the start is moved to the next day. For example,
        // start 23:00 and stop 01:30 gives 9000 seconds, which returns 150 minutes.
        Calendar curCal = Calendar.getInstance(); // 初始現在使用者所選的時間calendar
        Calendar alarmCal = Calendar.getInstance(); // 初始現在使用者所選的時間calendar

        // 設定鬧鐘 時間 => 以現在時間當作基準
        curCal.set(Calendar.HOUR_OF_DAY, plugDevice.getTimeTable(0).startHour);
        // HOUR_OF_DAY =>
        // 設定為小時，使用24小時的方式設定。
        curCal.set(Calendar.MINUTE, plugDevice.getTimeTable(0).startMinutes);
        // MINUTE =>
        // 設定為分鐘。
        curCal.set(Calendar.SECOND, 0);
        // SECOND => 設定為秒。
        //現在或目前時間

        // 設定鬧鐘 時間 => 以現在時間當作基準
        alarmCal.set(Calendar.HOUR_OF_DAY, plugDevice.getTimeTable(0).stopHour);
        alarmCal.set(Calendar.MINUTE, plugDevice.getTimeTable(0).stopMinutes);
        alarmCal.set(Calendar.SECOND, 0);
        //指定或計算時間

        if (alarmCal.before(curCal)) {
            // Equal start and stop times are not "before", so the difference stays 0 and is raised
            // to one minute below.
            alarmCal.add(Calendar.DATE, 1);
        }

        long diffSecond = (alarmCal.getTimeInMillis() - curCal
                .getTimeInMillis()) / 1000;

        // An odd number of seconds is rounded up to the next even one; the difference is never
        // negative here, so the test covers every odd value.
        if (diffSecond % 2 == 1) {
           diffSecond += 1;
        }

        // The floor of 60 seconds keeps an active slot from producing 0, the value
        // setSchedulePower sends to cancel.
        if (diffSecond < 60){
            diffSecond = 60;
        }
        // Integer division drops leftover seconds; 150 seconds would give 2 minutes.
        return (int) (diffSecond / 60);
    }

    /**
     * A negative database ID marks a device that has not been stored yet, so it is inserted; any
     * other ID, including 0, is updated.
     */
    @Override
    protected void insertOrUpdateDatabase(Object object) {
        PlugDevice device = (PlugDevice)object;
        if (device.getDatabaseID() < 0) {
            mItemDAO.insert(device);
        } else {
            mItemDAO.update(device);
        }
    }

    @Override
    protected void deleteDeviceDatabase(Object object) {
        // Only positive IDs are deleted, so a device with ID 0 or a negative ID leaves the
        // database unchanged.
        PlugDevice device = (PlugDevice)object;
        if (device.getDatabaseID() > 0) {
            mItemDAO.delete(device.getDatabaseID());
        }
    }

    /**
     * With bOnOff true, this builds a new updater whose callbacks report progress, finish and
     * error as broadcasts, then calls init. With false, it quits the current updater if there is
     * one. It returns false only when the BLEManager or the wrapper is missing.
     */
    @Override
    protected Boolean FwUpdate(DeviceBase deviceBase, boolean bOnOff){
        Boolean result = true;
        Logger.debug(TAG, "FwUpdate() executed");
        BLEManager bleManager = ((BPointService) mParent).getBLEManager();
        if(bleManager != null){
            PlugServiceWrapper service = (PlugServiceWrapper)bleManager.getBleService(deviceBase.getDeviceAddress());
            if(service != null){

                if(bOnOff) {
                    mBleUpdateFw = new PlugUpdateFw(service, new PlugUpdateFwUiCallback() {
                        @Override
                        public void uiDeviceFwProgress(float progress) {
                            Intent intent = new Intent("com.ormatek.ACTION_FW_UPDATE_PROGRESS");
                            // Progress goes out as a float extra under the FW_PROGRESS key.
                            intent.putExtra("com.ormatek.BPointUI.FW_PROGRESS", progress);
                            mParent.sendBroadcast(intent);
                        }

                        @Override
                        public void uiDeviceFwStop() {
                            Intent intent = new Intent("com.ormatek.ACTION_FW_UPDATE_FINISH");
                            mParent.sendBroadcast(intent);
                        }

                        @Override
                        public void uiDeviceFwDLError() {
                            Intent intent = new Intent("com.ormatek.ACTION_FW_UPDATE_ERROR");
                            mParent.sendBroadcast(intent);
                        }
                    });
                    mBleUpdateFw.init();
                }else if(mBleUpdateFw != null){
                    mBleUpdateFw.quit();
                }
            }else{
                result = false;
            }
        }else{
            result = false;
        }

        return result;
    }

    @Override
    protected void finish(){
        // Quitting the thread's looper drops any messages still queued, so events that have not
        // been handled yet are lost; later sendMessage calls return false.
        mItemDAO.close();
        mActionHandlerThread.quit();
    }

    /**
     * Builds on the Null base callbacks. Events that change device state are posted to
     * mActionHandler, while the rest only call the base method and log.
     */
    private PlugServiceWrapperUiCallbacks newServiceCallback() {
        PlugServiceWrapperUiCallbacks serviceUiCallback = new PlugServiceWrapperUiCallbacks.Null() {
            @Override
            public void uiDeviceStateChange(PlugServiceWrapper serviceWrapper){
                super.uiDeviceStateChange(serviceWrapper);
                // The wrapper goes along as obj, so the handler reads its state when the message
                // runs, not when it was posted.
                Message msg = new Message();
                msg.what = ACT_STATE_CHANGE;
                msg.obj = serviceWrapper;
                mActionHandler.sendMessage(msg);

                Logger.debug(TAG, "Device: " + serviceWrapper.getDeviceAddress() + " uiDeviceStateChange: " + serviceWrapper.getConnectState());
            }

            @Override
            public void uiCharacteristicForService(PlugServiceWrapper serviceWrapper){
                super.uiCharacteristicForService(serviceWrapper);
            }

            @Override
            public void uiSuccessfulWrite(PlugServiceWrapper serviceWrapper){
                super.uiSuccessfulWrite(serviceWrapper);
            }

            @Override
            public void uiFlashWrite(PlugServiceWrapper serviceWrapper){
                super.uiFlashWrite(serviceWrapper);
                Logger.debug(TAG, "uiFlashWrite");
            }

            @Override
            public void uiFailedWrite(PlugServiceWrapper serviceWrapper){
                super.uiFailedWrite(serviceWrapper);
                Logger.debug(TAG, "uiFailedWrite");
            }

            @Override
            public void uiNewValueForCharacteristic(PlugServiceWrapper serviceWrapper,
                                        String strValue, int intValue,
                                        byte[] rawValue, String timestamp){
                super.uiNewValueForCharacteristic(serviceWrapper, strValue, intValue, rawValue, timestamp);
                Logger.debug(TAG, "uiNewValueForCharacteristic");
            }

            @Override
            public void uiGotNotification(PlugServiceWrapper serviceWrapper){
                super.uiGotNotification(serviceWrapper);

                Message msg = new Message();
                msg.what = ACT_NOTIFICATION;
                msg.obj = serviceWrapper;
                mActionHandler.sendMessage(msg);

                Logger.debug(TAG, "uiGotNotification");
            }


            @Override
            public void uiGotFWVersion(PlugServiceWrapper serviceWrapper){
                super.uiGotNotification(serviceWrapper);

                Message msg = new Message();
                msg.what = ACT_FW_VERSION;
                msg.obj = serviceWrapper;
                mActionHandler.sendMessage(msg);

                Logger.debug(TAG, "uiGotFWVersion");
            }


            @Override
            public void uiPowerWriteSuccess(PlugServiceWrapper serviceWrapper){
                super.uiPowerWriteSuccess(serviceWrapper);
                Message msg = new Message();
                msg.what = ACT_POWER_WRITE;
                msg.obj = serviceWrapper;
                mActionHandler.sendMessage(msg);

                Logger.debug(TAG, "uiPowerWriteSuccess");
            }

            @Override
            public void uiProximityWriteSuccess(PlugServiceWrapper serviceWrapper){
                super.uiPowerWriteSuccess(serviceWrapper);
                Message msg = new Message();
                msg.what = ACT_PROXIMITY_WRITE;
                msg.obj = serviceWrapper;
                mActionHandler.sendMessage(msg);
                Logger.debug(TAG, "uiProximityWriteSuccess");
            }

            // A successful query write only logs. No message is posted, so processQuery is not
            // reached from here.
            @Override
            public void uiQueryWriteSuccess(PlugServiceWrapper serviceWrapper){
                super.uiQueryWriteSuccess(serviceWrapper);
                Logger.debug(TAG, "uiQueryWriteSuccess");
            }

            @Override
            public void uiAlarmWriteSuccess(PlugServiceWrapper serviceWrapper){
                super.uiAlarmWriteSuccess(serviceWrapper);
                Message msg = new Message();
                msg.what = ACT_ALARM_WRITE;
                msg.obj = serviceWrapper;
                mActionHandler.sendMessage(msg);
                Logger.debug(TAG, "uiAlarmWriteSuccess");
            }

            // A delay timeout leads to processDelayTimeout, which broadcasts a device update with
            // no extras.
            @Override
            public void uiTimeout(PlugServiceWrapper serviceWrapper){
                super.uiTimeout(serviceWrapper);
                Message msg = new Message();
                msg.what = ACT_DELAY_TIMEOUT;
                msg.obj = serviceWrapper;
                mActionHandler.sendMessage(msg);

            }

            @Override
            public void uiConnectTimeout(PlugServiceWrapper serviceWrapper){
                super.uiTimeout(serviceWrapper);
                Message msg = new Message();
                msg.what = ACT_CONNECT_TIMEOUT;
                msg.obj = serviceWrapper;
                Logger.debug(TAG, "uiConnectTimeout mActionHandler=" + mActionHandler);
                // A connect timeout leads to processConnectTimeout, which stores the wrapper's
                // connection state before broadcasting.
                mActionHandler.sendMessage(msg);

            }


            @Override
            public void uiTargetImgInfo(PlugServiceWrapper serviceWrapper){
                // The image type the wrapper reports drives processImgInfo, which loads the other
                // bank's firmware into the updater.
                super.uiTimeout(serviceWrapper);
                Message msg = new Message();
                msg.what = ACT_TARGET_IMG_INFO;
                msg.obj = serviceWrapper;
                Logger.debug(TAG, "uiTargetImgInfo mActionHandler=" + mActionHandler);
                mActionHandler.sendMessage(msg);

            }

        };
        return serviceUiCallback;
    }

}
