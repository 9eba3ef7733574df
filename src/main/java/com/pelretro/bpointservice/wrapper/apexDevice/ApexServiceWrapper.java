/*
 * Wraps one GATT connection to a device that takes 20-byte command frames, each made of an ASCII
 * header, payload bytes and an additive checksum in the last byte. Public setters build a frame
 * inside a Runnable and post it to mBLEOperationHandler. The task writes only if the link is still
 * AVAILABLE_STATE when it runs. GATT callbacks for state changes, reads, writes and notifications
 * are passed to a one-thread executor, where parserCmd sorts replies by their text and raises UI
 * callbacks. After service discovery the wrapper caches its characteristics, then queues a clock
 * set, a version read and a notification enable, in that order.
 */
package com.pelretro.bpointservice.wrapper.apexDevice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Message;
import android.text.format.Time;

import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.logger.Logger;

import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ApexServiceWrapper extends BleServiceWrapper {

	/**
	 * Built from the runtime class, so a subclass logs under its own name.
	 */
	final String TAG = this.getClass().getSimpleName();

	/**
	 * Milliseconds that each issued write or read blocks its thread before returning.
	 */
	final private int SLEEP_TIME = 200;
	/**
	 * Shared no-op callback put in place of null, so the parser and state code can call
	 * mServiceUiCallback without checking.
	 */
	private final static ApexServiceWrapperUiCallbacks NULL_CALLBACK = new ApexServiceWrapperUiCallbacks.Null();

	/**
	 * Command frames are written here; it stays null until getSupportedServices finds it, and
	 * while null writeDataToCharacteristic does nothing.
	 */
	private BluetoothGattCharacteristic mCommandCharacteristic = null;
	/**
	 * Source of status notifications; it is kept across rediscoveries and cleared only when the
	 * state drops to INIT_STATE or an unrecognised state.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic = null;
	private BluetoothGattCharacteristic mVersionCharacteristic = null;
	/**
	 * Both OAD characteristics are taken by position in the OAD service: index 0 is identify and
	 * index 1 is block.
	 */
	private BluetoothGattCharacteristic mOadBlockCharacteristic = null;
	private BluetoothGattCharacteristic mOadIdentifyCharacteristic = null;
	
	/**
	 * Empty until a reply containing "V" is parsed; while it is empty, each ATR reply queues
	 * another version read.
	 */
	private String mFwVer = "";
	/**
	 * False until the first ATR after a (re)connect, so only that one raises
	 * uiGotFirstNotification.
	 */
	private boolean mStatusReady = false;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean bDownloading = false;
	/**
	 * "A" or "B" after the first identify notification, otherwise empty.
	 */
	private String mStrImgType = "";
	/**
	 * Counts consecutive failed issues; writes and reads share it, and it is reset on success or
	 * once three retries are used.
	 */
	private int mRetryCount = 0;
	
	/**
	 * Starts null, so setCallback must run before any state change or reply is processed.
	 */
	private ApexServiceWrapperUiCallbacks mServiceUiCallback = null;
	/**
	 * One worker thread, so GATT callbacks are handled one at a time in arrival order and off the
	 * thread that delivered them.
	 */
	private ScheduledThreadPoolExecutor mExec = new ScheduledThreadPoolExecutor(1);
	/**
	 * Lets anonymous Runnables pass the wrapper to callbacks, since this inside them refers to the
	 * Runnable.
	 */
	private ApexServiceWrapper mSelf;

	public ApexServiceWrapper(Service parent) {
		Logger.debug(TAG, "BleServiceWrapper constructure");
		mParent = parent;
		mSelf = this;
		
		// The two literals differ, so the else branch runs and auto-connect is enabled.
		if("examplebrand".equals("mptool")) {
			mIsAutoConnect = false;
		} else {
			mIsAutoConnect = true;
		}
	}
	
	public String getImgType() { return mStrImgType; }
	public void setIsDownloading(boolean isDb) { bDownloading = isDb;}
	public boolean getIsDownloading() {return bDownloading; }
	public BluetoothGattCharacteristic getOadIdentify() { return mOadIdentifyCharacteristic; } 
	public BluetoothGatt getGattInstance() { return mBluetoothGatt; }
	public String getFwVersion() { return mFwVer; }
	public BluetoothDevice getDevice() { return mBluetoothDevice; }

	@Override
	public boolean initialize(BluetoothAdapter btAdapter, String address) {

		Logger.info(TAG, "BleServiceWrapper: intialize, " + btAdapter);
		// Returns true whatever the base initialize does.
		super.initialize(btAdapter, address);
		return true;
	}

	@Override
	public void setCallback(Object callback) {
		// The cast throws ClassCastException for any object that does not implement
		// ApexServiceWrapperUiCallbacks.
		mServiceUiCallback = (ApexServiceWrapperUiCallbacks) callback;
		if (mServiceUiCallback == null) {
			mServiceUiCallback = NULL_CALLBACK;
		}
	}

	public void setTimeCommand() {
		Runnable task = new Runnable() {
			public void run() {
				// The state is checked when the task runs, not when it is queued, so a command
				// posted just before a disconnect is dropped without notice.
				if (mConnectState == AVAILABLE_STATE) {

					Logger.info(TAG, mDeviceAddress + " => setCurrentTime");

					Time now = new Time();
					now.setToNow();

					// After the "ATCD" header, bytes 4 to 9 hold year minus 2000, month, day of
					// month, hour, minute and second.
					byte[] cmdByteArray = getPackageArray("ATCD");
					cmdByteArray[4] = (byte) (now.year - 2000);
					// Time.month counts from 0, so adding 1 sends a value from 1 to 12.
					cmdByteArray[5] = (byte) (now.month + 1);
					cmdByteArray[6] = (byte) now.monthDay;
					cmdByteArray[7] = (byte) now.hour;
					cmdByteArray[8] = (byte) now.minute;
					// A second value of 60 is clamped to 59, which keeps the field within 0 to 59.
					cmdByteArray[9] = (byte) ((now.second < 60) ? now.second : 59);
					// This checksum covers only the first 12 bytes. Bytes 10 and 11 are zero, so
					// it is the sum of the header and time fields, stored in byte 19.
					cmdByteArray[19] = calculateChkSum(cmdByteArray, 12);
					writeDataToCharacteristic(mCommandCharacteristic, cmdByteArray);
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		// sendMessage appends to the queue, so commands go out in the order the setters were
		// called.
		mBLEOperationHandler.sendMessage(msgObj);
	}

	/**
	 * Any exception, including an interrupt, ends the sleep early and is swallowed.
	 */
	private void waitDelay(long delay) {
		try {
			Thread.sleep(delay);
		} catch (Exception e) {
		}
	}

	/**
	 * Retry path for a write: the same bytes are written again, ahead of anything already queued,
	 * and still only if the link is available.
	 */
	private void reSendCmd(final byte[] cmd) {
		Runnable task = new Runnable() {
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					writeDataToCharacteristic(mCommandCharacteristic, cmd);
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		// Posting at the front lets a retry go out before later commands, so frames keep their
		// original order.
		mBLEOperationHandler.sendMessageAtFrontOfQueue(msgObj);
	}

	/**
	 * Retry path for a read: it re-reads the version characteristic, also from the front of the
	 * queue.
	 */
	private void reSendCmd() {
		Runnable task = new Runnable() {
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					readDataToCharacteristic(mVersionCharacteristic);
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		mBLEOperationHandler.sendMessageAtFrontOfQueue(msgObj);
	}

	/**
	 * The result comes back through characteristicRead into parserCmd, which stores the text in
	 * mFwVer.
	 */
	public void getFwVer() {

		Runnable task = new Runnable() {
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					readDataToCharacteristic(mVersionCharacteristic);
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		mBLEOperationHandler.sendMessage(msgObj);
	}

	public void setBedLight(final int light) {

		Runnable task = new Runnable() {
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.info(TAG, mDeviceAddress + " => setBedLight");
					byte[] cmdByteArray = getPackageArray("ATCBL");
					// The payload starts right after the five-byte header; the cast keeps only the
					// low 8 bits of the int.
					cmdByteArray[5] = (byte) light;
					// Worked checksum for light 1: 65+84+67+66+76+1 = 359, which wraps to 103 in
					// byte 19.
					cmdByteArray[19] = calculateChkSum(cmdByteArray, 19);
					writeDataToCharacteristic(mCommandCharacteristic, cmdByteArray);
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		mBLEOperationHandler.sendMessage(msgObj);
	}

	public void setAutoMode(final int mode) {
		Runnable task = new Runnable() {
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.info(TAG, mDeviceAddress + " => setAutoMode = " + mode);
					byte[] cmdByteArray = getPackageArray("ATCBH");
					cmdByteArray[5] = (byte) mode;
					cmdByteArray[19] = calculateChkSum(cmdByteArray, 19);
					writeDataToCharacteristic(mCommandCharacteristic, cmdByteArray);
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		mBLEOperationHandler.sendMessage(msgObj);
	}

	public void setBedPosition(final int head, final int foot) {
		Runnable task = new Runnable() {
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.info(TAG, mDeviceAddress + " => setBedPosition head = " + head + ", foot = " + foot);
					byte[] cmdByteArray = getPackageArray("ATCBP");
					// Each value keeps only its low 8 bits, so a head value of 300 is sent as 44.
					cmdByteArray[5] = (byte) head;
					cmdByteArray[6] = (byte) foot;
					cmdByteArray[19] = calculateChkSum(cmdByteArray, 19);
					writeDataToCharacteristic(mCommandCharacteristic, cmdByteArray);
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		mBLEOperationHandler.sendMessage(msgObj);
	}

	public void setMassageSwitch(final int on) {

		Runnable task = new Runnable() {
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.info(TAG, "setMassageSwitch() on/off = " + on);
					byte[] cmdByteArray = getPackageArray("ATCBG");
					cmdByteArray[5] = (byte) on;
					cmdByteArray[19] = calculateChkSum(cmdByteArray, 19);
					writeDataToCharacteristic(mCommandCharacteristic, cmdByteArray);
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		mBLEOperationHandler.sendMessage(msgObj);
	}

	public void setMassageInterval(final int time) {

		Runnable task = new Runnable() {
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.info(TAG, "setMassageInterval() interval = " + time);
					byte[] cmdByteArray = getPackageArray("ATCBGT");
					// The header has six bytes, so the payload moves to index 6 for this and the
					// other ATCBG* commands.
					cmdByteArray[6] = (byte) time;
					cmdByteArray[19] = calculateChkSum(cmdByteArray, 19);
					writeDataToCharacteristic(mCommandCharacteristic, cmdByteArray);
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		mBLEOperationHandler.sendMessage(msgObj);
	}

	public void setMassageWave(final int mode) {

		Runnable task = new Runnable() {
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.info(TAG, "setMassageWave() mode = " + mode);
					byte[] cmdByteArray = getPackageArray("ATCBGW");
					cmdByteArray[6] = (byte) mode;
					cmdByteArray[19] = calculateChkSum(cmdByteArray, 19);
					writeDataToCharacteristic(mCommandCharacteristic, cmdByteArray);
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		mBLEOperationHandler.sendMessage(msgObj);
	}

	public void setMassageHead(final int mode) {

		Runnable task = new Runnable() {
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.info(TAG, "setMassageHead() mode = " + mode);
					byte[] cmdByteArray = getPackageArray("ATCBGH");
					cmdByteArray[6] = (byte) mode;
					cmdByteArray[19] = calculateChkSum(cmdByteArray, 19);
					writeDataToCharacteristic(mCommandCharacteristic, cmdByteArray);
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		mBLEOperationHandler.sendMessage(msgObj);
	}

	public void setMassageFoot(final int mode) {
		Runnable task = new Runnable() {
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.info(TAG, "setMassageFoot() mode = " + mode);
					byte[] cmdByteArray = getPackageArray("ATCBGF");
					cmdByteArray[6] = (byte) mode;
					cmdByteArray[19] = calculateChkSum(cmdByteArray, 19);
					writeDataToCharacteristic(mCommandCharacteristic, cmdByteArray);
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		mBLEOperationHandler.sendMessage(msgObj);
	}

	public void setMassageAlarm(final byte head, final byte foot, final byte mode, final byte time, final int wakeDate) {
		Runnable task = new Runnable() {
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.info(TAG, "setMassageAlarm() head = " + head + ", foot = " + foot + ", mode = " + mode + ", time = " + time + ", wakeDate = " + wakeDate);
					byte[] cmdByteArray = getPackageArray("ATCBA");
					cmdByteArray[5] = head;
					cmdByteArray[6] = foot;
					cmdByteArray[7] = mode;
					cmdByteArray[8] = time;
					// wakeDate is sent as three little-endian bytes, so 0x012345 becomes 0x45,
					// 0x23, 0x01 in bytes 9 to 11; bits above 23 are dropped.
					cmdByteArray[9] = (byte) (wakeDate & 0xFF);
					cmdByteArray[10] = (byte) (wakeDate >> 8 & 0xFF);
					cmdByteArray[11] = (byte) (wakeDate >> 16 & 0xFF);
					cmdByteArray[19] = calculateChkSum(cmdByteArray, 19);
					writeDataToCharacteristic(mCommandCharacteristic, cmdByteArray);
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		mBLEOperationHandler.sendMessage(msgObj);
	}

	public void setBedMemory(final char memory, final boolean isSet) {

		Runnable task = new Runnable() {
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.info(TAG, "setBedMemory() memory = " + memory);
					byte[] cmdByteArray = getPackageArray("ATCB");
					if (isSet) {
						// Byte 4 completes the header as "ATCBS" to store a memory slot or "ATCBM"
						// to recall one; the slot character goes in byte 5.
						cmdByteArray[4] = 'S';
						cmdByteArray[5] = (byte) memory;
						cmdByteArray[19] = calculateChkSum(cmdByteArray, 19);
						writeDataToCharacteristic(mCommandCharacteristic, cmdByteArray);
					} else {
						cmdByteArray[4] = 'M';
						cmdByteArray[5] = (byte) memory;
						cmdByteArray[19] = calculateChkSum(cmdByteArray, 19);
						writeDataToCharacteristic(mCommandCharacteristic, cmdByteArray);
					}
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		mBLEOperationHandler.sendMessage(msgObj);
	}

	public void setBedCalibrate(final int calibrate) {

		Runnable task = new Runnable() {
			public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					Logger.info(TAG, "setBedMemory() calibrate = " + calibrate);
					byte[] cmdByteArray = getPackageArray("ATCBC");
					cmdByteArray[5] = (byte) calibrate;
					cmdByteArray[19] = calculateChkSum(cmdByteArray, 19);
					writeDataToCharacteristic(mCommandCharacteristic, cmdByteArray);
				}
			}
		};
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		mBLEOperationHandler.sendMessage(msgObj);
	}

	/**
	 * Writes straight to the GATT, bypassing the handler queue, the delay and the retry counter;
	 * the write type is set to no-response on each call.
	 */
	public void setOADIdentifyValue(byte[] data) {
		if (mConnectState == AVAILABLE_STATE) {
			mOadIdentifyCharacteristic.setValue(data);
			mOadIdentifyCharacteristic.setWriteType(android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			mBluetoothGatt.writeCharacteristic(mOadIdentifyCharacteristic);
		}
	}

	/**
	 * Same direct path for one firmware block. Returns false when the link is not available or the
	 * GATT refused the write.
	 */
	public boolean setOADCharBlock(byte[] data) {

		boolean result = false;
		if (mConnectState == AVAILABLE_STATE) {
			mOadBlockCharacteristic.setValue(data);
			mOadBlockCharacteristic.setWriteType(android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			result = mBluetoothGatt.writeCharacteristic(mOadBlockCharacteristic);
		}
		return result;
	}

	/**
	 * A subscription needs two steps: the local setCharacteristicNotification call, then a write
	 * of the client configuration descriptor. Returns true only if that descriptor write was
	 * issued. A failed local call or a missing descriptor returns false.
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {

		boolean result = false;
		if (mConnectState == AVAILABLE_STATE) {
			if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
				Logger.warn(TAG, "setCharacteristicNotification failed");
			} else {
				BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(ApexDefinedUUIDs.Service.CLIENT_CHARACTERISTIC_CONFIG);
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
	 * Same two steps as setCharacteristicNotification, applied to the OAD identify characteristic.
	 */
	public boolean setOADCharacteristicNotification(boolean enable) {

		boolean result = false;
		if (mConnectState == AVAILABLE_STATE) {
			if (!mBluetoothGatt.setCharacteristicNotification(mOadIdentifyCharacteristic, enable)) {
				Logger.warn(TAG, "setCharacteristicNotification failed");
			} else {
				BluetoothGattDescriptor clientConfig = mOadIdentifyCharacteristic.getDescriptor(ApexDefinedUUIDs.Service.CLIENT_CHARACTERISTIC_CONFIG);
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

	protected void setNotify(boolean enable) {
	}

	/**
	 * Runs from serviceDiscovered, and from readRemoteRssi when the signal is strong enough.
	 */
	public void getSupportedServices() {

		if (mBluetoothGatt != null) {

			BluetoothGattService profileService = mBluetoothGatt.getService(UUID.fromString(ApexDefinedUUIDs.Service.UUID_BPOINT_P_SERV));
			if (profileService != null) {
				mCommandCharacteristic = profileService.getCharacteristic(ApexDefinedUUIDs.Characteristic.UUID_BPOINT_CAP_CMD);
				// Fills only an empty slot, so a rediscovery keeps the cached notify
				// characteristic until connectionStateChange clears it.
				if (mNotifyCharacteristic == null) {
					mNotifyCharacteristic = profileService.getCharacteristic(ApexDefinedUUIDs.Characteristic.UUID_BPOINT_SNDNOT);
				}
			}

			BluetoothGattService versionService = mBluetoothGatt.getService(ApexDefinedUUIDs.Service.UUID_BPOINT_V_SERV);
			if (versionService != null) {
				mVersionCharacteristic = versionService.getCharacteristic(ApexDefinedUUIDs.Characteristic.UUID_BPOINT_VER);
			}
			
	        BluetoothGattService oadService = mBluetoothGatt.getService(ApexDefinedUUIDs.Service.UUID_BPOINT_OAD_SERV);
	        if (oadService != null) {
	        	// Relies on the identify and block characteristics being the first two in the OAD
	        	// service; with fewer than two, get throws IndexOutOfBoundsException.
	        	this.mOadIdentifyCharacteristic = oadService.getCharacteristics().get(0);
	        	this.mOadBlockCharacteristic = oadService.getCharacteristics().get(1);
	        }
		}

		// These are queued in order (clock set, version read, then notification enable), so the
		// enable runs after both earlier tasks and their 200 ms delays.
		setTimeCommand();
		getFwVer();

		Runnable task = new Runnable() {
			public void run() {
				Logger.debug(TAG, "setCharacteristicNotification state = " + mConnectState);
				Logger.debug(TAG, "setCharacteristicNotification N = " + mNotifyCharacteristic);
				// Checked at run time, because the notify characteristic may be absent or the link
				// may have dropped by then.
				if (mConnectState == AVAILABLE_STATE && mNotifyCharacteristic != null) {
					Logger.debug(TAG, "setCharacteristicNotification = " + mDeviceAddress);
					setCharacteristicNotification(mNotifyCharacteristic, true);
				}
			}
		};
		
		Message msgObj = new Message();
		msgObj.what = 0x01;
		msgObj.obj = task;
		// This is the only task in the class that sets arg1.
		msgObj.arg1 = 400;
		mBLEOperationHandler.sendMessage(msgObj);
 
	}
	
	public void parserImageType(final BluetoothGattCharacteristic characteristic, int status) {
		// Only the lowest bit of the first byte is used: 0x03 gives "B" and 0x02 gives "A".
		int image = characteristic.getValue()[0];
		
		mStrImgType = ((image & 0x01) == 0x01) ? "B" : "A";
		Logger.info(TAG, "image type=" + mStrImgType);
		mServiceUiCallback.uiTargetImgInfo(mSelf);	
	}
	
	private void parserFlashWrite(final BluetoothGattCharacteristic characteristic, int status) {
		// Every block write completion is forwarded, whatever its status.
		mServiceUiCallback.uiFlashWrite(mSelf);
	}

	public void parserCmd(final BluetoothGattCharacteristic characteristic, int status) {
		Logger.info(TAG, "parserCmd");
		byte[] rawValue = characteristic.getValue();
		// The value is decoded as UTF-8 text so that replies can be matched by substring.
		String cmdType = new String(rawValue, Charset.forName("UTF8"));

		if (status == BluetoothGatt.GATT_SUCCESS) {
			// Tests run in this order and the first match wins. A frame containing both "ATR" and
			// "V" is treated as ATR. "V" catches any remaining text with that letter, which is how
			// the version read result is recognised.
			if (cmdType.contains("ATCA")) {
				Logger.info(TAG, "ATCA");
				mServiceUiCallback.uiAlarmWriteSuccess(mSelf);
			} else if (cmdType.contains("ATCP")) {
				Logger.info(TAG, "ATCP");
			} else if (cmdType.contains("ATCX")) {
				Logger.info(TAG, "ATCX");
				mServiceUiCallback.uiProximityWriteSuccess(mSelf);
			} else if (cmdType.contains("ATCQ")) {
				Logger.info(TAG, "ATCQ");
			} else if (cmdType.contains("ATCB") || cmdType.contains("ATCD")) {
				// The echo of a bed or clock command that was written.
				Logger.info(TAG, "ATCB");
			} else if (cmdType.contains("XTC")) {
				// Byte 4 selects the XTC subtype; any value other than 'D' or 'T' is ignored.
				if (rawValue[4] == 'D') {
					Logger.info(TAG, "XTC-D");
				} else if (rawValue[4] == 'T') {
					Logger.info(TAG, "XTC-T");
				}
			} else if (cmdType.contains("ATR")) {
				Logger.info(TAG, "ATR");

				if (mStatusReady == false) {
					mStatusReady = true;
					Logger.info(TAG, "ATR first ");
					mServiceUiCallback.uiGotFirstNotification(mSelf);
				} else {
					mServiceUiCallback.uiGotNotification(mSelf);
				}

				// Keeps asking for the version on every ATR until a "V" reply fills mFwVer.
				if (mFwVer.equals("")) {
					getFwVer();
				}

			} else if (cmdType.contains("V")) {
				mFwVer = cmdType;
				mServiceUiCallback.uiGotNotification(mSelf);
			} else {
				mServiceUiCallback.uiFailedWrite(mSelf);
			}

		} else {
			// The failed value is queued again at the front without touching mRetryCount, and the
			// UI is told about the failure.
			reSendCmd(rawValue);
			Logger.warn(TAG, "gatt fail");
			mServiceUiCallback.uiFailedWrite(mSelf);
		}
	}

	// Builds a zeroed 20-byte command frame that starts with the ASCII command header
	private byte[] getPackageArray(String strCmdHead) {
		// Locks on the wrapper instance. Each header character is narrowed to its low byte, and a
		// header longer than 20 characters throws ArrayIndexOutOfBoundsException.
		synchronized (this) {
			int headLen = strCmdHead.length();
			byte[] cmdData = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			
			for (int i = 0; i < headLen; i++)
				cmdData[i] = (byte) strCmdHead.charAt(i);
			
			return cmdData;
		}
	}

	private byte calculateChkSum(byte[] values, int len) {
		byte chkSum = 0;
		// The byte cast wraps each partial sum, so the result is the total modulo 256, held as a
		// signed byte.
		for (int i = 0; i < len; i++) {
			chkSum = (byte) (values[i] + chkSum);
		}
		return chkSum;
	}

	@Override
	protected void connectionStateChange() {
		// Runs on the executor so that state changes are ordered with replies being parsed.
		mExec.execute(new Runnable() {
			public void run() {
				// Every branch reports the change; they differ only in what they reset.
				if (mConnectState == AVAILABLE_STATE) {
					mServiceUiCallback.uiDeviceStateChange(mSelf);
				} else if (mConnectState == CONNECTED_STATE) {
					mServiceUiCallback.uiDeviceStateChange(mSelf);
				} else if (mConnectState == DISCONNECTED_STATE) {
					// Clearing the flag makes the first ATR after a reconnect raise
					// uiGotFirstNotification again.
					mStatusReady = false;
					mServiceUiCallback.uiDeviceStateChange(mSelf);
				} else if (mConnectState == INIT_STATE) {
					mStatusReady = false;
					// Dropping the notify characteristic lets the next discovery look it up again.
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
		// Discovery results are applied on the calling thread, not on the executor.
		getSupportedServices();
	}

	@Override
	protected void characteristicRead(final BluetoothGattCharacteristic characteristic, final int status) {
		mExec.execute(new Runnable() {
			public void run() {
				// Every read result, including the version read, is parsed as a reply.
				parserCmd(characteristic, status);
			}
		});
	}

	@Override
	protected void characteristicChanged(final BluetoothGattCharacteristic characteristic) {
		mExec.execute(new Runnable() {
			public void run() {
				// A bed without the OAD service has no identify characteristic; its notifications
				// all go to the notify check.
				if(mOadIdentifyCharacteristic != null
						&& mOadIdentifyCharacteristic.getUuid().equals(characteristic.getUuid())) {
					parserImageType(characteristic, BluetoothGatt.GATT_SUCCESS);
				} else if(mNotifyCharacteristic.getUuid().equals(characteristic.getUuid()))  {
					parserCmd(characteristic, BluetoothGatt.GATT_SUCCESS);
				}
			}
		});
	}

	@Override
	protected void characteristicWrite(final BluetoothGattCharacteristic characteristic, final int status) {
		mExec.execute(new Runnable() {
			public void run() {
				// Block writes take the flash path. All other writes, identify writes included,
				// are parsed as command echoes.
				if(mOadBlockCharacteristic != null
						&& mOadBlockCharacteristic.getUuid().equals(characteristic.getUuid())) {
					parserFlashWrite(characteristic, status);
				} else {
					parserCmd(characteristic, status);
				}
			}
		});
	}

	@Override
	protected void readRemoteRssi(int rssi, int status) {
		if(status == BluetoothGatt.GATT_SUCCESS) {
			// Above -95 dBm (for example -80) the services are processed. At -100 another RSSI
			// read is requested, and this repeats until the signal is strong enough; a failed
			// reading stops the loop.
			if (rssi > -95) {
				getSupportedServices();
			} else {
				if(mBluetoothGatt != null) { mBluetoothGatt.readRemoteRssi(); }
			}
		}
	}

	protected void sleepTimeout() {
		if (mConnectState == DISCONNECTED_STATE) {
		}
	}

	protected void connectTimeout() {
		// Reported only if the link is still disconnected when the timeout fires.
		if (mConnectState == DISCONNECTED_STATE) {
			mServiceUiCallback.uiConnectTimeout(mSelf);
		}

	}

	@Override
	protected void destroy() {
		// After shutdown, callbacks that post to the executor are rejected with
		// RejectedExecutionException under its default policy.
		mExec.shutdown();
	}

	protected boolean getNotificationCharacteristic() {
		// True once the notify characteristic has been found.
		return (mNotifyCharacteristic != null);
	}

	/**
	 * Only runs when connected (AVAILABLE_STATE) with a live GATT and a non-null characteristic, otherwise
	 * it returns false. After each write it blocks the calling thread for SLEEP_TIME ms, so writes
	 * queued on the operation handler go out at least 200 ms apart.
	 */
	private boolean writeDataToCharacteristic(BluetoothGattCharacteristic ch, byte[] dataToWrite) {
		boolean result = false;

		if (mConnectState == AVAILABLE_STATE && mBluetoothGatt != null && ch != null) {
			ch.setValue(dataToWrite);
			result = mBluetoothGatt.writeCharacteristic(ch);
			waitDelay(SLEEP_TIME);
			Logger.error(TAG, "write res = " + result);

			// Retry trace: the first failure sets the count to 1 and re-queues the frame. After
			// three re-queues, a fourth failure finds the count at 3, resets it and gives up, so a
			// frame is tried at most four times.
			if (!result && mRetryCount < 3) {
				mRetryCount++;
				reSendCmd(dataToWrite);
			} else {
				mRetryCount = 0;
			}

		}
		return result;
	}

	private boolean readDataToCharacteristic(BluetoothGattCharacteristic ch) {
		boolean result = false;

		if (mConnectState == AVAILABLE_STATE && mBluetoothGatt != null && ch != null) {
			// Same retry rule as the write path, but a re-send always re-reads the version
			// characteristic, whatever ch was.
			result = mBluetoothGatt.readCharacteristic(ch);
			Logger.error(TAG, "read res = " + result);
			waitDelay(SLEEP_TIME);

			if (!result && mRetryCount < 3) {
				mRetryCount++;
				reSendCmd();
			} else {
				mRetryCount = 0;
			}

		}
		return result;
	}

}
