/*
 * Runs the main screen for a bed device. It binds to a background service, keeps the first device
 * that service reports, and shows one of three reusable content views (bedding, alarm, settings)
 * in a shared container while restyling the header and footer to match. Refreshes go through
 * update(), which runs on resume, on service connection, on several broadcast actions and after a
 * reminder is confirmed. update() picks the device again, refreshes the child views and the alarm
 * icon, and shows the name and a reminder dot. Footer taps toggle the bed light through a
 * per-device binder or open reminder dialogs, and back presses ask for confirmation before
 * leaving.
 */
package com.pelretro.ormatek;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.ApexService;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.logger.Logger;

import java.util.Calendar;
import java.util.List;

public class ApexMain extends Activity {
	final String TAG = this.getClass().getSimpleName();
	private static final int GET_ALARM = 0;
	private static final int GET_SETTINGS = 1;
	/**
	 * Device shown on every tab, taken as the first element of the service's device list. It is
	 * null until the service connects and reports at least one device, and an empty or null list
	 * leaves the previous value in place.
	 */
	private DeviceBase mDeviceBase;
	private Context mContext;
	/**
	 * Holds exactly one content view at a time; child 0 tells back handling and the alarm icon
	 * which tab is showing.
	 */
	LinearLayout mMainContent;
	private RelativeLayout mAlarmLayout, mBeddingLayout, mSettingLayout;
	RelativeLayout mLightLayout, mNotificationLayout;
	private RelativeLayout mDeviceNameStatus;
	private LinearLayout mHeader;
	private ImageView mAlarm, mBedding, mSetting;
	ImageView mLight, mNotification, mNotificationDot;
	private TextView mDeviceName;
	private ApexBeddingMain mApexBeddingMain;
	private ApexAlarm mApexAlarm;
	private ApexSettings mApexSettings;
	private ApexAccessory mApexAccessory;
	
