/*
 * Connects BLE comfort devices to the app's screens and keeps their records in a local database.
 * Device events arrive on the callback object from getCallback. Most of them post a Message to a
 * private HandlerThread, and handleMessage sends each one to a process* method by its action code.
 * Each process* method looks up the ComfortDevice by address, updates it and broadcasts an Intent
 * with the device as a Parcelable. MyBinder goes the other way: it finds the device's wrapper
 * through the BLEManager and sends commands, writes schedules and arms AlarmManager alarms. A
 * firmware update needs FwUpdate(device, true) before the image-info event, and finish() closes
 * the DAO and stops the thread.
 */
package com.pelretro.bpointservice.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelretro.bpointservice.BPointFWResource;
import com.pelretro.bpointservice.bPointAlertAirQualityDialog;
import com.pelretro.bpointservice.database.ComfortItemDAO;
import com.pelretro.bpointservice.deviceInfo.ComfortDevice;
import com.pelretro.bpointservice.deviceInfo.ComfortDevice.Scheduler;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.deviceInfo.IRDeviceBase;
import com.pelretro.bpointservice.wrapper.BLEManager;
import com.pelretro.bpointservice.wrapper.comfortDevice.ComfortServiceWrapper;
import com.pelretro.bpointservice.wrapper.comfortDevice.ComfortServiceWrapperUiCallbacks;
import com.pelretro.bpointservice.wrapper.comfortDevice.ComfortUpdateFw;
import com.pelretro.bpointservice.wrapper.comfortDevice.ComfortUpdateFwUiCallback;
import com.pelretro.brewdog.bcamera.Utilities;
import com.pelretro.logger.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class ComfortService extends DeviceService {

    /**
     * Taken from the runtime class at construction; it serves as both the log tag and
     * mServiceName.
     */
    final String TAG = this.getClass().getSimpleName();
    /**
     * Action codes carried in Message.what. Each one is posted by a callback in newServiceCallback
     * and sent to its process* method in handleMessage, so the values must stay distinct.
     */
    private static final int ACT_STATE_CHANGE    = 1;
    private static final int ACT_NOTIFICATION    = 2;
    private static final int ACT_POWER_WRITE     = 3;
    private static final int ACT_QUERY           = 4;
    private static final int ACT_ALARM_WRITE     = 5;
    private static final int ACT_DELAY_TIMEOUT   = 6;
    private static final int ACT_CONNECT_TIMEOUT = 7;
    private static final int ACT_FW_VERSION      = 8;
    private static final int ACT_TARGET_IMG_INFO = 9;
    /**
     * Looper thread for mActionHandler. Every process* method reached through the handler runs
     * here, one message at a time, in the order the callbacks posted them.
     */
    private HandlerThread mActionHandlerThread;
    private Handler mActionHandler;
    /**
     * Opened in the constructor to load the saved devices and closed in finish();
     * insertOrUpdateDatabase and deleteDeviceDatabase write through it.
     */
    private ComfortItemDAO mItemDAO;
    /**
     * Holds the updater for the current firmware session; processImgInfo uses it to load an image
     * and start.
     */
    private ComfortUpdateFw mBleUpdateFw = null;

    /**
     * Order matters here: the DAO must exist before getAll fills mDeviceList. The thread must be
     * started before getLooper, which returns null for a thread that has not started.
     */
    public ComfortService(Service parent){
        super(parent);
        
        mServiceName = TAG;

        mBinder = new MyBinder();
        Logger.debug(TAG, "onCreate() executed");
		
        mItemDAO = new ComfortItemDAO(mParent);
        // The double cast is needed because a typed list of devices cannot be cast straight to
        // ArrayList<Object>; the elements stay ComfortDevice instances, which later casts in this
        // class depend on.
        mDeviceList = (ArrayList<Object>)(Object)mItemDAO.getAll();

        mActionHandlerThread = new HandlerThread("actionHandlerThread");
        mActionHandlerThread.start();

        // Runs on mActionHandlerThread and sends each posted action to its handler; unknown codes
        // fall through to default and do nothing.
        mActionHandler = new Handler(mActionHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every message posted in newServiceCallback carries the wrapper in obj. The cast
                // runs before the switch, so a message with any other obj throws here.
                ComfortServiceWrapper serviceWrapper = (ComfortServiceWrapper) msg.obj;

                switch (msg.what) {
                    case ACT_STATE_CHANGE:
                        processStateChange(serviceWrapper);
                        break;
                    case ACT_NOTIFICATION:
                        // arg1 holds the notification command character; processNotification
                        // compares it with 'M'.
                        processNotification(serviceWrapper, msg.arg1);
                        break;
                    case ACT_POWER_WRITE:
                        processPowerWrite(serviceWrapper);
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
                    case ACT_FW_VERSION:
                        processFWVersion(serviceWrapper);
                        break;
                    case ACT_TARGET_IMG_INFO:
                        processImgInfo(serviceWrapper);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Each call builds a new callback object, but all of them post to the same mActionHandler.
     */
    @Override
    public Object getCallback() {
        return newServiceCallback();
    }
	
    /**
     * Finds the schedule section that covers the current time. It returns {index, type}: {-1, 0}
     * for the all-day section, or {i, 1} for general section i. It returns
     * null when no section covers now. Times are "HHMM" strings, so "0730" gives hour 7 and minute
     * 30. Seconds and milliseconds are left at their current values.
     */
    private Object[] getScheduleSectionByCurrentTime(ComfortDevice device)
    {
    			
        // This array is returned only after its two slots are overwritten on a match; every
        // non-match path ends in return null.
        Object[] result = {-1, -1};

        // One Calendar is reused for every boundary. Only hour and minute are changed, so each
        // boundary keeps today's date and the current seconds and milliseconds.
        Calendar c = Calendar.getInstance();
        long curTime = c.getTimeInMillis();
        ComfortDevice.ScheduleSection scheduleSection;			
        scheduleSection = device.getScheduler().getSection(Scheduler.ALL_DAY, -1);
        if (scheduleSection.bEnable) {
            int hour      = Integer.parseInt(scheduleSection.mStartTime.substring(0, 2));
            int minute    = Integer.parseInt(scheduleSection.mStartTime.substring(2, 4));

            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            long sectStartTime = c.getTimeInMillis();

            hour      = Integer.parseInt(scheduleSection.mStopTime.substring(0, 2));
            minute    = Integer.parseInt(scheduleSection.mStopTime.substring(2, 4));

            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            long sectStopTime = c.getTimeInMillis();

            // Because c keeps the current seconds, curTime equals sectStartTime for the whole
            // start minute, and the strict > leaves that minute out. The general branch below uses
            // >= and includes it. An enabled all-day section that does not cover now makes the
            // method return null without checking general sections.
            if (curTime > sectStartTime && curTime < sectStopTime)
                {
                    result[0] = -1;
                    result[1] = 0;
                    return result;//MY_SCHEDULE index
                }
        }
        else {
            // This loop is reached only when the all-day section is disabled.
            // The first matching general section wins.
            for (int i=0 ; i<device.getGeneralSchedulerCount() ; i++) {
                scheduleSection = device.getScheduler().getSection(Scheduler.GENERAL, i);
                int hour      = Integer.parseInt(scheduleSection.mStartTime.substring(0, 2));
                int minute    = Integer.parseInt(scheduleSection.mStartTime.substring(2, 4));

                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                long sectStartTime = c.getTimeInMillis();

                hour      = Integer.parseInt(scheduleSection.mStopTime.substring(0, 2));
                minute    = Integer.parseInt(scheduleSection.mStopTime.substring(2, 4));

                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                long sectStopTime = c.getTimeInMillis();

                // Stop before start means the section runs past midnight. For example, "2200" to
                // "0600" builds a start at 22:00 today and a stop at 06:00 today.
                if (sectStopTime < sectStartTime) {

                    // timecheck is today's midnight, carrying the current seconds, so timecheck +
                    // 24h is tonight's midnight.
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    long timecheck = c.getTimeInMillis();

                    // The part from the start time until midnight tonight: at 23:30, curTime is at
                    // or after 22:00 and before tonight's midnight, so the section matches.
                    if (curTime >= sectStartTime && curTime < timecheck + 24*60*60*1000) {
                        result[0] = i;
                        result[1] = 1;
                        return result;
                    }
                    // The part from this morning's midnight until the stop time: at 05:00 the
                    // section matches, and at 12:00 neither test passes, so the loop moves on.
                    if (curTime >= timecheck && curTime < sectStopTime) {
                        result[0] = i;
                        result[1] = 1;
                        return result;
                    }

                }
                else {
                    // A same-day section includes its start minute and excludes its stop minute.
                    // For "0900" to "1700", 09:00 matches and 17:00 does not.
                    if (curTime >= sectStartTime && curTime < sectStopTime)
                        {
                            result[0] = i;
                            result[1] = 1;
                            return result;
                        }
                }
            }
        }
		
        return null;
    }
	
	
    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service context
     * rather than an Activity. The device travels under the same extra key the broadcasts use.
     */
    private void showAlertDialog(DeviceBase deviceBase){

        Intent intent = new Intent(mParent, bPointAlertAirQualityDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceBase);
        intent.putExtras(bundle);

        mParent.startActivity(intent);

    }
	
    /**
     * A known device takes the wrapper's connection state and has its data reset. An unknown
     * address gets a new ComfortDevice that is broadcast but not added to mDeviceList here.
     */
    private void processStateChange(ComfortServiceWrapper serviceWrapper) {
        ComfortDevice deviceInfo = null;

        deviceInfo = (ComfortDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if (deviceInfo != null) {
            deviceInfo.setConnectionState(serviceWrapper.getConnectState());
            deviceInfo.resetData();
        }
        else {
            deviceInfo = new ComfortDevice();
            deviceInfo.setConnectionState(serviceWrapper.getConnectState());
            deviceInfo.setDeviceAddress(serviceWrapper.getDeviceAddress().toString());
        }

        Intent intent = new Intent("com.ormatek.ACTION_CHANGE");
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
        intent.putExtras(bundle);
        mParent.sendBroadcast(intent);
    }

    /**
     * Runs when the device reports its firmware version. It marks whether an update is needed,
     * then pushes the alarm thresholds to the device. When equipment is paired, it also pushes the
     * schedule and the IR proximity setting.
     */
    private void processFWVersion(ComfortServiceWrapper serviceWrapper){
        ComfortDevice deviceInfo = null;

        deviceInfo = (ComfortDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if(deviceInfo != null){
            Logger.info(TAG,"processFWVersion");

            deviceInfo.setNeedUpdate(false);
            // An empty version string keeps the stored version and leaves needUpdate false.
            if (!serviceWrapper.getFwVersionNum().equals("")) {
                deviceInfo.setFwVer1(serviceWrapper.getFwVersionNum());
                // String.compareTo orders the strings character by character. Both versions need
                // the same format for "less than" to mean "older".
                if (serviceWrapper.getFwVersionNum().compareTo(BPointFWResource.FWVersion.LATEST_FW_VER_COMFORT) < 0) {
                    deviceInfo.setNeedUpdate(true);
                }
            }
            ((MyBinder)mBinder).setSystemControlParameter(deviceInfo);
            // setSchedule gets bTurnOn false here, so an IR command is sent only when a section is
            // actually on; see setSchedule.
            if(deviceInfo.GetPairedEquipmentCount() != 0){
                ((MyBinder)mBinder).setSchedule(deviceInfo, false);
                ((MyBinder)mBinder).setIRProximity(deviceInfo);
            }
        }
    }

    /**
     * In update mode "C" it only announces that a firmware update is ready. Otherwise it copies
     * the sensor and status values into the device and broadcasts a device update.
     */
    private void processNotification(ComfortServiceWrapper serviceWrapper, int type) {
        ComfortDevice deviceInfo = null;

        deviceInfo = (ComfortDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if(deviceInfo != null)
        {
            Logger.info(TAG,"processNotification");

            if (serviceWrapper.getUpdateMode().equals("C")) {
                Intent intent = new Intent("com.ormatek.COMFORT_FW_UPDATE_READY");
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
                intent.putExtras(bundle);
                mParent.sendBroadcast(intent);
            }
            else {
                // A temperature of exactly -127 leaves all four environment readings unchanged and
                // skips the threshold alerts. The version, battery, sensor and proximity fields
                // below are still copied.
                if (serviceWrapper.getTemperature() != -127) {
                    deviceInfo.setEnvTemperature(serviceWrapper.getTemperature());
                    deviceInfo.setEnvRH(serviceWrapper.getRH());
                    deviceInfo.setEnvCO2(serviceWrapper.getCO2());
                    deviceInfo.setEnvVOC(serviceWrapper.getVOC());
                    // Alerts fire only for command 'M'. CO2 alerts at or above its threshold and
                    // VOC only above its threshold, and when both hold, two dialogs are started.
                    if (type == 'M') {
                        if (serviceWrapper.getCO2() >= deviceInfo.getEnvCO2NotiThreshold())
                            showAlertDialog(deviceInfo);
                        if (serviceWrapper.getVOC() > deviceInfo.getEnvVOCNotiThreshold())
                            showAlertDialog(deviceInfo);
                    }
                }

                deviceInfo.setD21Ver(serviceWrapper.getD21Ver());
                deviceInfo.setiNetVer(serviceWrapper.getiNetVer());
                deviceInfo.set996BVer(serviceWrapper.get996BVer());
                deviceInfo.set996AVer(serviceWrapper.get996AVer());
                deviceInfo.setBatteryStatus(serviceWrapper.getBatteryStatus());
                deviceInfo.setCCS811Status(serviceWrapper.getCCS811Status());
                deviceInfo.setProximity(serviceWrapper.isProximityOn());

                Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
                intent.putExtras(bundle);
                mParent.sendBroadcast(intent);
            }
        }
    }
	
    private int getTimeDifference(ComfortDevice deviceInfo){
        int diff = 0;
        return diff;
    }

    /**
     * Broadcasts the device as it is stored, with nothing changed, so the screens refresh after a
     * power write.
     */
    private void processPowerWrite(ComfortServiceWrapper serviceWrapper) {
        ComfortDevice deviceInfo = null;
        deviceInfo = (ComfortDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if(deviceInfo != null) {
            Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
            intent.putExtras(bundle);
            mParent.sendBroadcast(intent);

            Logger.debug(TAG, "uipowerWriteSuccess");
        }
    }

    private void processQuery(ComfortServiceWrapper serviceWrapper) {
    }

    /**
     * Each of the three general sections has its own alarm. Request code i plus the matching
     * action and extras identify its PendingIntent, so the cancel branch rebuilds identical
     * intents to reach the same alarms. When arming, only sections with equipment get an alarm.
     */
    private void setScheduleAlarm(ComfortDevice device, boolean isCancel){
        BPointService service = (BPointService) mParent;
        AlarmManager alarm = null;

        alarm = (AlarmManager)mParent.getSystemService(Context.ALARM_SERVICE);

        if(!isCancel){
            for(int i=0; i<3; i++){
                Intent intent = new Intent("com.ormatek.ACTION_SCHEDULE_ALARM");
                intent.putExtra("address",device.getDeviceAddress());
                intent.putExtra("schedule_section", i);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mParent, i, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                ComfortDevice.ScheduleSection scheduleSection = device.getScheduler().getSection(Scheduler.GENERAL, i);
                if (scheduleSection.mEquipment != null) {
                    Calendar calendar = Calendar.getInstance();
                    int hour      = Integer.parseInt(scheduleSection.mStartTime.substring(0, 2));
                    int minutes   = Integer.parseInt(scheduleSection.mStartTime.substring(2, 4));
                    calendar.set(Calendar.HOUR_OF_DAY,hour);
                    calendar.set(Calendar.MINUTE, minutes);
                    calendar.set(Calendar.SECOND, 0);
                    long oneDay = 0;
                    // A start time already passed today is moved to tomorrow. At 14:00, start
                    // "0800" fires tomorrow at 08:00, while "1800" fires today at 18:00. Seconds
                    // are zeroed but milliseconds keep their current value.
                    if(System.currentTimeMillis() > calendar.getTimeInMillis())
                        oneDay = 24*60*60*1000;

                    // From API level 19, set() may deliver late, so setExact is used above API 18
                    // (JELLY_BEAN_MR2) to fire at the section's start minute.
                    if(Build.VERSION.SDK_INT> Build.VERSION_CODES.JELLY_BEAN_MR2)
                        alarm.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + oneDay, pendingIntent);
                    else
                        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + oneDay, pendingIntent);
                }
            }
        }
        else {
            for(int i=0; i<3; i++){

                Intent intent = new Intent("com.ormatek.ACTION_SCHEDULE_ALARM");
                intent.putExtra("address",device.getDeviceAddress());
                intent.putExtra("schedule_section", i);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mParent, i, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                alarm.cancel(pendingIntent);
            }
        }
    }

    /**
     * Tells the screens that an alarm write on the device finished, with the stored device
     * attached.
     */
    private void processAlarmWrite(ComfortServiceWrapper serviceWrapper)
    {
        ComfortDevice deviceInfo = null;
        deviceInfo = (ComfortDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if(deviceInfo != null) {
            Intent intent = new Intent("com.ormatek.DEVICE_ALARM_FINISH");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
            intent.putExtras(bundle);
            mParent.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts the stored device unchanged after a timeout.
     */
    private void processDelayTimeout(ComfortServiceWrapper serviceWrapper) {
        ComfortDevice deviceInfo = null;
        deviceInfo = (ComfortDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if(deviceInfo != null) {
            Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
            intent.putExtras(bundle);
            mParent.sendBroadcast(intent);
        }
    }

    /**
     * Unlike the delay timeout, this handler first copies the wrapper's connection state into the
     * device before broadcasting it.
     */
    private void processConnectTimeout(ComfortServiceWrapper serviceWrapper) {
        ComfortDevice deviceInfo = null;

        deviceInfo = (ComfortDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        if(deviceInfo != null) {
            deviceInfo.setConnectionState(serviceWrapper.getConnectState());

            Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
            intent.putExtras(bundle);
            mParent.sendBroadcast(intent);
        }
    }

    private void processImgInfo(ComfortServiceWrapper serviceWrapper){
        ComfortDevice deviceInfo = null;

        deviceInfo = (ComfortDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());

        if(deviceInfo != null){
            Logger.error(TAG,"processImgInfo = " + serviceWrapper.getImgType());
            // The device reports which image it is running, and the other asset file is loaded.
            // The buffer is 256 KiB, read until the asset ends. A failed load sends the error
            // broadcast.
            if(serviceWrapper.getImgType().equals("A")){
                try {
                    byte[] buffer = new byte[0x40000];
                    InputStream istr = mParent.getAssets().open(BPointFWResource.Comfort.FW_FILE_B);
                    BPointUtility.readFully(istr, buffer);
                    istr.close();
                    // mBleUpdateFw is set only by FwUpdate(..., true). Before that call, this line
                    // throws and the catch reports the failure.
                    mBleUpdateFw.loadFile(buffer, true);
                    mBleUpdateFw.start();
                } catch (Exception e) {
                    mParent.sendBroadcast(new Intent("com.ormatek.ACTION_FW_UPDATE_ERROR"));
                }
            }
            else if(serviceWrapper.getImgType().equals("B")){
                try {

                    byte[] buffer = new byte[0x40000];
                    InputStream istr = mParent.getAssets().open(BPointFWResource.Comfort.FW_FILE_A);
                    BPointUtility.readFully(istr, buffer);
                    istr.close();
                    mBleUpdateFw.loadFile(buffer, true);
                    mBleUpdateFw.start();
                } catch (Exception e) {
                    mParent.sendBroadcast(new Intent("com.ormatek.ACTION_FW_UPDATE_ERROR"));
                }
            }
        }
    }

    /**
     * A negative database ID means the device has not been saved, so it is inserted. Any other ID,
     * including 0, is updated.
     */
    @Override
    protected void insertOrUpdateDatabase(Object object){
        ComfortDevice comfortDevice = (ComfortDevice)object;
        if(comfortDevice.getDatabaseID() < 0){
            mItemDAO.insert(comfortDevice);
        }
        else {
            mItemDAO.update(comfortDevice);
        }
    }

    @Override
    protected void deleteDeviceDatabase(Object object){
        ComfortDevice comfortDevice = (ComfortDevice)object;

        if(comfortDevice.getDatabaseID() > 0){
                mItemDAO.delete(comfortDevice.getDatabaseID());
        }
    }

    @Override
    protected Boolean FwUpdate(DeviceBase device, boolean bOnOff) {

        Logger.debug(TAG, "FwUpdate() executed");

        Boolean bResult = false;
        BPointService service = (BPointService) mParent;
        BLEManager bleManager = service.getBLEManager();

        if (bleManager == null) {
        }
        else {
            ComfortServiceWrapper sWrapper = (ComfortServiceWrapper) bleManager.getBleService(device.getDeviceAddress());
            if (sWrapper != null) {
                bResult = true;
                if (bOnOff) {
                    mBleUpdateFw = new ComfortUpdateFw(sWrapper, new ComfortUpdateFwUiCallback() {

                        @Override
                        public void uiDeviceFwProgress(float percent) {
                            Intent intent = new Intent("com.ormatek.ACTION_FW_UPDATE_PROGRESS");
                            // percent is sent as a float extra; receivers must read it as a float.
                            intent.putExtra("com.ormatek.BPointUI.FW_PROGRESS",percent);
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
                }
                else if (mBleUpdateFw != null) {
                    mBleUpdateFw.quit();
                }
            }
        }
        return bResult;
    }

    @Override
    protected void finish() {
        // Closes the DAO and ends the action handler thread.
        mItemDAO.close();
        // After quit, messages that callbacks send to mActionHandler are not delivered.
        mActionHandlerThread.quit();
    }

    /**
     * Builds on the Null callback set and calls super in each method before its own work. Most
     * events post to mActionHandler so their work runs on the action thread;
     * uiProximityWriteSuccess does its lookup and broadcast directly on the thread that calls it.
     */
    private ComfortServiceWrapperUiCallbacks newServiceCallback() {
        ComfortServiceWrapperUiCallbacks serviceUiCallback = new ComfortServiceWrapperUiCallbacks.Null() {
            @Override
            public void uiDeviceStateChange(ComfortServiceWrapper serviceWrapper) {
                super.uiDeviceStateChange(serviceWrapper);

                Message msg = new Message();

                msg.what = ACT_STATE_CHANGE;
                msg.obj = serviceWrapper;
                mActionHandler.sendMessage(msg);
                Logger.debug(TAG, "Device: " + serviceWrapper.getDeviceAddress() + " uiDeviceStateChange: " + serviceWrapper.getConnectState());
            }

            public void uiCharacteristicForService(
                    ComfortServiceWrapper serviceWrapper) {
                super.uiCharacteristicForService(serviceWrapper);
            }

            public void uiSuccessfulWrite(ComfortServiceWrapper serviceWrapper) {
                super.uiSuccessfulWrite(serviceWrapper);
            }

            public void uiFailedWrite(ComfortServiceWrapper serviceWrapper) {
                super.uiFailedWrite(serviceWrapper);
                Logger.debug(TAG, "uiFailedWrite");
            }

            public void uiNewValueForCharacteristic(ComfortServiceWrapper serviceWrapper, String srvUuid, int propID, byte[] value, String timestamp) {
                super.uiNewValueForCharacteristic(serviceWrapper, srvUuid, propID, value, timestamp);
                Logger.debug(TAG, "uiNewValueForCharacteristic");
            }

            public void uiGotNotification(ComfortServiceWrapper serviceWrapper, char command) {
                super.uiGotNotification(serviceWrapper, command);

                Message msg = new Message();

                msg.what = ACT_NOTIFICATION;
                msg.obj  = serviceWrapper;
                // The command char widens to int for arg1; processNotification compares it against
                // 'M'.
                msg.arg1 = command;

                mActionHandler.sendMessage(msg);
                Logger.debug(TAG, "uiGotNotification");
            }
			
            @Override
            public void uiGotFWVersion(ComfortServiceWrapper serviceWrapper) {
                super.uiGotFWVersion(serviceWrapper);

                Message msg = new Message();

                msg.what = ACT_FW_VERSION;
                msg.obj  = serviceWrapper;

                mActionHandler.sendMessage(msg);
                Logger.debug(TAG, "uiGotFWVersion");
            }

            public void uiPowerWriteSuccess(ComfortServiceWrapper serviceWrapper){
                super.uiPowerWriteSuccess(serviceWrapper);
                Message msg = new Message();

                msg.what = ACT_POWER_WRITE;
                msg.obj = serviceWrapper;
                mActionHandler.sendMessage(msg);

                Logger.debug(TAG, "uiPowerWriteSuccess");
            }

            // The lookup and broadcast happen right here, on the calling thread, not on the action
            // thread.
            public void uiProximityWriteSuccess(ComfortServiceWrapper serviceWrapper){
                super.uiPowerWriteSuccess(serviceWrapper);
                ComfortDevice deviceInfo = null;
                deviceInfo = (ComfortDevice)getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
                if(deviceInfo != null) {
                    Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
                    intent.putExtras(bundle);
                    mParent.sendBroadcast(intent);

                    Logger.debug(TAG, "uiProximityWriteSuccess");
                }
            }

            public void uiQueryWriteSuccess(ComfortServiceWrapper serviceWrapper) {
                super.uiQueryWriteSuccess(serviceWrapper);

                Logger.debug(TAG, "uiQueryWriteSuccess");
            }

            public void uiAlarmWriteSuccess(ComfortServiceWrapper serviceWrapper) {
                super.uiAlarmWriteSuccess(serviceWrapper);

                Message msg = new Message();
                msg.what = ACT_ALARM_WRITE;
                msg.obj = serviceWrapper;
                mActionHandler.sendMessage(msg);

                Logger.debug(TAG, "uiAlarmWriteSuccess");
            }

            public void uiTimeout(ComfortServiceWrapper serviceWrapper){
                super.uiTimeout(serviceWrapper);
                Message msg = new Message();
                msg.what = ACT_DELAY_TIMEOUT;
                msg.obj = serviceWrapper;
                mActionHandler.sendMessage(msg);
            }

            public void uiConnectTimeout(ComfortServiceWrapper serviceWrapper) {
                super.uiTimeout(serviceWrapper);
                Message msg = new Message();
                msg.what = ACT_CONNECT_TIMEOUT;
                msg.obj = serviceWrapper;
                Logger.debug(TAG, "uiConnectTimeout mActionHandler=" + mActionHandler);
                mActionHandler.sendMessage(msg);
            }

            // Leads to processImgInfo, which loads the other firmware image into mBleUpdateFw.
            public void uiTargetImgInfo(ComfortServiceWrapper serviceWrapper){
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

    /**
     * The binder's methods are called both from outside and from processFWVersion. Each command
     * method looks up the device's wrapper by address and does nothing when the BLEManager or the
     * wrapper is missing.
     */
    public class MyBinder extends Binder{

        /**
         * Called when a section's alarm fires. It acts only if the section covering now has the
         * same index. The all-day section reports index -1, never 0 to 2, so while it covers now,
         * nothing is sent and the alarm is not re-armed.
         */
        public void processScheduleAlarm(ComfortDevice device, int sectionIndx){
            Logger.debug(TAG, "processScheduleAlarm type = " + sectionIndx);
            BPointService service = (BPointService)mParent;
            BLEManager bleManager = service.getBLEManager();
            if (bleManager != null) {
                Object[] result;
                result = getScheduleSectionByCurrentTime(device);
                if(result == null){
                    return;
                }
                // Unboxing the Integers from the Object[] result; index is -1 only for the all-day
                // section.
                int index =  (Integer)result[0];
                int type =  (Integer)result[1];

                if(sectionIndx == (int)index){
                    ComfortServiceWrapper sWrapper = (ComfortServiceWrapper) bleManager.getBleService(device.getDeviceAddress());
                    ComfortDevice.ScheduleSection scheduleSection;

                    // type selects the section kind (0 all-day, 1 general), as
                    // getScheduleSectionByCurrentTime returns it.
                    scheduleSection  = device.getScheduler().getSection(type, index);
                    // A device without a link has no wrapper: no command is sent, the alarm is
                    // still re-armed.
                    if (sWrapper != null)
                        sWrapper.setIRBCmd(scheduleSection.getIRCommand());

                    BPointService service_ = (BPointService) mParent;
                    AlarmManager alarm = null;

                    alarm = (AlarmManager)mParent.getSystemService(Context.ALARM_SERVICE);

                    Intent intent = new Intent("com.ormatek.ACTION_SCHEDULE_ALARM");
                    intent.putExtra("address",device.getDeviceAddress());
                    intent.putExtra("schedule_section", sectionIndx);
                    // Same request code and intent shape as setScheduleAlarm, so this replaces
                    // that section's pending alarm instead of adding another.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mParent, sectionIndx, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                    // The alarm has just fired at the section's start, so the next one is always
                    // set for the same start tomorrow. For example, section 1 at "0730" fired at
                    // 07:30 is re-armed for 07:30 the next day. Seconds are zeroed.
                    Calendar calendar = Calendar.getInstance();
                    int hour      = Integer.parseInt(scheduleSection.mStartTime.substring(0, 2));
                    int minutes   = Integer.parseInt(scheduleSection.mStartTime.substring(2, 4));
                    calendar.set(Calendar.HOUR_OF_DAY,hour);
                    calendar.set(Calendar.MINUTE, minutes);
                    calendar.set(Calendar.SECOND, 0);

                    if(Build.VERSION.SDK_INT> Build.VERSION_CODES.JELLY_BEAN_MR2)
                        alarm.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + 24*60*60*1000, pendingIntent);
                    else
                        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + 24*60*60*1000, pendingIntent);


                }
            }
        }

        /**
         * where picks the image slot: "space", "location" or "equipment". Any other value changes
         * no image but still saves the device. An unknown address does nothing.
         */
        public void setDeviceImage(String deviceAddress, String where, byte[] imagebyte) {
            ComfortDevice device = (ComfortDevice)getDeviceInfo(deviceAddress);

            if(device != null) {
                if(where.equals("space")) {
                    device.setImage(ComfortDevice.Image.SPACE, Utilities.getImage(imagebyte));
                }else if(where.equals("location")) {
                    device.setImage(ComfortDevice.Image.LOCATION, Utilities.getImage(imagebyte));
                }else if(where.equals("equipment")) {
                    device.setImage(ComfortDevice.Image.EQUIPMENT, Utilities.getImage(imagebyte));
                }
                insertOrUpdateDatabase(device);
            }
        }

        /**
         * Sends a three-value parameter block: the fixed first value 16, then the CO2 and VOC
         * notification thresholds stored on the device.
         */
        public void setSystemControlParameter(ComfortDevice device){

            Logger.debug(TAG, "setSystemControlParameter() executed");
            BPointService service = (BPointService)mParent;
            BLEManager bleManager = service.getBLEManager();
            if (bleManager != null) {
                ComfortServiceWrapper sWrapper = (ComfortServiceWrapper) bleManager.getBleService(device.getDeviceAddress());
                if (sWrapper != null) {
                    int[] InputInfo ={16,
                                      device.getEnvCO2NotiThreshold(),
                                      device.getEnvVOCNotiThreshold()};
                    sWrapper.setSystemControlParameterCmd(InputInfo);
                }
            }
        }
        /**
         * Uses the wrapper's last reported proximity state and sends its opposite, unlike
         * setIRProximity, which sends the device's stored state.
         */
        public void setProximity(ComfortDevice device) {

            Logger.debug(TAG, "setProximity() executed");
            BPointService service = (BPointService)mParent;
            BLEManager bleManager = service.getBLEManager();
            if (bleManager != null) {
                ComfortServiceWrapper sWrapper = (ComfortServiceWrapper) bleManager.getBleService(device.getDeviceAddress());
                if (sWrapper != null) {
                    // The command toggles proximity to the opposite of the wrapper's current state,
                    // paired with the matching default command; it needs a paired air conditioner.
                    IRDeviceBase irDeviceBase = device.GetPairedEquipment("AIR_CONDITIONER");
                    if(irDeviceBase != null) {
                        sWrapper.setProximityCmd(!sWrapper.isProximityOn(), irDeviceBase.GetDefaultCommand(sWrapper.isProximityOn()?false:true));
                    }
                }
            }

        }

        /**
         * Each query method only asks the device for data. The answer comes back through the
         * callbacks as a notification, not as a return value.
         */
        public void setMeasureQuery(ComfortDevice device) {
            Logger.debug(TAG, "setMeasureQuery() executed");

            BPointService service = (BPointService)mParent;
            BLEManager bleManager = service.getBLEManager();
            if (bleManager != null) {
                ComfortServiceWrapper sWrapper = (ComfortServiceWrapper) bleManager.getBleService(device.getDeviceAddress());
                if (sWrapper != null) {
                    sWrapper.setQMeasureCmd();
                }
            }

        }
        public void setStatusQuery(ComfortDevice device) {

            Logger.debug(TAG, "setStatusQuery() executed");

            BPointService service = (BPointService)mParent;
            BLEManager bleManager = service.getBLEManager();
            if (bleManager != null) {
                ComfortServiceWrapper sWrapper = (ComfortServiceWrapper) bleManager.getBleService(device.getDeviceAddress());
                if (sWrapper != null) {
                    sWrapper.setQStatusCmd();
                }
            }

        }

        public void setDeviceStatusQuery(ComfortDevice device) {

            Logger.debug(TAG, "setDeviceStatusQuery() executed");

            BPointService service = (BPointService)mParent;
            BLEManager bleManager = service.getBLEManager();
            if (bleManager != null) {
                ComfortServiceWrapper sWrapper = (ComfortServiceWrapper) bleManager.getBleService(device.getDeviceAddress());
                if (sWrapper != null) {
                    sWrapper.setQDeviceStatusCmd();
                }
            }

        }


        /**
         * Pushes the schedule to the device and to the phone's alarms. bTurnOn true also lets an
         * "off" default command be sent when the covering section is disabled; processFWVersion
         * passes false.
         */
        public void setSchedule(ComfortDevice device, boolean bTurnOn) {

            Logger.debug(TAG, "setSchedule() executed");

            BPointService service = (BPointService)mParent;
            BLEManager bleManager = service.getBLEManager();
            if (bleManager != null) {
                ComfortServiceWrapper sWrapper = (ComfortServiceWrapper) bleManager.getBleService(device.getDeviceAddress());
                if (sWrapper != null) {

                    //if my schedule section is set, set ir command as this section.
                    ComfortDevice.ScheduleSection scheduleSection;
                    scheduleSection = device.getScheduler().getSection(Scheduler.ALL_DAY, -1);
                    // When the all-day section is enabled, it overrides the
                    // general schedule. The IR command is sent, phone-side alarms are cancelled,
                    // and all three general sections are still written to the device.
                    if(scheduleSection.bEnable){
                        IRDeviceBase irDeviceBase = (IRDeviceBase)scheduleSection.mEquipment;
                        // The command is sent when the section has equipment.
                        if(irDeviceBase != null && (scheduleSection.bEnable || bTurnOn)) {
                            sWrapper.setIRBCmd(irDeviceBase.GetDefaultCommand(scheduleSection.bEnable));
                        }
                        setScheduleAlarm(device,true);
                        for(int i=0; i<3; i++){
                            if(device.getScheduler().getSection(Scheduler.GENERAL, i).mEquipment != null)
                                sWrapper.setIRBSchedule(i+1, device.getScheduler().getSection(Scheduler.GENERAL, i));
                        }
                    }
                    else {
                        // bOn is true only when a general, enabled section with equipment covers
                        // now. That section's "on" command is then sent. With bTurnOn true and no
                        // active section, its "off" command is sent instead. When no section
                        // covers now, no command is sent, but alarms are still armed and sections
                        // written.
                        boolean bOn = false;
                        //else set as this time
                        Object[] result;
                        result = getScheduleSectionByCurrentTime(device);
                        if(result != null) {
                            int index =  (Integer)result[0];
                            int type =  (Integer)result[1];

                            scheduleSection  = device.getScheduler().getSection(type, index);
                            IRDeviceBase irDeviceBase = (IRDeviceBase)scheduleSection.mEquipment;

                            if(type != 0 && scheduleSection.bEnable == true && irDeviceBase != null )
                                bOn = true;

                            if(irDeviceBase != null && (bOn || bTurnOn)) {
                                sWrapper.setIRBCmd(irDeviceBase.GetDefaultCommand(bOn));

                            }
                        }
                        setScheduleAlarm(device,false);
                        for(int i=0; i<3; i++){
                            scheduleSection  = device.getScheduler().getSection(Scheduler.GENERAL, i);
                            if(scheduleSection.mEquipment != null)
                                sWrapper.setIRBSchedule(i+1, scheduleSection);
                        }
                    }

                }
            }
        }

        /**
         * Takes the equipment from the all-day section, not from paired equipment. It sends the
         * device's stored proximity flag together with the default command for the opposite state.
         */
        public void setIRProximity(ComfortDevice device) {

            Logger.debug(TAG, "setIRProximity() executed");

            BPointService service = (BPointService)mParent;
            BLEManager bleManager = service.getBLEManager();
            if (bleManager != null) {
                ComfortServiceWrapper sWrapper = (ComfortServiceWrapper) bleManager.getBleService(device.getDeviceAddress());
                if (sWrapper != null) {

                    //if my schedule section is set, set ir command as this section.
                    ComfortDevice.ScheduleSection scheduleSection;
                    scheduleSection = device.getScheduler().getSection(Scheduler.ALL_DAY, -1);
                    IRDeviceBase irDeviceBase = (IRDeviceBase)scheduleSection.mEquipment;
                    if(irDeviceBase != null) {
                        sWrapper.setProximityCmd(device.getProximity(), irDeviceBase.GetDefaultCommand(!device.getProximity()));
                    }
                }
            }
        }

        /**
         * Sends strCmd to the device's IR output exactly as given, without checking it.
         */
        public void setPairTest(ComfortDevice device, String strCmd) {
            Logger.debug(TAG, "setPairTest() executed");

            BPointService service = (BPointService)mParent;
            BLEManager bleManager = service.getBLEManager();
            if (bleManager != null) {
                ComfortServiceWrapper sWrapper = (ComfortServiceWrapper) bleManager.getBleService(device.getDeviceAddress());
                if (sWrapper != null) {
                    sWrapper.setIRBCmd(strCmd);
                }
            }
        }

        /**
         * Sends the buzzer on/off flag to the device; nothing is stored on the ComfortDevice.
         */
        public void setBuzzer(ComfortDevice device, boolean bIsOn) {

            Logger.debug(TAG, "setBuzzer() executed");

            BPointService service = (BPointService)mParent;
            BLEManager bleManager = service.getBLEManager();
            if (bleManager != null) {
                ComfortServiceWrapper sWrapper = (ComfortServiceWrapper) bleManager.getBleService(device.getDeviceAddress());
                if (sWrapper != null) {
                    sWrapper.setBuzzerCmd(bIsOn);
                }
            }
        }

        /**
         * Asks the device to enter its update mode; no state is kept here.
         */
        public void setOTAMode(ComfortDevice device) {

            Logger.debug(TAG, "setOTAMode() executed");

            BPointService service = (BPointService)mParent;
            BLEManager bleManager = service.getBLEManager();
            if (bleManager != null) {
                ComfortServiceWrapper sWrapper = (ComfortServiceWrapper) bleManager.getBleService(device.getDeviceAddress());
                if (sWrapper != null) {
                    sWrapper.setOTAMode();
                }
            }
        }
    };
}
//class ComfortService extends DeviceService
