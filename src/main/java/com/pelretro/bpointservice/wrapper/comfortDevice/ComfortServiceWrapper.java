/*
 * Drives one BLE air-comfort sensor tag: it finds the tag's GATT characteristics, sends 20-byte
 * ASCII-headed command packets, and decodes the replies and notifications into sensor, status and
 * version fields that the UI reads through getters. Each outgoing command is wrapped in a Runnable
 * and posted as a Message to the inherited mBLEOperationHandler, and it checks AVAILABLE_STATE
 * again when it runs. GATT callbacks are handed to a small thread pool, which routes them to
 * parserCmd, parserImageType or parserFlashWrite and then to the UI callback. Three daily timers
 * replay stored IR commands at set times while proximity is enabled.
 */
package com.pelretro.bpointservice.wrapper.comfortDevice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Message;
import android.text.format.Time;

import com.pelretro.bpointservice.deviceInfo.ComfortDevice;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.logger.Logger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ComfortServiceWrapper extends BleServiceWrapper {

	final String TAG = getClass().getSimpleName();
	/**
	 * Holds the same object as this, so the anonymous Runnables and callbacks can pass the wrapper
	 * to the UI without writing ComfortServiceWrapper.this.
	 */
	private ComfortServiceWrapper mSelf;
	/**
	 * Delay in milliseconds put in arg1 of every queued command Message, and slept after each read
	 * or write in readDataToCharacteristic and writeDataToCharacteristic.
	 */
	private final int SLEEP_TIME = 500;
	private BluetoothGattCharacteristic mCommandCharacteristic = null;
	private BluetoothGattCharacteristic mNotifyCharacteristic = null;
	private BluetoothGattCharacteristic mVersionCharacteristic = null;
	private BluetoothGattCharacteristic mOadBlockCharacteristic = null;
	private BluetoothGattCharacteristic mOadIdentifyCharacteristic = null;
	/**
	 * Runs GATT callbacks and state changes off the caller's thread; created in the constructor
	 * and shut down in destroy.
	 */
	private ThreadPoolExecutor mThreadPool;

	private String mFwVer = "";
	private String mFwNum = "";
	private String mD21Ver = "";
	private String miNetVer = "";
	private String m996BVer = "";
	private String m996AVer = "";
	private String mUpdateMode = "";
	/**
	 * The sensor fields start at -1 (temperature at -127) until the first ATRM packet, and
	 * clearAllData puts them back to these values.
	 */
	private int mRH = -1;
	private int mTemperature = -127;
	private int mCO2 = -1;
	private int mEVOC = -1;

	private int mBuzzer = -1;
	private int mProximity = -1;
	private int mBatteryStatus = -1;
	private int mCCS811Status = -1;
	private int mDelayMinutes = 0;
	/**
	 * Sent as byte 10 of the ATCD time packet; only the initializer and clearAllData assign it,
	 * both to 1.
	 */
	private int mDailyOnOff = 1;
	private boolean mDelayWorking = false;
	private boolean bDownloading = false;
	private String mStrImgType = "";
	/**
	 * Counts consecutive failed GATT reads or writes; shared by readDataToCharacteristic and
	 * writeDataToCharacteristic and reset to 0 on success.
	 */
	private int mRetryCount = 0;

	private Timer mScheduleTimer0, mScheduleTimer1, mScheduleTimer2;
	/**
	 * Three schedule slots, indexed 0 to 2, created in initialize; setIRBSchedule fills them from
	 * 1-based indexes.
	 */
	private ArrayList<TimeSection> mScheduleTable;

	public String getImgType() {
		return mStrImgType;
	}

	public void setIsDownloading(boolean isDownloading) {
		bDownloading = isDownloading;
	}

	public String getUpdateMode() {
		return mUpdateMode;
	}

	public void setUpdateMode(String update) {
		mUpdateMode = update;
	}

	public BluetoothGattCharacteristic getOadIdentify() {
		return mOadIdentifyCharacteristic;
	}

	public BluetoothGattCharacteristic getOadChar() {
		return mOadBlockCharacteristic;
	}

	public BluetoothGatt getGattInstance() {
		return mBluetoothGatt;
	}

	public String getFwVersion() {
		return mFwVer;
	}

	public String getFwVersionNum() {
		return mFwNum;
	}

	public BluetoothDevice getDevice() {
		return mBluetoothDevice;
	}

	public boolean isProximityOn() {
		return mProximity == 1;
	}

	public int getRH() {
		return mRH;
	}

	public int getTemperature() {
		return mTemperature;
	}

	public int getCO2() {
		return mCO2;
	}

	public int getVOC() {
		return mEVOC;
	}

	public int getBatteryStatus() {
		return mBatteryStatus;
	}

	public int getCCS811Status() {
		return mCCS811Status;
	}

	public String getD21Ver() {
		return mD21Ver;
	}

	public String getiNetVer() {
		return miNetVer;
	}

	public String get996BVer() {
		return m996BVer;
	}

	public String get996AVer() {
		return m996AVer;
	}

	public ComfortServiceWrapper(Service parent) {
		Logger.info(TAG, "constructure");
		mParent = parent;
		mSelf = this;
		// mIsAutoConnect is a base-class flag and is set to true for every tag of this type.
		mIsAutoConnect = true;
		// Two core threads, up to four, idle threads end after 3 seconds; when all four are busy
		// and the 3-slot queue is full, DiscardOldestPolicy drops the oldest queued callback so
		// the newest one is kept.
		mThreadPool = new ThreadPoolExecutor(2, 4, 3,
				TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(3),
				new ThreadPoolExecutor.DiscardOldestPolicy());
	}

	@Override
	public boolean initialize(BluetoothAdapter bluetoothAdapter, String address) {
		Logger.debug(TAG, "BleServiceWrapper: intialize, " + bluetoothAdapter);
		// The base class sets up first; the schedule table is then rebuilt, so initialize must run
		// before setIRBSchedule or any timer is armed.
		super.initialize(bluetoothAdapter, address);
		mScheduleTable = new ArrayList<TimeSection>(3);
		// Each new slot has hour 0, minute 0 and a null IR command until setIRBSchedule fills it.
		mScheduleTable.add(new TimeSection());
		mScheduleTable.add(new TimeSection());
		mScheduleTable.add(new TimeSection());
		return true;
	}

	/**
	 * Starts as null, so setCallback must run before any GATT event or queued command reaches a UI
	 * notification.
	 */
	private ComfortServiceWrapperUiCallbacks mServiceUiCallback = null;
	/**
	 * {@link ComfortServiceWrapper#NULL_CALLBACK} object is used
	 * to handle the situation when no
	 * {@link ComfortServiceWrapperUiCallbacks} are registered to this wrapper
	 */
	private static final ComfortServiceWrapperUiCallbacks NULL_CALLBACK = new ComfortServiceWrapperUiCallbacks.Null();

	/**
	 * This method sets the active {@link ComfortServiceWrapperUiCallbacks} so
	 * this wrapper can notify the UI. A null callback is replaced by
	 * {@link ComfortServiceWrapper#NULL_CALLBACK}.
	 * 
	 * @param callback
	 *            the currently active {@link ComfortServiceWrapperUiCallbacks}
	 */
	@Override
	public void setCallback(Object callback) {
		mServiceUiCallback = (ComfortServiceWrapperUiCallbacks) callback;
		if (null == mServiceUiCallback) {
			mServiceUiCallback = NULL_CALLBACK;
		}
	}

	/**
	 * This method sets current time to tag device.
	 */
	public void setCurrentTimeCmd() {
		// The time is read from the clock when the Runnable runs, not when it is queued, so the
		// packet carries the send time.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.error(TAG, "ATCD command");
					Time t = new Time();
					byte[] temp = getPackageArray("ATCD");
					t.setToNow();
					// The year goes out as its offset from 2000 so it fits in one byte;
					// android.text.format.Time counts months from 0, so one is added.
					temp[4] = (byte) (t.year - 2000);
					temp[5] = (byte) (t.month + 1);
					temp[6] = (byte) (t.monthDay);
					temp[7] = (byte) (t.hour);
					temp[8] = (byte) (t.minute);
					// Time can report a second of 60; it is clamped to 59 before it is sent.
					temp[9] = (byte) (t.second >= 60 ? 59 : t.second);
					temp[10] = (byte) mDailyOnOff;
					// Byte 19 holds the byte-wrapped sum of bytes 0 to 18, the same check that
					// parserCmd applies to ATRM replies.
					temp[19] = calculateChkSum(temp, 19);

					writeDataToCharacteristic(mCommandCharacteristic,
							temp);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessage(nodeMsg);
	}

	/**
	 * This method writes a failed command to tag device again.
	 * 
	 * @param s
	 *            the command bytes to resend
	 */
	private void reSendCmd(final byte[] s) {
		// Queues the exact bytes again at the front of the handler queue, so the resend goes out
		// before commands already waiting.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					writeDataToCharacteristic(mCommandCharacteristic, s);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessageAtFrontOfQueue(nodeMsg);
	}

	private void reSendCmd() {
		// Repeats the firmware-version read at the front of the queue; readDataToCharacteristic
		// calls it after a failed read.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					readDataToCharacteristic(mVersionCharacteristic);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessageAtFrontOfQueue(nodeMsg);
	}

	/**
	 * This method gets FW Version.
	 */
	private void getFwVer() {
		// Queues a read of the version characteristic; the reply comes back through
		// characteristicRead and is decoded by the bPC_CAP_FW branch of parserCmd.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					readDataToCharacteristic(mVersionCharacteristic);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessage(nodeMsg);
	}

	public void setQMeasureCmd() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.error(TAG, "ATCQ M command");
					byte[] temp = getPackageArray("ATCQ");
					// Byte 4 selects the query type: 'M' here asks for a measurement, which the
					// tag answers with an ATRM packet.
					temp[4] = 'M';
					temp[19] = calculateChkSum(temp, 19);

					writeDataToCharacteristic(mCommandCharacteristic,
							temp);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessage(nodeMsg);
	}

	public void setQStatusCmd() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.error(TAG, "ATCQ S command");
					byte[] temp = getPackageArray("ATCQ");
					// 'S' asks for the status flags that come back in ATRS.
					temp[4] = 'S';
					temp[19] = calculateChkSum(temp, 19);

					writeDataToCharacteristic(mCommandCharacteristic,
							temp);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessage(nodeMsg);
	}

	public void setQDeviceStatusCmd() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.error(TAG, "ATCQ S command");
					byte[] temp = getPackageArray("ATCQ");
					// 'D' is sent here; parserCmd has no ATR case for 'D', so a reply of that type
					// updates nothing.
					temp[4] = 'D';
					temp[19] = calculateChkSum(temp, 19);

					writeDataToCharacteristic(mCommandCharacteristic,
							temp);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessage(nodeMsg);
	}

	public void setQDeviceVersionCmd() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.error(TAG, "ATCQ S command");
					byte[] temp = getPackageArray("ATCQ");
					// 'V' asks for the device versions that come back in ATRV.
					temp[4] = 'V';
					temp[19] = calculateChkSum(temp, 19);

					writeDataToCharacteristic(mCommandCharacteristic,
							temp);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessage(nodeMsg);
	}

	/**
	 * This method sends system control parameters.
	 * 
	 * @param controlParameter
	 *            : entries 1 and 2 are sent as 16-bit values
	 */
	public void setSystemControlParameterCmd(final int[] controlParameter) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.error(TAG, "ATCSP command");
					byte[] temp = getPackageArray("ATCSP");
					// Entry 0 of the array is not used; entries 1 and 2 are written big-endian
					// after the fixed byte 0x30, so the array needs at least three entries. For
					// example, 1000 becomes 0x03 then 0xE8.
					int tempValue = controlParameter[1];
					temp[5] = 0x30;
					temp[6] = (byte) ((tempValue >> 8) & 0xFF);
					temp[7] = (byte) (tempValue & 0xFF);
					tempValue = controlParameter[2];
					temp[8] = (byte) ((tempValue >> 8) & 0xFF);
					temp[9] = (byte) (tempValue & 0xFF);

					temp[19] = calculateChkSum(temp, 19);
					writeDataToCharacteristic(mCommandCharacteristic,
							temp);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessage(nodeMsg);
	}

	/**
	 * This method sets proximity switch.
	 * 
	 * @param s
	 *            : enabled
	 */
	public void setProximityCmd(final boolean s, final String strCmd) {
		// The command is built and sent later on the handler, but createScheduleTimer at the end
		// of this method runs right away on the caller's thread.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.error(TAG, "ATCX command");
					byte[] temp = getPackageArray("ATCX");
					if (s) {
						temp[5] = (byte) 0x01;
						// The IR command fills bytes 6 onward; at most 13 characters fit before
						// byte 19, which the checksum overwrites.
						for (int i = 0; i < strCmd.length(); i++) {
							temp[6 + i] = (byte) strCmd.charAt(i);
						}
					} else {
						temp[5] = (byte) 0x00;
					}
					temp[19] = calculateChkSum(temp, 19);
					// Proximity is recorded as soon as the packet is built, before the tag
					// confirms; the ATCX echo and ATRS status can change it later.
					mProximity = temp[5];
					writeDataToCharacteristic(mCommandCharacteristic,
							temp);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessage(nodeMsg);
		createScheduleTimer(s);
	}

	/**
	 * scheduleIndex is 1-based (1 to 3) and selects the local slot, while scheduleSection.mIndex
	 * is what goes on the wire; mStartTime must start with four digits in HHMM form.
	 */
	public void setIRBSchedule(int scheduleIndex,
			final ComfortDevice.ScheduleSection scheduleSection) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.error(TAG, "ATCT command");
					byte[] temp = getPackageArray("ATCT");
					temp[4] = (byte) 0x01;
					temp[5] = (byte) scheduleSection.mIndex;
					temp[6] = (byte) Integer.parseInt(scheduleSection.mStartTime.substring(0, 2));
					temp[7] = (byte) Integer.parseInt(scheduleSection.mStartTime.substring(2, 4));
					String strIRCmd = scheduleSection.getIRCommand();
					for (int i = 0; i < strIRCmd.length(); i++) {
						// The IR command starts at byte 8, so at most 11 characters fit before the
						// checksum byte.
						temp[8 + i] = (byte) strIRCmd.charAt(i);
					}
					temp[19] = calculateChkSum(temp, 19);
					writeDataToCharacteristic(mCommandCharacteristic,
							temp);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessage(nodeMsg);
		// The local slot is updated on the caller's thread at once, not when the tag confirms the
		// write.
		mScheduleTable.get(scheduleIndex-1).mHour = Integer.parseInt(scheduleSection.mStartTime.substring(0, 2));
		mScheduleTable.get(scheduleIndex-1).mMins = Integer.parseInt(scheduleSection.mStartTime.substring(2, 4));
		mScheduleTable.get(scheduleIndex-1).IRCmd = scheduleSection.getIRCommand();
		// Timers are rebuilt only after slot 3 is set, so slots 1 and 2 take effect once the third
		// is written or proximity is switched on.
		if (scheduleIndex == 3) {
			createScheduleTimer(mProximity == 1);
		}
	}

	public void setIRBCmd(final String strCmd) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.error(TAG, "ATCIC command");
					byte[] temp = getPackageArray("ATCIC");
					// The IR command fills bytes 5 onward, so at most 14 characters fit before the
					// checksum byte.
					for (int i = 0; i < strCmd.length(); i++) {
						temp[5 + i] = (byte) strCmd.charAt(i);
					}
					temp[19] = calculateChkSum(temp, 19);
					writeDataToCharacteristic(mCommandCharacteristic,
							temp);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessage(nodeMsg);
	}

	/**
	 * This method set buzzer switch.
	 * 
	 * @param s
	 *            : enabled
	 */
	public void setBuzzerCmd(final boolean s) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.error(TAG, "ATCB command");
					byte[] temp = getPackageArray("ATCB");
					if (s) {
						temp[5] = (byte) 0x01;
					} else {
						temp[5] = (byte) 0x00;
					}
					temp[19] = calculateChkSum(temp, 19);
					writeDataToCharacteristic(mCommandCharacteristic,
							temp);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessage(nodeMsg);
	}

	public void setOTAMode() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.error(TAG, "ATCO command");
					byte[] temp = getPackageArray("ATCO");
					temp[4] = 'C';
					temp[5] = 1;
					temp[19] = calculateChkSum(temp, 19);
					// The local update mode becomes "C" when the packet is sent; an ATRU reply
					// from the tag can overwrite it.
					mUpdateMode = String.format("%s", 'C');
					writeDataToCharacteristic(mCommandCharacteristic,
							temp);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessage(nodeMsg);
	}

	public void setOADIdentifyValue(byte[] value) {
		// Unlike the command methods, the OAD writes are not queued: they go straight to the GATT
		// as write-without-response while the link is available.
		if (mConnectState == AVAILABLE_STATE) {
			mOadIdentifyCharacteristic.setValue(value);
			mOadIdentifyCharacteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			mBluetoothGatt.writeCharacteristic(mOadIdentifyCharacteristic);
		}
	}

	public boolean setOADCharBlock(byte[] value) {
		boolean success = false;
		if (mConnectState == AVAILABLE_STATE) {
			mOadBlockCharacteristic.setValue(value);
			mOadBlockCharacteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			// Returns the result of writeCharacteristic, and false when the link is not
			// AVAILABLE_STATE, so the caller can pace or stop the image transfer.
			success = mBluetoothGatt
					.writeCharacteristic(mOadBlockCharacteristic);
		}
		return success;
	}

	/**
	 * This method sets characteristic notification on or off.
	 * 
	 * @param characteristic
	 *            {@link BluetoothGattCharacteristic} on which action is needed
	 * @param enabled
	 *            indicates set/reset
	 * @return boolean indicates API invocation status
	 */
	public boolean setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mConnectState != AVAILABLE_STATE || mBluetoothGatt == null)
			return false;

		boolean success = false;
		// Notifications are first enabled locally, then the tag is told through the client
		// configuration descriptor; if that descriptor is missing, the method returns false even
		// though the local switch succeeded.
		if (mBluetoothGatt.setCharacteristicNotification(characteristic,
				enabled)) {
			BluetoothGattDescriptor clientConfig = characteristic
					.getDescriptor(UUID
							.fromString(ComfortDefinedUUIDs.Service.CLIENT_CHARACTERISTIC_CONFIG));
			if (clientConfig != null) {
				if (enabled) {
					Logger.info(TAG, "enable notification");
					clientConfig
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				} else {
					Logger.info(TAG, "disable notification");
					clientConfig
							.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				}
				success = mBluetoothGatt.writeDescriptor(clientConfig);
			}
		} else {
			Logger.warn(TAG, "setCharacteristicNotification failed");
		}
		return success;
	}

	public boolean setOADCharacteristicNotification(boolean enabled) {
		if (mConnectState != AVAILABLE_STATE)
			return false;

		boolean success = false;
		// Same steps as setCharacteristicNotification but fixed to the OAD identify
		// characteristic; there is no null check on mBluetoothGatt here.
		if (mBluetoothGatt.setCharacteristicNotification(
				mOadIdentifyCharacteristic, enabled)) {
			BluetoothGattDescriptor clientConfig = mOadIdentifyCharacteristic
					.getDescriptor(UUID
							.fromString(ComfortDefinedUUIDs.Service.CLIENT_CHARACTERISTIC_CONFIG));
			if (clientConfig != null) {
				if (enabled) {
					Logger.info(TAG, "enable notification");
					clientConfig
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				} else {
					Logger.info(TAG, "disable notification");
					clientConfig
							.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				}
				success = mBluetoothGatt.writeDescriptor(clientConfig);
			}
		} else {
			Logger.warn(TAG, "setCharacteristicNotification failed");
		}
		return success;
	}

	public void getSupportedServices() {
		if (mBluetoothGatt != null) {
			BluetoothGattService mBluetoothGattService = mBluetoothGatt
					.getService(UUID
							.fromString(ComfortDefinedUUIDs.Service.UUID_BPOINT_G_SERV));
			if (mBluetoothGattService != null) {
				// The command characteristic is looked up again on every call, but an existing
				// notify characteristic is kept; connectionStateChange clears it in INIT_STATE and
				// the fallback state.
				mCommandCharacteristic = mBluetoothGattService
						.getCharacteristic(ComfortDefinedUUIDs.Characteristic.UUID_BPOINT_CAP_CMD);
				if (mNotifyCharacteristic == null)
					mNotifyCharacteristic = mBluetoothGattService
							.getCharacteristic(ComfortDefinedUUIDs.Characteristic.UUID_BPOINT_SNDNOT);
			}

			mBluetoothGattService = mBluetoothGatt.getService(UUID
					.fromString(ComfortDefinedUUIDs.Service.UUID_BPOINT_V_SERV));
			if (mBluetoothGattService != null) {
				mVersionCharacteristic = mBluetoothGattService
						.getCharacteristic(ComfortDefinedUUIDs.Characteristic.UUID_BPOINT_VER);
			}

			mBluetoothGattService = mBluetoothGatt
					.getService(UUID.fromString(ComfortDefinedUUIDs.Service.UUID_BPOINT_OAD_SERV));
			if (mBluetoothGattService != null) {
				// The OAD characteristics are taken by position: the first is the identify
				// characteristic and the second is the block characteristic.
				mOadIdentifyCharacteristic = mBluetoothGattService
						.getCharacteristics().get(0);
				mOadBlockCharacteristic = mBluetoothGattService
						.getCharacteristics().get(1);
			}
		}
		// After discovery the handler gets, in order: set time, read firmware version, enable
		// notifications, ask for versions, ask for a measurement; replies to the last two come as
		// notifications.
		setCurrentTimeCmd();
		getFwVer();

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "setCharacteristicNotification");
				if (mConnectState == AVAILABLE_STATE
						&& mNotifyCharacteristic != null) {
					Logger.debug(TAG, "setCharacteristicNotification = "
							+ mDeviceAddress);
					setCharacteristicNotification(
							mNotifyCharacteristic, true);
				}
			}
		};
		Message nodeMsg = new Message();
		nodeMsg.what = 1;
		nodeMsg.obj = runnable;
		nodeMsg.arg1 = SLEEP_TIME;
		mBLEOperationHandler.sendMessage(nodeMsg);

		setQDeviceVersionCmd();
		setQMeasureCmd();
		// The UI is told at once, before any of the queued steps above have run.
		mServiceUiCallback.uiDeviceStateChange(mSelf);
	}

	public void parserImageType(BluetoothGattCharacteristic characteristic,
			int status) {
		byte[] temp = characteristic.getValue();
		if (temp == null || temp.length < 2) {
			Logger.warn(TAG, "image type length error");
			return;
		}
		int versionByte = temp[0];
		Logger.debug(TAG, "image 2 type=" + temp[0] + ", " + temp[1]);

		// The image type is decided from bit 0 of the first byte the first time only. It is
		// cleared again only on DISCONNECTED_STATE.
		if (mStrImgType.equals("")) {
			// Bit 0 of the first byte picks the image: 1 gives "B", 0 gives "A". For example 0x03
			// gives "B" and 0x02 gives "A".
			mStrImgType = ((versionByte & 1) == 1) ? "B" : "A";
			Logger.debug(TAG, "image 1 type=" + mStrImgType);
			mServiceUiCallback.uiTargetImgInfo(mSelf);
		}
	}

	private void parserFlashWrite(BluetoothGattCharacteristic characteristic,
			int status) {
		// Any write callback on the OAD block characteristic is reported to the UI as a failed
		// write, whatever the status.
		mServiceUiCallback.uiFailedWrite(mSelf);
	}
	
	/**
	 * Synchronized because the thread pool may run several callbacks at once; getPackageArray
	 * locks on the same object.
	 */
	public synchronized void parserCmd(BluetoothGattCharacteristic characteristic,
			int status) {
		byte[] temp = characteristic.getValue();
		if (temp == null) {
			temp = new byte[0];
		}
		boolean sendCB = false;
		// Packets are matched by substring, so order matters: an ATCIC echo also contains "ATCI"
		// and is handled by that branch.
		String cmdType = new String(temp, Charset.forName("UTF8"));
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (cmdType.contains("ATCA")) {
				if (temp.length > 5) {
					mDelayWorking = false;
					// Bytes 4 and 5 form the delay as high and low byte without masking, so a byte
					// of 0x80 or above is sign-extended.
					mDelayMinutes = ((temp[4] << 8) | temp[5]);
					mServiceUiCallback.uiAlarmWriteSuccess(mSelf);
				}
			} else if (cmdType.contains("ATCX")) {
				if (temp.length > 5) {
					mProximity = temp[5];
					mServiceUiCallback.uiProximityWriteSuccess(mSelf);
				}
			} else if (cmdType.contains("ATCB")) {
				if (temp.length > 5) {
					mBuzzer = temp[5];
					Logger.info(TAG, "ATCB =" + mBuzzer);
					mServiceUiCallback.uiProximityWriteSuccess(mSelf);
				}
			} else if (cmdType.contains("ATCI")) {
				if (temp.length > 5) {
					long lCurTimeMills;
					switch (temp[4]) {
					case 'C':
						lCurTimeMills = System.currentTimeMillis();
						break;
					default:
						break;
					}
					mBuzzer = temp[5];
					mServiceUiCallback.uiProximityWriteSuccess(mSelf);
				}
			} else if (cmdType.contains("ATCQ")) {
				// Packets shorter than five bytes fall through to the default case instead of
				// reading past the end.
				switch (temp.length > 4 ? temp[4] : 0) {
				case 'M':
					Logger.debug(TAG, "ATCQ+M");
					break;
				case 'S':
					Logger.debug(TAG, "ATCQ+S");
					break;
				default:
					Logger.debug(TAG, "ATCQ+?");
					break;
				}
			} else if (cmdType.contains("XTC")) {
				switch (temp.length > 4 ? temp[4] : 0) {
				case 'D':
					break;
				case 'T':
					break;
				default:
					break;
				}
			} else if (cmdType.contains("ATR")) {
				switch (temp.length > 3 ? temp[3] : 0) {
				case 'C': {
					Logger.info(TAG, mDeviceAddress + " ATRC");
					if (temp.length > 4) {
						String str = String.format("%c", temp[4]);
						Logger.error(TAG, "ATRC" + str);
					}
					sendCB = false;
					break;
				}
				case 'M': // return measurement from tag
					Logger.info(TAG, mDeviceAddress + " ATRM");
					if (temp.length < 20) {
						Logger.warn(TAG, "ATR length error");
						break;
					}
					byte chkSum = temp[19];
					byte chkSumOverall = calculateChkSum(temp, 19);
					if (chkSum != chkSumOverall) {
						Logger.warn(TAG, "ATR checksum error");
						break;
					}
					
					// Each reading is a big-endian 16-bit pair; masking with 0xff00 and 0xff stops
					// Java's signed bytes from sign-extending. For example, bytes 0x01 and 0x2C
					// give 300.
					mRH = ((temp[4] << 8) & 0xff00) | ((temp[5]) & 0xff);
					mTemperature = ((temp[6] << 8) & 0xff00)
							| ((temp[7]) & 0xff);
					mCO2 = ((temp[8] << 8) & 0xff00) | ((temp[9]) & 0xff);
					mEVOC = ((temp[10] << 8) & 0xff00) | ((temp[11]) & 0xff);
					sendCB = true;
					Logger.info(TAG, "FW version =" + mFwNum);
					Logger.info(TAG, "temp =" + mTemperature + " RH =" + mRH
							+ " co2 =" + mCO2 + " voc =" + mEVOC);
					break;
				case 'S': // return status from tag
					Logger.info(TAG, mDeviceAddress + " ATRS");
					if (temp.length < 7) {
						Logger.warn(TAG, "ATR length error");
						break;
					}
					// Bit 7 of byte 4 is the buzzer and bit 6 is proximity; for example 0xC0 sets
					// both to 1. The UI is notified only when a value changes.
					if (mBuzzer != ((temp[4] & 0x80) >> 7)) {
						mBuzzer = ((temp[4] & 0x80) >> 7);
						sendCB = true;
					}

					if (mProximity != ((temp[4] & 0x40) >> 6)) {
						mProximity = ((temp[4] & 0x40) >> 6);
						sendCB = true;
					}

					if (mBatteryStatus != (temp[5])) {
						mBatteryStatus = temp[5];
						sendCB = true;
					}

					// Only bit 0 of byte 6 is kept as the CCS811 status.
					if (mCCS811Status != (temp[6] & 0x1)) {
						mCCS811Status = (temp[6] & 0x1);
						sendCB = true;
					}
					Logger.info(TAG, "Buzzer =" + mBuzzer);
					Logger.info(TAG, "Proximity =" + mProximity);
					Logger.info(TAG, "Battery Status =" + mBatteryStatus);
					Logger.info(TAG, "CCS811 Status =" + mCCS811Status);
					break;
				case 'U': // return update mode from tag
					Logger.info(TAG, mDeviceAddress + " ATRU");
					if (temp.length < 6) {
						Logger.warn(TAG, "ATR length error");
						break;
					}
					mUpdateMode = String.format("%c", temp[5]);
					Logger.info(TAG, "device version =" + mD21Ver + miNetVer
							+ m996BVer + m996AVer);
					break;
				case 'V': // return device versions from tag
					if (temp.length < 16 || cmdType.length() < 12) {
						Logger.warn(TAG, "ATR length error");
						break;
					}
					// Characters 4 to 9 of the decoded text are the D21 version and characters 10
					// and 11 the iNet version; the 996 versions come from raw bytes 12 to 15.
					if (!mD21Ver.equals(cmdType.substring(4, 10))) {
						mD21Ver = cmdType.substring(4, 10);
						sendCB = true;
					}

					if (!miNetVer.equals(cmdType.substring(10, 12))) {
						miNetVer = cmdType.substring(10, 12);
						sendCB = true;
					}

					// Formatted as the first byte then the second padded to two digits: bytes 1
					// and 5 give "105".
					if (!m996BVer.equals(String.format("%d%02d", temp[12],
							temp[13]))) {
						m996BVer = String.format("%d%02d", temp[12], temp[13]);
						sendCB = true;
					}

					// Formatted as the high nibble, the low nibble, then byte 15: 0x21 and 3 give
					// "213".
					if (!m996AVer.equals(String.format("%d%d%d", temp[14] >> 4,
							temp[14] & 0x0f, temp[15]))) {
						m996AVer = String.format("%d%d%d", temp[14] >> 4,
								temp[14] & 0x0f, temp[15]);
						sendCB = true;
					}
					Logger.info(TAG, "device version =" + mD21Ver + miNetVer
							+ m996BVer + m996AVer);
					break;
				default:
					break;
				}

				// After any ATR packet this leaves mDelayMinutes at zero.
				if (mProximity == 1 || mDelayMinutes != 0) {
					mDelayMinutes = 0;
				}
				if (sendCB) {
					// The fourth byte, the letter after "ATR", tells the UI which kind of packet
					// changed its data.
					mServiceUiCallback.uiGotNotification(mSelf,
							(char) temp[3]);
				}
			} else if (cmdType.contains("bPC_CAP_FW")) {
				Logger.info(TAG, "fw version=" + cmdType);
				// The version text starts at index 11 and loses its last character, then its dots:
				// "bPC_CAP_FW:1.2.3;" gives "123".
				if (cmdType.length() > 11) {
					mFwNum = cmdType.substring(11, cmdType.length() - 1);
					mFwNum = mFwNum.replace(".", "");
					mServiceUiCallback.uiGotFWVersion(mSelf);
				}
			} else if (cmdType.contains("ATCD") || cmdType.contains("ATCSP")) {
			} else {
				// Any other echo, and any non-success status below, counts as a failed write and
				// clears the delay flag.
				if (mDelayWorking) {
					mDelayWorking = false;
				}
				mServiceUiCallback.uiFailedWrite(mSelf);
			}
		} else {
			Logger.warn(TAG, "gatt fail");
			if (mDelayWorking) {
				mDelayWorking = false;

			}
			mServiceUiCallback.uiFailedWrite(mSelf);
		}
	}

	private byte[] getPackageArray(String strCmdHead) {
		synchronized (this) {
			int headLen = strCmdHead.length();
			// Every packet is 20 bytes: the ASCII header from byte 0, zeros up to byte 18, and
			// byte 19 for the checksum.
			byte[] temp = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0 };
			for (int i = 0; i < headLen; i++) {
				temp[i] = (byte) strCmdHead.charAt(i);
			}

			return temp;
		}
	}

	/**
	 * The sum is kept in a byte, so it wraps modulo 256. "ATCQ" plus 'M' adds up to 374, which is
	 * stored as 118 (0x76).
	 */
	private byte calculateChkSum(byte[] s, int len) {
		byte sum = 0;
		for (int i = 0; i < len; i++) {
			sum += s[i];
		}
		return sum;
	}

	private class TimeSection {
		int mHour;
		int mMins;
		String IRCmd;
	}

	/**
	 * Fires once for one slot and sends that slot's stored IR command through setIRBCmd, so it is
	 * queued like any other command.
	 */
	private class ScheduleTimerTask extends TimerTask {
		private int mIndex;

		public ScheduleTimerTask(int index) {
			mIndex = index;
		}

		@Override
		public void run() {
			Logger.debug(TAG, "time arrived index = " + mIndex);
			String strCmd = mScheduleTable.get(mIndex).IRCmd;
			Logger.debug(TAG, "time arrived cmd = " + strCmd);
			setIRBCmd(strCmd);
		}
	}

	/**
	 * When active, all three timers are rebuilt from the current table; they are always created
	 * and cancelled together, so checking the first for null covers all three.
	 */
	private void createScheduleTimer(boolean active) {
		if (active) {
			if (mScheduleTimer0 != null) {
				mScheduleTimer0.cancel();
				mScheduleTimer1.cancel();
				mScheduleTimer2.cancel();
			}

			Calendar calendar = Calendar.getInstance();
			long currentMills = calendar.getTimeInMillis();
			mScheduleTimer0 = new Timer(true);
			// Only hour and minute are replaced, so the fire time keeps the current second and
			// millisecond.
			calendar.set(Calendar.HOUR_OF_DAY, mScheduleTable.get(0).mHour);
			calendar.set(Calendar.MINUTE, mScheduleTable.get(0).mMins);
			long delay = calendar.getTimeInMillis() - currentMills;
			// A time already past today moves to tomorrow: at 18:30 a 07:15 slot gives a negative
			// delay, and adding 86,400,000 ms (one day) schedules it for the next morning.
			if (delay < 0) {
				delay += 86400000;
			}

			// Timers are daemon threads and each task runs once; nothing reschedules it after it
			// fires.
			mScheduleTimer0.schedule(new ScheduleTimerTask(0), delay);

			mScheduleTimer1 = new Timer(true);
			calendar.set(Calendar.HOUR_OF_DAY, mScheduleTable.get(1).mHour);
			calendar.set(Calendar.MINUTE, mScheduleTable.get(1).mMins);
			delay = calendar.getTimeInMillis() - currentMills;
			if (delay < 0) {
				delay += 86400000;
			}
			mScheduleTimer1.schedule(new ScheduleTimerTask(1), delay);

			mScheduleTimer2 = new Timer(true);
			calendar.set(Calendar.HOUR_OF_DAY, mScheduleTable.get(2).mHour);
			calendar.set(Calendar.MINUTE, mScheduleTable.get(2).mMins);
			delay = calendar.getTimeInMillis() - currentMills;
			if (delay < 0) {
				delay += 86400000;
			}
			mScheduleTimer2.schedule(new ScheduleTimerTask(2), delay);
		} else {
			if (mScheduleTimer0 != null) {
				mScheduleTimer0.cancel();
				mScheduleTimer0 = null;

				mScheduleTimer1.cancel();
				mScheduleTimer1 = null;

				mScheduleTimer2.cancel();
				mScheduleTimer2 = null;
			}
		}
	}

	private void clearAllData() {
		mFwVer = "";
		mFwNum = "";
		mD21Ver = "";
		miNetVer = "";
		m996BVer = "";
		m996AVer = "";
		mRH = -1;
		mTemperature = -127;
		mCO2 = -1;
		mEVOC = -1;
		mBuzzer = -1;
		mProximity = -1;
		mBatteryStatus = -1;
		mCCS811Status = -1;
		mDelayMinutes = 0;
		mDailyOnOff = 1;
	}

	@Override
	protected void connectionStateChange() {
		// State changes are handled on the pool, so the UI callback runs off the Bluetooth
		// callback thread.
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {

				if (mConnectState == AVAILABLE_STATE) {
					mServiceUiCallback.uiDeviceStateChange(mSelf);
				} else if (mConnectState == CONNECTED_STATE) {
					mDelayWorking = false;
				} else if (mConnectState == DISCONNECTED_STATE) {
					mDelayWorking = false;
					// The image type is cleared only on disconnect, so parserImageType decides it
					// again on the next connection.
					mStrImgType = "";
					clearAllData();
					mServiceUiCallback.uiDeviceStateChange(mSelf);
				} else if (mConnectState == INIT_STATE) {
					// Dropping the notify characteristic makes getSupportedServices look it up
					// again after the next discovery.
					mNotifyCharacteristic = null;
					clearAllData();
					mServiceUiCallback.uiDeviceStateChange(mSelf);
				} else {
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
	protected void characteristicRead(
			final BluetoothGattCharacteristic characteristic, final int status) {
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				parserCmd(characteristic, status);
			}
		});
	}

	@Override
	protected void characteristicChanged(
			final BluetoothGattCharacteristic characteristic) {
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// Notifications are routed by object identity; a change from any other
				// characteristic is ignored.
				if (mOadIdentifyCharacteristic != null
						&& mOadIdentifyCharacteristic == characteristic)
					parserImageType(characteristic, BluetoothGatt.GATT_SUCCESS);
				else if (mNotifyCharacteristic != null
						&& mNotifyCharacteristic == characteristic) {
					parserCmd(characteristic, BluetoothGatt.GATT_SUCCESS);
				}
			}
		});
	}

	@Override
	protected void characteristicWrite(
			final BluetoothGattCharacteristic characteristic, final int status) {
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// Write completions on the OAD block go to parserFlashWrite; every other write,
				// including command packets, is decoded from its echoed value by parserCmd.
				if (mOadBlockCharacteristic != null
						&& mOadBlockCharacteristic == characteristic)
					parserFlashWrite(characteristic, status);
				else
					parserCmd(characteristic, status);
			}
		});
	}

	@Override
	protected void readRemoteRssi(int rssi, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// A signal stronger than -95 dBm starts characteristic setup; a weaker one, or exactly
			// -95, asks for another RSSI reading, and the loop continues until the signal is
			// strong enough or a read fails.
			if (rssi > -95) {
				getSupportedServices();
			} else if (mBluetoothGatt != null) {
				mBluetoothGatt.readRemoteRssi();
			}
		}
	}

	protected void sleepTimeout() {
	}

	protected void connectTimeout() {
	}

	@Override
	protected void destroy() {
		// Shuts down the callback pool and cancels all schedule timers; queued handler messages
		// are not touched here.
		mThreadPool.shutdown();
		createScheduleTimer(false);
	}

	protected boolean getNotificationCharacteristic() {
		return (mNotifyCharacteristic != null);
	}

	/**
	 * Blocks the thread it runs on; interruptions are swallowed, so the delay may end early.
	 */
	private void waitDelay(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the result of writeCharacteristic; false also when the link is not available or the
	 * characteristic has not been found yet.
	 */
	private boolean writeDataToCharacteristic(
			final BluetoothGattCharacteristic ch, final byte[] s) {
		boolean res = false;
		if (mConnectState == AVAILABLE_STATE && mBluetoothGatt != null
				&& ch != null) {
			ch.setValue(s);
			res = mBluetoothGatt.writeCharacteristic(ch);
			Logger.error(TAG, "write res = " + res);

			if (!res && mRetryCount < 0) {
				mRetryCount++;
				reSendCmd(s);
			} else {
				mRetryCount = 0;
			}
			// Every write attempt holds the running thread for SLEEP_TIME, so commands sent one
			// after another on that thread are spaced at least 500 ms apart.
			waitDelay(SLEEP_TIME);
		}

		return res;
	}

	private boolean readDataToCharacteristic(final BluetoothGattCharacteristic ch) {
		boolean res = false;
		if (mConnectState == AVAILABLE_STATE && mBluetoothGatt != null
				&& ch != null) {
			res = mBluetoothGatt.readCharacteristic(ch);
			Logger.error(TAG, "read res = " + res);

			waitDelay(SLEEP_TIME);

			// A failed read is queued again at the front up to three times in a row; at the fourth
			// failure the counter returns to 0 and nothing is resent.
			if (!res && mRetryCount < 3) {
				mRetryCount++;
				reSendCmd();
			} else {
				mRetryCount = 0;
			}
		}

		return res;
	}
}
