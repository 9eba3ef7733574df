/*
 * Hosts the settings home list and a container for a subpage, swapping between them with slide
 * animations. Rows open the device-list, change-sheet or reverse-mattress pages; the last two are
 * locked while no device is paired, which is shown by their half alpha. The hosting context must
 * be an ApexMain, whose binder and current device are read to show the device count and each
 * reminder period. Going back from an edit page returns to the device list, or restarts pairing in
 * a fresh task when no devices remain.
 */
package com.pelretro.ormatek;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.BPointService;

public class ApexSettings extends RelativeLayout {

	final String TAG = getClass().getSimpleName();

	private Context mContext;

	/**
	 * Home list, hidden while a subpage is shown in mContainer.
	 */
	private LinearLayout mView;
	/**
	 * Holds the open subpage; whether it has a first child tells pressBack if a subpage is open.
	 */
	private LinearLayout mContainer;
	private LinearLayout mDeviceList;
	private LinearLayout mChangeSheet;
	private LinearLayout mReverseMattress;

	private TextView mChangeSheetPeriod;
	private TextView mReverseMattressPeriod;
	private TextView mDeviceNum;
	private TextView mAPPVersion;

	private ApexSettingsDeviceList mDevicePage;
	private ApexSettingsChangeSheet mChangeSheetPage;
	private ApexSettingsReverseMattress mReverseMattressPage;

	private RelativeLayout mBedCalibrate;
	private TextView mBedCalibrateTitle;

