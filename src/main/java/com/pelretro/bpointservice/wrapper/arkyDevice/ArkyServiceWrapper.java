/*
 * Drives an Arky device over BLE GATT and turns its notifications into state and UI callbacks.
 * Each public command method builds its frame inside a Runnable and queues it on
 * mBLEOperationHandler with sendMessage. The Runnable checks mConnectState again when it runs and
 * then writes to mCommandCharacteristic. After service discovery, or a strong enough RSSI reading,
 * getSupportedServices caches the command, notify, version and OAD characteristics. It then
 * queues, in order, enabling notifications, setting the clock, the firmware request and the status
 * query. GATT callbacks are reposted to the main looper, where notify and OAD events update fields
 * and call mServiceUiCallback; failed writes and reads are retried at the front of the queue, with
 * one mRetryCount shared by all of them.
 */
package com.pelretro.bpointservice.wrapper.arkyDevice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;

import com.pelretro.bpointservice.deviceInfo.ArkyDevice;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.logger.Logger;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Sends control commands to an Arky device over BLE GATT and
 * parses its notifications.
 */
public class ArkyServiceWrapper extends BleServiceWrapper {
    final String TAG = getClass().getSimpleName();

    /** Do nothing null object. */
    private static final ArkyServiceWrapperUiCallbacks NULL_CALLBACK = new ArkyServiceWrapperUiCallbacks.Null();

    /** Time interval between each gatt operation */
    private final int SLEEP_TIME = 100;

    // BLE characteristic related property
    private BluetoothGattCharacteristic mCommandCharacteristic = null;
    /**
     * Looked up only while null in getSupportedServices, and cleared only by connectionStateChange
     * for INIT or an unknown state, so a repeated discovery keeps the cached object.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic = null;
    private BluetoothGattCharacteristic mVersionCharacteristic = null;

    /**
     * Both OAD characteristics are taken by position in the OAD service (first is identify, second
     * is block), not by UUID.
     */
    private BluetoothGattCharacteristic mOadBlockCharacteristic = null;
    private BluetoothGattCharacteristic mOadIdentifyCharacteristic = null;

    private String mFwVer = "";
    /**
     * Set by parserCmd from byte 2 of a status notification.
     */
    private int mSkewType;
    /**
     * Raw status byte 3; mTempFloat takes byte 5, and byte 4 is not read.
     */
    private int mTempInteger;
    private int mTempFloat;
    /**
     * The is...() getters count a flag as on only when it equals exactly 1.
     */
    private int mSwitch0, mSwitch1, mSwitch2, mMicroSwitch, mUpSwitch, mProximity, mManualInt;
    /**
     * mTimeCount is both the initial capacity of mTimeTable and the number of sections initialize
     * appends.
     */
    private int mTimeCount = 16, mDelayMinutes = 0, mDailyOnOff = 1;

    private String mStrImgType = "";

    /**
     * Empty until initialize runs, so getTimeSection and setTimeTable throw
     * IndexOutOfBoundsException before then; valid indexes are 0 to mTimeCount - 1.
     */
    private ArrayList<TimeSection> mTimeTable = new ArrayList<ArkyServiceWrapper.TimeSection>(mTimeCount);

    /*
     * true once the first status notification has been received
     */
    private boolean mStatusReady = false;
    private boolean bDownloading = false;

    // for retry gatt performing
    private int mRetryCount = 0;

    /** Application callback for service-related events. */
    private ArkyServiceWrapperUiCallbacks mServiceUiCallback = null;

    private ScheduledThreadPoolExecutor mExec = new ScheduledThreadPoolExecutor(1);

    /** This wrapper, passed to the UI callbacks. */
    private ArkyServiceWrapper mSelf;

    /**
     * Creates a new wrapper owned by the given service.
     *
     * @param parent
     *            Owning service
     */
    public ArkyServiceWrapper(Service parent) {
        super();
        Logger.debug(TAG, "BleServiceWrapper constructure");

        mParent = parent;

        // Inside the anonymous Runnables below, plain this means the Runnable, so this stored
        // reference is what the UI callbacks receive.
        mSelf = this;
        // Connection Attempt when wrapper initialization
        mIsAutoConnect = true;
    }

    /**
     * Set by parserImageType on each OAD identify notification; empty before the first one.
     */
    public String getImgType(){
        return mStrImgType;
    }

