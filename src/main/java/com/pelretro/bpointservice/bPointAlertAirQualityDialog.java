/*
 * Shows a full-screen alert for an air-quality device: it wakes the device, appears over the lock
 * screen, plays the default notification sound and reports CO2 or VOC readings at or above their
 * thresholds. onCreate sets up the locks, the window and an empty MediaPlayer. onStart binds to
 * BPointService; on connection the DeviceBase from the launching intent is resolved to a
 * ComfortDevice, and updateView fills in the message. The OK button turns the device's buzzer off
 * through the per-device ComfortService binder and closes the screen, and onDestroy releases the
 * player, wake lock and keyguard.
 */
package com.pelretro.bpointservice;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelretro.bpointservice.deviceInfo.ComfortDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.ComfortService;
import com.pelretro.logger.Logger;

public class bPointAlertAirQualityDialog extends Activity {
	final String TAG = this.getClass().getSimpleName();
	
	MyReceiver myReceiver;
	private TextView mOK, mMessage;
	PowerManager.WakeLock mWakeLock;  
	KeyguardManager.KeyguardLock mKeyguardLock; 
	MediaPlayer mMediaPlayer;
	private Context mContext;
	private BPointService.MyBinder myBinder;
	private ComfortDevice mDevice;
	private DeviceBase mDeviceBase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);  
		mKeyguardLock = km.newKeyguardLock("");
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// The wake lock and keyguard lock are held from here until onDestroy; no timeout is passed
		// to acquire().
		mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP 
				| PowerManager.ON_AFTER_RELEASE
				| PowerManager.FULL_WAKE_LOCK, "INFO");
		mWakeLock.acquire();
		mKeyguardLock.disableKeyguard();

		// FLAG_KEEP_SCREEN_ON appears only in the mask, so it is cleared while the other four
		// flags are set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.air_notify_dialog);
		setFinishOnTouchOutside(false);
		
	    // 초기화
		final Intent intent = getIntent(); 
		mDeviceBase = intent.getParcelableExtra(BPointDEF.BPointUI.DEVICE_BASE);
		mOK = (TextView)findViewById(R.id.ok);
		mMessage = (TextView)findViewById(R.id.message);
		
		// event
		mOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Looks up the binder for this device's service type from the same DeviceBase,
				// then silences the device's buzzer before closing.
				ComfortService.MyBinder comfortBinder = 
						(ComfortService.MyBinder) myBinder.getServiceBinder(mDeviceBase);
				comfortBinder.setBuzzer(mDevice, false);
				finish();
			}
		});
		// Created empty; its data source is set in updateView, which runs once the service
		// connects.
		mMediaPlayer = new MediaPlayer();	
	}

	@Override
	protected void onStart() {
		super.onStart();
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BPointDEF.BPointService.ACTION_STATE_CHANGE);
		intentFilter.addAction(BPointDEF.BPointService.ACTION_STATUS_UPDATE);
		intentFilter.addAction(BPointDEF.BPointService.ACTION_FW_UPDATE);
		registerReceiver(myReceiver, intentFilter);

		// 서비스 생성, 서비스 컨텍션 생성
		Intent serviceIntent = new Intent(this, BPointService.class);
		// Binding completes asynchronously, so myBinder is null here on the first start.
		bindService(serviceIntent, connection, BIND_AUTO_CREATE);
		if (myBinder != null) {
			Logger.debug(TAG, "onStart()");
		}
	}

	@Override
	protected void onStop() {
		unregisterReceiver(myReceiver);
		unbindService(connection);
		Logger.debug(TAG, "onStop()");
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each updateView call resets and restarts the sound, so returning to the screen after the
		// first connection plays it again.
		if (myBinder != null) {
			updateView();
			Logger.debug(TAG, "onResume()");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (myBinder != null) {
			Logger.debug(TAG, "onPause()");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "onDestroy()");
		// mMediaPlayer is always created in onCreate, so no null check is needed here.
		mMediaPlayer.release();
		if (mKeyguardLock != null) {
			mWakeLock.release();
		}
		if (mKeyguardLock != null) {
			// 화면잠금기능을 재활성화 시킨다.
			mKeyguardLock.reenableKeyguard();
		}
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			myBinder = (BPointService.MyBinder) service;
			mDevice = (ComfortDevice) myBinder.getDevice(mDeviceBase);
			updateView();
		}
	};

	private void updateView() {
		// Keeps player and view changes on the UI thread; when called from the UI thread, the
		// block runs immediately.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					// reset returns the player to its idle state, which setDataSource needs, so
					// the sequence also works on repeated calls.
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(mContext, RingtoneManager.getDefaultUri
							(RingtoneManager.TYPE_NOTIFICATION));
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}catch(Exception e){}

				// Any failure to load or play the sound is dropped above, and the message is still
				// built. strCO2 stays empty unless the CO2 branch runs, and the VOC branch uses
				// that to choose between set and append.
				String strCO2 = "";
				String strVOC = "";

				// Uses >=, so a reading equal to the threshold counts: with a threshold of 1000,
				// readings of 1000 and 1200 both show the message. If neither reading reaches its
				// threshold, mMessage keeps the text from the layout.
				if (mDevice.getEnvCO2() >= mDevice.getEnvCO2NotiThreshold()) {
					// Builds the location path; for example, space "Home" and location "Bedroom"
					// give "Home > Bedroom > COMFORT".
					StringBuffer strBuffer = new StringBuffer(mDevice.getSpaceName());
					strBuffer.append(" > ");
					strBuffer.append(mDevice.getLocationName());
					strBuffer.append(" > ");
					strBuffer.append("COMFORT");

					// The message shows the threshold, not the current reading.
					strCO2 = String.format("%d", mDevice.getEnvCO2NotiThreshold());
					String message = String.format(getString(R.string.comfort_co2_alarm_message), 
							strBuffer, strCO2);;
					mMessage.setText(message);
				}


				// When both readings exceed their thresholds, the VOC message follows the CO2 one.
				if (mDevice.getEnvVOC() >= mDevice.getEnvVOCNotiThreshold()) {
					StringBuffer strBuffer = new StringBuffer(mDevice.getSpaceName());
					strBuffer.append(" > ");
					strBuffer.append(mDevice.getLocationName());
					strBuffer.append(" > ");
					strBuffer.append("COMFORT");

					strVOC = String.format("%d", mDevice.getEnvVOCNotiThreshold());
					String message = String.format(getString(R.string.comfort_voc_alarm_message), 
							strBuffer, strVOC);;
					// strCO2 is never empty after the CO2 branch, because %d always yields digits.
					// Empty therefore means only VOC is over, and the text is replaced rather than
					// appended.
					if (strCO2.equals(""))
						mMessage.setText(message);
					else
						mMessage.append("\n" + message);
				}
			}
		});
	}

	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BPointDEF.BPointService.ACTION_STATUS_UPDATE)) {
			} else if(action.equals(BPointDEF.BPointService.ACTION_STATE_CHANGE)) {
			}
		}
	} 

}
