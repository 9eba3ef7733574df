/*
 * Keeps the stored Apex devices loaded from a DAO and turns wrapper callbacks into messages
 * handled one at a time on a background HandlerThread, where each updates a stored device and
 * sends a broadcast. A Binder lets bound clients send bed, light, massage, memory and calibration
 * commands to the BLE wrapper found for a device address, and schedule wake and snooze alarms
 * through AlarmManager. A firmware update runs in two steps: FwUpdate(device, true) creates the
 * updater, and a later target-image report loads the other image from assets and starts it.
 * finish() closes the DAO and stops the action thread.
 */
package com.pelretro.bpointservice.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelretro.bpointservice.ApexAlarmNotification;
import com.pelretro.bpointservice.BPointFWResource;
import com.pelretro.bpointservice.database.ApexItemDAO;
import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.wrapper.BLEManager;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.bpointservice.wrapper.apexDevice.ApexServiceWrapper;
import com.pelretro.bpointservice.wrapper.apexDevice.ApexServiceWrapperUiCallbacks;
import com.pelretro.bpointservice.wrapper.apexDevice.ApexUpdateFw;
import com.pelretro.bpointservice.wrapper.apexDevice.ApexUpdateFwUiCallback;
import com.pelretro.logger.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The constructor needs the hosting Service; later calls cast that parent to BPointService to
 * reach the BLE manager.
 */
public class ApexService extends DeviceService {
	/**
	 * Log tag, also reused as the service name; because it comes from getClass(), a subclass would
	 * log under its own simple name.
	 */
	final String TAG = getClass().getSimpleName();
	
	/**
	 * Message codes for mActionHandler; each what value goes to one process method, and any other
	 * code matches no case and does nothing.
	 */
	private final static int ACT_STATE_CHANGE			= 1;
	private final static int ACT_NOTIFICATION			= 2;
	private final static int ACT_POWER_WRITE			= 3;
	private final static int ACT_PROXIMITY_WRITE		= 4;
	private final static int ACT_QUERY					= 5;
	private final static int ACT_ALARM_WRITE			= 6;
	private final static int ACT_DELAY_TIMEOUT			= 7;
	private final static int ACT_CONNECT_TIMEOUT		= 8;
	private final static int ACT_FIRST_NOTIFICATION		= 9;
	private final static int ACT_TARGET_IMG_INFO		= 10;

	
	/**
	 * Bound to the looper of mActionHandlerThread, so every process method runs on that thread,
	 * one at a time, in the order the callbacks posted.
	 */
	private Handler mActionHandler;
	private HandlerThread mActionHandlerThread;
	
	/**
	 * Source of the initial device list and target of insertOrUpdateDatabase and
	 * deleteDeviceDatabase.
	 */
	private ApexItemDAO mItemDAO;
	/**
	 * Set by FwUpdate(device, true) and used by processImgInfo; it stays null until that call, and
	 * quitting the update does not reset it.
	 */
	private ApexUpdateFw mBleUpdateFw = null;
	
	public ApexService(Service parent) {
		super(parent);
		
		mServiceName = TAG;

		// Binder handed to bound clients; each of its methods acts on the wrapper for the device
		// it is given.
		mBinder = new MyBinder();

		
        Logger.debug(TAG, "onCreate() executed");
        
        mItemDAO = new ApexItemDAO(mParent);
        // The cast goes through a raw ArrayList because Java generics are invariant, so a typed
        // list cannot be cast straight to ArrayList<Object>.
        mDeviceList = (ArrayList<Object>) (ArrayList) mItemDAO.getAll();
        
		mActionHandlerThread = new HandlerThread("actionHandlerThread");
		// The thread has to be started before getLooper() is called below, since the Handler needs
		// its looper.
		mActionHandlerThread.start();
		
		mActionHandler = new Handler(mActionHandlerThread.getLooper()) {
			public void handleMessage(Message msg) {
				// Every message posted by the callbacks carries the wrapper in obj; the cast would
				// fail for a message sent with any other object.
				ApexServiceWrapper serviceWrapper = (ApexServiceWrapper) msg.obj;
				
				switch (msg.what) {
				case ACT_STATE_CHANGE:
					processStateChange(serviceWrapper);
					break;
				case ACT_NOTIFICATION:
					processNotification(serviceWrapper);
					break;
				case ACT_FIRST_NOTIFICATION:
					processFirstNotification(serviceWrapper);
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
				}

				// Handler's own handleMessage does nothing, so this call adds no behavior.
				super.handleMessage(msg);
			}
		};

	}
	
