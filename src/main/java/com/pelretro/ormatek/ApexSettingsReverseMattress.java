/*
 * Shows and edits how often the paired device's reverse-mattress reminder repeats. update() reads
 * the period in days from the device held by the service binder, ticks the matching option and
 * prints the stored reminder date. The option rows and the reset row write a new period, then
 * showDate() derives the next reminder from today and broadcasts the change. The host context must
 * be an ApexMain, which supplies the binder and the current device, and the parent view must be an
 * ApexSettings, which handles the back row. All reminder state lives on the ApexDevice object;
 * this view keeps none of its own.
 */
package com.pelretro.ormatek;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.BPointService;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ApexSettingsReverseMattress extends RelativeLayout {

    final String TAG = getClass().getSimpleName();

    private TextView mReset, mLastNotification;
    private LinearLayout mEveryYear, mEvery6Months, mEvery3Months, mOff, mBack;
    private ImageView mEveryYearChecked, mEvery6MonthsChecked, mEvery3MonthsChecked, mOffChecked;
    private Context mContext;
    private View mParentView;

    /**
     * Holds this view itself so the back listener's anonymous class can hand the panel to
     * ApexSettings.Back.
     */
    private RelativeLayout mView;

    /**
     * Inflates the layout into this view and wires its rows; no device data is read until update()
     * is called.
     */
    public ApexSettingsReverseMattress(Context context, View parentView) {
        super(context);

        mView = this;
        mParentView = parentView;
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.apex_settings_reversemattress, this);
        findViews();
    }

    /**
     * Refreshes the panel from the device and does nothing while the service binder is not yet
     * available.
     */
    public void update() {

        BPointService.MyBinder binder = ((ApexMain) mContext).getMyBinder();

        if (binder != null) {
            DeviceBase deviceBase = ((ApexMain) mContext).getMyDevice();

            ApexDevice device = (ApexDevice) binder.getDevice(deviceBase);
            if (device != null) {

                // The period is stored in days: 0 is off, and 90, 180 and 365 map to the three
                // intervals. Any other value matches no case, so the checkmarks keep whatever
                // visibility they already had.
                int period = device.getReverseMattress().mPeriod;

                switch (period) {

                    case 0:

                        ShowCheckedMarks(mOff.getId());

                        break;

                    case 90:

                        ShowCheckedMarks(mEvery3Months.getId());

                        break;

                    case 180:

                        ShowCheckedMarks(mEvery6Months.getId());

                        break;

                    case 365:

                        ShowCheckedMarks(mEveryYear.getId());

                        break;

                }

            }

            // The date line is shown only for a nonzero period; off or a missing device clears it.
            // The stored milliseconds are formatted in the phone's default zone as day.month.year
            // with a trailing dot from the pattern.
            if (device != null && device.getReverseMattress().mPeriod != 0) {

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(device.getReverseMattress().mNotifyUtcTime);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy.");
                String longToDate = dateFormat.format(cal.getTime());

                mLastNotification.setText(longToDate + " " + getResources().getString(R.string.apex_settings_to_reverse_mattress));

            } else {

                mLastNotification.setText("");

            }

        }

    }


    /**
     * Acts like a radio group: all four ticks are hidden first, so at most one is visible
     * afterwards, and an id that is none of the four rows leaves every tick hidden.
     */
    private void ShowCheckedMarks(int locationId) {

        mEveryYearChecked.setVisibility(View.INVISIBLE);
        mEvery6MonthsChecked.setVisibility(View.INVISIBLE);
        mEvery3MonthsChecked.setVisibility(View.INVISIBLE);
        mOffChecked.setVisibility(View.INVISIBLE);

        switch (locationId) {

            case R.id.apex_settings_reversemattress_everyyear:

                mEveryYearChecked.setVisibility(View.VISIBLE);

                break;

            case R.id.apex_settings_reversemattress_every6months:

                mEvery6MonthsChecked.setVisibility(View.VISIBLE);

                break;

            case R.id.apex_settings_reversemattress_every3months:

                mEvery3MonthsChecked.setVisibility(View.VISIBLE);

                break;

            case R.id.apex_settings_reversemattress_off:

                mOffChecked.setVisibility(View.VISIBLE);

                break;

        }

    }

    /**
     * Recomputes the next reminder from the current period and publishes it. The date is today at
     * hour 8 (minutes and seconds kept from now) plus period/30 months by integer division: 365
     * gives 12 months, 180 gives 6, 90 gives 3. The click handlers write mPeriod before calling
     * this, because the new value is read from the device here.
     */
    private void showDate() {

        BPointService.MyBinder binder = ((ApexMain) mContext).getMyBinder();
        if (binder != null) {

            DeviceBase deviceBase = ((ApexMain) mContext).getMyDevice();

            ApexDevice device = (ApexDevice) binder.getDevice(deviceBase);

            Calendar cal = Calendar.getInstance();

            cal.set(Calendar.HOUR_OF_DAY, 8);

            cal.add(Calendar.MONTH, (device.getReverseMattress().mPeriod / 30));

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy.");
            String longToDate = dateFormat.format(cal.getTimeInMillis());

            if (device.getReverseMattress().mPeriod != 0) {

                mLastNotification.setText(longToDate + " " + getResources().getString(R.string.apex_settings_to_reverse_mattress));
                // The computed time is stored on the device object, and update() reads it back for
                // the date line.
                device.getReverseMattress().mNotifyUtcTime = cal.getTimeInMillis();
                device.getReverseMattress().mSetUtcTime = device.getReverseMattress().mNotifyUtcTime;

            } else {

                // Period 0 clears both stored times, so update() later shows no date.
                mLastNotification.setText("");
                device.getReverseMattress().mNotifyUtcTime = 0;
                device.getReverseMattress().mSetUtcTime = 0;

            }

            // Sent after every recompute, including off, so other listeners learn the device
            // record changed; it carries no extras and no target package.
            Intent i = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
            mContext.sendBroadcast(i);


        }

    }

    /**
     * Looks up the rows and ticks in the inflated layout and attaches the click handlers; every
     * handler depends on these fields, so this runs once from the constructor.
     */
    private void findViews() {

        mReset = (TextView) findViewById(R.id.apex_settings_reversemattress_reset);
        mEveryYear = (LinearLayout) findViewById(R.id.apex_settings_reversemattress_everyyear);
        mEvery6Months = (LinearLayout) findViewById(R.id.apex_settings_reversemattress_every6months);
        mEvery3Months = (LinearLayout) findViewById(R.id.apex_settings_reversemattress_every3months);
        mOff = (LinearLayout) findViewById(R.id.apex_settings_reversemattress_off);
        mLastNotification = (TextView) findViewById(R.id.apex_settings_reversemattress_notification);
        mEveryYearChecked = (ImageView) findViewById(R.id.apex_settings_reversemattress_everyyear_checked);
        mEvery6MonthsChecked = (ImageView) findViewById(R.id.apex_settings_reversemattress_every6months_checked);
        mEvery3MonthsChecked = (ImageView) findViewById(R.id.apex_settings_reversemattress_every3months_checked);
        mOffChecked = (ImageView) findViewById(R.id.apex_settings_reversemattress_off_checked);
        mBack = (LinearLayout) findViewById(R.id.back);

        mBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                ((ApexSettings) mParentView).Back(mView);

            }

        });

        // Reset keeps the current period and restarts the countdown from today.
        mReset.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                showDate();

            }

        });

        mEveryYear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The tick moves at once, even when no binder is bound and nothing gets written.
                ShowCheckedMarks(v.getId());
                BPointService.MyBinder binder = ((ApexMain) mContext).getMyBinder();
                if (binder != null) {

                    DeviceBase deviceBase = ((ApexMain) mContext).getMyDevice();

                    ApexDevice device = (ApexDevice) binder.getDevice(deviceBase);

                    // Choosing the interval that is already active changes nothing, so the
                    // existing reminder date is kept; only a new period restarts the date.
                    if (device.getReverseMattress().mPeriod != 365) {

                        device.getReverseMattress().mPeriod = 365;
                        showDate();

                    }

                }

            }

        });

        mEvery6Months.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                ShowCheckedMarks(v.getId());
                BPointService.MyBinder binder = ((ApexMain) mContext).getMyBinder();
                if (binder != null) {

                    DeviceBase deviceBase = ((ApexMain) mContext).getMyDevice();

                    ApexDevice device = (ApexDevice) binder.getDevice(deviceBase);

                    if (device.getReverseMattress().mPeriod != 180) {

                        device.getReverseMattress().mPeriod = 180;
                        showDate();

                    }

                }

            }

        });

        mEvery3Months.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                ShowCheckedMarks(v.getId());
                BPointService.MyBinder binder = ((ApexMain) mContext).getMyBinder();
                if (binder != null) {

                    DeviceBase deviceBase = ((ApexMain) mContext).getMyDevice();

                    ApexDevice device = (ApexDevice) binder.getDevice(deviceBase);

                    if (device.getReverseMattress().mPeriod != 90) {

                        device.getReverseMattress().mPeriod = 90;
                        showDate();

                    }

                }

            }

        });

        mOff.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                ShowCheckedMarks(v.getId());
                BPointService.MyBinder binder = ((ApexMain) mContext).getMyBinder();
                if (binder != null) {

                    DeviceBase deviceBase = ((ApexMain) mContext).getMyDevice();

                    ApexDevice device = (ApexDevice) binder.getDevice(deviceBase);
                    // Unlike the other rows, Off always writes 0 and calls showDate(), so the
                    // stored times are cleared even when the period was already 0.
                    device.getReverseMattress().mPeriod = 0;
                    showDate();

                }

            }

        });

    }

}
