/*
 * Shows a full-screen alarm that wakes the device, appears over the lock screen, plays the default
 * alarm sound and blinks the current time until the user taps snooze or stop. onCreate takes a
 * wake lock, disables the keyguard, builds the view, and starts the sound and the blinking
 * animation. onStart registers a receiver and binds to BPointService. When the service connects,
 * the DeviceBase passed in the launching intent is resolved to an ApexDevice, and the button
 * handlers send their commands through the per-device ApexService binder. onDestroy undoes the
 * animation, sound, wake lock and keyguard changes made in onCreate.
 */
package com.pelretro.bpointservice;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.TextView;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.ApexService;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.logger.Logger;

import java.util.Calendar;

public class ApexAlarmNotification extends Activity {
	final String TAG = this.getClass().getSimpleName();
	
	MyReceiver myReceiver;
	private TextView mSnooze, mStop, mTimeText;
	ObjectAnimator mTimeTextColor;
	PowerManager.WakeLock mWakeLock;  
	KeyguardManager.KeyguardLock mKeyguardLock; 
	MediaPlayer mMediaPlayer;
	private Context mContext;
	private BPointService.MyBinder myBinder;
	private ApexDevice mDevice;
	private DeviceBase mDeviceBase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The keyguard stays disabled for as long as the activity lives; onDestroy calls
		// reenableKeyguard on this same lock object.
		KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);  
		mKeyguardLock = km.newKeyguardLock("");
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when acquire() runs, and ON_AFTER_RELEASE
		// keeps it lit briefly after release. No timeout is passed, so the lock is held until
		// onDestroy.
		mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP 
				| PowerManager.ON_AFTER_RELEASE
				| PowerManager.FULL_WAKE_LOCK, "INFO");
		mWakeLock.acquire();
		mKeyguardLock.disableKeyguard();

		// The second argument is the mask, and FLAG_KEEP_SCREEN_ON appears only there, so that
		// flag is cleared while the other four are set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (BuildConfig.DEVICE_SERVICE.equals("apexcare")) {
			setContentView(R.layout.apex_alarm_notification);
		} else {
			setContentView(R.layout.ormate_alarm_notification);
		}
		// Taps outside a dialog-styled window do not close the alarm; only the two buttons finish
		// it.
		setFinishOnTouchOutside(false);
		
	    // 초기화
		final Intent intent = getIntent(); 
		// Kept for onServiceConnected and the button handlers, which pass it to the service to
		// find the device and its binder.
		mDeviceBase = intent.getParcelableExtra(BPointDEF.BPointUI.DEVICE_BASE);
		mSnooze = (TextView)findViewById(R.id.apex_alarm_snooze);
		mStop = (TextView)findViewById(R.id.apex_alarm_stop);
		mTimeText = (TextView)findViewById(R.id.apex_alarm_time);
		
		// event
		mSnooze.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// myBinder is set only once the service connects; a tap before then does nothing.
				if (myBinder == null)
					return;
				// Snooze sends the same switch value as stop, then also sets the snooze flag on
				// the device before silencing and closing.
				ApexService.MyBinder apexBinder = 
						(ApexService.MyBinder) myBinder.getServiceBinder(mDeviceBase);
				apexBinder.setMassageSwitch(mDevice, 0x00);
				apexBinder.setSnoozeAlarm(mDevice, true);
				if (mMediaPlayer != null) mMediaPlayer.stop();
				finish();
			}
		});

		mStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (myBinder == null)
					return;
				ApexService.MyBinder apexBinder = 
						(ApexService.MyBinder) myBinder.getServiceBinder(mDeviceBase);
				apexBinder.setMassageSwitch(mDevice, 0x00);
				if (mMediaPlayer != null) mMediaPlayer.stop();
				finish();
			}
		});
		
		// Falls back to the default ringtone when no alarm sound can be created. If both fail, no
		// sound plays, and every later use of mMediaPlayer is null-checked.
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);      
		mMediaPlayer = MediaPlayer.create(getApplicationContext(), alert);    
		if (mMediaPlayer == null) {
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);      
			mMediaPlayer = MediaPlayer.create(getApplicationContext(), alert);
		}
		if (mMediaPlayer != null) mMediaPlayer.start();

		
		// The time is read once, when the activity is created, and is not refreshed while the
		// screen stays up.
		Calendar c = Calendar.getInstance();
		if (BuildConfig.DEVICE_SERVICE.equals("apexcare")) {
			// The hour runs 1 to 12, so 12:05 pm shows as "12:05 pm".
			String time_text = String.format("%d:%02d", (c.get(Calendar.HOUR) + 11) % 12 + 1,c.get(Calendar.MINUTE));
			// Calendar.AM is 0, so 0 maps to am and 1 to pm.
			int am_pm = c.get(Calendar.AM_PM);
			time_text = time_text + " " + ((am_pm == 0) ? "am" : "pm");
			mTimeText.setText(time_text);
			// Animates from the color to 0x00, which is fully transparent, so ArgbEvaluator fades
			// alpha along with the color channels and the text blinks.
			mTimeTextColor = ObjectAnimator.ofInt(mTimeText, "textColor", Color.rgb(0x08, 0x58, 0xb7), 0x00);
		} else {
			// Hour 1 to 12 and "AM" or "PM"; the last two characters get a smaller size, e.g.
			// "7:30AM" gives "7:30" at 84dp and "AM" at 35dp.
			SpannableString msp = new SpannableString(String.format("%d:%02d%s", (c.get(Calendar.HOUR) + 11) % 12 + 1, c.get(Calendar.MINUTE), (c.get(Calendar.AM_PM) == 0) ? "AM" : "PM"));
			msp.setSpan(new AbsoluteSizeSpan(84, true), 0, msp.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			msp.setSpan(new AbsoluteSizeSpan(35, true), msp.length() - 2, msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTimeText.setText(msp);
			mTimeTextColor = ObjectAnimator.ofInt(mTimeText, "textColor", Color.rgb(0xf5, 0x82, 0x20), 0x00);
		}
		// Each half-cycle lasts 1000 ms and reverses without end, so the blinking stops only when
		// onDestroy cancels it.
		mTimeTextColor.setDuration(1000);
		mTimeTextColor.setEvaluator(new ArgbEvaluator());
		mTimeTextColor.setRepeatCount(Animation.INFINITE);
		mTimeTextColor.setRepeatMode(Animation.REVERSE);
		mTimeTextColor.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BPointDEF.BPointService.ACTION_STATE_CHANGE);
		intentFilter.addAction(BPointDEF.BPointService.ACTION_STATUS_UPDATE);
		registerReceiver(myReceiver, intentFilter);

		// 서비스 생성, 서비스 컨텍션 생성
		Intent serviceIntent = new Intent(this, BPointService.class);
		// Binding is asynchronous: on the first start myBinder is still null here and is set later
		// in onServiceConnected.
		bindService(serviceIntent, connection, BIND_AUTO_CREATE);
		if (myBinder != null) {
			Logger.debug(TAG, "onStart()");
		}
	}

	@Override
	protected void onStop() {
		// Undoes exactly what onStart did, so each start/stop pair registers and binds once.
		unregisterReceiver(myReceiver);
		unbindService(connection);
		Logger.debug(TAG, "onStop()");
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// updateView runs here only after the service has connected at least once; otherwise the
		// first call comes from onServiceConnected.
		if (myBinder != null) {
			updateView();
			Logger.debug(TAG, "onResume()");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug(TAG, "onPause()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "onDestroy()");
		mTimeTextColor.cancel();
		if (mMediaPlayer != null) mMediaPlayer.release();
		if (mKeyguardLock != null) {
			// Guarded by mKeyguardLock, not mWakeLock; both are created together in onCreate, so either check
			// covers both.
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
			// The cast works only for the local binder BPointService returns within this process.
			myBinder = (BPointService.MyBinder) service;
			// getDevice must return an ApexDevice for this DeviceBase, or the cast throws
			// ClassCastException.
			mDevice = (ApexDevice) myBinder.getDevice(mDeviceBase);
			updateView();
		}
	};

	private void updateView() {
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