	@Override
	public Object getCallback() {		
		// A new callback object is built on each call; all of them post to the same
		// mActionHandler.
		return newServiceCallback();
	}

	
	// #############################################################################
	// Interact with background thread
	// #############################################################################
	private void processStateChange(ApexServiceWrapper serviceWrapper) {
        Logger.debug(TAG, "processStateChange");

        // Looks the device up by its address text; when no stored device matches, the state is not
        // copied but the broadcast below still goes out.
        ApexDevice deviceInfo = (ApexDevice) getDeviceInfo(serviceWrapper.getDeviceAddress().toString());
        		
        if (deviceInfo != null) {
        	deviceInfo.setConnectionState(serviceWrapper.getConnectState());
        }
		
		// Sent even when no stored device matches, unlike the other process methods, which
		// broadcast only for known devices.
		Intent intent = new Intent ("com.ormatek.ACTION_CHANGE");
		mParent.sendBroadcast(intent);

	}

	
	private void processFirstNotification(ApexServiceWrapper serviceWrapper) {
		
		// Same work as processNotification: copy the firmware version reported by the wrapper into
		// the stored device and announce that the device changed.
		ApexDevice deviceInfo = (ApexDevice) getDeviceInfo(serviceWrapper.getDeviceAddress().toString());

        if (deviceInfo != null) {
            Logger.debug(TAG, "processFirstNotification");
            deviceInfo.setFwVer1(serviceWrapper.getFwVersion());

			Intent intent = new Intent ("com.ormatek.ACTION_DEVICE_UPDATE");
			mParent.sendBroadcast(intent);
        }
	}

	private void processNotification(ApexServiceWrapper serviceWrapper) {
		
		ApexDevice deviceInfo = (ApexDevice) getDeviceInfo(serviceWrapper.getDeviceAddress().toString());

        if (deviceInfo != null) {
            Logger.debug(TAG, "processNotification");
            deviceInfo.setFwVer1(serviceWrapper.getFwVersion());

			Intent intent = new Intent ("com.ormatek.ACTION_DEVICE_UPDATE");
			mParent.sendBroadcast(intent);
        }
		
	}
	
	/**
	 * Power and proximity writes change no stored field here; they only announce an update for a
	 * known device.
	 */
	private void processPowerWrite(ApexServiceWrapper serviceWrapper) {

		ApexDevice deviceInfo = (ApexDevice) getDeviceInfo(serviceWrapper.getDeviceAddress().toString());

		if (deviceInfo != null) {

			Intent intent = new Intent ("com.ormatek.ACTION_DEVICE_UPDATE");
			mParent.sendBroadcast(intent);
			
			Logger.debug(TAG, "uipowerWriteSuccess");

		}
	}
	
	private void processProximityWrite(ApexServiceWrapper serviceWrapper) {

		ApexDevice deviceInfo = (ApexDevice) getDeviceInfo(serviceWrapper.getDeviceAddress().toString());

		if (deviceInfo != null) {
			
			Intent intent = new Intent ("com.ormatek.ACTION_DEVICE_UPDATE");
			mParent.sendBroadcast(intent);
			
			Logger.debug(TAG, "uiProximityWriteSuccess");
		}
	}
	
	private void processQuery(ApexServiceWrapper serviceWrapper) {
	}
	
