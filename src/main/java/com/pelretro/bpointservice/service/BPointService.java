/*
 * Runs as a foreground Android service that owns the Bluetooth LE manager and a list of per-type
 * DeviceService objects filled by BPointUtility.addService. onCreate registers a broadcast
 * receiver, then serviceStart initializes the manager, registers every stored device with it,
 * scans for five seconds and then starts the manager. Bound clients use MyBinder, which routes
 * each call to the DeviceService picked from the device's name or address, and to the manager for
 * connection work. The receiver stops or restarts the stack as the adapter turns off or on,
 * re-arms a ten-second exact alarm that drives reconnect attempts, and hands schedule, snooze and
 * reconnect alarms to the matching service or the manager.
 */
package com.pelretro.bpointservice.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.ComfortDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.deviceInfo.DeviceType;
import com.pelretro.bpointservice.deviceInfo.PlugDevice;
import com.pelretro.bpointservice.wrapper.BLEManager;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.bpointservice.wrapper.BleWrapperUiCallbacks;
import com.pelretro.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class BPointService extends Service {
	final String TAG = this.getClass().getSimpleName();
	private BLEManager mBLEManager;
	private MyBinder mMyBinder;
	private Context mContext;
	/**
	 * Holds the code returned by BLEManager.initialize, compared with GATT_SUCCESS before any
	 * scanning starts; serviceStop overwrites it with a value that differs from GATT_SUCCESS, and
	 * clients read it through getBTStatus and the start broadcast.
	 */
	private int mBTStatus;
	private Notification mNotification;
	/**
	 * Filled once in onCreate before serviceStart, because initAllDevices walks it; every lookup
	 * below searches it in insertion order, and processDestroy empties it.
	 */
	private ArrayList<DeviceService> mServices;
	MyReceiver myReceiver;

	/**
	 * Spacing in milliseconds between the reconnect slots handed out by getReConnectDelayTime.
	 */
	final int DELAY = 4000;
	/**
	 * End time in milliseconds of the last reserved reconnect slot; zero means no slot has been
	 * reserved yet.
	 */
	private long mPreConnectTimeMills = 0;
	/**
	 * Set by onTaskRemoved and by a complete memory trim; it stops onDestroy from running the
	 * teardown a second time and stops onLowMemory from restarting the service.
	 */
	private boolean mIsManualRemove = false;

	public BPointService() {
		mMyBinder = new MyBinder();
	}

	/**
	 * Returns a new empty object of the device class whose name matches the given device; only
	 * three names are covered, and any other name gives null.
	 */
	private Object getDeviceInstance(DeviceBase object) {
		if (object.getDeviceName().equals(DeviceType.PLUG))
			return new PlugDevice();
		else if (object.getDeviceName().equals(DeviceType.COMFORT))
			return new ComfortDevice();
		else if (object.getDeviceName().equals(DeviceType.APEX_BED))
			return new ApexDevice();

		return null;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void startScanTimer(boolean init) {
		// Shares the service's monitor with getReConnectDelayTime.
		synchronized (this) {
			Intent intent = new Intent("com.ormatek.ACTION_SCAN_TIMER");
			if (init)
				mContext.sendBroadcast(intent);
			else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				Calendar calendar = Calendar.getInstance();
				// Request code 0 and this exact action are repeated in stopScanTimer, so that
				// cancel there matches the alarm armed here.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
						PendingIntent.FLAG_ONE_SHOT);
				alarm.setExact(AlarmManager.RTC_WAKEUP,
						calendar.getTimeInMillis() + 10000L, pendingIntent);
			}
		}
	}

	/**
	 * Builds a PendingIntent equal to the one in startScanTimer so AlarmManager.cancel removes the
	 * pending tick.
	 */
	private void stopScanTimer() {
		Intent intent = new Intent("com.ormatek.ACTION_SCAN_TIMER");
		AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_ONE_SHOT);
		alarm.cancel(pendingIntent);
	}

	/**
	 * Reinitializes an existing manager, or creates one first with a found-device callback. On
	 * GATT_SUCCESS both paths register the stored devices, scan, and after 5000 ms stop the scan
	 * and start the manager; the start broadcast carries the status either way.
	 */
	private void serviceStart() {
		if (mBLEManager != null) {
			mBTStatus = mBLEManager.initialize();
			if (mBTStatus == BluetoothGatt.GATT_SUCCESS) {
				mMyBinder.initAllDevices();
				mBLEManager.startScan(true, false);
				final Handler handler = new Handler(mContext.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// serviceStop may have dropped the manager during the five-second wait, so
						// the delayed step checks again before using it.
						if (mBLEManager != null) {
							mBLEManager.startScan(false, false);
							mBLEManager.start();
						}
					}
				}, 5000L);
			}
			Intent intent = new Intent("com.pelretro.ormatek.ACTION_SERVICE_START");
			intent.putExtra("result", mBTStatus);
			sendBroadcast(intent);
		} else {
			// The found-device callback hands its work to the main looper, which broadcasts the
			// BluetoothDevice as a parcelable together with its RSSI.
			mBLEManager = new BLEManager(this,
					new BleWrapperUiCallbacks.Null() {

						@Override
						public void uiDeviceFound(final BluetoothDevice device, final int rssi,
								final String formatedAdvertise) {
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent("com.ormatek.ACTION_STATUS_SCAN_DEVICE");

									// Pass all variables
									Bundle bundle = new Bundle();
									bundle.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", device);
									intent.putExtras(bundle);
									intent.putExtra("RSSI", rssi);
									sendBroadcast(intent);
								}
							});
						}
					});

			mBTStatus = mBLEManager.initialize();
			if (mBTStatus == BluetoothGatt.GATT_SUCCESS) {
				mMyBinder.initAllDevices();
				mBLEManager.startScan(true, false);
				final Handler handler = new Handler(mContext.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mBLEManager != null) {
							mBLEManager.startScan(false, false);
							mBLEManager.start();
						}
					}
				}, 5000L);

				Intent intent = new Intent("com.pelretro.ormatek.ACTION_SERVICE_START");
				intent.putExtra("result", mBTStatus);
				sendBroadcast(intent);
			} else {
				Intent intent = new Intent("com.pelretro.ormatek.ACTION_SERVICE_START");
				intent.putExtra("result", mBTStatus);
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Cancels the scan alarm first so no tick reaches a manager that is gone, then exits and nulls
	 * the manager so every later null check skips Bluetooth work.
	 */
	private void serviceStop() {
		stopScanTimer();

		if (mBLEManager != null) {
			mBLEManager.exit();
			mBLEManager = null;
		}

		mBTStatus = 2;
		Intent intent = new Intent("com.ormatek.ACTION_SERVICE_STOP");
		sendBroadcast(intent);
	}

	/**
	 * Walks every device of every service and returns the service owning the first device with
	 * this address, or null when none has it; each element is cast to DeviceBase.
	 */
	private DeviceService getDeviceService(String address) {
		for (DeviceService ds : mServices) {
			for (Object object : ds.getAllDevices()) {
				DeviceBase deviceBase = (DeviceBase) object;
				if (deviceBase.getDeviceAddress().equals(address)) {
					return ds;
				}
			}
		}
		return null;
	}

	/**
	 * Picks the service from the device name: exact matches for most types, two names sharing one
	 * service, and a substring match for one bed type. For example a name equal to DeviceType.PLUG
	 * selects the entry named "PlugService"; an unknown name or an unregistered service gives
	 * null.
	 */
	private DeviceService getDeviceService(DeviceBase device) {
		for (DeviceService ds : mServices) {
			if ((device.getDeviceName().equals(DeviceType.PLUG) && ds.mServiceName
					.equals("PlugService"))
					|| (device.getDeviceName().equals(DeviceType.COMFORT) && ds.mServiceName
							.equals("ComfortService"))
					|| (device.getDeviceName().equals(DeviceType.APEX_BED) && ds.mServiceName
							.equals("ApexService"))
					|| (device.getDeviceName().contains(DeviceType.KINGTRONIC_BED) && ds.mServiceName
							.equals("KingtronicService"))
					|| ((device.getDeviceName().equals(DeviceType.ARKY_HERB_FISH) || device.getDeviceName().equals(
							DeviceType.ARKY_HERB_PIGGY)) && ds.mServiceName.equals("ArkyService"))) {
				return ds;
			}
		}

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.debug(TAG, "onCreate() executed");
		mContext = this;
		mBLEManager = null;
		myReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("com.ormatek.ACTION_SCAN_TIMER");
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction("com.ormatek.ACTION_SCHEDULE_ALARM");
		filter.addAction("com.ormatek.ACTION_SNOOZE_ALARM");
		filter.addAction("com.ormatek.ACTION_RECONNECT_ALARM");
		// The app's own alarms and the system's Bluetooth broadcasts reach the receiver; other apps'
		// broadcasts do not, where the platform has the flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(myReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(myReceiver, filter);

		mNotification = new Notification();
		// Puts the service in the foreground under notification id 1; processDestroy removes it
		// again with stopForeground.
		startForeground(1, mNotification);

		mServices = new ArrayList<DeviceService>();
		BPointUtility.addService(this, mServices);
		serviceStart();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug(TAG, "onStartCommand() executed");

		return START_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (!mIsManualRemove) {
			System.out.println("Match Manual remove = " + mIsManualRemove);
			Intent service = new Intent(mContext, BPointService.class);
			startService(service);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		System.out.println("onTrimMemory = " + level);
		mMyBinder.saveDevices();

		if (level == TRIM_MEMORY_COMPLETE) {
			mIsManualRemove = true;
			stopSelf();
			processDestroy();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug(TAG, "onBind() executed");
		return mMyBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.debug(TAG, "onUnbind() executed");
		return super.onUnbind(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		System.out.println("onTaskRemoved");
		mIsManualRemove = true;
		processDestroy();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!mIsManualRemove) {
			processDestroy();
		}
	}

	public BLEManager getBLEManager() {
		return mBLEManager;
	}

	/**
	 * Returned from onBind; its methods read and change the same fields as the receiver and the
	 * alarm callbacks.
	 */
	public class MyBinder extends Binder {

		public int getBTStatus() {
			return mBTStatus;
		}

		/**
		 * Matches the exact service name and returns the DeviceService itself, whereas the
		 * DeviceBase overload below returns that service's getBinder result.
		 */
		public Object getServiceBinder(String serviceName) {
			for (Iterator<DeviceService> iter = mServices.iterator(); iter.hasNext();) {
				DeviceService ds = iter.next();
				if (ds.mServiceName.equals(serviceName)) {
					return ds;
				}
			}
			return null;
		}
		public Object getServiceBinder(DeviceBase deviceBase)
		{
			DeviceService deviceService = getDeviceService(deviceBase);
			if(deviceService != null)
				return deviceService.getBinder();
			
			return null;
		}

		/**
		 * Inserts each stored device into the manager and attaches its owning service's callback;
		 * does nothing while the manager is null.
		 */
		public void initAllDevices() {
			if (mBLEManager != null) {
				for (DeviceService ds : mServices) {
					for (Object object : ds.getAllDevices()) {
						DeviceBase deviceBase = (DeviceBase) object;

						mBLEManager.insertDevice(deviceBase);
						mBLEManager.setCallback(deviceBase, ds.getCallback());
					}
				}
			}
		}

		public void deleteScanningDevice() {
			for (DeviceService ds : mServices) {
				ds.deleteScanningDevice();
			}
		}

		/**
		 * Stamps the device with the current local time as yyyy-MM-dd HH:mm:ss and stores it in
		 * its service; a device whose service cannot be found is ignored.
		 */
		public void addDevice(DeviceBase deviceBase, boolean isTryConnect) {
			DeviceService ds = getDeviceService(deviceBase);
			if (ds != null) {
				SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String newtime = sdfDateTime.format(new Date(System.currentTimeMillis()));
				deviceBase.setDeviceTimeAdded(newtime);
				ds.addDevice(deviceBase, isTryConnect);

				if (isTryConnect && mBLEManager != null) {
					BleServiceWrapper serviceWrapper = mBLEManager.getBleService(deviceBase
							.getDeviceAddress());
					// Registers the device with the manager only when no wrapper exists for its
					// address, so a repeated add does not insert it twice before connecting.
					if (serviceWrapper == null) {
						mBLEManager.insertDevice(deviceBase);
						mBLEManager.setCallback(deviceBase, ds.getCallback());
					}

					mBLEManager.connectDevice(deviceBase.getDeviceAddress(), false);
				}
			}
		}

		/**
		 * Deletes the device from the database and then from memory; the manager's wrapper for the
		 * address is dropped even when no service matched.
		 */
		public void removeDevice(DeviceBase deviceBase) {
			DeviceService ds = getDeviceService(deviceBase);
			if (ds != null) {
				ds.deleteDeviceDatabase(deviceBase);
				ds.removeDevice(deviceBase);
			}

			if (mBLEManager != null)
				mBLEManager.removeServiceWrapper(deviceBase.getDeviceAddress());
		}

		public int getDeviceCount() {
			int count = 0;
			for (DeviceService ds : mServices) {
				count += ds.getDeviceCount();
			}
			return count;
		}

		public Object getDevice(DeviceBase deviceBase) {
			DeviceService ds = getDeviceService(deviceBase);
			if (ds != null) {
				return ds.getDevice(deviceBase);
			}
			return null;
		}

		/**
		 * "Connected" keeps devices whose state equals AVAILABLE_STATE, "All" keeps every device,
		 * and any other string yields an empty list.
		 */
		public ArrayList<DeviceBase> getDevices(String type) {
			ArrayList<DeviceBase> deviceBases = new ArrayList<DeviceBase>();
			for (DeviceService ds : mServices) {
				for (Object object : ds.getAllDevices()) {
					DeviceBase deviceBase = (DeviceBase) object;
					if (type.equals("Connected")) {
						if (deviceBase.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE)
							deviceBases.add(deviceBase);
					} else if (type.equals("All"))
						deviceBases.add(deviceBase);
				}
			}

			return deviceBases;
		}

		/**
		 * pos tracks the current end, so each service's devices are appended in mServices order;
		 * with counts 2 then 3 the second list goes in at index 2, giving 5. This relies on
		 * getDeviceCount matching the size of getAllDevices.
		 */
		public ArrayList<DeviceBase> getAllDevices() {
			ArrayList<DeviceBase> deviceBases = new ArrayList<DeviceBase>();
			int pos = 0;
			for (DeviceService ds : mServices) {
				deviceBases.addAll(pos, (ArrayList) ds.getAllDevices());
				pos += ds.getDeviceCount();
			}
			return deviceBases;
		}

		/**
		 * Same appending scheme, with the position advanced by the size of the connecting list.
		 */
		public ArrayList<DeviceBase> getConnectingDevice() {
			ArrayList<DeviceBase> deviceBases = new ArrayList<DeviceBase>();
			int pos = 0;
			for (DeviceService ds : mServices) {
				deviceBases.addAll(pos, (ArrayList) ds.getConnectingDevice());
				pos += ds.getConnectingDevice().size();
			}
			return deviceBases;
		}

		public void startScan(boolean enable) {
			if (mBLEManager != null) {
				mBLEManager.startScan(enable, true);
			}
		}

		public void disconnectAllDevices() {
			Logger.debug(TAG, "disconnectAllDevices() executed");
			if (mBLEManager != null) {

			}

		}

		/**
		 * true stops the scan alarm, clears every service wrapper and stops scanning; false
		 * re-registers all devices and repeats the start-up sequence of scanning for five seconds,
		 * then stopping and starting the manager.
		 */
		public void handShake(boolean enable) {
			Logger.debug(TAG, "handShake() executed");
			if (mBLEManager != null) {
				if (enable) {
					stopScanTimer();
					mBLEManager.clearServiceWrapper();
					mBLEManager.startScan(false, false);
				} else {
					initAllDevices();
					mBLEManager.startScan(true, false);
					final Handler handler = new Handler(mContext.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mBLEManager.startScan(false, false);
							mBLEManager.start();
						}
					}, 5000L);
				}
			}
		}

		public void saveDevices() {
			for (DeviceService ds : mServices) {
				Logger.debug("Test", "saveDevices");
				ds.saveDevices();
			}
		}

		public void saveDevice(DeviceBase deviceBase) {
			DeviceService ds = getDeviceService(deviceBase);
			if (ds != null) {
				ds.saveDevice(deviceBase);
			}
		}

		/**
		 * Both firmware methods delegate to the service's startFwUpdate, passing true here and
		 * false in stopFwUpdate, and do nothing without a manager or matching service.
		 */
		public void startFwUpdate(DeviceBase deviceBase) {
			Logger.debug(TAG, "startFwUpdate() executed");
			if (mBLEManager != null) {
				DeviceService ds = getDeviceService(deviceBase);
				if (ds != null)
					ds.startFwUpdate(deviceBase, true);
			}
		}

		public void stopFwUpdate(DeviceBase deviceBase) {
			Logger.debug(TAG, "stopFwUpdate() executed");
			if (mBLEManager != null) {
				DeviceService ds = getDeviceService(deviceBase);
				if (ds != null)
					ds.startFwUpdate(deviceBase, false);
			}
		}
	}

	/**
	 * serviceStop runs first so alarms and Bluetooth stop, devices are saved while mServices still
	 * holds them, then each service is stopped and the list cleared before the receiver and
	 * foreground state are released.
	 */
	private void processDestroy() {
		Logger.debug(TAG, "processDestroy");
		serviceStop();
		mMyBinder.saveDevices();
		for (DeviceService ds : mServices) {
			ds.serviceStop();
		}
		mServices.clear();

		unregisterReceiver(myReceiver);

		stopForeground(true);
	}

	/**
	 * The manager is checked when the alarm arrives, but the service lookup happens later on the
	 * main looper.
	 */
	private void processAlarm(final DeviceBase deviceBase, final int type) {
		if (mBLEManager != null) {
			final Handler handler = new Handler(mContext.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					DeviceService ds = getDeviceService(deviceBase);
					if (ds != null)
						BPointUtility.processAlarm(ds, deviceBase, type);

				}
			});
		}
	}

	/**
	 * Same as the DeviceBase overload, except that the service is found by address and the device
	 * object is then fetched from that service.
	 */
	private void processAlarm(final String address, final int type) {
		if (mBLEManager != null) {
			final Handler handler = new Handler(mContext.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					DeviceService ds = getDeviceService(address);
					if (ds != null) {
						DeviceBase deviceBase = (DeviceBase) ds.getDevice(address);
						BPointUtility.processAlarm(ds, deviceBase, type);
					}
				}
			});
		}
	}

	private void foundDevice(BluetoothDevice device) {
		if (mBLEManager == null)
			return;
	}

	/**
	 * Delegates a scan-timer tick to the manager's scanTimeArrive.
	 */
	public void tryConnect() {
		if (mBLEManager != null)
			mBLEManager.scanTimeArrive();
	}

	/**
	 * Hands out reconnect delays spaced DELAY apart. First call at t=1000 sets the slot end to
	 * 5000 and returns 4000; a call at t=2000 finds 5000 still ahead, moves the end to 9000 and
	 * returns 7000; a call at t=10000 is past it, so it returns 4000 again.
	 */
	public long getReConnectDelayTime() {
		long delayTime = 0;
		long adjust = 0;
		long diff = 0;
		long current = 0;

		synchronized (this) {
			current = System.currentTimeMillis();
			Logger.error(TAG, "current = " + current);
			Logger.error(TAG, "pre = " + mPreConnectTimeMills);
			Logger.error(TAG, "interval = " + (current - mPreConnectTimeMills));
			if (mPreConnectTimeMills == 0) {
				mPreConnectTimeMills = (current + DELAY);
				delayTime = DELAY;
			} else if ((current - mPreConnectTimeMills) >= 0) {
				mPreConnectTimeMills = (current + DELAY);
				delayTime = DELAY;
			} else {
				// diff is only logged; the new slot is counted from the old end, not from now.
				diff = Math.abs(current - mPreConnectTimeMills);
				Logger.error(TAG, "diff = " + diff);
				adjust = DELAY + mPreConnectTimeMills;
				mPreConnectTimeMills = adjust;
				Logger.error(TAG, "adjust = " + mPreConnectTimeMills);
				delayTime = (mPreConnectTimeMills - current);
			}
		}

		return delayTime;
	}

	/**
	 * Registered at runtime, so onReceive runs on the main thread; adapter STATE_TURNING_OFF stops
	 * the Bluetooth stack and STATE_ON starts it again.
	 */
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.debug("Match", "action = " + action);
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_TURNING_OFF:
					serviceStop();
					break;
				case BluetoothAdapter.STATE_ON:
					serviceStart();
					break;
				default:
					break;
				}
			} else if (action.equals("com.ormatek.ACTION_SCAN_TIMER")) {

				// The alarm is re-armed only while a manager exists and the scan config is on, so
				// stopping the service or turning the config off ends the ten-second cycle.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (mBLEManager != null && BPointUtility.getScanConfig()) {
							startScanTimer(false);
							tryConnect();
						}
					}
				});
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {

				}
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Logger.error(TAG, "ACL Disconnected = " + device.getAddress());
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Logger.error(TAG, "ACTION_FOUND = " + device.getAddress());
				foundDevice(device);
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Logger.error(TAG, "ACL Connected = " + device.getAddress());
			} else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Logger.error(TAG, "ACTION_CONNECTION_STATE_CHANGED = " + device.getAddress());
			
			} else if ("com.ormatek.ACTION_SCHEDULE_ALARM".equals(action)) {
				String address = intent.getStringExtra("address");
				// Defaults to -1 when the extra is missing and is passed on unchanged.
				int schedule = intent.getIntExtra("schedule_section", -1);
				processAlarm(address, schedule);
				Logger.error(TAG, "ACTION_ALARM_ARRIVAL = " + address);
				Logger.error(TAG, "alarm type = " + schedule);
			} else if ("com.ormatek.ACTION_SNOOZE_ALARM".equals(action)) {
				String address = intent.getStringExtra("address");
				int schedule = intent.getIntExtra("schedule_section", -1);
				processAlarm(address, schedule);
			} else if ("com.ormatek.ACTION_RECONNECT_ALARM".equals(action)) {
				// Reconnect alarms use their own extra keys; the address and auto-connect flag go
				// straight to the manager.
				String address = intent.getStringExtra("RECONNECT_ADD");
				boolean autoConnect = intent.getBooleanExtra("AUTO_CONNECT", false);
				if (mBLEManager != null)
					mBLEManager.connectDevice(address, autoConnect);
			}
		}
	}
}