    public void setIsDownloading(boolean bool){
        bDownloading = bool;
    }

    public boolean getIsDownloading(){
        return bDownloading;
    }

    public BluetoothGattCharacteristic getOadIdentify(){
        return mOadIdentifyCharacteristic;
    }

    public BluetoothGatt getGattInstance(){
        return mBluetoothGatt;
    }

    public String getFwVersion(){
        return mFwVer;
    }

    public BluetoothDevice getDevice(){
        return mBluetoothDevice;
    }

    /**
     * Switch numbers 0, 1 and 2 map to their own fields; any other number, e.g. 3 or -1, returns
     * false rather than failing.
     */
    public boolean isSwitchOn(int switchNum) {
        boolean bStatus;
        switch (switchNum) {
            case 0:
                bStatus = (mSwitch0 == 1) ? true : false;
                break;
            case 1:
                bStatus = (mSwitch1 == 1) ? true : false;
                break;
            case 2:
                bStatus = (mSwitch2 == 1) ? true : false;
                break;
            default:
                bStatus = false;
        }
        return bStatus;
    }

    public boolean isMicroSwitchON() {
        boolean bStatus;
        bStatus = (mMicroSwitch == 1) ? true : false;
        return bStatus;
    }

    /**
     * Only clears the local copy; the next status notification sets it again from bit 3 of byte 9.
     */
    public void resetMicroSwitch() {
        mMicroSwitch = 0;
    }

    public boolean isUpSwitchON() {
        boolean bStatus;
        bStatus = (mUpSwitch == 1) ? true : false;
        return bStatus;
    }

    public boolean isProximityOn() {
        boolean bStatus;
        bStatus = (mProximity == 1) ? true : false;
        return bStatus;
    }

    public boolean isManualInterrupt(){
        boolean bStatus;
        bStatus = (mManualInt == 1) ? true : false;
        return bStatus;
    }

    /**
     * The notification byte is sign-extended when stored, so a raw 0xF6 reads back as -10.
     */
    public int getTempInteger() {
        return mTempInteger;
    }

    public int getTempFloat() {
        return mTempFloat;
    }

    public int getDelayMinutes() {
        return mDelayMinutes;
    }

    /**
     * Index must be below the number of sections added by initialize.
     */
    private TimeSection getTimeSection(int timeSectionNum) {
        return mTimeTable.get(timeSectionNum);
    }

    /**
     * Initializes the base wrapper and fills {@link #mTimeTable}
     * with empty time sections.
     */
    @Override
    public boolean initialize(BluetoothAdapter mBluetoothAdapter, String address){
        Logger.info(TAG, "BleServiceWrapper: intialize, " + mBluetoothAdapter);
        // The base class result is ignored, and this override returns true in every case.
        super.initialize(mBluetoothAdapter, address);

        // Each call appends another mTimeCount sections, so the list grows with repeated
        // initialization.
        for (int i = 0; i < mTimeCount; i++)
            mTimeTable.add(new TimeSection());
        return true;
    }

    /**
     * Sets the receiver of UI event callbacks; null installs a no-op callback.
     *
     * @param bleServiceWrapperUiCallback
     *            to receive event callbacks.
     */
    @Override
    public void setCallback(Object bleServiceWrapperUiCallback) {
        // A non-null argument of another type throws ClassCastException. Because
        // mServiceUiCallback starts null, setCallback must run before the first notification or
        // state change arrives.
        this.mServiceUiCallback = (ArkyServiceWrapperUiCallbacks)bleServiceWrapperUiCallback;
        if (mServiceUiCallback == null) {
            this.mServiceUiCallback = NULL_CALLBACK;
        }
    }

    /**
     * Builds a 'D' frame from the phone clock, queues it, and places a checksum of bytes 0 to 8 at
     * index 9.
     */
    public void setTimeCommand() {
        Runnable runnable_setTime = new Runnable() {
            @Override
            public void run() {
                // Rechecked at run time because the link can change between queuing and running.
                if (mConnectState == AVAILABLE_STATE) {
                    Logger.info(TAG, mDeviceAddress + " => setCurrentTime");
                    Time now = new Time();
                    byte[] temp = {};
                    now.setToNow();
                    temp[2] = 'D';
                    temp[3] = (byte) (now.year - 2000);
                    // Time months run from 0, so January is sent as 1.
                    temp[4] = (byte) (now.month + 1);
                    temp[5] = (byte) now.monthDay;
                    temp[6] = (byte) now.hour;
                    temp[7] = (byte) now.minute;
                    // Time.second can be 60 during a leap second; that value is sent as 59.
                    temp[8] = (byte) (now.second >= 60 ? 59 : now.second);
                    temp[9] = calculateChkSum(temp, 9);
                    writeDataToCharacteristic(mCommandCharacteristic, temp);
                }
            }
        };
        // The Runnable travels in obj with SLEEP_TIME in arg1. sendMessage appends it behind
        // operations already queued, whereas retries go to the front.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = runnable_setTime;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);

    }