	private void processAlarmWrite(ApexServiceWrapper serviceWrapper) {
		
		ApexDevice deviceInfo = (ApexDevice) getDeviceInfo(serviceWrapper.getDeviceAddress().toString());

		if (deviceInfo != null) {
			// The alarm-finish broadcast is sent only for a stored device.
			Intent intent = new Intent ("com.ormatek.DEVICE_ALARM_FINISH");
			mParent.sendBroadcast(intent);
		}
	}
	
	private void processDelayTimeout(ApexServiceWrapper serviceWrapper) {

		ApexDevice deviceInfo = (ApexDevice) getDeviceInfo(serviceWrapper.getDeviceAddress().toString());

		if (deviceInfo != null) {
			
			Intent intent = new Intent ("com.ormatek.ACTION_DEVICE_UPDATE");
			mParent.sendBroadcast(intent);
		}
	}
	
	private void processConnectTimeout(ApexServiceWrapper serviceWrapper) {

		ApexDevice deviceInfo = (ApexDevice) getDeviceInfo(serviceWrapper.getDeviceAddress().toString());

		if (deviceInfo != null) {
			
			// A connect timeout copies the wrapper's connection state, as processStateChange does,
			// but announces it with the device-update broadcast.
			deviceInfo.setConnectionState(serviceWrapper.getConnectState());
			
			Intent intent = new Intent ("com.ormatek.ACTION_DEVICE_UPDATE");
			mParent.sendBroadcast(intent);
		}
	}
	
	private void processImgInfo(ApexServiceWrapper serviceWrapper) {
		
		ApexDevice deviceInfo = (ApexDevice) getDeviceInfo(serviceWrapper.getDeviceAddress().toString());

        if (deviceInfo != null) {
        	// Fixed 256 KiB (262,144-byte) buffer that receives the firmware file; the whole array
        	// is passed to loadFile.
        	byte[] buf = new byte[256*1024];
        	
        	// The device reports its running image; load the other one
        	if (serviceWrapper.getImgType().equals("A")) {
        		// mBleUpdateFw must already exist from FwUpdate(device, true); if it is null, or
        		// the asset cannot be opened or read, the exception is caught and the update-error
        		// broadcast goes out instead.
        		try {
        			AssetManager assetMgr = mParent.getAssets();
        			InputStream inputStream = assetMgr.open(BPointFWResource.Plug.FW_FILE_B);
        			BPointUtility.readFully(inputStream, buf);
        			inputStream.close();
        			
        			mBleUpdateFw.loadFile(buf, true);
					mBleUpdateFw.start();
        		} catch (Exception e) {
        			mParent.sendBroadcast(new Intent("com.ormatek.ACTION_FW_UPDATE_ERROR"));

        		}
        	} else if (serviceWrapper.getImgType().equals("B")) {
        		// Mirror of the A case: a device running B receives the A file. An image type
        		// other than A or B loads nothing and broadcasts nothing.
        		try {
        			AssetManager assetMgr = mParent.getAssets();
        			InputStream inputStream = assetMgr.open(BPointFWResource.Plug.FW_FILE_A);
        			BPointUtility.readFully(inputStream, buf);
        			inputStream.close();
        			
        			mBleUpdateFw.loadFile(buf, true);
					mBleUpdateFw.start();
        		} catch (Exception e) {
        			mParent.sendBroadcast(new Intent("com.ormatek.ACTION_FW_UPDATE_ERROR"));

        		}
        	}
        }
	}

	
	// #############################################################################
	// Helper Functions Section
	// #############################################################################
	private int getTimeDifference(ApexDevice deviceInfo) {
    	// Both calendars are read back to back, so the difference is only the time between the two
    	// calls, normally 0 seconds.
    	Calendar start = Calendar.getInstance();
    	Calendar end = Calendar.getInstance();
    	
    	long diffSecond = (end.getTimeInMillis() - start.getTimeInMillis())/1000;

		// Odd second counts are rounded up to even, anything under a minute becomes 60, and the
		// division truncates: 0 s gives 1 minute, and 125 s becomes 126 and gives 2.
		if ((diffSecond % 2) == 1)
			diffSecond++;
		
		if (diffSecond < 60) 
			diffSecond = 60;
		
		int delayTimeMin = (int) (diffSecond/60);
		
		return delayTimeMin;
	}

