/*
 * Drives one Bluetooth LE plug over GATT: it finds the command, notify, version and OAD
 * characteristics, sends fixed 20-byte commands with a checksum, and turns replies into plug state
 * that it reports through a UI callback object. Public command methods do not write directly. Each
 * wraps its write in a Runnable and posts it to mBLEOperationHandler, so commands run one after
 * another and each checks the connection state only when it runs. GATT read, write and notify
 * callbacks are handed to mThreadPool and parsed by the synchronized parserCmd, which updates the
 * shared power, proximity, delay, firmware and time-table fields. A failed read or write is
 * retried at the front of the queue up to twice, and then the link is disconnected.
 */
package com.pelretro.bpointservice.wrapper.plugDevice;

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

import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.logger.Logger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Commands leave through the handler queue owned by BleServiceWrapper. Incoming GATT events arrive
 * through the overridden hooks and are processed on mThreadPool, so the plug state fields can be
 * touched from several threads.
 */
public class PlugServiceWrapper extends BleServiceWrapper {

    final String TAG = getClass().getSimpleName();
    /**
     * Installed by setCallback when it is given null, so callback calls need no null check once
     * setCallback has run; before that, mServiceUiCallback is null.
     */
    private static final PlugServiceWrapperUiCallbacks NULL_CALLBACK = new PlugServiceWrapperUiCallbacks.Null();

    /* Sleep time between command */
    private final int SLEEP_TIME = 250;

    /**
     * These three strings are compared against version replies. Any "Firmware" reply containing
     * the first or the second is marked single-alarm. The third is checked only when the reply
     * lacks "Firmware"; since it contains the second string, a "Firmware" reply holding it already
     * matches the first branch.
     */
    private final String singleAlarm_1 = "V1405.20";
    private final String singleAlarm_2 = "V1410.23";
    private final String singleAlarm_3 = "V1410.23a";

    /**
     * Handed to every UI callback, because inside the anonymous Runnables `this` would be the
     * Runnable and not the wrapper.
     */
    private PlugServiceWrapper mSelf;

    // Attribute table parsing
    private BluetoothGattCharacteristic mCommandCharacteristic = null;
    /**
     * Looked up only while null. It is kept across service rediscovery and cleared by
     * connectionStateChange in INIT_STATE or any unlisted state, which forces a fresh lookup.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic = null;
    private BluetoothGattCharacteristic mVersionCharacteristic = null;
    /**
     * Both OAD characteristics are taken by position, index 1 and index 0 of the OAD service's
     * list, not by UUID.
     */
    private BluetoothGattCharacteristic mOadBlockCharacteristic = null;
    private BluetoothGattCharacteristic mOadIdentifyCharacteristic = null;

    /**
     * Empty until a version reply arrives, then set to one of two fixed single- or multiple-alarm
     * strings.
     */
    private String  mFwVer = "";
    private String  mFwNum = "";
    /**
     * Number of schedule slots: the initial list capacity and the count of TimeSection entries
     * that initialize creates.
     */
    private int     mTimeCount = 16;
    /**
     * mPower and mProximity hold 0 or 1 when they come from the notification bit parse. The ATCP
     * and ATCX replies copy a raw byte, and the getters treat only 1 as on.
     */
    private int     mPower = 0;
    private int     mProximity = 0;
    /**
     * Stored from the ATCA reply's 16-bit value and reset to 0 whenever proximity is on.
     */
    private int     mDelayMinutes = 0;
    private int     mDailyOnOff = 1;
    private int     mManualInt = 0;
    /**
     * Empty until initialize fills it. setTimeTable indexes it directly with the slot number from
     * a device reply.
     */
    private ArrayList<TimeSection> mTimeTable = new ArrayList<TimeSection>(mTimeCount);

    private boolean         bDownloading = false;
    private String          mStrImgType = "";
    /**
     * Shared by read and write retries. A success resets it to 0, and a failure with the count at
     * 2 disconnects.
     */
    private int             mRetryCount = 0;

