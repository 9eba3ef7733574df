/*
 * Runs the Arky side of a Bluetooth device service: it keeps a list of Arky devices loaded from a
 * local database, takes BLE callbacks, and turns device state into broadcasts, system
 * notifications and alarms. Each callback from a device wrapper becomes a message on one
 * background handler thread, so state changes, notifications and firmware image requests are
 * processed one at a time, in arrival order. Bound clients use the binder to toggle switches, set
 * the temperature unit, save device records and program schedules. Firmware updates need FwUpdate
 * with true first, which creates the updater that a later target-image callback loads and starts.
 */
package com.pelretro.bpointservice.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.pelretro.bpointservice.BPointFWResource;
import com.pelretro.bpointservice.R;
import com.pelretro.bpointservice.database.ArkyItemDAO;
import com.pelretro.bpointservice.deviceInfo.ArkyDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.deviceInfo.DeviceType;
import com.pelretro.bpointservice.wrapper.BLEManager;
import com.pelretro.bpointservice.wrapper.arkyDevice.ArkyLucky;
import com.pelretro.bpointservice.wrapper.arkyDevice.ArkyServiceWrapper;
import com.pelretro.bpointservice.wrapper.arkyDevice.ArkyServiceWrapperUiCallbacks;
import com.pelretro.bpointservice.wrapper.arkyDevice.ArkyUpdateFw;
import com.pelretro.bpointservice.wrapper.arkyDevice.ArkyUpdateFwUiCallback;
import com.pelretro.logger.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Works through the device list, the binder and the parent service held by DeviceService. Its own
 * state is the DAO, the action thread and handler, the firmware updater and the lucky debounce
 * flag.
 */
public class ArkyService extends DeviceService {

    /**
     * Class simple name, used both as the log tag and as the service name set in the constructor.
     */
    final String TAG = this.getClass().getSimpleName();

    /**
     * Message codes for mActionHandler. Each callback in newServiceCallback sends one of these,
     * and handleMessage calls the matching process method.
     */
    private static final int ACT_STATE_CHANGE = 1;
    private static final int ACT_FIRST_NOTIFICATION = 2;
    private static final int ACT_QUERY = 3;
    private static final int ACT_NOTIFICATION = 4;
    private static final int ACT_POWER_WRITE = 5;
    private static final int ACT_TARGET_IMG_INFO = 6;

    /**
     * Null until FwUpdate(…, true) creates it. FwUpdate(…, false) quits it but keeps the
     * reference.
     */
    private ArkyUpdateFw mBleUpdateFw = null;
    /**
     * Database access for saved Arky devices. It fills mDeviceList at construction and is closed
     * in finish.
     */
    private ArkyItemDAO mItemDAO;
    /**
     * Background thread that runs every process method. It is started in the constructor and quit
     * in finish.
     */
    private HandlerThread mActionHandlerThread;
    private Handler mActionHandler;
    private volatile boolean mAllowLucky = true;          //lucky 是否可以推播

    /**
     * Binder given to bound clients. Its methods reach devices through the parent's BLEManager or
     * the shared device list.
     */
    public class MyBinder extends android.os.Binder {

        /**
         * If value is true the switch is toggled from the wrapper's current state, for example on
         * becomes off. If false it is forced off. Nothing is sent if there is no BLE manager or no
         * wrapper for the address.
         */
        public void setSwitch(int which, ArkyDevice deviceInfo, boolean  value) {
            Logger.debug(TAG, "setSwitch() executed");

            BLEManager bleManager = ((BPointService) mParent).getBLEManager();
            if (bleManager == null) {
                return;
            }
            ArkyServiceWrapper bleService = (ArkyServiceWrapper) bleManager
                    .getBleService(deviceInfo.getDeviceAddress());
            if (bleService == null)
                return;

            if (value)
            {
                bleService.setSwitchCommand(which, !bleService.isSwitchOn(which));
            }
            else
            {
                bleService.setSwitchCommand(which, false);
            }

        }