	// #############################################################################
	// Database Information Management Section
	// #############################################################################
	@Override
	protected void insertOrUpdateDatabase(Object object) {
		// A negative database ID marks a device that was never saved, so it is inserted; an ID of
		// zero or above counts as an existing row and is updated.
		ApexDevice apexDevice = (ApexDevice) object;

		if (apexDevice.getDatabaseID() < 0) {
			mItemDAO.insert(apexDevice);

		} else {
			mItemDAO.update(apexDevice);
		}
	}
	
	protected void deleteDeviceDatabase(Object object) {
		ApexDevice apexDevice = (ApexDevice) object;
		
		// Only positive IDs are deleted; a device with ID 0 or below is left alone.
		if (apexDevice.getDatabaseID() > 0) {
			mItemDAO.delete(apexDevice.getDatabaseID());
		}
	}
	
	// #############################################################################
	// Device firmware update Section
	// #############################################################################	
	@Override
	protected Boolean FwUpdate(DeviceBase device, boolean bOnOff) {
		Logger.debug(TAG, "FwUpdate() executed");
		
		// The parent must be a BPointService; the cast throws for any other Service.
		BLEManager manager = ((BPointService)mParent).getBLEManager();
		
		if (manager == null) {
			return false;
		}
		
		// Wrapper for this device's address; false is returned when there is none, so the caller
		// can tell the update was not set up.
		ApexServiceWrapper bleInstance = (ApexServiceWrapper)manager.getBleService(device.getDeviceAddress());
		
		if (bleInstance != null) {
    		if (bOnOff) { 
				// Each call with bOnOff true replaces the previous updater; its callbacks forward
				// progress, finish and download error as broadcasts, with progress carried as a
				// float extra.
				mBleUpdateFw = new ApexUpdateFw(bleInstance, new ApexUpdateFwUiCallback() {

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
				
				// init() only prepares the updater; the image is loaded and start() is called
				// later in processImgInfo, once the device reports which image it runs.
				mBleUpdateFw.init();
    		} else {    		    		
        		// Turning off quits the current updater if one exists; true is still returned when
        		// none was ever created.
        		if (mBleUpdateFw != null) {
        			mBleUpdateFw.quit();
        		}
    		}
		} else {
			return false;
		}
		
		return true;
	}
	
	// #############################################################################
	// Service Management Section
	// #############################################################################
	@Override
	protected void finish() {
		// Closes the DAO and ends the action thread; no database call may follow this.
		mItemDAO.close();
		// Quitting the looper discards messages still queued; later sendMessage calls from the
		// callbacks return false and do nothing.
		mActionHandlerThread.quit();
	}
	
	// #############################################################################
	// Device Management Service Callback
	// #############################################################################
	private ApexServiceWrapperUiCallbacks newServiceCallback() {
		
		// Subclass of the Null callbacks; each override first passes the event to a super method,
		// then, where work is needed, posts a new Message so the work runs on the action thread
		// and not in the caller's thread.
		ApexServiceWrapperUiCallbacks serviceUiCallback = new ApexServiceWrapperUiCallbacks.Null() {

			@Override
			public void uiDeviceStateChange(ApexServiceWrapper serviceWrapper) {
				super.uiDeviceStateChange(serviceWrapper);

				// obj carries the wrapper itself, so the handler reads its address and connect
				// state only when the message runs.
				Message message = new Message();
				message.what = ACT_STATE_CHANGE;
				message.obj  = serviceWrapper;
				mActionHandler.sendMessage(message);
				Logger.debug(TAG, "Device: " + serviceWrapper.getDeviceAddress() + " uiDeviceStateChange: " + serviceWrapper.getConnectState());


			}
			
			// Characteristic discovery, plain writes, flash writes, failed writes and new values
			// only reach the super methods and the log; none of them posts a message.
			@Override
			public void uiCharacteristicForService(ApexServiceWrapper serviceWrapper) {
				super.uiCharacteristicForService(serviceWrapper);

			}

			@Override
			public void uiSuccessfulWrite(ApexServiceWrapper serviceWrapper) {
				super.uiSuccessfulWrite(serviceWrapper);
			}

			@Override
			public void uiFlashWrite(ApexServiceWrapper serviceWrapper) {
				super.uiFlashWrite(serviceWrapper);
				Logger.debug(TAG, "uiFlashWrite");

			}

			@Override
			public void uiFailedWrite(ApexServiceWrapper serviceWrapper) {
				super.uiFailedWrite(serviceWrapper);
				Logger.debug(TAG, "uiFailedWrite");

			}

			@Override
			public void uiNewValueForCharacteristic(
					ApexServiceWrapper serviceWrapper,
					String formattedValue, int type , byte[] rawValue , String timestamp) {
				super.uiNewValueForCharacteristic(serviceWrapper, formattedValue, type , rawValue , timestamp);
				Logger.debug(TAG, "uiNewValueForCharacteristic");

			}
			
			public void uiGotNotification(ApexServiceWrapper serviceWrapper) {
				super.uiGotNotification(serviceWrapper);

				Message message = new Message();
				message.what = ACT_NOTIFICATION;
				message.obj  = serviceWrapper;
				mActionHandler.sendMessage(message);
				Logger.debug(TAG, "uiGotNotification");

			}

            @Override
            public void uiGotFirstNotification(ApexServiceWrapper serviceWrapper) {
                // The first notification posts its own code, but processFirstNotification does the
                // same work as processNotification.
                super.uiGotNotification(serviceWrapper);

                Message message = new Message();
                message.what = ACT_FIRST_NOTIFICATION;
                message.obj  = serviceWrapper;
                mActionHandler.sendMessage(message);
                Logger.debug(TAG, "uiGotFirstNotification");

            }
			
			public void uiPowerWriteSuccess(ApexServiceWrapper serviceWrapper) {
				super.uiPowerWriteSuccess(serviceWrapper);
				
				Message message = new Message();
				message.what = ACT_POWER_WRITE;
				message.obj  = serviceWrapper;
				mActionHandler.sendMessage(message);
				Logger.debug(TAG, "uiPowerWriteSuccess");
			}
			
			@Override
			public void uiProximityWriteSuccess(ApexServiceWrapper serviceWrapper) {
				super.uiPowerWriteSuccess(serviceWrapper);
				
				Message message = new Message();
				message.what = ACT_PROXIMITY_WRITE;
				message.obj  = serviceWrapper;
				mActionHandler.sendMessage(message);
				Logger.debug(TAG, "uiProximityWriteSuccess");
			}
			
			@Override
			public void uiQueryWriteSuccess(ApexServiceWrapper serviceWrapper) {
				// Query success is only logged; ACT_QUERY is never posted from here.
				super.uiQueryWriteSuccess(serviceWrapper);
				
				Logger.debug(TAG, "uiQueryWriteSuccess");
			}
			
			@Override
			public void uiAlarmWriteSuccess(ApexServiceWrapper serviceWrapper) {
				super.uiAlarmWriteSuccess(serviceWrapper);
				
				Message message = new Message();
				message.what = ACT_ALARM_WRITE;
				message.obj  = serviceWrapper;
				mActionHandler.sendMessage(message);
				Logger.debug(TAG, "uiAlarmWriteSuccess");
			}
			
			public void uiTimeout(ApexServiceWrapper serviceWrapper) {
				super.uiTimeout(serviceWrapper);

				// A delay timeout leads only to the device-update broadcast; the connect timeout
				// below also copies the connection state.
				Message message = new Message();
				message.what = ACT_DELAY_TIMEOUT;
				message.obj  = serviceWrapper;
				mActionHandler.sendMessage(message);
			}
			
			public void uiConnectTimeout(ApexServiceWrapper serviceWrapper) {
				super.uiTimeout(serviceWrapper);

				Message message = new Message();
				message.what = ACT_CONNECT_TIMEOUT;
				message.obj  = serviceWrapper;
				Logger.debug(TAG, "uiConnectTimeout mActionHandler=" + mActionHandler);
				mActionHandler.sendMessage(message);
			}
			
			// Posted to the action thread so that the firmware asset is read and the update
			// started there, not in the callback.
			public void uiTargetImgInfo(ApexServiceWrapper serviceWrapper) {
				super.uiTimeout(serviceWrapper);

				Message message = new Message();
				message.what = ACT_TARGET_IMG_INFO;
				message.obj  = serviceWrapper;
				Logger.debug(TAG, "uiTargetImgInfo mActionHandler=" + mActionHandler);
				mActionHandler.sendMessage(message);
			}
			
		};
		
		return serviceUiCallback;
	}
	
	/**
	 * The methods share one pattern: get the BLE manager from the BPointService parent, find the
	 * wrapper by the device address, and do nothing when either one is missing.
	 */
	public class MyBinder extends Binder {
		public void processScheduleAlarm(ApexDevice device, int type) {
			Logger.debug(TAG, "processScheduleAlarm type = " + type);
            BLEManager manager = ((BPointService)mParent).getBLEManager();
        	
        	if (manager != null) {
        		ApexServiceWrapper bleInstance = (ApexServiceWrapper)manager.getBleService(device.getDeviceAddress());
        		
        		if (bleInstance != null) {

        			// The massage switch is turned on only when the stored alarm is enabled and
        			// the device is available; the alarm screen opens in either case.
        			if (device.getAlarmTime().mEnable && (device.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE)) {
        				bleInstance.setMassageSwitch(1);
        				if ("brand-one".equals("brand-two"))
        					bleInstance.setAutoMode(1);
        			}
        			
            		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service
            		// context; CLEAR_TOP with SINGLE_TOP reuses an instance already on top, which
            		// gets the new device through onNewIntent.
            		Intent intent = new Intent(mParent, ApexAlarmNotification.class);
            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|  
            					Intent.FLAG_ACTIVITY_SINGLE_TOP);
            		
            		Bundle bundle = new Bundle();
            		// The device travels as a Parcelable extra, so the alarm screen receives the
            		// stored device, including its alarm settings.
            		bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", device);
            		intent.putExtras(bundle);
            		mParent.startActivity(intent);

        		}
        	}
			
		}

		public void setBedLight(ApexDevice device, int brightness) {
            BLEManager manager = ((BPointService)mParent).getBLEManager();
        	
        	if (manager != null) {
        		ApexServiceWrapper bleInstance = (ApexServiceWrapper)manager.getBleService(device.getDeviceAddress());
        		
        		if (bleInstance != null) {
        			bleInstance.setBedLight(brightness);
        		}
        	}  
		}

		public void setAutoMode(ApexDevice device, int auto) {

            BLEManager manager = ((BPointService)mParent).getBLEManager();
        	
        	if (manager != null) {
        		ApexServiceWrapper bleInstance = (ApexServiceWrapper)manager.getBleService(device.getDeviceAddress());
        		
        		if (bleInstance != null) {
        			bleInstance.setAutoMode(auto);
        		}
        	} 
		}
		
		public void setBedPosition(ApexDevice device, int head, int foot) {
			
            BLEManager manager = ((BPointService)mParent).getBLEManager();
        	
        	if (manager != null) {
        		ApexServiceWrapper bleInstance = (ApexServiceWrapper)manager.getBleService(device.getDeviceAddress());
        		
        		if (bleInstance != null) {
        			bleInstance.setBedPosition(head, foot);
        		}
        	} 
		}

		public void setMassageSwitch(ApexDevice device, int off) {

            BLEManager manager = ((BPointService)mParent).getBLEManager();
        	
        	if (manager != null) {
        		ApexServiceWrapper bleInstance = (ApexServiceWrapper)manager.getBleService(device.getDeviceAddress());
        		
        		if (bleInstance != null) {
        			bleInstance.setMassageSwitch(off);
        		}
        	} 
		}

		public void setMassageInterval(ApexDevice device, int interval) {

            BLEManager manager = ((BPointService)mParent).getBLEManager();
        	
        	if (manager != null) {
        		ApexServiceWrapper bleInstance = (ApexServiceWrapper)manager.getBleService(device.getDeviceAddress());
        		
        		if (bleInstance != null) {
        			bleInstance.setMassageInterval(interval);
        		}
        	} 
		}

		public void setMassageWave(ApexDevice device, int interval) {

            BLEManager manager = ((BPointService)mParent).getBLEManager();
        	
        	if (manager != null) {
        		ApexServiceWrapper bleInstance = (ApexServiceWrapper)manager.getBleService(device.getDeviceAddress());
        		
        		if (bleInstance != null) {
        			bleInstance.setMassageWave(interval);
        		}
        	} 
		}

		public void setMassageHead(ApexDevice device, int head) {

            BLEManager manager = ((BPointService)mParent).getBLEManager();
        	
        	if (manager != null) {
        		ApexServiceWrapper bleInstance = (ApexServiceWrapper)manager.getBleService(device.getDeviceAddress());
        		
        		if (bleInstance != null) {
        			bleInstance.setMassageHead(head);
        		}
        	} 
		}

		public void setMassageFoot(ApexDevice device, int foot) {

            BLEManager manager = ((BPointService)mParent).getBLEManager();
        	
        	if (manager != null) {
        		ApexServiceWrapper bleInstance = (ApexServiceWrapper)manager.getBleService(device.getDeviceAddress());
        		
        		if (bleInstance != null) {
        			bleInstance.setMassageFoot(foot);
        		}
        	} 
		}

		// wakeDate holds the hour in the high byte and the minute in the low byte
		public void setMassageAlarm(ApexDevice device, int head, int foot, int mode, int time, int wakeDate) {


            BLEManager manager = ((BPointService)mParent).getBLEManager();
        	
        	if (manager != null) {
        		ApexServiceWrapper bleInstance = (ApexServiceWrapper)manager.getBleService(device.getDeviceAddress());
        		
        		if (bleInstance != null) {
        			// Each int is narrowed to a byte, keeping only the low 8 bits: 300 becomes 44,
        			// and 200 reads back as -56 when treated as signed; wakeDate is passed whole.
        			bleInstance.setMassageAlarm((byte) head, (byte) foot, (byte) mode, (byte) time, wakeDate);

            		AlarmManager alarmManager = (AlarmManager) mParent.getSystemService(Context.ALARM_SERVICE);
            		
            		// Extras are ignored when PendingIntents are matched, so with request code 0
            		// every device shares this one alarm; FLAG_UPDATE_CURRENT swaps in the newest
            		// address, and a new schedule replaces the last one.
            		Intent intent = new Intent("com.ormatek.ACTION_SCHEDULE_ALARM");
                	intent.putExtra("address", device.getDeviceAddress());
                	intent.putExtra("schedule_section", 0);
                	PendingIntent pendingIntent = PendingIntent.getBroadcast(mParent, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            		// A time of 0 clears the wake alarm and also any pending snooze.
            		if (time == 0) {
            			alarmManager.cancel(pendingIntent);
            			setSnoozeAlarm(device, false);
            		} else {
                		// Today at the wake time with seconds zeroed: wakeDate 0x0715 gives 7:21;
                		// called at 8:00, diff is positive and the alarm is set for 7:21 tomorrow,
                		// while called at 6:00 it fires today.
                		Calendar curTime = Calendar.getInstance();
                    	curTime.set(Calendar.HOUR_OF_DAY, (wakeDate & 0xff00) >>8);
                    	curTime.set(Calendar.MINUTE, wakeDate & 0xff);
                    	curTime.set(Calendar.SECOND, 0);
                    	
                    	long diff = System.currentTimeMillis() - curTime.getTimeInMillis();
                    	
                    	// A wake time already passed today goes to tomorrow
                    	if (diff > 0) {
                    		diff = AlarmManager.INTERVAL_DAY;
                    	} else {
                    		diff = 0;
                    	}
                    	
                    	// From API 19 on, set() may be deferred by the system, so setExact keeps
                    	// the wake time exact; on older versions set() is already exact.
                    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    		alarmManager.setExact(AlarmManager.RTC_WAKEUP, curTime.getTimeInMillis() + diff, pendingIntent);
                    	} else {
                    		alarmManager.set(AlarmManager.RTC_WAKEUP, curTime.getTimeInMillis() + diff, pendingIntent);
                    	}
            		}
        		}

        	} 
		}

		public void setSnoozeAlarm(ApexDevice device, boolean on) {

            BLEManager manager = ((BPointService)mParent).getBLEManager();
        	
        	if (manager != null) {
        		ApexServiceWrapper bleInstance = (ApexServiceWrapper)manager.getBleService(device.getDeviceAddress());
        		
        		if (bleInstance != null) {
            		AlarmManager alarmManager = (AlarmManager) mParent.getSystemService(Context.ALARM_SERVICE);
            		
            		Intent intent = new Intent("com.ormatek.ACTION_SNOOZE_ALARM");
                	intent.putExtra("address", device.getDeviceAddress());
                	intent.putExtra("schedule_section", 0);
                	// Snooze uses its own action, so it does not replace the wake alarm;
                	// FLAG_ONE_SHOT lets this PendingIntent fire only once.
                	PendingIntent pendingIntent = PendingIntent.getBroadcast(mParent, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                	
                	if (on) {
                		Calendar curTime = Calendar.getInstance();
                		
                    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    		// Snooze fires 9 minutes from now: 9 × 60 × 1000 = 540,000 ms.
                    		alarmManager.setExact(AlarmManager.RTC_WAKEUP, curTime.getTimeInMillis() + 9 * 60 * 1000L, pendingIntent);
                    	} else {
                    		alarmManager.set(AlarmManager.RTC_WAKEUP, curTime.getTimeInMillis() + 9 * 60 * 1000L, pendingIntent);
                    	}
                	} else {
                		// Turning snooze off cancels any pending alarm that matches this snooze
                		// action.
                		alarmManager.cancel(pendingIntent);
                	}
        		}
        	}
		}

		public void setBedMemory(ApexDevice device, char head, boolean set) {

            BLEManager manager = ((BPointService)mParent).getBLEManager();
        	
        	if (manager != null) {
        		ApexServiceWrapper bleInstance = (ApexServiceWrapper)manager.getBleService(device.getDeviceAddress());
        		
        		if (bleInstance != null) {
        			bleInstance.setBedMemory(head, set);
        		}
        	}  
		}

		public void setBedCalibrate(ApexDevice device, int head) {

            BLEManager manager = ((BPointService)mParent).getBLEManager();
        	
        	if (manager != null) {
        		ApexServiceWrapper bleInstance = (ApexServiceWrapper)manager.getBleService(device.getDeviceAddress());
        		
        		if (bleInstance != null) {
        			bleInstance.setBedCalibrate(head);
        		}
        	} 
		}

	}
}