    /**
     * Blocks the calling thread. An interrupt or any other exception only ends the wait early.
     */
    private void waitDelay(long delay){
        try{
            Thread.sleep(delay);
        }
        catch (Exception ex){}
    }

    /**
     * Retry path for writeDataToCharacteristic. It is posted at the front of the queue so the
     * failed frame is resent before later commands, and each resend passes through the same retry
     * counting.
     */
    private void reSendCmd(final byte[] sendValue){
        Runnable re_send_cmd = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    writeDataToCharacteristic(mCommandCharacteristic, sendValue);
                }
            }
        };
        Message msg = new Message();
        msg.what = 1;
        msg.obj = re_send_cmd;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessageAtFrontOfQueue(msg);
    }

    /**
     * Retry path for readDataToCharacteristic. Whatever read failed, the resend reads
     * mVersionCharacteristic.
     */
    private void reSendCmd(){
        Runnable re_send_cmd = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    readDataToCharacteristic(mVersionCharacteristic);
                }
            }
        };
        Message msg = new Message();
        msg.what = 1;
        msg.obj = re_send_cmd;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessageAtFrontOfQueue(msg);
    }

    /**
     * Requests the version through a frame on mCommandCharacteristic rather than by reading
     * mVersionCharacteristic.
     */
    public void getFwVer(){
        Runnable runnable_getFwVer = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    Logger.info(TAG, mDeviceAddress + "");
                    byte[] temp = {};
                    writeDataToCharacteristic(mCommandCharacteristic, temp);
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = runnable_getFwVer;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);
    }

    public void setRepeatNotifyCommand(int sendCmd) {
        Runnable runnable_setRepeat = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    Logger.info(TAG, mDeviceAddress + " => setRepeatNotifyCommand");
                    byte[] temp = {};
                    // Checksum of bytes 0 to 5 goes at index 6.
                    temp[6] = calculateChkSum(temp, 6);
                    writeDataToCharacteristic(mCommandCharacteristic, temp);
                }
            }
        };
        Message msg = new Message();
        msg.what = 1;
        msg.obj = runnable_setRepeat;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);
    }

    /**
     * Unlike most builders here, this frame is written without a checksum step.
     */
    public void setQueryCommand() {
        Runnable runnable_setQuery = new Runnable() {

            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    Logger.info(TAG, mDeviceAddress + " => setQueryCommand");
                    byte[] temp = {};
                    writeDataToCharacteristic(mCommandCharacteristic, temp);
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = runnable_setQuery;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);
    }

    public void setSwitchCommand(final int which, final boolean power) {
        Runnable androidSetSwitch = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    Logger.info(TAG, "setSwitch = " + which + "" + power);
                    // Frame layout: 'U', 4, 'S', switch number, 1 or 0, 0, checksum. For which = 1
                    // and power = true, 0x55+4+0x53+1+1+0 = 174 (0xAE), stored as byte -82.
                    byte[] msg = new byte[7];
                    msg[0] = 'U';
                    msg[1] = 4;
                    msg[2] = 'S';
                    // Only the low 8 bits of which are sent.
                    msg[3] = (byte) which;
                    msg[4] = (byte) (power ? 1 : 0);

                    msg[5] = 0;
                    msg[6] = 0;
                    // Index 6 is zeroed first but falls outside the summed range, which covers
                    // bytes 0 to 5.
                    msg[6] = calculateChkSum(msg, 6);
                    writeDataToCharacteristic(mCommandCharacteristic, msg);
                }
            }
        };
        Message msg = new Message();
        msg.what = 1;
        msg.obj = androidSetSwitch;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);
    }

    public void setProximityCommand(boolean enable) {
    }

    /**
     * Sends 'P' at index 3 with 1 for on or 0 for off at index 5, then a checksum of bytes 0 to 5.
     */
    public void setPowerCommand(final boolean power) {
        Runnable androidSetPower = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    Logger.info(TAG, mDeviceAddress + " => write power command");
                    byte[] bValue = {};
                    bValue[3] = 'P';
                    if (power) {
                        bValue[5] = 1;
                    } else {
                        bValue[5] = 0;
                    }
                    bValue[6] = calculateChkSum(bValue, 6);
                    writeDataToCharacteristic(mCommandCharacteristic, bValue);
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = androidSetPower;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);
    }

    public void setSchedulePowerCommand(final int minutes) {
        Runnable androidSetPower = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    byte[] bValue = {};
                    bValue[3] = 'A';
                    // The minutes go big-endian in two bytes: 300 becomes 0x01, 0x2C. Only the low
                    // 16 bits survive, so 70000 is sent as 4464.
                    bValue[4] = (byte) (minutes >> 8 & 0xFF);
                    bValue[5] = (byte) (minutes & 0xFF);
                    bValue[6] = calculateChkSum(bValue, 6);
                    writeDataToCharacteristic(mCommandCharacteristic, bValue);
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = androidSetPower;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);
    }

    /**
     * Start and stop times must be "HH:MM" text. "07:30" sends 7 then 30. A missing colon or a
     * non-numeric part throws inside the Runnable, on the handler's thread.
     */
    public void setScheduleTableCommand(final ArkyDevice.TimeSection timeSection) {
        Runnable androidSetScheduleTime = new Runnable() {

            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {

                    byte[] bValue = {};
                    String[] currentTime;

                    bValue[2] = 'T';
                    bValue[3] = (byte) timeSection.mType;
                    bValue[4] = (byte) (timeSection.mEnable ? 1 : 0);

                    currentTime = timeSection.mStartTime.split(":");
                    bValue[5] = (byte) Integer.parseInt(currentTime[0]);
                    bValue[6] = (byte) Integer.parseInt(currentTime[1]);

                    currentTime = timeSection.mStopTime.split(":");
                    bValue[7] = (byte) Integer.parseInt(currentTime[0]);
                    bValue[8] = (byte) Integer.parseInt(currentTime[1]);

                    // Checksum of bytes 0 to 8.
                    bValue[9] = calculateChkSum(bValue, 9);

                    writeDataToCharacteristic(mCommandCharacteristic, bValue);
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = androidSetScheduleTime;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);
    }

    /**
     * Writes directly, bypassing the queue, the retry and the delay. It uses no-response mode and
     * requires the OAD service to have been found, or mOadIdentifyCharacteristic is null.
     */
    public void setOADIdentifyValue(byte[] value){
        if (mConnectState == AVAILABLE_STATE) {
            mOadIdentifyCharacteristic.setValue(value);
            mOadIdentifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mBluetoothGatt.writeCharacteristic(mOadIdentifyCharacteristic);
        }
    }

    /**
     * Returns whether the block write was started, or false when the link is not AVAILABLE. The
     * completion comes back through characteristicWrite, which reports uiFlashWrite.
     */
    public boolean setOADCharBlock(byte[] value){

        if (mConnectState == AVAILABLE_STATE) {
            mOadBlockCharacteristic.setValue(value);
            mOadBlockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            return mBluetoothGatt.writeCharacteristic(mOadBlockCharacteristic);
        }
        else return false;
    }

    /**
     * Enable GATT notification for particular characteristic.
     *
     * @param characteristic characteristic to configure
     * @param enable true to enable notification or false to disable notification
     * @return true if the descriptor write was initiated
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                        boolean enable) {
        // Stays false when the link is not AVAILABLE, when the local enable fails, or when the
        // characteristic has no client config descriptor.
        boolean result = false;

        if (mConnectState == AVAILABLE_STATE) {

            /*
             * This setCharacteristicNotification call enables/disables
             * notification of the particular characteristic on the client;
             * the descriptor write below informs the remote device
             */
            if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
                Logger.warn(TAG, "setCharacteristicNotification failed");
            } else {
                // If this descriptor is missing, local notification stays switched on but false is
                // returned.
                BluetoothGattDescriptor configDescriptor =
                        characteristic.getDescriptor(ArkyDefinedUUIDs.Service.CLIENT_CHARACTERISTIC_CONFIG);

                /* Set up config of descriptor */
                if (configDescriptor != null) {

                    if (enable) {
                        Logger.info(TAG, "enable notification");
                        configDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    } else {
                        Logger.info(TAG, "disable notification");
                        configDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }

                    // true if the write operation was initiated successfully, false otherwise.
                    result = mBluetoothGatt.writeDescriptor(configDescriptor);
                }
            }
        }

        return result;
    }

    /**
     * Same two-step enable as setCharacteristicNotification, fixed to the OAD identify
     * characteristic, whose notifications reach parserImageType.
     */
    public boolean setOADCharacteristicNotification(boolean enable) {
        boolean result = false;

        if(mConnectState == AVAILABLE_STATE) {

            if (!mBluetoothGatt.setCharacteristicNotification(
                    mOadIdentifyCharacteristic, enable)) {
                Logger.warn(TAG, "setCharacteristicNotification failed");

            } else {

                BluetoothGattDescriptor clientConfig = mOadIdentifyCharacteristic.getDescriptor(ArkyDefinedUUIDs.Service.CLIENT_CHARACTERISTIC_CONFIG);

            /* Set up config of descriptor */
                if (clientConfig != null) {

                    if(enable) {
                        Logger.info(TAG, "enable notification");
                        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    } else {
                        Logger.info(TAG, "disable notification");
                        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }

                    result = mBluetoothGatt.writeDescriptor(clientConfig);

                }
            }
        }
        return result;
    }

    /**
     * Caches characteristics from the discovered services, then queues the startup sequence.
     * mCommandCharacteristic is replaced on every call, even with null, while
     * mNotifyCharacteristic is kept once found. The queuing happens even when mBluetoothGatt is
     * null.
     */
    public void getSupportedServices() {

        if (mBluetoothGatt != null) {
            UUID profileServiceUuid = UUID.fromString("");

            BluetoothGattService gattService = mBluetoothGatt.getService(profileServiceUuid);
            if (gattService != null) {
                mCommandCharacteristic = gattService
                        .getCharacteristic(ArkyDefinedUUIDs.Characteristic.UUID_BPOINT_CAP_CMD);

                if (mNotifyCharacteristic == null) {
                    mNotifyCharacteristic = gattService
                            .getCharacteristic(ArkyDefinedUUIDs.Characteristic.UUID_BPOINT_SNDNOT);
                }

            }

            /* Get Firmware Version */
            gattService = mBluetoothGatt.getService(ArkyDefinedUUIDs.Service.UUID_BPOINT_V_SERV);

            if (gattService != null) {
                mVersionCharacteristic = gattService
                        .getCharacteristic(ArkyDefinedUUIDs.Characteristic.UUID_BPOINT_VER);
            }

            /* Get OAD Characteristics */
            gattService = mBluetoothGatt.getService(ArkyDefinedUUIDs.Service.UUID_BPOINT_OAD_SERV);

            if (gattService != null) {

                // getCharacteristics returns a List; an OAD service with fewer than two
                // characteristics throws IndexOutOfBoundsException.
                mOadIdentifyCharacteristic = gattService.getCharacteristics().get(0);
                mOadBlockCharacteristic = gattService.getCharacteristics().get(1);
            }

        }
        // Queued first, so that notifications are enabled before the replies to the commands below
        // can arrive.
        Runnable runnable_enableNotify = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE
                        && mNotifyCharacteristic != null) {
                    setCharacteristicNotification(mNotifyCharacteristic, true);
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = runnable_enableNotify;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);

        // sendMessage keeps first-in-first-out order, so clock, version request and status query
        // follow the notification enable in that order.
        setTimeCommand();
        getFwVer();
        setQueryCommand();

    }

    /**
     * Chooses mStrImgType from bit 0 of the first byte: 0x03 gives 1 and 0x02 gives 0. The status
     * argument is ignored.
     */
    public void parserImageType(BluetoothGattCharacteristic bgc, int ret){
        byte[] rawValue = bgc.getValue();

        int typeBit = (rawValue[0] & 1);

        mStrImgType = typeBit == 1? "":"";

        Logger.info(TAG, "image type="+mStrImgType);
        mServiceUiCallback.uiTargetImgInfo(mSelf);

    }

    /**
     * Reports every completed OAD block write, whatever its status.
     */
    private void parserFlashWrite(BluetoothGattCharacteristic bgc, int ret)
    {
        mServiceUiCallback.uiFlashWrite(mSelf);
    }

    /**
     * characteristicChanged always passes 0, the value of BluetoothGatt.GATT_SUCCESS.
     */
    public void parserCmd(BluetoothGattCharacteristic bgc, int ret) {

        Logger.info(TAG, "parserCmd");

        final BluetoothGattCharacteristic ch = bgc;
        final int retStatus = ret;

        byte[] rawValue = ch.getValue();

        if (retStatus == BluetoothGatt.GATT_SUCCESS) {

            // A 5-byte value changes no field and raises no callback. Any other length reads up to
            // index 9, so it must be at least 10 bytes long.
            if (rawValue.length == 5) // error
            {

            } else // data
            {
                mSkewType = rawValue[2];
                mTempInteger = rawValue[3];
                mTempFloat = rawValue[5];

                // show status
                mSwitch0 = (rawValue[9] & 0x01);
                // Switch 1 is on if either bit 1 or bit 2 is set: 0x04 gives 0|1 = 1, 0x06 gives
                // 1, and 0x00 gives 0.
                mSwitch1 = (rawValue[9] & 0x02) >> 1 | (rawValue[9] & 0x04) >> 2;

                // For byte 9 = 0x19 (binary 0001 1001): switch 0 = 1, switch 1 = 0, micro switch =
                // 1, switch 2 = 1.
                mMicroSwitch = (rawValue[9] & 0x08) >> 3;
                mSwitch2 = (rawValue[9] & 0x10) >> 4;

                // mStatusReady is reset on DISCONNECTED, INIT and unknown states, so the first
                // notification after each reconnect gets uiGotFirstNotification.
                if (mStatusReady == false) {
                    mStatusReady = true;
                    mServiceUiCallback.uiGotFirstNotification(mSelf);
                } else {
                    mServiceUiCallback.uiGotNotification(mSelf);
                }

            }

        } else {

            Logger.warn(TAG, "gatt fail");

            mServiceUiCallback.uiFailedWrite(mSelf);
        }
    }

    /**
     * Byte-adds the first len bytes of the data.
     *
     * @param values
     *            Total data bytes
     * @param len
     *            Number of bytes to add
     */
    private byte calculateChkSum(byte[] values, int len) {
        // Sums the bytes at indexes 0 to len - 1; len must not exceed values.length. The += on a
        // byte wraps modulo 256, so 0x80 + 0x80 gives 0.
        byte chkSum = 0;
        for (int i = 0; i < len; i++) {
            chkSum += values[i];
        }
        return chkSum;
    }

    private void setTimeTable(byte timeSection, byte scheduleOnHour,
                              byte scheuleOnMinute, byte scheduleOffHour, byte scheuleOffMinute) {
        // Stores the hour in the high byte and the minute in the low byte, not a count of minutes:
        // 7:30 becomes 7<<8|30 = 1822.
        TimeSection ts = mTimeTable.get(timeSection);
        ts.startMinutes = scheduleOnHour << 8 | scheuleOnMinute;
        ts.stopMinutes = scheduleOffHour << 8 | scheuleOffMinute;
    }

    /**
     * Holds packed hour/minute values, in the layout written by setTimeTable.
     */
    private class TimeSection {
        int startMinutes;
        int stopMinutes;
    }

    /**
     * Toggles notifications on the status characteristic, discarding the result.
     */
    protected void setNotify(boolean enabled) {
        this.setCharacteristicNotification(mNotifyCharacteristic, enabled);
    }

    /**
     * handle a connectionStateChange event by posting the UI notification to the main thread
     */
	@Override
	protected void connectionStateChange() {
        // Posted to the main looper so that state resets run on the same thread as the
        // notification parsers. mConnectState is read when the Runnable runs, so a quick second
        // change is reported as the later state.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every branch calls uiDeviceStateChange. AVAILABLE and CONNECTED clear nothing.
                // DISCONNECTED resets mStatusReady only. INIT and any other state also drop
                // mNotifyCharacteristic, so the next discovery looks it up again.
                if (mConnectState == AVAILABLE_STATE) {

                    mServiceUiCallback.uiDeviceStateChange(mSelf);

                } else if (mConnectState == CONNECTED_STATE) {

                    mServiceUiCallback.uiDeviceStateChange(mSelf);

                } else if (mConnectState == DISCONNECTED_STATE) {

                    mStatusReady = false;

                    mServiceUiCallback.uiDeviceStateChange(mSelf);

                } else if (mConnectState == INIT_STATE) {

                    mStatusReady = false;

                    mNotifyCharacteristic = null;

                    mServiceUiCallback.uiDeviceStateChange(mSelf);

                } else {
                    mStatusReady = false;

                    mNotifyCharacteristic = null;

                    mServiceUiCallback.uiDeviceStateChange(mSelf);
                }
            }
        });
    }

	@Override
    protected void serviceDiscovered() {
        // Runs the characteristic lookup and the startup queue on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                getSupportedServices();
            }
        });
    }

	@Override
    protected void characteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

	@Override
    protected void characteristicChanged(BluetoothGattCharacteristic characteristic) {
        Handler handler = new Handler(Looper.getMainLooper());
        final BluetoothGattCharacteristic bgc = characteristic;
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Matched by object identity against the cached characteristics. The OAD identify
                // check comes first, and values from any other characteristic are dropped.
                if(mOadIdentifyCharacteristic != null && mOadIdentifyCharacteristic == bgc){
                    parserImageType(bgc, 0);
                }else if(mNotifyCharacteristic != null && mNotifyCharacteristic == bgc){
                    parserCmd(bgc, 0);
                }
            }
        });
    }

	@Override
    protected void characteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        Handler handler = new Handler(Looper.getMainLooper());
        final BluetoothGattCharacteristic bgc = characteristic;
        final int ret = status;
        handler.post(new Runnable() {

            @Override
            public void run() {

                // Only completed writes to the OAD block characteristic are reported; completions
                // of command and identify writes are ignored here.
                if(mOadBlockCharacteristic != null){
                    if(mOadBlockCharacteristic == bgc){
                        parserFlashWrite(bgc, ret);
                    }
                }
            }
        });
    }

	@Override
    protected void readRemoteRssi(int rssi, int status) {
        // Runs on the caller's thread. Above -95 dBm, e.g. -90, it starts discovery handling. A
        // weaker reading, e.g. -100, asks for another RSSI reading, so polling continues until the
        // signal is strong enough or a read fails.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (rssi > -95) {
				getSupportedServices();

            } else {
                if (mBluetoothGatt != null) {

                    mBluetoothGatt.readRemoteRssi();

                }
            }
        }
    }

	@Override
    protected void destroy() {

    }

    /**
     * True once the status characteristic has been cached and not cleared.
     */
    protected boolean getNotificationCharacteristic(){
	    if(mNotifyCharacteristic != null)
	        return true;
	    else
	        return false;
    }

    /**
     * Retry trace: a failure with mRetryCount 0, 1 or 2 increments it and queues a resend, so
     * three resends follow the first failure. The fourth failure resets the count to 0 and gives
     * up, and any success also resets it. The count is shared with reads.
     */
    private boolean writeDataToCharacteristic(BluetoothGattCharacteristic ch,
                                              byte[] dataToWrite) {
        boolean res = false;
        if (mConnectState == AVAILABLE_STATE && mBluetoothGatt != null && ch != null) {
            ch.setValue(dataToWrite);
            res = mBluetoothGatt.writeCharacteristic(ch);
            Logger.error(TAG, "write res = " + res);
            if (!res && mRetryCount < 3) {
                mRetryCount ++ ;
                reSendCmd(dataToWrite);
            } else
                mRetryCount = 0;
            // Blocks the thread running the operation for SLEEP_TIME milliseconds after each
            // attempt, spacing out GATT operations.
            waitDelay(SLEEP_TIME);
        }
        return res;
    }

    /**
     * Same retry rule as writes, except the delay comes before the retry decision and every resend
     * reads mVersionCharacteristic.
     */
    private boolean readDataToCharacteristic(BluetoothGattCharacteristic ch) {
        boolean res = false;
        if (mConnectState == AVAILABLE_STATE  && mBluetoothGatt != null && ch != null) {
            res = mBluetoothGatt.readCharacteristic(ch);
            Logger.error(TAG, "read res = " + res);
            waitDelay(SLEEP_TIME);
            if (!res && mRetryCount < 3) {
                mRetryCount ++ ;
                reSendCmd();
            } else
                mRetryCount = 0;
        }
        return res;
    }
}