        /**
         * Sets the same unit on every listed device named as one of the three Arky types, sending
         * one ACTION_DEVICE_UPDATE broadcast per changed device. Devices of other names are left
         * alone.
         */
        public void setTemperatureUnit( ArkyDevice.TemperatureUnit unit)
        {
            Intent intent;
            Bundle bundle;

            for (Object deviceInfo : mDeviceList) {
                DeviceBase deviceBase = (DeviceBase)deviceInfo;
                if (deviceBase.getDeviceName().equals(DeviceType.ARKY_HERB_FISH) || deviceBase.getDeviceName().equals(DeviceType.ARKY_HERB_PIGGY) ||
                        deviceBase.getDeviceName().equals(DeviceType.ARKY_MUSIC_PIGGY))
                {
                    ArkyDevice arkyDeviceInfo = (ArkyDevice)deviceInfo;
                    arkyDeviceInfo.setTemperatureUnit( unit );
                    intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
                    bundle = new Bundle();
                    bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", arkyDeviceInfo);
                    intent.putExtras(bundle);
                    mParent.sendBroadcast(intent);
                }
            }
        }

        /**
         * Returns the unit of the first Arky device of the three types in list order, so it
         * assumes they all share one unit, as setTemperatureUnit makes them.
         */
        public ArkyDevice.TemperatureUnit getTemperatureUnit( )
        {
            for (Object deviceInfo : mDeviceList) {
                DeviceBase deviceBase = (DeviceBase)deviceInfo;
                if (deviceBase.getDeviceName().equals(DeviceType.ARKY_HERB_FISH) || deviceBase.getDeviceName().equals(DeviceType.ARKY_HERB_PIGGY) ||
                        deviceBase.getDeviceName().equals(DeviceType.ARKY_MUSIC_PIGGY))
                {
                    ArkyDevice deviceInfoArky = (ArkyDevice)deviceInfo;
                    return ( deviceInfoArky.getTemperatureUnit( ) );
                }
            }

            // No matching device in the list gives null, so callers must handle a missing unit.
            return( null );
        }

        /**
         * Only saves the device's current record, inserting or updating it. An unknown address
         * does nothing.
         */
        public void setDeviceImage( String address, String imgName, byte[] img) {

            ArkyDevice deviceInfo = (ArkyDevice) getDeviceInfo(address);

            if (deviceInfo != null) {
                insertOrUpdateDatabase(deviceInfo);
            }
        }