    private ThreadPoolExecutor  mThreadPool;
    private PlugServiceWrapperUiCallbacks  mServiceUiCallback = null;

    public PlugServiceWrapper(Service parent) {
        super();
        Logger.debug(TAG, "BleServiceWrapper constructure");
        mParent = parent;
        mSelf = this;
        mIsAutoConnect = false;
        // Runs GATT callbacks off the Bluetooth thread with 2 to 4 threads and a 3-slot queue.
        // When all threads are busy and the queue is full, the oldest queued callback is dropped
        // to make room.
        mThreadPool = new ThreadPoolExecutor(2, 4, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(3), new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    // ================================================================================
    // OAD function
    // ================================================================================
    public String getImgType() { return this.mStrImgType; }
    public void setIsDownloading(boolean b) {
        bDownloading = b;
    }
    public boolean getIsDownloading(){ return bDownloading; }

    public BluetoothGattCharacteristic getOadIdentify() { return mOadIdentifyCharacteristic; }

    public BluetoothGatt getGattInstance() { return mBluetoothGatt; }

    // ================================================================================
    // getter
    // ================================================================================
    public String getFwVersion() { return this.mFwVer; }
    public String getFwVersionNum() { return this.mFwNum; }
    public BluetoothDevice getDevice() { return this.mBluetoothDevice; }
    public boolean isPowerON() { return this.mPower==1?true:false; }
    public boolean isProximityOn() { return this.mProximity==1?true:false; }
    public boolean isManualInterrupt() { return this.mManualInt==1?true:false; }
    public int getDelayMinutes() { return this.mDelayMinutes; }
    private TimeSection getTimeSection(int index) { return mTimeTable.get(index); }

    /* ================================================================================
     * BleServiceWrapper callback
     * ============================================================================= */
    @Override
    public boolean initialize(BluetoothAdapter bluetoothAdapter, String address) {
        Logger.info(TAG, "BleServiceWrapper: intialize, " + bluetoothAdapter);
        super.initialize(bluetoothAdapter, address);

        // Must run before any "XTC"/'T' reply is parsed, or setTimeTable's get(index) fails on an
        // empty list.
        for(int i=0; i< mTimeCount; i++) mTimeTable.add(new TimeSection());

        return true;
    }

    @Override
    public void setCallback(Object callback) {
        // A callback of any other type throws ClassCastException here.
        mServiceUiCallback = (PlugServiceWrapperUiCallbacks) callback;
        if (mServiceUiCallback == null) {
            mServiceUiCallback = NULL_CALLBACK;
        }
    }

    public void setCurrentTimeCmd() {
        // Template whose bytes 4 to 12 are overwritten when the task runs. The array is created
        // per call and captured by the Runnable.
        final byte[] value = {0x58, 0x54, 0x43, 0x08, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The state is tested when the handler runs the task, not when it is queued, so a
                // command queued before a disconnect is silently skipped.
                if (mConnectState == AVAILABLE_STATE) {
                    Logger.info(TAG, mDeviceAddress + " => setCurrentTime");
                    Time now = new Time();
                    now.setToNow();

                    value[4] = 0x44;
                    // The year is sent as an offset from 2000 and the month is made 1-based,
                    // because Time.month counts from 0. For example, 2000 plus 25, month index 2,
                    // gives bytes 25 and 3.
                    value[5] = (byte)(now.year - 2000);
                    value[6] = (byte)(now.month +1);
                    value[7] = (byte)now.monthDay;
                    value[8] = (byte)now.hour;
                    value[9] = (byte)now.minute;
                    // Time.second can reach 60 or 61 on leap seconds, so it is clamped to 59 to
                    // fit the device's range.
                    value[10]= now.second >= 60 ? 59 : (byte)now.second;
                    value[11]= (byte)mDailyOnOff;
                    // The checksum covers bytes 0 to 11 only and lands in byte 12. The remaining
                    // bytes stay zero.
                    value[12]= calculateChkSum(value, 12);

                    writeDataToCharacteristic(mCommandCharacteristic, value);
                }
            }
        };

        // Every queued command uses what 1, carries the Runnable in obj and carries a delay in
        // arg1. How arg1 is honoured is up to mBLEOperationHandler.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = task;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);
    }

    /**
     * Two seconds after a proximity command, proximity still on and power still off cause the
     * proximity command to be sent again. That command calls monitorPower once more, so the check
     * repeats about every two seconds until power reports on or proximity reports off.
     */
    private void monitorPower() {
        // Handler() binds to the looper of the calling thread, so the thread running this must
        // have a Looper or the constructor throws.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mProximity == 1) {
                    if(mPower == 0) {
                        setProximityCommand(true);
                    }
                }
            }
        }, 2000);
    }

    /**
     * Blocks the calling thread. It is used to space GATT operations by SLEEP_TIME.
     */
    private void waitDelay(long time) {
        try {
            Thread.sleep(time);
        }catch(Exception e) {
            // ignored
        }
    }
    // ============================================================================
    // Send and receive Data
    // ============================================================================
    private void reSendCmd(final byte[] cmd) {
        // The same byte array is written again unchanged, so the checksum already in it stays
        // valid.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    writeDataToCharacteristic(mCommandCharacteristic, cmd);
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = task;
        msg.arg1 = SLEEP_TIME;
        // Put at the front of the queue so that the retry goes ahead of any commands queued after
        // the failed one.
        mBLEOperationHandler.sendMessageAtFrontOfQueue(msg);
    }

    /**
     * Retry path for a failed version read. Like getFwVer, it is posted at the front of the queue
     * with twice the normal delay.
     */
    private void reSendCmd() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    readDataToCharacteristic(mVersionCharacteristic);
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = task;
        msg.arg1 = SLEEP_TIME * 2;
        mBLEOperationHandler.sendMessageAtFrontOfQueue(msg);
    }

    /**
     * Only starts the read. The reply comes back through characteristicRead into parserCmd, which
     * fills mFwNum and mFwVer.
     */
    public void getFwVer() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    readDataToCharacteristic(mVersionCharacteristic);
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = task;
        msg.arg1 = SLEEP_TIME * 2;
        mBLEOperationHandler.sendMessage(msg);
    }

    public void setQueryCommand() {
        final byte[] value = {0x41, 0x54, 0x43, 0x50, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    Logger.info(TAG, mDeviceAddress + " => queryDevice");
                    // The query uses code byte 3 with a zero argument. Its checksum covers bytes 0
                    // to 5, and its reply matches the "ATCQ" branch, which changes no state.
                    value[3] = 0x51;
                    value[5] = 0x00;
                    value[6] = calculateChkSum(value, 6);
                    writeDataToCharacteristic(mCommandCharacteristic, value);
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = task;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);
    }

    public void setPowerCommand(final boolean power) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, mDeviceAddress + " => state = " + mConnectState);
                Logger.info(TAG, mDeviceAddress + " => gatt = " + mBluetoothGatt);
                if (mConnectState == AVAILABLE_STATE) {
                    Logger.info(TAG, mDeviceAddress + " => write power command");
                    // A fresh array is built inside the task, so each queued power command carries
                    // its own flag in byte 5.
                    final byte[] value = {0x41, 0x54, 0x43, 0x50, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                    value[3] = 0x50;
                    if (power) {
                        value[5] = 0x01;
                    } else {
                        value[5] = 0x00;
                    }
                    // The checksum goes in byte 6 and sums bytes 0 to 5, including the on/off
                    // flag, so turning power on raises it by exactly 1 compared with off.
                    value[6] = calculateChkSum(value, 6);
                    writeDataToCharacteristic(mCommandCharacteristic, value);
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = task;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);
    }

    public void setProximityCommand(final boolean proximity)
    {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    Logger.info(TAG, mDeviceAddress + " => setDeviceProximity = " + proximity);
                    byte[] value = {0x41, 0x54, 0x43, 0x50, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                    value[3] = 0x58;
                    if (proximity) {
                        value[5] = 0x01;
                    } else {
                        value[5] = 0x00;
                    }
                    value[6] = calculateChkSum(value, 6);
                    writeDataToCharacteristic(mCommandCharacteristic, value);

                    // Starts the two-second power check after every proximity write, whether
                    // proximity was turned on or off.
                    monitorPower();
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = task;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);
    }

    public void setSchedulePowerCommand(final int minute)
    {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    byte[] value = {0x41, 0x54, 0x43, 0x50, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                    value[3] = 0x41;
                    // The minute count is split big-endian into bytes 4 and 5. For example, 300
                    // becomes 0x01 and 0x2C. Bits above 16 are dropped, so values over 65535 wrap.
                    value[4] = (byte)((minute >> 8) &0xFF);
                    value[5] = (byte)(minute & 0xFF);
                    value[6] = calculateChkSum(value, 6);
                    writeDataToCharacteristic(mCommandCharacteristic, value);
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = task;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);
    }

    /**
     * Writes one schedule slot. The device echoes slots as "XTC"/'T' replies, and setTimeTable
     * stores those in mTimeTable.
     */
    public void setScheduleTableCommand(final int index, final int startMinutes, final int stopMinutes) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    Logger.info(TAG, mDeviceAddress + " => setDeviceScheduleTable");
                    byte[] value = {0x58, 0x54, 0x43, 0x08, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                    value[4] = 0x54;
                    // The slot index is cast to a byte. setTimeTable later reads it back as an
                    // index into the 16-entry table, so it should stay within 0 to 15.
                    value[5] = (byte) index;
                    // The start and stop minutes are each sent big-endian. For example, start 480
                    // and stop 1020 give 0x01 0xE0 and 0x03 0xFC, and the checksum over bytes 0 to
                    // 9 goes in byte 10.
                    value[6] = (byte) ((startMinutes >> 8) & 0xFF);
                    value[7] = (byte) (startMinutes & 0xFF);
                    value[8] = (byte) ((stopMinutes >> 8) & 0xFF);
                    value[9] = (byte) (stopMinutes & 0xFF);
                    value[10] = calculateChkSum(value, 10);
                    writeDataToCharacteristic(mCommandCharacteristic, value);
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = task;
        msg.arg1 = SLEEP_TIME;
        mBLEOperationHandler.sendMessage(msg);
    }

    //OAD Characteristic
    public void setOADIdentifyValue(byte[] values) {
        if (mConnectState == AVAILABLE_STATE) {
            mOadIdentifyCharacteristic.setValue(values);
            // Written without response and outside the handler queue, so it is neither delayed nor
            // retried.
            mOadIdentifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mBluetoothGatt.writeCharacteristic(mOadIdentifyCharacteristic);
        }
    }

    /**
     * Returns false when not available or when the GATT stack refuses the write. Callers sending
     * image blocks decide what to do with that result.
     */
    public boolean setOADCharBlock(byte[] values) {
        boolean result = false;
        if (mConnectState == AVAILABLE_STATE){
            mOadBlockCharacteristic.setValue(values);
            mOadBlockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            result = mBluetoothGatt.writeCharacteristic(mOadBlockCharacteristic);
        }

        return result;
    }

    /**
     * Enabling notifications takes two steps: a local enable with setCharacteristicNotification,
     * then a write of the client-config descriptor to the device. The result is true only when the
     * descriptor write was started.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        boolean result = false;
        if (mConnectState == AVAILABLE_STATE) {
            if (mBluetoothGatt == null) {
                return result;
            }
            if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
                Logger.warn(TAG, "setCharacteristicNotification failed");
            } else {
                // A characteristic without the client-config descriptor leaves the result false
                // even though the local enable succeeded.
                BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(PlugDefinedUUIDs.Service.CLIENT_CHARACTERISTIC_CONFIG));
                if (clientConfig != null) {
                    if (enable) {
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
     * Same two-step sequence as setCharacteristicNotification, fixed to the OAD identify
     * characteristic, whose notifications parserImageType reads.
     */
    public boolean setOADCharacteristicNotification(boolean enable) {
        boolean result = false;
        if (mConnectState == AVAILABLE_STATE) {
            if (mBluetoothGatt == null) {
                return result;
            }
            if (!mBluetoothGatt.setCharacteristicNotification(mOadIdentifyCharacteristic, enable)) {
                Logger.warn(TAG, "setCharacteristicNotification failed");
            } else {
                BluetoothGattDescriptor clientConfig = mOadIdentifyCharacteristic.getDescriptor(UUID.fromString(PlugDefinedUUIDs.Service.CLIENT_CHARACTERISTIC_CONFIG));
                if (clientConfig != null) {
                    if (enable) {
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

    /*
     * Get supported BLE Service
     * step 1: get command and notification characteristics
     * step 2: get firmware revision characteristic
     * step 3: get OAD identify and block characteristics
     * step 4: set current time, read firmware version, enable notification and query the device
     * */
    public void getSupportedServices() {
        if (mBluetoothGatt != null) {
            // Each service lookup is independent. A missing service leaves its characteristics as
            // they were, and a write or read on a null characteristic later returns false.
            BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(PlugDefinedUUIDs.Service.UUID_BPOINT_G_SERV));
            if (gattService != null) {
                mCommandCharacteristic = gattService.getCharacteristic(UUID.fromString(PlugDefinedUUIDs.Characteristic.UUID_BPOINT_CAP_CMD));
                // Kept when already set, so rediscovery does not replace the characteristic that
                // characteristicChanged compares by reference.
                if (mNotifyCharacteristic == null)
                    mNotifyCharacteristic = gattService.getCharacteristic(UUID.fromString(PlugDefinedUUIDs.Characteristic.UUID_BPOINT_SNDNOT));
            }

            gattService = mBluetoothGatt.getService(UUID.fromString(PlugDefinedUUIDs.Service.UUID_BPOINT_V_SERV));
            if (gattService != null)
                mVersionCharacteristic = gattService.getCharacteristic(UUID.fromString(PlugDefinedUUIDs.Characteristic.UUID_BPOINT_VER));

            gattService = mBluetoothGatt.getService(UUID.fromString(PlugDefinedUUIDs.Service.UUID_BPOINT_OAD_SERV));
            if (gattService != null) {
                mOadIdentifyCharacteristic = gattService.getCharacteristics().get(0);
                mOadBlockCharacteristic = gattService.getCharacteristics().get(1);
            }
        }

        // The queue order is: set the clock, read the version, enable notifications after a double
        // delay, then query state. The setup steps are queued even when mBluetoothGatt is null,
        // and each is skipped when it runs if the link is not available.
        setCurrentTimeCmd();
        getFwVer();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "setCharacteristicNotification state = " + mConnectState);
                Logger.debug(TAG, "setCharacteristicNotification N = " + mNotifyCharacteristic);
                // Checked when the task runs, because discovery may have found no notify
                // characteristic or the link may have dropped while the task waited.
                if(mConnectState == AVAILABLE_STATE && mNotifyCharacteristic != null) {
                    Logger.debug(TAG, "setCharacteristicNotification = " + mDeviceAddress);
                    setCharacteristicNotification(mNotifyCharacteristic, true);
                }
            }
        };

        Message msg = new Message();
        msg.what = 1;
        msg.obj = task;
        msg.arg1 = SLEEP_TIME * 2;
        mBLEOperationHandler.sendMessage(msg);
        setQueryCommand();
    }

    public void parserImageType(BluetoothGattCharacteristic c, int status) {
        byte value = c.getValue()[0];
        // Only the low bit of the first byte counts. An odd value gives image "B" and an even one
        // gives "A".
        int imageType = value & 0x01;
        mStrImgType = (imageType == 1) ? "B" : "A";
        Logger.info(TAG, "image type=" + mStrImgType);

        mServiceUiCallback.uiTargetImgInfo(mSelf);
    }

    private void parserFlashWrite(BluetoothGattCharacteristic c, int status) {
        mServiceUiCallback.uiFlashWrite(mSelf);
    }

    /**
     * Synchronized because pool threads from read, write and notify callbacks can parse at the
     * same time and all update the same state fields.
     */
    public synchronized void parserCmd(BluetoothGattCharacteristic c, int status) {

        byte[] values = c.getValue();
        if (values == null)
            return;

        // The raw bytes are decoded as text only to find marker substrings. Numeric fields are
        // still read from the byte array.
        String strResult = new String(values, Charset.forName("UTF8"));
        Logger.info(TAG, "parserCmd => " + strResult);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Markers are tested in this order and the first match wins, so a reply containing two
            // markers is handled only by the earlier branch.
            if (strResult.contains("ATCA")) {
                // The delay is read big-endian from bytes 4 and 5. For example, 0x01 and 0x2C give
                // 300 minutes.
                mDelayMinutes = (((values[4] & 0xFF) << 8) | (values[5] & 0xFF));
                mServiceUiCallback.uiAlarmWriteSuccess(mSelf);

            } else if (strResult.contains("ATCP")) {
                mPower = values[5];
                Logger.info(TAG, "power = " + mPower + "proximity = " + mProximity);
            } else if (strResult.contains("ATCX")) {
                mProximity = values[5];
                // Turning proximity on cancels any delay and queues a power-on command, so
                // proximity mode always starts with the plug on.
                if (mProximity == 1) mDelayMinutes = 0;

                if (mProximity == 1) setPowerCommand(true);
                mServiceUiCallback.uiProximityWriteSuccess(mSelf);

            } else if (strResult.contains("ATCQ")) {
                // query response needs no handling
            } else if (strResult.contains("XTC")) {
                // Byte 4 picks the sub-reply. 'D' only logs, and 'T' carries a schedule slot in
                // bytes 5 to 9.
                if (values[4] == 'D') {
                    Logger.info(TAG, "XTC-D");
                } else if (values[4] == 'T') {
                    Logger.info(TAG, "XTC-T");
                    setTimeTable(values[5], values[6], values[7], values[8], values[9]);
                }
            } else if (strResult.contains("ATR")) {
                // Status flags sit in byte 3: bit 7 is power, bit 6 is proximity and bit 4 is
                // manual interrupt. For example, 0xD0 gives power 1, proximity 1 and manual 1.
                mPower = (values[3] & 0x80) >> 7;
                mProximity = (values[3] & 0x40) >> 6;
                mManualInt = (values[3] & 0x10) >> 4;

                // Any notification clears a non-zero delay, and proximity on also forces it to 0,
                // so a stored delay lasts only until the next status notification.
                if (mProximity == 1 || mDelayMinutes != 0)  mDelayMinutes = 0;

                mServiceUiCallback.uiGotNotification(mSelf);
            } else if (strResult.contains("Firmware")) {
                Logger.info(TAG, "fw version=" + strResult);
                // Takes the characters at indexes 8 to 15, so the reply must be at least 16
                // characters long.
                mFwNum = strResult.substring(8, 16);

                if (strResult.contains(singleAlarm_1) || strResult.contains(singleAlarm_2))
                    mFwVer = "com.ormatek.ALARM_SINGLE";

                mServiceUiCallback.uiGotFWVersion(mSelf);
            } else if (strResult.contains(singleAlarm_3)) {
                Logger.info(TAG, "fw version=" + strResult);
                mFwNum = singleAlarm_3;
                mFwVer = "com.ormatek.ALARM_SINGLE";

                mServiceUiCallback.uiGotFWVersion(mSelf);
            } else if (strResult.contains("bPointFW")) {
                // Drops the first nine characters and the last one, then removes dots. For
                // example, a middle part of "1.02" becomes "102".
                mFwNum = strResult.substring(9, strResult.length() - 1);
                mFwVer = "com.ormatek.ALARM_MULTIPLE";
                mFwNum = mFwNum.replace(".", "");
                mServiceUiCallback.uiGotFWVersion(mSelf);

            } else {
                // Any successful reply that matches no marker is reported as a failed write.
                mServiceUiCallback.uiFailedWrite(mSelf);
            }
        } else {

            Logger.warn(TAG, "gatt fail");
            mServiceUiCallback.uiFailedWrite(mSelf);
        }
    }

    /**
     * Adds bytes 0 to len-1 in byte arithmetic, so the sum wraps modulo 256. For example, 0x01 +
     * 0x02 + 0xFF gives 0x02.
     */
    private byte calculateChkSum(byte[] values, int len) {
        byte checkSum = 0x00;
        for (int i = 0; i < len; i++) {
            checkSum += values[i];
        }

        return checkSum;
    }


    private void setTimeTable(byte index, byte startMinutesH, byte startMinutesL, byte stopMinutesH, byte stopMinutesL) {
        // A negative byte or an index of 16 or more throws, because the table holds only
        // mTimeCount entries.
        TimeSection value = mTimeTable.get(index);
        // The high and low bytes are masked before they are joined, so 0x01 and 0xE0 give 480
        // instead of a sign-extended value.
        value.startMinutes = ((startMinutesH & 0xFF) << 8 | (startMinutesL & 0xFF));
        value.stopMinutes = ((stopMinutesH & 0xFF) << 8 | (stopMinutesL & 0xFF));
    }

    @Override
    protected void connectionStateChange() {
        // The callback is reported on a pool thread, so UI receivers must move to their own thread
        // themselves.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (mConnectState == AVAILABLE_STATE) {
                    mServiceUiCallback.uiDeviceStateChange(mSelf);

                } else if (mConnectState == CONNECTED_STATE) {
                    mServiceUiCallback.uiDeviceStateChange(mSelf);

                }else if(mConnectState == DISCONNECTED_STATE) {
                    // Cached plug state is cleared on disconnect, so the getters report off and an
                    // empty version until the next connection reports again.
                    mProximity = 0;
                    mPower = 0;
                    mFwNum = "";

                    mServiceUiCallback.uiDeviceStateChange(mSelf);

                }else if (mConnectState == INIT_STATE) {
                    // Dropping the reference lets getSupportedServices look the notify
                    // characteristic up again on the next discovery.
                    mNotifyCharacteristic = null;
                    mServiceUiCallback.uiDeviceStateChange(mSelf);
                }else {
                    mNotifyCharacteristic = null;
                    mServiceUiCallback.uiDeviceStateChange(mSelf);
                }
            }
        });
    }

    @Override
    protected void serviceDiscovered() {
        getSupportedServices();
    }

    @Override
    protected void characteristicRead(final BluetoothGattCharacteristic characteristic, final int status) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                parserCmd(characteristic, status);
            }
        });
    }

    @Override
    protected void characteristicChanged(final BluetoothGattCharacteristic characteristic) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Matched by object identity against the cached references, so a characteristic
                // instance that differs from those found during discovery is ignored.
                if (mOadIdentifyCharacteristic != null && mOadIdentifyCharacteristic == characteristic) {
                    parserImageType(characteristic, BluetoothGatt.GATT_SUCCESS);
                } else if (mNotifyCharacteristic != null && mNotifyCharacteristic == characteristic) {
                    parserCmd(characteristic, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
    }

    @Override
    protected void characteristicWrite(final BluetoothGattCharacteristic characteristic, final int status) {

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Write acknowledgements other than OAD blocks go to parserCmd, which parses the
                // value the write left in the characteristic.
                if(mOadBlockCharacteristic != null && mOadBlockCharacteristic == characteristic) {
                    parserFlashWrite(characteristic, status);
                }else {
                    parserCmd(characteristic, status);
                }
            }
        });

    }

    @Override
    protected void readRemoteRssi(final int rssi, final int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // RSSI is greater than -95: get services, otherwise poll RSSI again later
            if (rssi > -95) {
                // Service setup runs only once the signal is above -95. Weaker readings are polled
                // again every 3 seconds while the link is available.
                getSupportedServices();
            } else {
                if (mBluetoothGatt != null && mConnectState == AVAILABLE_STATE) {
                    // Posted on the main looper, so this works from any callback thread without
                    // that thread needing its own Looper.
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothGatt.readRemoteRssi();
                        }
                    }, 3000);
                }
            }
        }
    }

    protected void sleepTimeout() {
        // Once the sleep timeout fires outside DISCONNECTED_STATE, proximity mode turns the power back on if
        // it is off.
        if (mConnectState != DISCONNECTED_STATE) {
            if (mProximity == 1) {
                if(mPower == 0)
                    setPowerCommand(true);
            }
        }
    }

    protected void connectTimeout() {
        // A connect timeout is reported only if the link is still down. A connection that came up
        // in time produces no report.
        if (mConnectState == DISCONNECTED_STATE) {
            mServiceUiCallback.uiConnectTimeout(mSelf);
        }
    }

    @Override
    protected void destroy() {
        // After shutdown, GATT events arriving later are dropped without being run, because the
        // discard policy does nothing on a shut-down pool.
        mThreadPool.shutdown();
    }

    /**
     * True once discovery has found the notify characteristic. Status notifications depend on it.
     */
    protected boolean getNotificationCharacteristic() { return mNotifyCharacteristic != null; }

    /**
     * Runs on the handler thread inside a queued task. It writes, schedules a retry on failure,
     * and then blocks SLEEP_TIME so that the next queued command is spaced out.
     */
    private boolean writeDataToCharacteristic(BluetoothGattCharacteristic ch, byte[] dataToWrite) {
        boolean result = false;
        if (mConnectState == AVAILABLE_STATE) {

            if (mBluetoothGatt == null || ch == null) {
                return false;
            }

            ch.setValue(dataToWrite);

            result = mBluetoothGatt.writeCharacteristic(ch);
            Logger.error(TAG, "write res = " + result);

            // Retry trace: the first failure sets the count to 1 and resends, the second sets it
            // to 2 and resends, and a third consecutive failure disconnects.
            if(!result) {
                if(mRetryCount >= 2) {
                    disconnect();
                }else {
                    mRetryCount++;
                    reSendCmd(dataToWrite);
                }
            }else {
                mRetryCount = 0;
            }

            waitDelay(SLEEP_TIME);
        }
        return result;
    }

    /**
     * Same retry rules as writeDataToCharacteristic, except that the pause comes before the result
     * is checked and a retry re-reads the version characteristic whatever ch was.
     */
    private boolean readDataToCharacteristic(BluetoothGattCharacteristic ch) {
        boolean result = false;
        if (mConnectState == AVAILABLE_STATE) {
            if (mBluetoothGatt == null || ch == null) {
                return false;
            }
            result = mBluetoothGatt.readCharacteristic(ch);
            Logger.error(TAG, "read res = " + result);
            waitDelay(SLEEP_TIME);

            if(!result) {
                if(mRetryCount >= 2) {
                    disconnect();
                }else {
                    mRetryCount++;
                    reSendCmd();
                }
            }else {
                mRetryCount = 0;
            }
        }
        return result;
    }

    /**
     * One schedule slot: start and stop minutes as 16-bit values taken from the device's 'T'
     * replies.
     */
    private class TimeSection {
        int startMinutes;
        int stopMinutes;
    }
}
