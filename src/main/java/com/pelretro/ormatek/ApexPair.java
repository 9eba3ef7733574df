/*
 * Runs a guided bed-pairing flow as a numbered stage machine, where the current stage decides
 * which of four panels is visible. The screen is built only once the BPointService binder arrives,
 * so every handler that calls the binder runs after it is set. Starting or retrying a pair scans
 * for five seconds. Scan broadcasts are accepted only during that scan stage and fill the
 * found-device list; a matching bed moves the flow to the confirm stage, otherwise the timeout
 * falls back to the retry panel. Confirming builds an ApexDevice with any name chosen in the
 * rename dialog, has the service add and save it, and opens the next screen with the device
 * attached.
 */
package com.pelretro.ormatek;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceType;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.logger.Logger;

import java.util.ArrayList;

public class ApexPair extends Activity {

	final String TAG = getClass().getSimpleName();
	private Context mContext;
	private MyReceiver myReceiver;
	private BPointService.MyBinder myBinder;

	RelativeLayout mPair_0_relativeLayout;
	TextView mPair_0_start_pair;

	RelativeLayout mPair_1_relativeLayout;

	RelativeLayout mPair_2_relativeLayout;
	TextView mPair_2_retry;

	RelativeLayout mPair_3_relativeLayout;
	TextView mPair_3_device_name;
	TextView mPair_3_rename;
	TextView mPair_3_pairNextDevice;

	final int APEX_PAIR_STAGE_0 = 0;
	final int APEX_PAIR_STAGE_1 = 1;
	final int APEX_PAIR_STAGE_2 = 2;
	final int APEX_PAIR_STAGE_3 = 3;
	final int APEX_PAIR_STAGE_4 = 4;
	final int APEX_PAIR_STAGE_DONE = 5;
	/**
	 * Holds one of the stage constants; read by stateChange, by the scan broadcast receiver and by
	 * the scan timeout.
	 */
	private int mCurrentState;

	/**
	 * Every scan report accepted during stage 1, in arrival order; nothing here clears it, so
	 * reports from earlier attempts stay when the user retries.
	 */
	private ArrayList<BluetoothDevice> mDeviceList;
	/**
	 * Stays null until the user confirms the found bed; stage 4 shows its alias only once it is
	 * set.
	 */
	private ApexDevice mApexDevice = null;