        /**
         * Type 3 sections are timed reminders handled on the phone with AlarmManager. Every other
         * type is written to the device over BLE as a schedule table entry.
         */
        public void setSchedulePowerTableByIndex(ArkyDevice device, ArkyDevice.TimeSection section) {

            Logger.debug(TAG, "setSchedulePowerTableByIndex() executed");
            //處理notification register
            if (section.mType == 3) {
                //指定時間
                Calendar curCal = Calendar.getInstance();
                // mStartTime must be "HH:MM". A missing colon or non-numeric part throws here,
                // before any alarm is changed.
                String time[] = section.mStartTime.split(":");
                int hour = Integer.parseInt(time[0]);
                int minute = Integer.parseInt(time[1]);
                // Today's day of month is kept so the alarm can move to the next day if the time
                // has passed. Seconds and milliseconds keep the current time's values.
                int day = curCal.get(Calendar.DATE);

                curCal.set(Calendar.HOUR_OF_DAY, hour);
                curCal.set(Calendar.MINUTE, minute);

                // For example, at 14:30 a section of "08:15" gives today 08:15, which is past, so
                // the date becomes tomorrow. Calendar is lenient by default, so day 31 plus one
                // rolls into the next month.
                if (curCal.getTimeInMillis() < System.currentTimeMillis())
                    curCal.set(Calendar.DATE, day+1);

                //set alarm
                Intent intent = new Intent("com.pelretro.arky.alarm");
                // The alarm broadcast carries the device and alarm_type 3, so the receiver knows
                // which device and which reminder kind fired.
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", device);
                intent.putExtras(bundle);
                intent.putExtra("alarm_type",3);   ////type=3 為指定時間
                // The request code comes from the device's address, so each device has its own
                // PendingIntent: scheduling replaces and cancel removes only that device's alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mParent, device.getDeviceAddress().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The same PendingIntent serves both branches below, so disabling a section
                // cancels exactly the alarm that enabling it set.
                AlarmManager alarmManager = (AlarmManager) mParent.getSystemService(Service.ALARM_SERVICE);

                if (section.mEnable == true) {

                    // From KitKat on, set() may be batched and fire late, so setExact keeps the
                    // reminder at the chosen minute. Older versions fire set() exactly.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, curCal.getTimeInMillis(), pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, curCal.getTimeInMillis(), pendingIntent);
                    }
                }
                else
                {
                    alarmManager.cancel(pendingIntent);
                }

            } else {

                // Non-timed sections need a live BLE link. With no BLE manager the change is
                // silently dropped.
                BLEManager bleManager = ((BPointService) mParent).getBLEManager();
                if (bleManager != null) {

                    ArkyServiceWrapper serviceWrapper = (ArkyServiceWrapper) bleManager.getBleService(device.getDeviceAddress());

                    // Both branches send the schedule table. An all-day section that is enabled
                    // also switches its channel on at once, using mType as the switch index.
                    if (section.mAllDay)
                    {
                        //開燈設定時間
                        serviceWrapper.setScheduleTableCommand(section);
                        if ( section.mEnable)
                            serviceWrapper.setSwitchCommand(section.mType, true);
                    }
                    else
                        serviceWrapper.setScheduleTableCommand(section);

                }

            }
        }
    }

    /**
     * The device list is read from the database before the handler thread starts, so messages
     * never see an unloaded list.
     */
    public ArkyService(final Service parent) {

        super(parent);
        mServiceName = TAG;
        mBinder = new MyBinder();

        Logger.debug(TAG, "onCreate() executed");
        mItemDAO = new ArkyItemDAO(mParent);

        mDeviceList = (ArrayList) mItemDAO.getAll();

        mActionHandlerThread = new HandlerThread("actionHandlerThread");
        mActionHandlerThread.start();

        // The handler is bound to the action thread's looper, so every process method runs there
        // and never on the thread that delivered the BLE callback.
        mActionHandler = new Handler(mActionHandlerThread.getLooper()) {
            public void handleMessage(android.os.Message msg) {

                // Every message sent by newServiceCallback carries its wrapper in obj.
                ArkyServiceWrapper serviceWrapper = (ArkyServiceWrapper) msg.obj;

                switch (msg.what) {
                    case ACT_FIRST_NOTIFICATION: {
                        processFirstNotification(serviceWrapper);
                    }
                    break;
                    case ACT_STATE_CHANGE: {
                        processStateChange(serviceWrapper);
                    }
                    break;
                    case ACT_QUERY: {
                        processQuery(serviceWrapper);

                    }
                    break;
                    case ACT_NOTIFICATION: {
                        processNotification(serviceWrapper);
                    }
                    break;
                    case ACT_POWER_WRITE: {
                        processPowerWrite(serviceWrapper);
                    }
                    break;
                    case ACT_TARGET_IMG_INFO: {
                        processImgInfo(serviceWrapper);
                    }
                }
                // Runs after the dispatch, for every code, including unknown ones that match no
                // case.
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Posts a bare notification with the app name as title. Reusing a deviceNo replaces that
     * device's earlier notification rather than adding one.
     */
    public void alertNotification( int deviceNo )
    {
        NotificationManager notificationManager = (NotificationManager)mParent.getSystemService(mParent.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder = new Notification.Builder(mParent);
        notificationBuilder.setSmallIcon(android.R.drawable.star_on)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(mParent.getString(R.string.app_name));
        notificationManager.notify(deviceNo, notificationBuilder.build());
    }

    /**
     * Chooses the notification kind by notifyId: 3 for feeding, 4 for temperature, 5 for lucky.
     * Any other id shows nothing. Because notify is keyed by the id, a new alert of the same kind
     * replaces the one still shown.
     */
    @SuppressWarnings("deprecation")
    public void setAlertNotification( int notifyId,  DeviceBase deviceBase, String message ) {
        NotificationManager notificationManager = (NotificationManager) mParent.getSystemService(mParent.NOTIFICATION_SERVICE);
        BitmapFactory.decodeResource(mParent.getResources(), com.pelretro.bpointservice.R.drawable.arky_app_icon_withe);

        if ( notifyId == 3 )
        {
            Notification notification = new Notification.Builder(mParent)
                    .setContentTitle(mParent.getString(R.string.arky_notification_feeding_title))
                    .setContentText(message).setSmallIcon(R.drawable.arky_logo)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setVibrate(new long[]{1000, 1000,1000,1000, 1000})
                    .setLights(Color.RED, 3000, 3000)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .build();

            notificationManager.notify(notifyId, notification);

        }
        else if ( notifyId == 4 )    //處理溫度異常的notification
        {
            Notification notification = new Notification.Builder(mParent)
                    .setContentTitle(mParent.getString(R.string.arky_notification_temperature_title))
                    .setContentText(message).setSmallIcon(R.drawable.arky_logo)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setVibrate(new long[]{1000, 1000,1000,1000, 1000})
                    .setLights(Color.RED, 3000, 3000)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .build();

            notificationManager.notify(notifyId, notification);

        }
        else if ( notifyId == 5 )   //處理luck狀況
        {
            // Lucky alerts are debounced. While mAllowLucky is false, every notifyId 5 call is
            // dropped, until setAllowlucky turns it back on.
            if(!mAllowLucky ) {
                return;
            }
            // The lucky alert depends on what is in the foreground. getRunningTasks(1) returns at
            // most the top task, and an empty list gives a null component.
            ActivityManager am = (ActivityManager) mParent.getSystemService(Service.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity;
            // This intent is only used by the "Open" action of the notification below, and gets
            // its own random image index.
            Intent notificationIntent = new Intent(mParent, ArkyLucky.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // getRandomIndex reseeds from the clock on each call, so this index and the one for
            // the direct launch are drawn separately.
            notificationIntent.putExtra("lucky_index", getRandomIndex());
            notificationIntent.putExtra("notify_id", notifyId);

            // Request code 0 with FLAG_UPDATE_CURRENT means each new lucky notification replaces
            // the extras of the previous pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(mParent, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // When the app package named here owns the top task, the lucky screen opens directly
            // and no notification is posted.
            if( componentInfo != null && componentInfo.getPackageName().equals("com.arkyhome.bluetooth")) {
                Intent intent = new Intent(mParent, ArkyLucky.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("lucky_index", getRandomIndex());
                mParent.startActivity(intent);
            }
            else {
                Notification notification = new Notification.Builder(mParent)
                        .setContentTitle(mParent.getString(R.string.arky_notification_lucky_title))
                        .setContentText(message).setSmallIcon(R.drawable.arky_logo)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setLights(Color.RED, 3000, 3000)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .addAction(0, "Open", pendingIntent)
                        .build();

                notificationManager.notify(notifyId, notification);
            }
            // The flag is cleared after either path, so a direct launch and a posted notification
            // both start the 10 second quiet time.
            mAllowLucky = false;
            setAllowlucky();

        }

    }

    /**
     * Called after each status update. A fish device checks temperature limits. A herb piggy
     * device checks the micro switch for a lucky event. Other device names get no alerts.
     */
    private void checkNotification(ArkyDevice deviceInfo, ArkyServiceWrapper serviceWrapper)
    {
        //檢查溫度異常的notification  或 microswitch
        if ( deviceInfo.getDeviceName().equals(DeviceType.ARKY_HERB_FISH))
        {
            long curTime = System.currentTimeMillis() ;
            long notifyTime = deviceInfo.getNotificationTime();
            // A notification time of 0 means no alert yet. Otherwise alerts wait 7,200,000 ms. For
            // example, an alert at 10:00 and a reading at 11:30 is 5,400,000 ms apart, so it is
            // skipped.
            if (deviceInfo.getNotificationTime() == 0 || (curTime - notifyTime) >= (2 * 60 * 60 * 1000)  ) //2小時 =(2 * 60 * 60 * 1000)
            {

                ArkyDevice.Temperature temperature = deviceInfo.getTemperatureSetting();
                // The current temperature was stored as a decimal string by the process methods. A
                // non-numeric value throws here.
                int curTemp = Integer.parseInt(deviceInfo.getCurrentTemp());

                // High is checked before low, and the limits are exclusive: a reading equal to
                // mTempMax or mTempMin raises nothing. Only a sent alert restarts the two-hour
                // wait.
                if (temperature.mIsNotify == true && curTemp > temperature.mTempMax) {
                    String message = mParent.getString(R.string.arky_notification_temperature_high_hint);
                    setAlertNotification(4, deviceInfo, message);
                    deviceInfo.setNotificationTime(curTime);
                } else if (temperature.mIsNotify == true && curTemp < temperature.mTempMin) {
                    String message = mParent.getString(R.string.arky_notification_temperature_low_hint);
                    setAlertNotification(4, deviceInfo, message);
                    deviceInfo.setNotificationTime(curTime);
                }

            }
        }
        else if (deviceInfo.getDeviceName().equals(DeviceType.ARKY_HERB_PIGGY))
        {
            // Time table entry 5 is the lucky setting. Its enable flag decides whether micro
            // switch events are reported at all.
            ArkyDevice.TimeSection section = deviceInfo.getTimeTable(5);

            if (section.mEnable == true) {          //lucky 是否有enable

                // The micro switch is reset before the alert is raised, so one press yields one
                // alert. While lucky alerts are muted, the press is still reset and so is lost.
                if (serviceWrapper.isMicroSwitchON()) {
                    serviceWrapper.resetMicroSwitch();
                    String message = mParent.getString(R.string.arky_notification_lucky_hint);
                    setAlertNotification(5, deviceInfo, message);
                }
            }
        }
    }

    /**
     * Schedules the lucky flag to return to true after 10,000 ms. Each call posts its own
     * runnable, and none is cancelled.
     */
    private void setAllowlucky(){
        // The re-enable runs on the main looper while the flag is read on the action thread; the
        // field is volatile, so the action thread sees the change.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAllowLucky = true;
            }
        }, 10000);      //10 秒後可以在notify
    }
    /**
     * Returns a value from 1 to 49: nextInt(49) gives 0 to 48, and adding 1 shifts the range.
     */
    private int getRandomIndex(){
        int min = 1;
        int max = 49;
        // Seeded with the current milliseconds, so two calls in the same millisecond return the
        // same index.
        Random r = new Random(System.currentTimeMillis());
        return r.nextInt(max)+min;
    }

    /**
     * Gives each caller a fresh callback object that routes device events into this service's
     * action thread.
     */
    public Object getCallback() {

        return newServiceCallback();
    }


    /**
     * Copies the wrapper's connection state into the stored device, then broadcasts ACTION_CHANGE.
     */
    private void processStateChange(ArkyServiceWrapper serviceWrapper) {

        Logger.debug(TAG, "processStateChange");
        ArkyDevice deviceInfo = (ArkyDevice) getDeviceInfo(serviceWrapper.getDeviceAddress().toString());

        if (deviceInfo != null) {
            //資料異動作業 DeviceService.java 中處理

            //設定資料
            deviceInfo.setConnectionState(serviceWrapper.getConnectState());

        }

        // This broadcast is sent even for an unknown address, and then carries a null device.
        Intent intent = new Intent("com.ormatek.ACTION_CHANGE");
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
        intent.putExtras(bundle);
        mParent.sendBroadcast(intent);

    }

    /**
     * Handles the first status report from a device. It matches processNotification, except that
     * fish devices first ask for repeated reports.
     */
    private void processFirstNotification(ArkyServiceWrapper serviceWrapper) {

        ArkyDevice deviceInfo = (ArkyDevice) getDeviceInfo(serviceWrapper.getDeviceAddress().toString());

        if (deviceInfo != null) {

            Logger.debug(TAG, "processFirstNotification");
            // A repeat interval of 60 is asked for, so temperature keeps arriving and the two-hour
            // limit check in checkNotification has fresh readings.
            if (deviceInfo.getDeviceName().equals(DeviceType.ARKY_HERB_FISH) ) {               //temperature需要做定時的notify
                serviceWrapper.setRepeatNotifyCommand(60);
            }

            Logger.debug(TAG, "processFirstNotification");

            // The wrapper's latest decoded state is copied into the stored device before checking
            // alerts, so checkNotification sees this report's values.
            deviceInfo.setSwitch0(serviceWrapper.isSwitchOn(0));
            deviceInfo.setSwitch1(serviceWrapper.isSwitchOn(1));
            deviceInfo.setSwitch2(serviceWrapper.isSwitchOn(2));
            deviceInfo.setMircoSwitch(serviceWrapper.isMicroSwitchON());
            deviceInfo.setUpSwitch(serviceWrapper.isUpSwitchON());
            // Stored as a decimal string, for example 27 becomes "27", and checkNotification
            // parses it back.
            String tempString = String.format("%d", serviceWrapper.getTempInteger());
            deviceInfo.setCurrentTemp(tempString);
            //查temperature 是否通知
            checkNotification(deviceInfo, serviceWrapper);
            //devicUpdatepdate 到表單
            Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
            intent.putExtras(bundle);

            mParent.sendBroadcast(intent);

        }

    }

    private void processNotification(ArkyServiceWrapper serviceWrapper) {

        ArkyDevice deviceInfo = (ArkyDevice) getDeviceInfo(serviceWrapper.getDeviceAddress().toString());

        if (deviceInfo != null) {

            Logger.debug(TAG, "processNotification");

            deviceInfo.setSwitch0(serviceWrapper.isSwitchOn(0));
            deviceInfo.setSwitch1(serviceWrapper.isSwitchOn(1));
            deviceInfo.setSwitch2(serviceWrapper.isSwitchOn(2));
            deviceInfo.setMircoSwitch(serviceWrapper.isMicroSwitchON());
            deviceInfo.setUpSwitch(serviceWrapper.isUpSwitchON());
            String tempString = String.format("%d", serviceWrapper.getTempInteger());
            deviceInfo.setCurrentTemp(tempString);

            //查temperature 是否通知
            checkNotification(deviceInfo, serviceWrapper);

            //devicUpdatepdate 到表單
            Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", deviceInfo);
            intent.putExtras(bundle);
            mParent.sendBroadcast(intent);

        }

    }

    /**
     * Sends a bare ACTION_DEVICE_UPDATE with no device extra, only for a known address, as a
     * signal that a power write succeeded.
     */
    private void processPowerWrite(ArkyServiceWrapper serviceWrapper) {

        ArkyDevice arkyDevice = (ArkyDevice) getDeviceInfo(serviceWrapper.getDeviceAddress().toString());

        if (arkyDevice != null) {
            final Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE"); // BLE -----> UI
            mParent.sendBroadcast(intent);
            Logger.debug(TAG, "uipowerWriteSuccess");
        }
    }

    private void processQuery(ArkyServiceWrapper serviceWrapper) {

    }

    /**
     * Loads the firmware image for the device's other bank and starts the upload. Image type "A"
     * sends FW_FILE_B and "B" sends FW_FILE_A. Any other type does nothing.
     */
    private void processImgInfo(ArkyServiceWrapper serviceWrapper) {

        ArkyDevice arkyDevice = (ArkyDevice) getDeviceInfo(serviceWrapper.getDeviceAddress().toString());

        if (arkyDevice != null) {

            // A 262144-byte buffer, which is 256 KiB. The asset is read into it until it ends.
            byte[] byteArray = new byte[262144]; //資料載入

            // Any exception in opening, reading, loading or starting is reported only as
            // ACTION_FW_UPDATE_ERROR. The stream is not closed if the read throws.
            if (serviceWrapper.getImgType().equals("A")) {

                try {
                    InputStream in = mParent.getAssets().open(BPointFWResource.Plug.FW_FILE_B);

                    BPointUtility.readFully(in, byteArray);
                    in.close();

                    // mBleUpdateFw is set only by FwUpdate(…, true). If that has not run, this
                    // throws, and the catch sends the error broadcast.
                    mBleUpdateFw.loadFile(byteArray, true);
                    mBleUpdateFw.start();
                } catch (Exception ex) {
                    mParent.sendBroadcast(new Intent("com.ormatek.ACTION_FW_UPDATE_ERROR"));
                }
            }
            else if (serviceWrapper.getImgType().equals("B")) {
                try {
                    InputStream in = mParent.getAssets().open(BPointFWResource.Plug.FW_FILE_A);

                    BPointUtility.readFully(in, byteArray);
                    in.close();

                    mBleUpdateFw.loadFile(byteArray, true);
                    mBleUpdateFw.start();
                } catch (Exception ex) {
                    mParent.sendBroadcast(new Intent("com.ormatek.ACTION_FW_UPDATE_ERROR"));
                }
            }

        }

    }

    /**
     * A negative database ID marks a device never saved, so it is inserted. Any other ID updates
     * the existing row.
     */
    protected void insertOrUpdateDatabase(Object deviceInfo) {

        ArkyDevice device = (ArkyDevice) deviceInfo;

        if (device.getDatabaseID() < 0) {
            mItemDAO.insert(device);
        } else {
            mItemDAO.update(device);
        }

    }

    /**
     * Only records with a positive ID are deleted. Zero or negative IDs leave the database
     * untouched.
     */
    protected void deleteDeviceDatabase(Object deviceInfo) {

        ArkyDevice device = (ArkyDevice) deviceInfo;
        if (device.getDatabaseID() > 0) {
            mItemDAO.delete(device.getDatabaseID());
        }
    }

    /**
     * Returns false when there is no BLE manager or no wrapper for the device, and true otherwise,
     * whether it started or stopped the update.
     */
    protected Boolean FwUpdate(DeviceBase deviceBase, boolean bOnOff) {

        Logger.debug(TAG, "FwUpdate() executed");

        BLEManager bleManager = ((BPointService) mParent).getBLEManager();
        if (bleManager == null) {
            return ( false );
        }

        ArkyServiceWrapper bleService = (ArkyServiceWrapper) bleManager
                .getBleService(deviceBase.getDeviceAddress());

        if (bleService == null) {
            return ( false );
        }

        // Turning on builds a new updater each time, replacing any earlier one without quitting
        // it. Its callbacks relay progress, finish and error as broadcasts.
        if (bOnOff) {

            mBleUpdateFw = new ArkyUpdateFw(bleService, new ArkyUpdateFwUiCallback() {
                @Override
                public void uiDeviceFwProgress(float progress) {
                    final Intent intent = new Intent("com.ormatek.ACTION_FW_UPDATE_PROGRESS"); // BLE -----> UI
                    intent.putExtra("com.ormatek.BPointUI.FW_PROGRESS", progress);
                    mParent.sendBroadcast(intent);
                }

                @Override
                public void uiDeviceFwStop() {
                    final Intent intent = new Intent("com.ormatek.ACTION_FW_UPDATE_FINISH"); // BLE -----> UI
                    mParent.sendBroadcast(intent);
                }

                @Override
                public void uiDeviceFwDLError() {

                    final Intent intent = new Intent("com.ormatek.ACTION_FW_UPDATE_ERROR"); // BLE -----> UI
                    mParent.sendBroadcast(intent);
                }
            });
            // init prepares the updater. The image is loaded and started only when the device
            // reports its target image info through processImgInfo.
            mBleUpdateFw.init();
        } else {
            // With no updater created yet, turning off does nothing.
            if (mBleUpdateFw != null)
                mBleUpdateFw.quit();
        }

        return ( true );

    }

    /**
     * Closes the database and stops the action thread. Looper quit drops messages still pending,
     * so later callbacks are no longer processed.
     */
    protected void finish() {

        mItemDAO.close();
        mActionHandlerThread.quit();
    }

    /**
     * Only state change, notification, first notification, power write and target image info are
     * queued for the action thread. The other overrides only call the base behavior.
     */
    private ArkyServiceWrapperUiCallbacks newServiceCallback() {
        ArkyServiceWrapperUiCallbacks uiCallback = new ArkyServiceWrapperUiCallbacks.Null(){
            @Override
            public void uiDeviceStateChange(ArkyServiceWrapper arkyServiceWrapper) {
                super.uiDeviceStateChange(arkyServiceWrapper);

                // Each callback builds a new Message and hands it to the action thread, so the
                // work happens there in the order the callbacks arrived.
                android.os.Message rxMessage = new android.os.Message();
                rxMessage.what = ACT_STATE_CHANGE;
                rxMessage.obj = arkyServiceWrapper;
                mActionHandler.sendMessage(rxMessage);

                Logger.debug(TAG, "Device: " + arkyServiceWrapper.getDeviceAddress() + " uiDeviceStateChange: " + arkyServiceWrapper.getConnectState());
            }

            public void uiCharacteristicForService(ArkyServiceWrapper serviceWrapper) {
                super.uiCharacteristicForService(serviceWrapper);
            }

            public void uiSuccessfulWrite(ArkyServiceWrapper serviceWrapper) {
                super.uiSuccessfulWrite(serviceWrapper);
            }

            public void uiFlashWrite(ArkyServiceWrapper serviceWrapper) {
                super.uiFlashWrite(serviceWrapper);
            }

            public void uiFailedWrite(ArkyServiceWrapper serviceWrapper) {
                super.uiFailedWrite(serviceWrapper);
            }

            public void uiNewValueForCharacteristic(ArkyServiceWrapper serviceWrapper, String name,
                                                    int type, byte[] rawValue, String strValue) {
                super.uiNewValueForCharacteristic(serviceWrapper, name, type, rawValue, strValue);
            }

            // Each status report triggers processNotification: the stored state is refreshed,
            // alerts are checked and an update broadcast is sent.
            public void uiGotNotification(ArkyServiceWrapper serviceWrapper) {
                super.uiGotNotification(serviceWrapper);

                android.os.Message rxMessage = new android.os.Message();
                rxMessage.what = ACT_NOTIFICATION;
                rxMessage.obj = serviceWrapper;
                mActionHandler.sendMessage(rxMessage);

                Logger.debug(TAG, "uiGotNotification");
            }


            // The first report is queued under its own code so processFirstNotification can also
            // set up repeated reports for fish devices.
            public void uiGotFirstNotification(ArkyServiceWrapper arkyServiceWrapper) {

                super.uiGotNotification(arkyServiceWrapper);

                android.os.Message rxMessage = new android.os.Message();
                rxMessage.what = ACT_FIRST_NOTIFICATION;
                rxMessage.obj = arkyServiceWrapper;
                mActionHandler.sendMessage(rxMessage);

                Logger.debug(TAG, "uiGotFirstNotification");
            }

            public void uiPowerWriteSuccess(ArkyServiceWrapper serviceWrapper) {

                super.uiPowerWriteSuccess(serviceWrapper);

                android.os.Message rxMessage = new android.os.Message();
                rxMessage.what = ACT_POWER_WRITE;
                rxMessage.obj = serviceWrapper;
                mActionHandler.sendMessage(rxMessage);

                Logger.debug(TAG, "uiPowerWriteSuccess");
            }

            public void uiProximityWriteSuccess(ArkyServiceWrapper serviceWrapper) {

                super.uiPowerWriteSuccess(serviceWrapper);
            }

            public void uiQueryWriteSuccess(ArkyServiceWrapper serviceWrapper) {

                super.uiQueryWriteSuccess(serviceWrapper);
            }
            public void uiAlarmWriteSuccess(ArkyServiceWrapper serviceWrapper) {

                super.uiAlarmWriteSuccess(serviceWrapper);
            }

            // The device reported which firmware image it runs. The handler then picks and uploads
            // the other image, which needs FwUpdate to have run with true.
            public void uiTargetImgInfo(ArkyServiceWrapper serviceWrapper) {

                android.os.Message rxMessage = new android.os.Message();
                rxMessage.what = ACT_TARGET_IMG_INFO;
                rxMessage.obj = serviceWrapper;

                Logger.debug(TAG, "uiTargetImgInfo mActionHandler=" + mActionHandler);
                mActionHandler.sendMessage(rxMessage);
            }

        };

        return uiCallback;
    }

}