	MyReceiver myReceiver;
	/**
	 * Null until onServiceConnected assigns it; nothing in this class sets it back to null, so it
	 * keeps the last connection's binder after onStop unbinds.
	 */
	private BPointService.MyBinder myBinder;
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {	

			myBinder = (BPointService.MyBinder) service;
			// Uses the connecting-device list here, while update() later reads the all-device
			// list; both keep only element 0.
			List<DeviceBase> devices = myBinder.getConnectingDevice();
			if (devices != null) {
				if (devices.size() >= 1) {
					mDeviceBase = devices.get(0);
				}
			} 
			// Needed because the update() from onResume ran before binding finished, when myBinder
			// was still null and nothing was refreshed.
			update();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate()");

		mContext = this;
		// Views are found and the content views built before the receiver is registered, so any
		// broadcast that triggers update() finds them in place.
		setLayout();
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ormatek.ACTION_CHANGE");
		intentFilter.addAction("com.ormatek.ACTION_DEVICE_UPDATE");	
		intentFilter.addAction("com.pelretro.ormatek.ACTION_SERVICE_START");
		intentFilter.addAction("com.ormatek.ACTION_SERVICE_STOP");
		intentFilter.addAction("com.ormatek.DEVICE_ALARM_FINISH");
		intentFilter.addAction("com.ormatek.ACTION_FW_UPDATE");	
		// Registered here and released in onDestroy, so broadcasts still refresh the screen while
		// it is stopped; the firmware-update action passes the filter but the receiver has no
		// branch for it.
		registerReceiver(myReceiver, intentFilter);		
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent bindIntent = new Intent(this, BPointService.class);
		// Paired with unbindService in onStop; BIND_AUTO_CREATE starts the service if it is not
		// already running.
		bindService(bindIntent, connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		Logger.debug(TAG, "onStop()");
		unbindService(connection);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		update();
	}
	
	@Override
	protected void onPause() {
		super.onPause();	
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(myReceiver);
		super.onDestroy();
		
	}
	
	  /**
	   * Set only by the exit dialog's Yes button; once true, the next pass through exitApp hands
	   * off to the default back handling.
	   */
	  boolean doubleBackToExitPressedOnce = false;
	@Override
	public void onBackPressed() {		
		// The settings view gets the back press first, and the exit dialog appears only when its
		// pressBack() returns false.
		if(mMainContent.getChildAt(0) instanceof ApexSettings) {
			if(!mApexSettings.pressBack())
				exitApp();		
		}
		else
		{
			exitApp();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both request codes return to the bedding tab; any other code is ignored.
		if (requestCode == GET_ALARM) {
			showBedding();
		} else if (requestCode == GET_SETTINGS) {
			showBedding();
		}
	}
	
	/**
	 * Exit happens in two passes: the first shows a dialog, and Yes sets the flag and calls
	 * onBackPressed again, which on this second pass reaches super.onBackPressed.
	 */
	private void exitApp(){
		if (doubleBackToExitPressedOnce) {
	        // Refers to Activity's own handler, not the override in this class, so it does not
	        // loop back here.
	        super.onBackPressed();
	        return;
	    }
		
		    		  //Show dialog
            View alertLayout = getLayoutInflater().inflate(R.layout.apex_message_dialog,null);
            TextView msgText = (TextView) alertLayout.findViewById(R.id.message);
     	    	       
            AlertDialog.Builder msgDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            
            msgText.setText(getString(R.string.apex_common_exit));
     	    	     	    	     	    	       
     	    msgDialog.setPositiveButton(getString(R.string.apex_common_yes), new DialogInterface.OnClickListener() {
     	    	public void onClick(DialogInterface dialog, int which) {
     	    		doubleBackToExitPressedOnce = true;
     	    		// Calls the overridden method, so on the settings tab pressBack() runs once
     	    		// more before the exit goes ahead.
     	    		onBackPressed();
     	    			     	    		
     	    	}
     	   })
     	 .setNegativeButton(getString(R.string.apex_common_cancel), new DialogInterface.OnClickListener() {
     	    	public void onClick(DialogInterface dialog, int whichButton) {     	    		
     	    		     	    		     	    		     	    		
     	    	}
     	});
     	       
     	    msgDialog.setView(alertLayout);
     	    // Not cancelable, so only the two buttons close it; Cancel leaves the flag false and
     	    // the next back press asks again.
     	    msgDialog.setCancelable(false);
     	    AlertDialog dialog = msgDialog.show();
     	   
	     	    
     	    	// getButton returns the buttons only after show(), so the styling must come after
     	    	// it.
     	    	Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
     	    	btnPositive.setTextSize(16);
     	    	btnPositive.setTextColor(getResources().getColor(R.color.plugTextColor));
     	    	
     	    	Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
     	    	btnNegative.setTextSize(16);
     	    	btnNegative.setTextColor(getResources().getColor(R.color.plugTextColor));  
	}
	
	/**
	 * Picks one of four alarm icons from focus and alarm state. The "on" icons appear only when
	 * the binder is bound, a device is found and its alarm is enabled; every other case shows
	 * "off". Example: focus true with the alarm enabled gives the on-focus icon.
	 */
	private void showAlarmStatus(boolean focus) {
		if (myBinder == null) {
			if(focus) {
				mAlarm.setImageResource(R.drawable.ormatek_footer_alarm_off_focus);
			}
			else
			{
				mAlarm.setImageResource(R.drawable.ormatek_footer_alarm_off_normal);
			}
		} else {    					
			ApexDevice  aDevice = (ApexDevice) myBinder.getDevice(mDeviceBase);
			if(focus) {
				if (aDevice == null) {
					mAlarm.setImageResource(R.drawable.ormatek_footer_alarm_off_focus);
					return;
				}
				if (aDevice.getAlarmTime().mEnable) {
					mAlarm.setImageResource(R.drawable.ormatek_footer_alarm_on_focus);
				} else {
					mAlarm.setImageResource(R.drawable.ormatek_footer_alarm_off_focus);
				}
			}
			else
			{
				if (aDevice == null) {
					mAlarm.setImageResource(R.drawable.ormatek_footer_alarm_off_normal);
					return;
				}
				if (aDevice.getAlarmTime().mEnable) {
					mAlarm.setImageResource(R.drawable.ormatek_footer_alarm_on_normal);
				} else {
					mAlarm.setImageResource(R.drawable.ormatek_footer_alarm_off_normal);
				}
			}
		}
	}
		
	/**
	 * The alarm tab swaps the header colours: 0xFF58595B becomes the background and the text turns
	 * white, while the other tabs use 0xFF58595B as the text colour on a white or transparent
	 * background.
	 */
	private void showAlarm() {
		
		// Removing first keeps a single child and detaches the reused view, since addView throws
		// for a view that still has a parent.
		mMainContent.removeAllViews();
		showAlarmStatus(true);
		mBeddingLayout.setTag(false);
		mBedding.setImageResource(R.drawable.ormatek_footer_bedding_normal);
		mSettingLayout.setTag(false);
		mSetting.setImageResource(R.drawable.ormatek_footer_settings_normal);
		mHeader.setBackgroundColor(0XFF58595B);
		mDeviceNameStatus.setBackgroundColor(0XFF58595B);
		mDeviceName.setTextColor(0xFFFFFFFF);
		mMainContent.addView(mApexAlarm);		
	}
	
	private void showBedding() {
		mDeviceNameStatus.setBackgroundColor(Color.WHITE);
		mMainContent.removeAllViews();
		mBedding.setImageResource(R.drawable.ormatek_footer_bedding_focus);
		mAlarmLayout.setTag(false);
		showAlarmStatus(false);
		mSettingLayout.setTag(false);
		mSetting.setImageResource(R.drawable.ormatek_footer_settings_normal);
		// Alpha 0x00 makes the header fully transparent.
		mHeader.setBackgroundColor(0x00FFFFFF);		
		mDeviceName.setTextColor(0XFF58595B);
		mMainContent.addView(mApexBeddingMain);
	}
	
	private void showSettings() {
		mDeviceNameStatus.setBackgroundColor(Color.WHITE);
		mMainContent.removeAllViews();
		mSetting.setImageResource(R.drawable.ormatek_footer_settings_focus);
		mAlarmLayout.setTag(false);
		showAlarmStatus(false);
		mBeddingLayout.setTag(false);
		mBedding.setImageResource(R.drawable.ormatek_footer_bedding_normal);
		mHeader.setBackgroundColor(0x00FFFFFF);		
		mDeviceName.setTextColor(0XFF58595B);
		mMainContent.addView(mApexSettings);
		// Settings is refreshed on each show, whereas the bedding and alarm views are refreshed in
		// update().
		mApexSettings.update();
	}
	
	
	/**
	 * Confirming handles type 1 (change sheet) or type 2 (reverse mattress); any other type only
	 * refreshes. With a nonzero period, the reminder moves forward and the set time copies it, so
	 * neither the dot nor the notification tap fires again until that time.
	 */
	private void showDialog(String title, String description, final int type) {
		View alertLayout = ((Activity) mContext).getLayoutInflater().inflate(R.layout.apex_message_dialog, null);
		TextView msgTitle = (TextView)alertLayout.findViewById(R.id.title);
        TextView msgText = (TextView) alertLayout.findViewById(R.id.message);
 	    	       
        AlertDialog.Builder msgDialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
        msgTitle.setText(title);
        msgText.setText(description);
        
        msgDialog.setPositiveButton(getResources().getString(R.string.apex_notify_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The binder is non-null here because this dialog is opened only from the
				// notification tap, which returns early when the binder is null.
				BPointService.MyBinder myBinder = ((ApexMain) mContext).getMyBinder();
    			DeviceBase deviceBase =((ApexMain) mContext).getMyDevice();
    			ApexDevice aDevice = (ApexDevice) myBinder.getDevice(deviceBase);
    			if (type == 1) {      				
    				if (aDevice.getChangeSheet().mPeriod != 0) {
    					// Example: with a 7-day period and a notify time 10 days ago, one step
    					// leaves it 3 days past, and a second step puts it 4 days ahead.
    					changeNotifyTime(aDevice.getChangeSheet());
        				aDevice.getChangeSheet().mSetUtcTime = aDevice.getChangeSheet().mNotifyUtcTime;
    				} else {
    					// A zero period clears both times; a zero set time stops the notification
    					// tap from opening this dialog.
    					aDevice.getChangeSheet().mNotifyUtcTime = 0;
    					aDevice.getChangeSheet().mSetUtcTime = 0;
    				}
    			} else if (type == 2) {   				
    				if (aDevice.getReverseMattress().mPeriod != 0) {
    					changeNotifyTime(aDevice.getReverseMattress());
        				aDevice.getReverseMattress().mSetUtcTime = aDevice.getReverseMattress().mNotifyUtcTime;
    				} else {
    					aDevice.getReverseMattress().mNotifyUtcTime = 0;
    					aDevice.getReverseMattress().mSetUtcTime = 0;
    				}
    			}
    			update();
			}
		});
		
 	    msgDialog.setView(alertLayout);
 	    msgDialog.setCancelable(false);
 	    AlertDialog dialog = msgDialog.show();	
 	    Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
 	    btnPositive.setTextSize(16);
 	    btnPositive.setTextColor(getResources().getColor(R.color.plugTextColor));
		
	}	
	
	/**
	 * Adds one period per call and recurses until the notify time is no longer before now, so the
	 * depth equals the number of periods missed. Callers pass only notifications with a nonzero
	 * period.
	 */
	private void changeNotifyTime(ApexDevice.Notification notification) {	
		
		Calendar calendar = Calendar.getInstance();
		// Adds the period in whole days, in milliseconds like every stored time; a period of 7 adds
		// 604800000 to the stored notify time.
		notification.mNotifyUtcTime += notification.mPeriod * 24 * 3600 * 1000L;
		// Strict comparison: a time equal to now is kept, so the result is never earlier than the
		// current time.
		if (notification.mNotifyUtcTime < calendar.getTimeInMillis()) {	
			changeNotifyTime(notification);			
		}
	}
		
	/**
	 * Every handled action leads to the same full refresh.
	 */
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals("com.ormatek.ACTION_CHANGE")) {	
				update();
			} else if (action.equals("com.ormatek.ACTION_DEVICE_UPDATE")) {
				update();
			} else if (action.equals("com.pelretro.ormatek.ACTION_SERVICE_START")) {
				update();
			} else if (action.equals("com.ormatek.ACTION_SERVICE_STOP")) {
				update();			
			} else if (action.equals("com.ormatek.DEVICE_ALARM_FINISH")) {
				update();
			}
		}
	}
	

	/**
	 * Posts the work to the UI thread because it changes views. Without a binder it does nothing
	 * at all, including leaving the dot and name as they were.
	 */
	private void update() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (myBinder != null) {
					List<DeviceBase> devices = myBinder.getAllDevices();
					if (devices != null) {
						if (devices.size() >= 1) {
							mDeviceBase = devices.get(0);
						}
					}
					
					if (mApexBeddingMain != null) {						
						mApexBeddingMain.update();
					}
					
					if(mApexAlarm != null)
					{
						mApexAlarm.update();
					}
										
					// The alarm icon stays highlighted only while the alarm view is the visible
					// child.
					if(mMainContent.getChildAt(0) == mApexAlarm) {
						showAlarmStatus(true);    									
					}
					else
					{
						showAlarmStatus(false);    									
					}
					
					if (myBinder != null) {
						ApexDevice  aDevice = (ApexDevice) myBinder.getDevice(mDeviceBase);
						if (aDevice != null) {
							mDeviceName.setText(aDevice.getAliasName());

							//use notification light to show dot
							mNotificationDot.setVisibility(View.GONE);
							Calendar calendar = Calendar.getInstance();
							if (aDevice.getChangeSheet().mPeriod != 0) {    									
								if (aDevice.getChangeSheet().mNotifyUtcTime <= calendar.getTimeInMillis()) {
									mNotificationDot.setVisibility(View.VISIBLE);
								}    							
							}
							if (aDevice.getReverseMattress().mPeriod != 0) {								
								if (aDevice.getReverseMattress().mNotifyUtcTime <= calendar.getTimeInMillis()) {
									mNotificationDot.setVisibility(View.VISIBLE);
								}
							}
							
						}
					}
				}				
			}
		});
	}

	/**
	 * The initial tags match the starting state: bedding selected (true) because showBedding runs
	 * at the end, and the light assumed off (false).
	 */
	private void findViews(final int width, final int height) {
		mHeader = (LinearLayout)findViewById(R.id.header);
		mDeviceNameStatus = (RelativeLayout) findViewById(R.id.apex_device_name_status);
		mDeviceName = (TextView) findViewById(R.id.apex_device_name);
		mMainContent = (LinearLayout) findViewById(R.id.apex_main_content);
		mAlarmLayout = (RelativeLayout) findViewById(R.id.apex_alarm_layout);
		mAlarmLayout.setTag(false);
		mAlarm = (ImageView) findViewById(R.id.apex_alarm);

		mBeddingLayout = (RelativeLayout) findViewById(R.id.apex_bedding_layout);
		mBeddingLayout.setTag(true);
		mBedding = (ImageView) findViewById(R.id.apex_bedding);

		mSettingLayout = (RelativeLayout) findViewById(R.id.apex_setting_layout);
		mSettingLayout.setTag(false);
		mSetting = (ImageView) findViewById(R.id.apex_setting);

		mLightLayout = (RelativeLayout) findViewById(R.id.apex_light_layout);
		mLightLayout.setTag(false);
		mLight= (ImageView) findViewById(R.id.apex_light);

		mNotificationLayout = (RelativeLayout) findViewById(R.id.apex_notification_layout);
		mNotification = (ImageView) findViewById(R.id.apex_notification);
		mNotificationDot = (ImageView) findViewById(R.id.apex_notification_dot);
	
		mAlarmLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlarm();
			}
		});

		mBeddingLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showBedding();
			}
		});

		mSettingLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showSettings();
			}
		});
		
		//Bed light toggle
		mLightLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				BPointService.MyBinder myBinder = ((ApexMain) mContext).getMyBinder();
    			DeviceBase deviceBase =((ApexMain) mContext).getMyDevice();
    			
	    		// A non-null device means the binder is set too, because the device field is
	    		// assigned only once a binder exists; a device that is not available leaves both
	    		// the tap and the tag unchanged.
	    		if (deviceBase == null || deviceBase.getConnectionState() != BleServiceWrapper.AVAILABLE_STATE) {
	    			return;
	    		}
	    		
	    		ApexService.MyBinder aBinder = (ApexService.MyBinder) myBinder.getServiceBinder(deviceBase);
	    		
	    		// The tag holds the light state as toggled here, not as read from the device;
	    		// turning on sends 0 and then 1, while turning off sends only 0.
	    		if ((Boolean)v.getTag()) {
	    			v.setTag(false);
	    			aBinder.setBedLight((ApexDevice) myBinder.getDevice(deviceBase), 0);
	    		} else {
	    			v.setTag(true);
	    			aBinder.setBedLight((ApexDevice) myBinder.getDevice(deviceBase), 0);
	    			aBinder.setBedLight((ApexDevice) myBinder.getDevice(deviceBase), 1);
	    		}				
			}
		});
		
		mNotificationLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				BPointService.MyBinder myBinder = ((ApexMain) mContext).getMyBinder();
    			DeviceBase deviceBase =((ApexMain) mContext).getMyDevice();    			     			
    			// Before the service is bound, or with no bed, there is no reminder to show.
    			if (myBinder == null || deviceBase == null) {
    				return;
    			}
    		    ApexDevice aDevice = (ApexDevice) myBinder.getDevice(deviceBase);
    		    Calendar calendar = Calendar.getInstance();
    		    long currentTime = calendar.getTimeInMillis();
				// The change-sheet reminder takes priority, so a tap opens at most one dialog.
				if (aDevice.getChangeSheet().mSetUtcTime != 0 && currentTime >= aDevice.getChangeSheet().mSetUtcTime) {
					String title = ((Activity)mContext).getResources().getString(R.string.apex_notify_changesheet_title);
					String description = ((Activity)mContext).getResources().getString(R.string.apex_notify_changesheet_description);
					showDialog(title, String.format(description, aDevice.getAliasName()), 1);    				
	    		} else if (aDevice.getReverseMattress().mSetUtcTime != 0 && currentTime >= aDevice.getReverseMattress().mSetUtcTime) {
	    			String title = ((Activity)mContext).getResources().getString(R.string.apex_notify_reversemattress_title);
					String description = ((Activity)mContext).getResources().getString(R.string.apex_notify_reversemattress_description);
					showDialog(title, String.format(description, aDevice.getAliasName()), 2);
	    		}
	    		// Broadcasting a device update makes the receiver call update(), which refreshes
	    		// the header dot; confirming the reminder dialog refreshes it again.
	    		Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
	    		mContext.sendBroadcast(intent);
			}
		});
		
		// Each content view is created once and reused across tab switches; all must exist before
		// showBedding adds one.
		mApexBeddingMain = new ApexBeddingMain(mContext);
		mApexAccessory = new ApexAccessory(mContext);
		mApexAlarm = new ApexAlarm(mContext);
		mApexSettings = new ApexSettings(mContext);
				
		showBedding();
	}

	private void setLayout() {
		// Portrait is requested before the screen size is read, and the layout must be set before
		// findViews looks up its ids.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);		
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		setContentView(R.layout.apex_main);
		findViews(width, height);
	}
	
	/**
	 * Used by this class's listeners through the mContext cast; returns null before the first
	 * service connection.
	 */
	public BPointService.MyBinder getMyBinder() {
		return myBinder;
	}
	
	/**
	 * Null until a connection reports a device.
	 */
	public DeviceBase getMyDevice() {
		return mDeviceBase;
	}
	
	/**
	 * Public so other views can call it; its text is fixed and both buttons only close the dialog.
	 */
	public void ShowInvalidDialog() {
	
		//Show dialog
        View alertLayout = ((Activity) mContext).getLayoutInflater().inflate(R.layout.apex_message_dialog,null);
        TextView msgTitle = (TextView) alertLayout.findViewById(R.id.title);
        TextView msgText = (TextView) alertLayout.findViewById(R.id.message);
     	    	       
        AlertDialog.Builder msgDialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
        msgTitle.setText("Oh..No");
	    msgText.setText("Your device lost connection");
     	    	     	    	     	    	       
     	msgDialog.setPositiveButton(getResources().getString(R.string.apex_common_yes), new DialogInterface.OnClickListener() {
     	    public void onClick(DialogInterface dialog, int which) {     	    		
     	    	     	    		     	    		
     	    }     	    	
     	})
     	.setNegativeButton(getResources().getString(R.string.apex_common_no), new DialogInterface.OnClickListener() {
     		public void onClick(DialogInterface dialog, int whichButton) {     	    		
      	    		
     		}     	    	
     	});
     	       
     	msgDialog.setView(alertLayout);
     	msgDialog.setCancelable(false);
     	AlertDialog dialog = msgDialog.show();
     	    
     	Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
     	btnPositive.setTextSize(16);
     	btnPositive.setTextColor(getResources().getColor(R.color.plugTextColor));
     	    	
     	Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
     	btnNegative.setTextSize(16);
     	btnNegative.setTextColor(getResources().getColor(R.color.plugTextColor));

	}
}
