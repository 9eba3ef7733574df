/*
 * Drives one BLE peripheral over GATT on top of BleServiceWrapper. Outgoing reads, writes and
 * notification setup are wrapped as Runnables in what=1 messages on mBLEOperationHandler. Incoming
 * GATT events go to a one-thread executor that parses device replies and reports them through
 * KingtronicServiceWrapperUiCallbacks. Every operation first checks mConnectState == AVAILABLE_STATE and does
 * nothing otherwise. Command and notification characteristics are only known after
 * serviceDiscovered runs getSupportedServices, so commands queued earlier find a null
 * characteristic and are dropped. setCallback must run before GATT events arrive, because the
 * parsers call mServiceUiCallback without a null check.
 */
package com.pelretro.bpointservice.wrapper.kingtronicDevice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.logger.Logger;

import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class KingtronicServiceWrapper extends BleServiceWrapper {

	final String TAG = getClass().getSimpleName();

	public KingtronicServiceWrapper(Service parent) {
		super();
		Logger.debug(TAG, "BleServiceWrapper constructure");
		mParent = parent;
		mSelf = this;
		
		// The two literals differ, so this test is always false and auto-connect is always
		// enabled.
		if("ormatek".equals("mptool")){
			mIsAutoConnect = false;
		}else{
			mIsAutoConnect = true;
		}
	}
	
	
	/**
	 * Pause in milliseconds after each read or write. It runs inside the queued Runnable, so
	 * consecutive queued operations are spaced at least this far apart.
	 */
	private final int SLEEP_TIME= 500;	
	
	/**
	 * Command characteristic written by setCmd; it is reassigned from index 1 of the service's
	 * characteristic list on every discovery.
	 */
	private BluetoothGattCharacteristic mCommandCharacteristic = null;
	/**
	 * Notification characteristic from index 0. It is assigned only while null and cleared on
	 * INIT_STATE and unlisted states, so it survives the other reconnect states.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic = null;
	/**
	 * Read target for getFwVer and the read retry; while it is null, readDataToCharacteristic
	 * returns false without retrying.
	 */
	private BluetoothGattCharacteristic mVersionCharacteristic = null ;

	private BluetoothGattCharacteristic mOadBlockCharacteristic = null;
	private BluetoothGattCharacteristic mOadIdentifyCharacteristic = null;
	
	private String mFwVer = "";
	private String mFwNum = "";
	
	public String getFwVersion(){
		return mFwVer;
	}
	
	public String getFwVersionNum(){
		return mFwNum;
	}
	
	/// delay queue
	private boolean mDelayWorking = false;
	private final Handler mTimerHandler = new Handler(Looper.getMainLooper());
	private boolean mTimerEnabled = false;
	/**
	 * Set by the first ATR reply so that later ones report uiGotNotification instead; cleared on
	 * every state except 2 and 3.
	 */
	private boolean mStatusReady = false;
	
	
	private boolean bDownloading = false;

	private String mStrImgType = "";
	public String getImgType(){
		return mStrImgType;
	}
	
	public void setIsDownloading(boolean value){
		this.bDownloading = value;
	}
	
	public boolean getIsDownloading(){
		return  bDownloading;
	}
	public BluetoothGattCharacteristic getOadIdentify(){
		return mOadIdentifyCharacteristic;
	}
	
	public BluetoothGatt getGattInstance(){
		return mBluetoothGatt;
	}
	
	
	/**
	 * Single thread, so GATT events are parsed one at a time in arrival order and never overlap.
	 */
	private ScheduledThreadPoolExecutor mExec = new ScheduledThreadPoolExecutor(1);
	private HandlerThread mActionHandlerThread;
	
	/**
	 * Always this; passed to every UI callback as the source wrapper.
	 */
	private KingtronicServiceWrapper mSelf;
	
	private KingtronicServiceWrapperUiCallbacks mServiceUiCallback = null;
    private static final KingtronicServiceWrapperUiCallbacks NULL_CALLBACK =
			new KingtronicServiceWrapperUiCallbacks.Null();
    
    public BluetoothDevice getDevice(){
    	return mBluetoothDevice;
    }
    
	@Override
	public boolean initialize(BluetoothAdapter bluetoothAdapter, String devAddress) {
		Logger.info(TAG, "BleServiceWrapper: intialize, "+ bluetoothAdapter);
		super.initialize(bluetoothAdapter, devAddress);
		return true;
	}
	
	@Override
	public void setCallback(Object obj){
		mServiceUiCallback = (KingtronicServiceWrapperUiCallbacks)obj;
		if (mServiceUiCallback == null) {
			mServiceUiCallback = NULL_CALLBACK;
        }
		
	}
	
	/**
	 * Queues a runnable whose body only checks the connection state and sends nothing to the
	 * device.
	 */
	public void setTimeCommand(){
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(mConnectState != AVAILABLE_STATE){
					return;
				}
			}
		};
		Message msg = new Message();
		msg.what = 1;
		msg.obj = runnable;
		mBLEOperationHandler.sendMessage(msg);
	}

	/**
	 * An interrupt ends the sleep early and the exception is ignored.
	 */
	private void waitDelay(long time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {

		}
	}
	/**
	 * Retry for a write, posted at the front of the queue so it runs before commands already
	 * waiting; it writes only if still connected when it runs.
	 */
	private void reSendCmd(final byte[] cmd) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(mConnectState != AVAILABLE_STATE){
					return;
				}
				
				writeDataToCharacteristic(mCommandCharacteristic, cmd);
			}
		};
		Message msg = new Message();
		msg.what = 1;
		msg.obj = runnable;
		mBLEOperationHandler.sendMessageAtFrontOfQueue(msg);
	}
	
	/**
	 * Read retry, also posted at the front of the queue; readDataToCharacteristic uses it when
	 * readCharacteristic refuses to start.
	 */
	private void reSendCmd() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(mConnectState != AVAILABLE_STATE){
					return;
				}
				
				readDataToCharacteristic(mVersionCharacteristic);
			}
		};
		Message msg = new Message();
		msg.what = 1;
		msg.obj = runnable;
		mBLEOperationHandler.sendMessageAtFrontOfQueue(msg);
	}
	
	/**
	 * Same read as the retry but appended at the back of the queue, so it runs after pending
	 * commands. The reply comes back through characteristicRead and parserCmd.
	 */
	public void getFwVer(){
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(mConnectState != AVAILABLE_STATE){
					return;
				}
				
				readDataToCharacteristic(mVersionCharacteristic);
			}
		};
		Message msg = new Message();
		msg.what = 1;
		msg.obj = runnable;
		mBLEOperationHandler.sendMessage(msg);
	}
	
	/**
	 * The connection is checked when the runnable runs, not when it is queued. cmd needs at least
	 * four bytes because writeDataToCharacteristic reads cmd[3].
	 */
	public void setCmd(final byte[] cmd) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(mConnectState != AVAILABLE_STATE){
					return;
				}
				writeDataToCharacteristic(mCommandCharacteristic, cmd);
			}
		};
		
		Message msg = new Message();
		msg.what = 1;
		msg.obj = runnable;
		mBLEOperationHandler.sendMessage(msg);
	}
	
	/**
	 * Writes without response directly on the caller's thread, bypassing the operation queue;
	 * mOadIdentifyCharacteristic must be non-null.
	 */
	public void setOADIdentifyValue(byte[] value){
		if( mConnectState != AVAILABLE_STATE )
            return;
		
		mOadIdentifyCharacteristic.setValue(value);
		mOadIdentifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		mBluetoothGatt.writeCharacteristic(mOadIdentifyCharacteristic);
	}
	
	/**
	 * Returns only whether the write was started; completion arrives in characteristicWrite and is
	 * reported through uiFlashWrite.
	 */
	public boolean setOADCharBlock(byte []value){
		boolean res = false;
		if( mConnectState != AVAILABLE_STATE )
            return res;
		
		mOadBlockCharacteristic.setValue(value);
		mOadBlockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		res = mBluetoothGatt.writeCharacteristic(mOadBlockCharacteristic);
		return res;
	}
	
	/**
	 * Enabling takes two steps: the local setCharacteristicNotification call, then writing the
	 * client configuration descriptor so the device starts sending. Returns false when
	 * disconnected, when the local call fails or when the descriptor is missing; otherwise returns
	 * the writeDescriptor result.
	 */
	public boolean setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		boolean res = false;
		if (mConnectState != AVAILABLE_STATE) {
			return res;
		}
		
		if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
			Logger.warn(TAG, "setCharacteristicNotification failed");
			return res;
		}
		
		BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(KingtronicDefinedUUIDs.Service.CLIENT_CHARACTERISTIC_CONFIG);
		
		if (clientConfig != null) {
			if (enabled) {
				Logger.info(TAG, "enable notification");
				clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			} else {
				Logger.info(TAG, "disable notification");
				clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}
			res = mBluetoothGatt.writeDescriptor(clientConfig);
		}
		return res;
	}
	
	/**
	 * Same two steps as setCharacteristicNotification, fixed to the OAD identify characteristic,
	 * whose notifications characteristicChanged routes to parserImageType.
	 */
	public boolean setOADCharacteristicNotification(boolean enabled){
		boolean res = false;
		if( mConnectState != AVAILABLE_STATE)
			return res;
		
		if(!mBluetoothGatt.setCharacteristicNotification(mOadIdentifyCharacteristic,  enabled)){
			Logger.warn(TAG, "setCharacteristicNotification failed");
			return res;
		}
		
		BluetoothGattDescriptor clientConfig = mOadIdentifyCharacteristic.getDescriptor(KingtronicDefinedUUIDs.Service.CLIENT_CHARACTERISTIC_CONFIG);
		if (clientConfig != null) {
			if (enabled) {
				Logger.info(TAG, "enable notification");
				clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			} else {
				Logger.info(TAG, "disable notification");
				clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}
			res = mBluetoothGatt.writeDescriptor(clientConfig);
		}
		return res;
	}

	/**
	 * Runs on mExec after discovery, and directly on the callback path after a successful RSSI
	 * read.
	 */
	public void getSupportedServices() {
		
		if(mBluetoothGatt != null){
			BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(
							KingtronicDefinedUUIDs.Service.UUID_BPOINT_G_SERV));
			if (gattService != null) {
				// Characteristics are chosen by position, so the service must list at least two;
				// with fewer, get(1) throws IndexOutOfBoundsException.
				mCommandCharacteristic = gattService.getCharacteristics().get(1);
				if (mNotifyCharacteristic == null) {
					mNotifyCharacteristic = gattService.getCharacteristics().get(0);
				}
			}
			BluetoothGattService oadService = mBluetoothGatt.getService(KingtronicDefinedUUIDs.Service.UUID_BPOINT_OAD_SERV);
			if (oadService != null) {
				// Identify first and block second, as the OAD service lists them.
				mOadIdentifyCharacteristic = oadService.getCharacteristics().get(0);
				mOadBlockCharacteristic = oadService.getCharacteristics().get(1);
			}
		}
		
		// Notification setup is queued so it stays in order with commands. If the service was not
		// found and N is still null, the runnable does nothing.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mConnectState != AVAILABLE_STATE) {
					return;
				}
				if (mNotifyCharacteristic != null) {
					setCharacteristicNotification(mNotifyCharacteristic, true);
	            }
			}
		};
		
		Message msg = new Message();
		msg.what = 1;
		msg.obj = runnable;
		mBLEOperationHandler.sendMessage(msg);
	}
	
	public void parserImageType(BluetoothGattCharacteristic characteristic, int status){
		final byte[] data = characteristic.getValue();
		// Only bit 0 of the first byte counts: 0x03 gives B and 0x02 gives A. An empty value
		// throws.
		int imgEna = data[0];
		mStrImgType = ((imgEna & 0x1)==1)?"B":"A";
		
		Logger.info(TAG, "image type=" + mStrImgType);
		mServiceUiCallback.uiTargetImgInfo(mSelf);
	}
	
	private void parserFlashWrite(BluetoothGattCharacteristic characteristic, int status){
		
		mServiceUiCallback.uiFlashWrite(mSelf);
	}
	
	
	/**
	 * Handles replies from reads, writes and notifications alike. The value is decoded as UTF-8
	 * and matched by substring in the order below, so the first marker found wins; for example, a
	 * reply containing both ATR and Firmware takes the ATR branch.
	 */
	public void parserCmd(BluetoothGattCharacteristic characteristic, int status) {
		Logger.info(TAG, "parserCmd");
		Logger.info(TAG, "parserCmd");
		final byte[] data = characteristic.getValue();
		final String strCmd = new String(data, Charset.forName("UTF8"));
		
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (strCmd.contains("ATCA")) {
				Logger.info(TAG, "ATCA");
				mDelayWorking = false;
				mServiceUiCallback.uiAlarmWriteSuccess(mSelf);
			} else if (strCmd.contains("ATCP")) {
				Logger.info(TAG, "ATCP");
			} else if (strCmd.contains("ATCX")) {
				Logger.info(TAG, "ATCX");
				mServiceUiCallback.uiProximityWriteSuccess(mSelf);
			} else if (strCmd.contains("ATCQ")) {
				Logger.info(TAG, "ATCQ");
			} else if (strCmd.contains("XTC")){
				// Reads byte 4 directly, so this branch needs a value of at least five bytes.
				if (data[4] == 'D'){
					Logger.info(TAG, "XTC-D");
				} else if (data[4] == 'T') {
					Logger.info(TAG, "XTC-T");
				}
			} else if (strCmd.contains("ATR")) {
				Logger.info(TAG, "ATR");
				// The first ATR since mStatusReady was last cleared gets uiGotFirstNotification;
				// later ones get uiGotNotification.
				if(!mStatusReady){
					mStatusReady = true;
					Logger.info(TAG, "ATR first ");
					mServiceUiCallback.uiGotFirstNotification(mSelf);
				}else{
					mServiceUiCallback.uiGotNotification(mSelf);
				}	
				// Queues a firmware read as long as mFwNum is still empty.
				if(mFwNum.equals(""))
					getFwVer();
			}else if(strCmd.contains("Firmware")){
				mServiceUiCallback.uiGotNotification(mSelf);
			} else {
				// Any successful reply with no known marker is reported as a failed write.
				if (mDelayWorking) {
					mDelayWorking = false;
				}
				mServiceUiCallback.uiFailedWrite(mSelf);
			}
		} else {
			// On a non-success status, the same bytes are queued ahead of other commands for an
			// immediate retry, and then uiFailedWrite is reported.
			reSendCmd(data);
			Logger.warn(TAG, "gatt fail");
			if (mDelayWorking) {
				mDelayWorking = false;
			}
			mServiceUiCallback.uiFailedWrite(mSelf);
		}
	}

	/**
	 * Returns a new zero-filled array of len bytes.
	 */
	private byte[] getPackageArray(int len) {
		synchronized (this) {
			byte[] value = new byte[len];
			return value;
		}
	}

	/**
	 * Adds the first len bytes, and byte overflow wraps around: 100 + 100 stores 200 - 256 = -56.
	 */
	private byte calculateChkSum(byte[] values, int len) {
		byte sum = 0;
		for (int i = 0; i < len; i++) {
			sum += values[i];
		}

		return sum;
	}
	
	@Override
	protected void connectionStateChange() {
		mExec.execute(new Runnable(){
			@Override
            public void run() {
				if (mConnectState == AVAILABLE_STATE) {
					mServiceUiCallback.uiDeviceStateChange(mSelf);
				} else if(mConnectState == CONNECTED_STATE) {
					// Reset delay queue
					mDelayWorking = false;
					mServiceUiCallback.uiDeviceStateChange(mSelf);
				}else if(mConnectState == DISCONNECTED_STATE) {
					mDelayWorking = false;
					mStatusReady = false;
					mServiceUiCallback.uiDeviceStateChange(mSelf);
				}else if(mConnectState == INIT_STATE){
					mDelayWorking = false;
					mStatusReady = false;
					mNotifyCharacteristic = null;
					mServiceUiCallback.uiDeviceStateChange(mSelf);
				}else{
					mStatusReady = false;
					mNotifyCharacteristic = null;
					mServiceUiCallback.uiDeviceStateChange(mSelf);
				}
			}
		});
	}
	
	@Override
	protected void serviceDiscovered() {
		mExec.execute(new Runnable(){
			@Override
            public void run() {
				getSupportedServices();
			}
		});
	}
	
	@Override
	protected void characteristicRead(
			final BluetoothGattCharacteristic characteristic, final int status) {
		mExec.execute(new Runnable(){
			@Override
            public void run() {
				parserCmd(characteristic, status);
			}
		});
	}
	
	@Override
	protected void characteristicChanged(
			final BluetoothGattCharacteristic characteristic) {
		mExec.execute(new Runnable(){
			@Override
            public void run() {
				if(mOadIdentifyCharacteristic != null
						&& mOadIdentifyCharacteristic.getUuid().equals(characteristic.getUuid())){
					parserImageType(characteristic, BluetoothGatt.GATT_SUCCESS);
				}else if (mNotifyCharacteristic != null
						&& mNotifyCharacteristic.getUuid().equals(characteristic.getUuid())) {
					parserCmd(characteristic, BluetoothGatt.GATT_SUCCESS);
				}
			}
		});		
	}
	
	@Override
	protected void characteristicWrite(
			final BluetoothGattCharacteristic characteristic, final int status) {
		mExec.execute(new Runnable(){
			@Override
            public void run() {
				if(mOadBlockCharacteristic != null
						&& mOadBlockCharacteristic.getUuid().equals(characteristic.getUuid())){
					parserFlashWrite(characteristic, status);
				}else{
					parserCmd(characteristic, status);
				}
			}
		});
	}
	
	@Override
	protected void readRemoteRssi(final int rssi, final int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			getSupportedServices();
		}
	}
	
	protected void sleepTimeout() {
		if (mConnectState == DISCONNECTED_STATE) {
		}
	}
	
	/**
	 * Reports the timeout only when the state is still 4 at that moment.
	 */
	protected void connectTimeout() {
		if (mConnectState == DISCONNECTED_STATE) {
			mServiceUiCallback.uiConnectTimeout(mSelf);
		}
	}

	@Override
	protected void destroy() {
		mExec.shutdown();
	}
	
	/**
	 * True once discovery has found the notification characteristic.
	 */
	protected boolean getNotificationCharacteristic(){
		boolean res = false;
		
		if(this.mNotifyCharacteristic != null)
			res = true;
		
		return res;
	}

	/**
	 * Blocks the calling thread for SLEEP_TIME after each write attempt. dataToWrite needs at
	 * least four bytes, since byte 3 is logged and tested.
	 */
	private boolean writeDataToCharacteristic(final BluetoothGattCharacteristic ch, final byte[] dataToWrite) {
		boolean res = false;

		if (mConnectState != AVAILABLE_STATE) {
			return res;
		}

		if (mBluetoothGatt == null || ch == null) {
			Logger.error("Match", "write something wrong");
			return res;
		}
		
		res = false;
		ch.setValue(dataToWrite);
		res = mBluetoothGatt.writeCharacteristic(ch);
		Logger.error(TAG, "write data = " + dataToWrite[3]);
		waitDelay(SLEEP_TIME);
		
		Logger.error(TAG, "write res = " + res);
		// Resend only when one of the two top bits of the command byte is set
		if(!res && (dataToWrite[3] & 0xC0) != 0 ){
			reSendCmd(dataToWrite);
		}	

		return res;
	}
	

	/**
	 * Returns whether the read was started. A refused start is retried at the front of the queue,
	 * while a null characteristic or GATT returns false with no retry.
	 */
	private boolean readDataToCharacteristic(final BluetoothGattCharacteristic ch) {
		boolean res = false;
		
		if (mConnectState != AVAILABLE_STATE) {
			return res;
		}

		if (mBluetoothGatt == null || ch == null) {
			Logger.error("Match", "read something wrong");
			return res;
		}
		
		res = false;
		res = mBluetoothGatt.readCharacteristic(ch);
		Logger.error(TAG, "read res = " + res);
		waitDelay(SLEEP_TIME);
		
		if(!res){
			reSendCmd();
		}

		return res;
	}
}