	/**
	 * runOnUiThread runs the block at once when already on the UI thread and posts it otherwise.
	 * Each stage hides the other three panels before showing its own. Stages 3 and 4 share panel
	 * 3, but stage 4 also relabels its button with the get-started text that the button's click
	 * handler checks for. STAGE_DONE falls to default and leaves the panels as they are.
	 */
	private void stateChange() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (mCurrentState) {
					case APEX_PAIR_STAGE_0:
						mPair_1_relativeLayout.setVisibility(View.GONE);
						mPair_2_relativeLayout.setVisibility(View.GONE);
						mPair_3_relativeLayout.setVisibility(View.GONE);
						mPair_0_relativeLayout.setVisibility(View.VISIBLE);
						break;
					case APEX_PAIR_STAGE_1:
						mPair_0_relativeLayout.setVisibility(View.GONE);
						mPair_2_relativeLayout.setVisibility(View.GONE);
						mPair_3_relativeLayout.setVisibility(View.GONE);
						mPair_1_relativeLayout.setVisibility(View.VISIBLE);
						break;
					case APEX_PAIR_STAGE_2:
						mPair_0_relativeLayout.setVisibility(View.GONE);
						mPair_1_relativeLayout.setVisibility(View.GONE);
						mPair_3_relativeLayout.setVisibility(View.GONE);
						mPair_2_relativeLayout.setVisibility(View.VISIBLE);
						break;
					case APEX_PAIR_STAGE_3:
						mPair_0_relativeLayout.setVisibility(View.GONE);
						mPair_1_relativeLayout.setVisibility(View.GONE);
						mPair_2_relativeLayout.setVisibility(View.GONE);
						mPair_3_relativeLayout.setVisibility(View.VISIBLE);
						break;
					case APEX_PAIR_STAGE_4:
						mPair_0_relativeLayout.setVisibility(View.GONE);
						mPair_1_relativeLayout.setVisibility(View.GONE);
						mPair_2_relativeLayout.setVisibility(View.GONE);
						mPair_3_relativeLayout.setVisibility(View.VISIBLE);
						mPair_3_pairNextDevice.setText(getString(R.string.apex_pair_get_started));
						if (mApexDevice != null) {
							mPair_3_device_name.setText(mApexDevice.getAliasName());
						}
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Records each scanned device once, keyed by Bluetooth address; a repeat address is ignored
	 * unless it now has the bed's name, which it may get only after its first report. The first
	 * device recorded with the exact name "APEX BLE Bedding" moves to stage 4.
	 */
	private void foundDevice(BluetoothDevice device) {
		boolean bFound = false;

		for (BluetoothDevice bd : mDeviceList) {
			if (bd.getAddress().equals(device.getAddress()) && !DeviceType.APEX_BED.equals(device.getName())) {
				bFound = true;
			}
		}
		// Devices that do not carry the bed's name are still recorded but never advance the stage.
		if (!bFound) {
			mDeviceList.add(device);
			if (DeviceType.APEX_BED.equals(device.getName())) {
				enterState4();
			}
		}
	}

	private void enterState0() {
		mCurrentState = APEX_PAIR_STAGE_0;
		stateChange();
	}

	/**
	 * Turns the scan on, then after 5000 ms turns it off. It drops to the retry panel only if no
	 * bed moved the stage on in the meantime. If stage 4 was reached, the scan is still stopped
	 * but the stage stays. The Handler is created on the calling thread, which is the UI thread
	 * for both click paths.
	 */
	private void enterState1() {
		mCurrentState = APEX_PAIR_STAGE_1;
		stateChange();
		myBinder.startScan(true);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				myBinder.startScan(false);
				if (mCurrentState == APEX_PAIR_STAGE_1) {
					enterState2();
				}
			}
		}, 5 * 1000); // Stop after 5 seconds
	}

	private void enterState2() { // APEX_PAIR_STAGE_2
		mCurrentState = APEX_PAIR_STAGE_2;
		stateChange();
	}

	private void enterState3() { // DEVICE_ListADD
		mCurrentState = APEX_PAIR_STAGE_3;
		stateChange();
	}

	private void enterState4() { // START

		mCurrentState = APEX_PAIR_STAGE_4;
		stateChange();
	}

	/**
	 * mApexDevice must already be set by the confirm click, because it is both stored by the
	 * service and passed as a parcel under the DEVICE_BASE key. The scan is stopped here so no
	 * further reports arrive.
	 */
	private void enterStateDone() { // ADD_DEVICE
		mCurrentState = APEX_PAIR_STAGE_DONE;
		stateChange();
		myBinder.addDevice(mApexDevice, true);
		myBinder.saveDevices();
		myBinder.startScan(false);
		if ("com.pelretro.ormatek".equals("com.pelretro.ormatek.exhibition")) {
			Intent intent = new Intent(ApexPair.this, OrmatekDemo.class);
			Bundle b = new Bundle();
			b.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", mApexDevice);
			intent.putExtras(b);
			startActivity(intent);
		} else {
			Intent intent = new Intent(ApexPair.this, ApexMain.class);
			Bundle b = new Bundle();
			b.putParcelable("com.ormatek.BPointUI.DEVICE_BASE", mApexDevice);
			intent.putExtras(b);
			startActivity(intent);
		}
	}

	/**
	 * Looks up each panel, wires its clicks, then starts at stage 0. It runs after setContentView
	 * on every service connection, so the panels always belong to the current layout.
	 */
	private void findViews(int screenWidth, int screenHeight) {

		mPair_0_relativeLayout = (RelativeLayout) findViewById(R.id.pair_0);
		mPair_0_start_pair = (TextView) findViewById(R.id.pair_0_start_pair);

		mPair_1_relativeLayout = (RelativeLayout) findViewById(R.id.pair_1);

		mPair_2_relativeLayout = (RelativeLayout) findViewById(R.id.pair_2);
		mPair_2_retry = (TextView) findViewById(R.id.pair_2_retry);

		mPair_3_relativeLayout = (RelativeLayout) findViewById(R.id.pair_3);
		mPair_3_rename = (TextView) findViewById(R.id.pair_3_rename);
		mPair_3_pairNextDevice = (TextView) findViewById(R.id.pair_3_pair_next_device);
		mPair_3_device_name = (TextView) findViewById(R.id.pair_3_device_name);

		mPair_0_start_pair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterState1();
			}
		});

		// Retry reruns the same five-second scan as the first start.
		mPair_2_retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterState1();
			}
		});

		mPair_3_rename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// Acts only when the label equals the get-started string, which only stage 4 sets, and
		// only when at least one device has been recorded.
		mPair_3_pairNextDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView t = (TextView) v;
				if (t.getText().equals(getString(R.string.apex_pair_get_started))) {
					if (mDeviceList.size() >= 1) {
						ApexDevice ad = new ApexDevice();
						// The bed that moved the screen to stage 4 is the last device recorded,
						// since no device is recorded after that.
						BluetoothDevice bed = mDeviceList.get(mDeviceList.size() - 1);
						ad.setDeviceName(bed.getName());
						ad.setDeviceAddress(bed.getAddress());
						ad.setAliasName("My Smart Bed");
						myBinder.addDevice(ad, true);
						mApexDevice = ad;
						// The rename dialog's save button stores the typed name as this view's
						// tag. A null tag means no name was ever saved, so the default alias
						// stays.
						String rename = (String) mPair_3_rename.getTag();
						if (rename != null) {
							ad.setAliasName(rename);
						}
						// enterStateDone adds and saves this same object, which by then carries
						// the final alias.
						enterStateDone();
					}
				}
			}
		});

		// This replaces the empty listener set earlier on this view, since a view keeps a single
		// click listener.
		mPair_3_rename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LayoutInflater inflater = getLayoutInflater();
				View alertLayout = inflater.inflate(R.layout.apex_rename_dialog, null);
				final EditText editText = (EditText) alertLayout.findViewById(R.id.rename_edit);

				// Installed before the text is prefilled, so the n/15 counter already reflects the
				// current name.
				InitTextWatcher(alertLayout);

				// Prefills the field with the shown name and places the cursor at its end.
				editText.setText(mPair_3_device_name.getText());
				editText.setSelection(mPair_3_device_name.getText().length());

				ApexPair child;
				ApexPair parent;
				child = ApexPair.this;
				parent = ApexPair.this;
				// Forces the keyboard up for the dialog; each dialog button toggles it again to
				// put it away.
				final InputMethodManager imm = (InputMethodManager) child.getSystemService(parent.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				AlertDialog.Builder alert = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
				alert.setPositiveButton(getString(R.string.apex_common_save), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						// The tag carries the name to the confirm click, while the label shows it
						// right away.
						mPair_3_rename.setTag(editText.getText().toString());
						mPair_3_device_name.setText(editText.getText().toString());
					}
				}).setNegativeButton(getString(R.string.apex_common_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
				});
				alert.setView(alertLayout);
				// Because the dialog is not cancelable, only the two buttons close it, and each of
				// them runs its keyboard toggle.
				alert.setCancelable(false);
				AlertDialog alert_dialog = alert.show();
				// The buttons exist only after show(), so styling must come after that call.
				Button posButton = alert_dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				posButton.setTextSize(17.0f);
				posButton.setTextColor(0xff4990e2);

				Button negButton = alert_dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				negButton.setTextSize(17.0f);
				negButton.setTextColor(0xff4990e2);
			}
		});

		enterState0();
	}

	/**
	 * Shows a live "n/15" counter for the rename field. The layout's maxLength stops input at 15
	 * characters.
	 */
	private void InitTextWatcher(View view) {
		final TextView msgText = (TextView) view.findViewById(R.id.rename_edit_num);
		final EditText msgEdit = (EditText) view.findViewById(R.id.rename_edit);
		final ImageView eraseEdit = (ImageView) view.findViewById(R.id.rename_edit_erase);

		TextWatcher mTextWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Once the text passes 15 characters, the counter keeps its last value.
				if (msgEdit.getText().toString().length() <= 15) {
					String strWordNum = msgEdit.getText().toString().length() + "/15";
					msgText.setText(strWordNum);
				}
			}
		};

		eraseEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deleting the whole range fires the watcher, which resets the counter to 0/15.
				int nEditLen = msgEdit.getText().length();
				msgEdit.getText().delete(0, nEditLen);
			}
		});
		msgEdit.addTextChangedListener(mTextWatcher);
	}

	/**
	 * Locks the screen to portrait and sets the content view before findViews, whose lookups need
	 * that view to be in place.
	 */
	private void setLayout() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		setContentView(R.layout.apex_pair_main);
		findViews(screenWidth, screenHeight);
	}

	private ServiceConnection connection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
		}

		// Building the layout here rather than in onCreate means no control that calls myBinder
		// exists before myBinder is set.
		public void onServiceConnected(ComponentName name, IBinder service) {
			myBinder = (BPointService.MyBinder) service;
			setLayout();
		}
	};

	private class MyReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Although several actions are registered, only scan reports that arrive during stage
			// 1 are used; every other broadcast is dropped.
			if (mCurrentState == APEX_PAIR_STAGE_1) {
				if (intent.getAction().equals("com.ormatek.ACTION_STATUS_SCAN_DEVICE")) {
					BluetoothDevice d = intent.getParcelableExtra("com.ormatek.BPointUI.DEVICE_BASE");
					foundDevice(d);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// onCreate runs once per instance while onStart may run many times, so the device list
		// lasts across rebinds.
		mDeviceList = new ArrayList<BluetoothDevice>();
	}

	/**
	 * Receiver registration and service binding are paired with onStop, which undoes both. Each
	 * new bind delivers onServiceConnected again, so the layout is rebuilt and the flow restarts
	 * at stage 0.
	 */
	protected void onStart() {
		super.onStart();

		myReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ormatek.ACTION_CHANGE");
		filter.addAction("com.ormatek.ACTION_DEVICE_UPDATE");
		filter.addAction("com.pelretro.ormatek.ACTION_SERVICE_START");
		filter.addAction("com.ormatek.ACTION_SERVICE_STOP");
		filter.addAction("com.ormatek.DEVICE_ALARM_FINISH");
		filter.addAction("com.ormatek.ACTION_FW_UPDATE");
		filter.addAction("com.ormatek.ACTION_STATUS_SCAN_DEVICE");

		ApexPair.this.registerReceiver(myReceiver, filter);
		Intent intent = new Intent(ApexPair.this, BPointService.class);
		bindService(intent, connection, BIND_AUTO_CREATE);
		Logger.debug(TAG, "onStart()");
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
		Logger.debug(TAG, "onStop()");
		unregisterReceiver(myReceiver);
		unbindService(connection);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

}
