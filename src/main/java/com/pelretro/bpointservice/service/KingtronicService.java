/*
 * Routes Bluetooth LE callbacks for these devices into device-state updates and app-wide broadcast
 * intents, and drives the firmware update. Each callback from newServiceCallback only queues a
 * Message to mActionHandler, carrying an ACT_ code and the wrapper. The handler's own
 * HandlerThread then runs the matching process method, which finds the device record by address,
 * sometimes copies the connection state and sends a broadcast. The device list is loaded from the
 * DAO at construction, and the persistence overrides write back through the same DAO. A firmware
 * update needs FwUpdate(device, true) first to build mBleUpdateFw, and a later target-image-info
 * callback then loads and starts the image.
 */
package com.pelretro.bpointservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pelretro.bpointservice.BPointFWResource;
import com.pelretro.bpointservice.database.KingtronicItemDAO;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.deviceInfo.KingtronicDevice;
import com.pelretro.bpointservice.wrapper.BLEManager;
import com.pelretro.bpointservice.wrapper.kingtronicDevice.KingtronicServiceWrapper;
import com.pelretro.bpointservice.wrapper.kingtronicDevice.KingtronicServiceWrapperUiCallbacks;
import com.pelretro.bpointservice.wrapper.kingtronicDevice.KingtronicUpdateFw;
import com.pelretro.bpointservice.wrapper.kingtronicDevice.KingtronicUpdateFwUiCallback;
import com.pelretro.logger.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class KingtronicService extends DeviceService{
	/**
	 * The runtime simple class name; the constructor also assigns it to mServiceName.
	 */
	final  String TAG = getClass().getSimpleName();

	/**
	 * Message.what codes for mActionHandler; handleMessage maps each code to exactly one process
	 * method.
	 */
	private static final int ACT_STATE_CHANGE			= 1;
	private static final int ACT_NOTIFICATION			= 2;
	private static final int ACT_POWER_WRITE			= 3;
	private static final int ACT_PROXIMITY_WRITE		= 4;
	private static final int ACT_QUERY					= 5;
	private static final int ACT_ALARM_WRITE			= 6;
	private static final int ACT_DELAY_TIMEOUT			= 7;
	private static final int ACT_CONNECT_TIMEOUT		= 8;
	private static final int ACT_FIRST_NOTIFICATION		= 9;
	private static final int ACT_TARGET_IMG_INFO		= 10;


	/**
	 * Opened in the constructor and closed in finish; supplies the initial device list and backs
	 * insertOrUpdateDatabase and deleteDeviceDatabase.
	 */
	private KingtronicItemDAO	mItemDAO;
	
	/**
	 * Runs every process method on one background thread, in the order the callbacks queued them.
	 */
	private HandlerThread	mActionHandlerThread;
	private Handler			mActionHandler;
    /**
     * Null until FwUpdate(device, true) runs; each such call replaces it, so only the latest
     * updater receives loadFile and start.
     */
    private KingtronicUpdateFw  mBleUpdateFw = null;



    /**
     * The binder stored in mBinder; its setCmd forwards raw command bytes to the wrapper
     * registered under the device's address.
     */
    public class MyBinder extends Binder {


		/**
		 * Does nothing when there is no BLE manager or no wrapper for the address; the caller gets
		 * no result or error either way.
		 */
		public void setCmd(KingtronicDevice kingtronicDev, byte[] cBytCommand  ) {
            BLEManager bleManager = ((BPointService)mParent).getBLEManager();

            if (null == bleManager)
            {
                return;
            }

            // The cast assumes the wrapper held for this address is a KingtronicServiceWrapper;
            // any other type throws ClassCastException.
            KingtronicServiceWrapper kingtronicServiceWrapper = (KingtronicServiceWrapper) bleManager.getBleService(kingtronicDev.getDeviceAddress());

            if (null != kingtronicServiceWrapper) {
                kingtronicServiceWrapper.setCmd(cBytCommand);
            }
		}
    }

    public KingtronicService(Service parent) {
		super(parent);
		mServiceName = TAG;
		mBinder = new MyBinder();
		Logger.debug(TAG, "onCreate() executed");
		
		// Initialize database reference
		mItemDAO = new KingtronicItemDAO(mParent);
		// The double cast through the raw ArrayList reuses the DAO's list as ArrayList<Object>
		// without copying; it is unchecked and needs getAll to return an ArrayList.
		mDeviceList = (ArrayList<Object>) (ArrayList) mItemDAO.getAll();

        // The thread must be started before the Handler is built, since getLooper returns null for
        // a thread that has not started.
        mActionHandlerThread = new HandlerThread("actionHandlerThread");
        mActionHandlerThread.start();
        mActionHandler = new Handler(mActionHandlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {

				int act = msg.what;
				// Every message here is built in newServiceCallback, which always puts the wrapper
				// in obj.
				KingtronicServiceWrapper kingtronicServiceWrapper = (KingtronicServiceWrapper)msg.obj;
				

				switch (act) {
				case ACT_STATE_CHANGE:
					processStateChange(kingtronicServiceWrapper);
					break;
				case ACT_NOTIFICATION:
					processNotification(kingtronicServiceWrapper);
					break;
				case ACT_FIRST_NOTIFICATION:
					processFirstNotification(kingtronicServiceWrapper);
					break;
				case ACT_POWER_WRITE:
					processPowerWrite(kingtronicServiceWrapper);
					break;
				case ACT_PROXIMITY_WRITE:
					processProximityWrite(kingtronicServiceWrapper);
					break;
				case ACT_ALARM_WRITE:
					processAlarmWrite(kingtronicServiceWrapper);
					break;
				case ACT_QUERY:
					processQuery(kingtronicServiceWrapper);
					break;
				case ACT_DELAY_TIMEOUT:
					processDelayTimeout(kingtronicServiceWrapper);
					break;
				case ACT_CONNECT_TIMEOUT:
					processConnectTimeout(kingtronicServiceWrapper);
					break;
				case ACT_TARGET_IMG_INFO:
					processImgInfo(kingtronicServiceWrapper);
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
	 * Copies the wrapper's connection state into the matching device record, then broadcasts
	 * ACTION_CHANGE even when no record matches the address.
	 */
	private void processStateChange(KingtronicServiceWrapper kingtronicServiceWrapper) {
		Logger.debug(TAG, "processStateChange");
		KingtronicDevice kingtronicDevice = (KingtronicDevice) getDeviceInfo(kingtronicServiceWrapper.getDeviceAddress().toString());
		
		
		if (kingtronicDevice != null && kingtronicServiceWrapper.getConnectState() == 3) {

			final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 200);

		}

		if (kingtronicDevice != null)
			kingtronicDevice.setConnectionState(kingtronicServiceWrapper.getConnectState());
		
		Intent intent = new Intent("com.ormatek.ACTION_CHANGE");
 		mParent.sendBroadcast(intent);

	}
	/**
	 * Same effect as processNotification: a device-update broadcast, sent only when the address
	 * maps to a known device.
	 */
	private void processFirstNotification(KingtronicServiceWrapper kingtronicServiceWrapper) {
		KingtronicDevice kingtronicDevice = (KingtronicDevice) getDeviceInfo(kingtronicServiceWrapper.getDeviceAddress().toString());

		if (kingtronicDevice != null) {
	
			Logger.debug(TAG, "processFirstNotification");

			Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
			mParent.sendBroadcast(intent);
		}

	}
	private void processNotification(KingtronicServiceWrapper kingtronicServiceWrapper) {

		KingtronicDevice kingtronicDevice = (KingtronicDevice) getDeviceInfo(kingtronicServiceWrapper.getDeviceAddress().toString());

		if (kingtronicDevice != null) {
	
		   Logger.debug(TAG, "processNotification");

		   Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
		   mParent.sendBroadcast(intent);
		}

	}
	/**
	 * Sends a broadcast only for a known device; the success log follows the broadcast.
	 */
	private void processPowerWrite(KingtronicServiceWrapper kingtronicServiceWrapper) {
		KingtronicDevice kingtronicDevice = (KingtronicDevice) getDeviceInfo(kingtronicServiceWrapper.getDeviceAddress().toString());

		if (kingtronicDevice != null)
		{
			Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
			mParent.sendBroadcast(intent);
			Logger.debug(TAG, "uipowerWriteSuccess");
		}
	}
	private void processProximityWrite(KingtronicServiceWrapper kingtronicServiceWrapper) {
		KingtronicDevice kingtronicDevice = (KingtronicDevice) getDeviceInfo(kingtronicServiceWrapper.getDeviceAddress().toString());

		if (kingtronicDevice != null)
		{
			Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
			mParent.sendBroadcast(intent);
			Logger.debug(TAG, "uiProximityWriteSuccess");
		}
	}
	private void processQuery(KingtronicServiceWrapper kingtronicServiceWrapper) {
	}
	/**
	 * Alarm writes announce a separate DEVICE_ALARM_FINISH action instead of the generic device
	 * update.
	 */
	private void processAlarmWrite(KingtronicServiceWrapper kingtronicServiceWrapper) {
		KingtronicDevice kingtronicDevice = (KingtronicDevice) getDeviceInfo(kingtronicServiceWrapper.getDeviceAddress().toString());

		if (kingtronicDevice != null)
	   {
			Intent intent = new Intent("com.ormatek.DEVICE_ALARM_FINISH");
			mParent.sendBroadcast(intent);
		}
	}
	/**
	 * Reports the timeout only as a device update; unlike processConnectTimeout, it leaves the
	 * device record unchanged.
	 */
	private void processDelayTimeout(KingtronicServiceWrapper kingtronicServiceWrapper) {
		KingtronicDevice kingtronicDevice = (KingtronicDevice) getDeviceInfo(kingtronicServiceWrapper.getDeviceAddress().toString());

		if (kingtronicDevice != null)
	   {
			Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
			mParent.sendBroadcast(intent);
		}
	}
	/**
	 * Stores the wrapper's current connection state before broadcasting, so receivers read the
	 * post-timeout state.
	 */
	private void processConnectTimeout(KingtronicServiceWrapper kingtronicServiceWrapper) {
		KingtronicDevice kingtronicDevice = (KingtronicDevice) getDeviceInfo(kingtronicServiceWrapper.getDeviceAddress().toString());

		if (kingtronicDevice != null)
		{
			kingtronicDevice.setConnectionState(kingtronicServiceWrapper.getConnectState());
			Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
			mParent.sendBroadcast(intent);
		}
	}
	// Loads the image other than the one reported by the target and starts the update.
	private void processImgInfo(KingtronicServiceWrapper kingtronicServiceWrapper) {
		KingtronicDevice kingtronicDevice = (KingtronicDevice) getDeviceInfo(kingtronicServiceWrapper.getDeviceAddress().toString());

		if (kingtronicDevice != null)
		{
			// The buffer is fixed at 256 KiB and is read until the asset ends; bytes past what the
			// asset holds stay zero, and any asset content beyond 256 KiB is not loaded.
			byte[]  updateFileBuf = new byte[256*1024];
			InputStream fwInputStream = null;

			// Image type "A" loads FW_FILE_B and "B" loads FW_FILE_A; any other type loads nothing
			// and sends no broadcast.
			if(kingtronicServiceWrapper.getImgType().equals("A"))
			{
				try {
					fwInputStream = mParent.getAssets().open(BPointFWResource.Plug.FW_FILE_B);
					BPointUtility.readFully(fwInputStream, updateFileBuf);
					fwInputStream.close();

					// mBleUpdateFw is set only by FwUpdate(device, true); if an image-info message
					// arrives before that, this call throws and the catch below sends the error
					// broadcast.
					mBleUpdateFw.loadFile(updateFileBuf,true);
					mBleUpdateFw.start();
				} catch (Exception e) {
					// Any failure in this block, whether opening or reading the asset or in
					// loadFile or start, ends as the same ACTION_FW_UPDATE_ERROR broadcast.
					mParent.sendBroadcast(new Intent("com.ormatek.ACTION_FW_UPDATE_ERROR"));

				}
			}
			else if(kingtronicServiceWrapper.getImgType().equals("B"))
			{
				try {
					fwInputStream = mParent.getAssets().open(BPointFWResource.Plug.FW_FILE_A);
					BPointUtility.readFully(fwInputStream, updateFileBuf);
					fwInputStream.close();

					mBleUpdateFw.loadFile(updateFileBuf,true);
					mBleUpdateFw.start();
				} catch (Exception e) {
					mParent.sendBroadcast(new Intent("com.ormatek.ACTION_FW_UPDATE_ERROR"));

				}
			}
		}
	}


	/**
	 * Rounds an odd positive second count up to even and clamps it to at least 60 before dividing
	 * down to minutes. Both Calendars are read at call time, so the difference is normally 0 s,
	 * which becomes 60 and returns 1. A 125 s difference would become 126 and return 2.
	 */
	private int getTimeDifference(KingtronicDevice device){
		Calendar rightCal	= Calendar.getInstance();
		Calendar leftCal	= Calendar.getInstance();
		int dayDifference;
		long diffSecond;
		long diffMinute;
		diffSecond = ((leftCal.getTimeInMillis() - rightCal.getTimeInMillis()) /1000);
		if (diffSecond%2==1)
			diffSecond++;
		if (diffSecond < 60)
			diffSecond = 60;
		diffMinute = diffSecond/60;
		dayDifference = (int) diffMinute;
		return dayDifference;
	}



	/**
	 * A negative database ID marks a record that is not yet stored, so it is inserted; zero or a
	 * positive ID leads to an update.
	 */
	@Override
	protected void insertOrUpdateDatabase(Object deviceObject) {
		KingtronicDevice kingtronicDevice = (KingtronicDevice)deviceObject; 
		
		if(kingtronicDevice.getDatabaseID() < 0) {			
			mItemDAO.insert(kingtronicDevice);
		} else {
			mItemDAO.update(kingtronicDevice);
		}

	}

	/**
	 * Only positive IDs cause a delete; a zero or negative ID leaves the database untouched.
	 */
	@Override
	protected void deleteDeviceDatabase(Object deviceObject) {
		KingtronicDevice kingtronicDevice = (KingtronicDevice)deviceObject; 
		
		if(kingtronicDevice.getDatabaseID() > 0) {			
			mItemDAO.delete(kingtronicDevice.getDatabaseID());
		} 
	}


	/**
	 * With true, builds a new updater bound to the device's wrapper and calls init; the image is
	 * loaded later, when the target-image-info callback reaches processImgInfo. With false, quits
	 * the current updater if there is one. Returns false on every path, including when the updater
	 * starts.
	 */
	@Override
	protected Boolean FwUpdate(DeviceBase currentDevice, boolean newValue) {

		Logger.debug(TAG, "FwUpdate() executed");

		BLEManager bleManager = ((BPointService)mParent).getBLEManager();

		if (null == bleManager)
			return false;

		KingtronicServiceWrapper kingtronicServiceWrapper = (KingtronicServiceWrapper) bleManager.getBleService(currentDevice.getDeviceAddress());

		if (null != kingtronicServiceWrapper) {

                if (newValue) {

                    // Each updater event becomes a broadcast; progress passes its float in the
                    // FW_PROGRESS extra.
                    mBleUpdateFw = new KingtronicUpdateFw(kingtronicServiceWrapper, new KingtronicUpdateFwUiCallback() {
						@Override
						public void uiDeviceFwProgress(float progress) {
							Intent intent = new Intent("com.ormatek.ACTION_FW_UPDATE_PROGRESS");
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

				} else {
					// The field is not cleared after quit, so a later image-info message still
					// reaches this same updater.
					if (mBleUpdateFw != null)
						mBleUpdateFw.quit();
				}

		}

		return false;

	}
	/**
	 * Closes the DAO and ends the action HandlerThread.
	 */
	@Override
	protected void finish() {
		mItemDAO.close();
		// Quitting the looper drops messages not yet handled; after that, sendMessage from the
		// callbacks returns false and nothing is processed.
		mActionHandlerThread.quit();
	}

	/**
	 * Only state change, notification, first notification, power, proximity and alarm writes,
	 * timeouts and target image info queue work. The remaining callbacks only call super or log.
	 */
	private KingtronicServiceWrapperUiCallbacks newServiceCallback() {
		KingtronicServiceWrapperUiCallbacks serviceUiCallback = new KingtronicServiceWrapperUiCallbacks.Null() {

			@Override
			public void uiDeviceStateChange(KingtronicServiceWrapper service) {
				super.uiDeviceStateChange(service);

				Message msg = new Message();
				msg.what = ACT_STATE_CHANGE;
				msg.obj = service;
				mActionHandler.sendMessage(msg);
				Logger.debug(TAG, "Device: " + service.getDeviceAddress() + " uiDeviceStateChange: " + service.getConnectState());

			}

			@Override
			public void uiCharacteristicForService(KingtronicServiceWrapper service) {
				super.uiCharacteristicForService(service);

			}

			@Override
			public void uiSuccessfulWrite(KingtronicServiceWrapper service) {
				super.uiSuccessfulWrite(service);


			}
			@Override
			public void uiFlashWrite(KingtronicServiceWrapper service) {
				super.uiFlashWrite(service);
				Logger.debug(TAG, "uiFlashWrite");

			}
			@Override
			public void uiFailedWrite(KingtronicServiceWrapper service) {
				super.uiFailedWrite(service);
				Logger.debug(TAG, "uiFailedWrite");

			}

			@Override
			public void uiNewValueForCharacteristic(KingtronicServiceWrapper service,
													String description, int value, byte[] arrByData,String logBuff) {
				super.uiNewValueForCharacteristic(service, description, value, arrByData,logBuff);

				Logger.debug(TAG, "uiNewValueForCharacteristic");

			}

			@Override
			public void uiGotNotification(KingtronicServiceWrapper service) {
				super.uiGotNotification(service);

				Message msg = new Message();
				msg.what = ACT_NOTIFICATION;
				msg.obj = service;
				mActionHandler.sendMessage(msg);

				Logger.debug(TAG, "uiGotNotification");
			}

			// Queues ACT_FIRST_NOTIFICATION, which processFirstNotification turns into the same
			// device-update broadcast as an ordinary notification.
			@Override
			public void uiGotFirstNotification(KingtronicServiceWrapper service) {
				super.uiGotNotification(service);

				Message msg = new Message();
				msg.what = ACT_FIRST_NOTIFICATION;
				msg.obj = service;
				mActionHandler.sendMessage(msg);

				Logger.debug(TAG, "uiGotFirstNotification");
			}

			@Override
			public void uiPowerWriteSuccess(KingtronicServiceWrapper service) {
				super.uiPowerWriteSuccess(service);

				Message msg = new Message();
				msg.what = ACT_POWER_WRITE;
				msg.obj = service;
				mActionHandler.sendMessage(msg);
				Logger.debug(TAG, "uiPowerWriteSuccess");

			}
			
			@Override
			public void uiProximityWriteSuccess(KingtronicServiceWrapper service) {
				super.uiPowerWriteSuccess(service);

				Message msg = new Message();
				msg.what = ACT_PROXIMITY_WRITE;
				msg.obj = service;
				mActionHandler.sendMessage(msg);
				Logger.debug(TAG, "uiProximityWriteSuccess");

			}

			@Override
			public void uiQueryWriteSuccess(KingtronicServiceWrapper service) {
				super.uiQueryWriteSuccess(service);

				Logger.debug(TAG, "uiQueryWriteSuccess");

			}

			@Override
			public void uiAlarmWriteSuccess(KingtronicServiceWrapper service) {
				super.uiAlarmWriteSuccess(service);

				Message msg = new Message();
				msg.what = ACT_ALARM_WRITE;
				msg.obj = service;
				mActionHandler.sendMessage(msg);
				Logger.debug(TAG, "uiAlarmWriteSuccess");

			}

			
			@Override
			public void uiTimeout(KingtronicServiceWrapper service) {
				super.uiTimeout(service);

				Message msg = new Message();
				msg.what = ACT_DELAY_TIMEOUT;
				msg.obj = service;
				mActionHandler.sendMessage(msg);
			}
			// Queues ACT_CONNECT_TIMEOUT; processConnectTimeout also updates the stored connection
			// state, while a plain timeout does not.
			@Override
			public void uiConnectTimeout(KingtronicServiceWrapper service) {
				super.uiTimeout(service);

				Message msg = new Message();
				msg.what = ACT_CONNECT_TIMEOUT;
				msg.obj = service;
				Logger.debug(TAG, "uiConnectTimeout mActionHandler=" + mActionHandler);

				mActionHandler.sendMessage(msg);
			}
			// Queues ACT_TARGET_IMG_INFO, whose handler loads the other image and starts the
			// transfer on the updater created by FwUpdate(device, true).
			@Override
			public void uiTargetImgInfo(KingtronicServiceWrapper service) {
				super.uiTimeout(service);

				Message msg = new Message();
				msg.what = ACT_TARGET_IMG_INFO;
				msg.obj = service;
				Logger.debug(TAG, "uiTargetImgInfo mActionHandler=" + mActionHandler);

				mActionHandler.sendMessage(msg);
			}

		};

		return serviceUiCallback;

	}
}