	public ApexSettings(Context context) {
		super(context);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.apex_settings, this);
		findViews();
		mDevicePage = new ApexSettingsDeviceList(mContext, this);
		mChangeSheetPage = new ApexSettingsChangeSheet(mContext, this);
		mReverseMattressPage = new ApexSettingsReverseMattress(mContext, this);
	}

	/**
	 * Returns true when a subpage was open and is now sliding out, so the caller should not handle
	 * back itself. Returns false when the home list is already showing.
	 */
	public boolean pressBack() {

		View v = mContainer.getChildAt(0);
		if (v != null) {
			Back(v);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The view switch waits for the slide-out to end, so the outgoing page stays on screen while
	 * it animates.
	 */
	public void Back(final View v) {
		Animation slideOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_right_out);
		slideOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0) {
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationEnd(Animation arg0) {
				// An edit page backs out to the device list rather than the home list. If the edit
				// left no devices, the pairing activity starts in a new, cleared task with no
				// history entry.
				if (v instanceof ApexSettingsEdit) {
					ApexMain parent = ((ApexMain) mContext);
					BPointService.MyBinder mBinder = parent.getMyBinder();
					int deviceCount = mBinder.getAllDevices().size();
					if (deviceCount == 0) {
						Intent intent = new Intent(mContext, ApexPair.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						mContext.startActivity(intent);
					} else {
						mView.setVisibility(View.GONE);
						mContainer.setVisibility(View.VISIBLE);
						mContainer.removeAllViews();
						mContainer.addView(mDevicePage);
						mDevicePage.update();
					}
				} else {
					// Any other page returns to the home list with an emptied container and
					// refreshed values.
					mView.setVisibility(View.VISIBLE);
					mContainer.removeAllViews();
					update();
				}
			}
		});

		mContainer.startAnimation(slideOut);
	}

	/**
	 * Does nothing until ApexMain has a binder. Greyed rows (alpha 0.5) mark the sheet and
	 * mattress options as unavailable when no device is paired; a paired device shows them whole.
	 */
	public void update() {
		ApexMain parent = ((ApexMain) mContext);
		BPointService.MyBinder mBinder = parent.getMyBinder();

		if (mBinder != null) {
			int deviceCount = mBinder.getAllDevices().size();
			mDeviceNum.setText(String.format("%d", deviceCount));
			if (deviceCount == 0) {
				mChangeSheetPeriod.setText("");
				mReverseMattressPeriod.setText("");
				mChangeSheet.setAlpha(0.5f);
				mReverseMattress.setAlpha(0.5f);
			} else {
				mChangeSheet.setAlpha(1f);
				mReverseMattress.setAlpha(1f);
				DeviceBase device = ((ApexMain) mContext).getMyDevice();
				if (device != null) {
					ApexDevice ad = (ApexDevice) mBinder.getDevice(device);
					if (ad != null) {

						int bed_calibrate = ad.getBedCalibrate().mPeriod;

						// Only 0, 30, 14 and 7 map to labels, and any other value leaves the
						// previous text. For example, a period of 14 shows the every-two-weeks
						// text.
						int changeSheet = ad.getChangeSheet().mPeriod;
						if (changeSheet == 0) {
							mChangeSheetPeriod.setText(mContext.getString(R.string.apex_settings_off));
						} else if (changeSheet == 30) {
							mChangeSheetPeriod.setText(mContext.getString(R.string.apex_settings_every_month));
						} else if (changeSheet == 14) {
							mChangeSheetPeriod.setText(mContext.getString(R.string.apex_settings_every_2weeks));
						} else if (changeSheet == 7) {
							mChangeSheetPeriod.setText(mContext.getString(R.string.apex_settings_every_week));
						}

						// Only 0, 365, 180 and 90 map to labels, and any other value leaves the
						// previous text. For example, a period of 90 shows the every-three-months
						// text.
						int reverseMattress = ad.getReverseMattress().mPeriod;
						if (reverseMattress == 0) {
							mReverseMattressPeriod.setText(mContext.getString(R.string.apex_settings_off));
						} else if (reverseMattress == 365) {
							mReverseMattressPeriod.setText(mContext.getString(R.string.apex_settings_every_year));
						} else if (reverseMattress == 180) {
							mReverseMattressPeriod.setText(mContext.getString(R.string.apex_settings_every_6months));
						} else if (reverseMattress == 90) {
							mReverseMattressPeriod.setText(mContext.getString(R.string.apex_settings_every_3months));
						}
					}
				}
			}
		}
	}

	/**
	 * Any view that is not an ApexSettingsEdit is ignored. The page is added and its animation
	 * started before update fills it in.
	 */
	public void changeView(Object view) {
		if (view instanceof ApexSettingsEdit) {
			mContainer.removeAllViews();
			mContainer.addView((View) view);
			Animation slideIn = AnimationUtils.loadAnimation(mContext, R.anim.slide_right_in);
			mContainer.startAnimation(slideIn);
			((ApexSettingsEdit) view).update();
		}
	}

	private void findViews() {
		mView = (LinearLayout) findViewById(R.id.apex_settings_main);
		mContainer = (LinearLayout) findViewById(R.id.apex_settings_container);
		mDeviceList = (LinearLayout) findViewById(R.id.apex_settings_devicelist);
		mChangeSheet = (LinearLayout) findViewById(R.id.apex_settings_changeSheet);
		mReverseMattress = (LinearLayout) findViewById(R.id.apex_settings_reversemattress);

		mChangeSheetPeriod = (TextView) findViewById(R.id.apex_settings_changeSheet_period);
		mReverseMattressPeriod = (TextView) findViewById(R.id.apex_settings_reversemattress_period);
		mDeviceNum = (TextView) findViewById(R.id.apex_settings_devicenumber);
		mAPPVersion = (TextView) findViewById(R.id.apex_settings_app_version);

		mDeviceList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the home list and adds the page without emptying the container first; Back
				// empties the container on the way out.
				mView.setVisibility(View.GONE);
				mContainer.setVisibility(View.VISIBLE);
				mContainer.addView(mDevicePage);
				Animation slide0 = AnimationUtils.loadAnimation(mContext, R.anim.slide_right_in);
				mContainer.startAnimation(slide0);
				mDevicePage.update();
			}
		});

		mChangeSheet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The alpha set by update doubles as the lock, so a row at exactly 0.5 ignores the
				// click.
				if (v.getAlpha() != 0.5f) {
					mView.setVisibility(View.GONE);
					mContainer.setVisibility(View.VISIBLE);
					mContainer.addView(mChangeSheetPage);
					Animation slide0 = AnimationUtils.loadAnimation(mContext, R.anim.slide_right_in);
					mContainer.startAnimation(slide0);
					mChangeSheetPage.update();
				}
			}
		});

		mReverseMattress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getAlpha() != 0.5f) {
					mView.setVisibility(View.GONE);
					mContainer.setVisibility(View.VISIBLE);
					mContainer.addView(mReverseMattressPage);
					Animation slide0 = AnimationUtils.loadAnimation(mContext, R.anim.slide_right_in);
					mContainer.startAnimation(slide0);
					mReverseMattressPage.update();
				}
			}
		});

		// The label is the package versionName with a fixed suffix; if the lookup throws, the
		// layout's own text stays.
		try {
			String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			String fw_ver = versionName + ".022";
			mAPPVersion.setText(fw_ver);
		} catch (Exception e) {
		}
	}
}
