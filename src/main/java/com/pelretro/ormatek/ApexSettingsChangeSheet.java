/*
 * Lets the user pick how often a change-sheet reminder recurs: monthly, every two weeks, weekly or
 * off. update() reads the period stored in the current device's change-sheet record, ticks the
 * matching row and shows the stored notification date. Tapping a row ticks it, writes the new
 * period into the same record and calls showDate(). showDate() computes the next reminder time
 * from now, stores it in the record and sends a device-update broadcast. The reset link calls
 * showDate() directly, so it restarts the countdown from today with the current period. Each
 * device access goes through the hosting ApexMain activity's binder, and nothing is read or
 * written while that binder is null.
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

public class ApexSettingsChangeSheet extends RelativeLayout
{
    final String TAG = getClass().getSimpleName();
    /**
     * Points at this page itself, so the anonymous click listener can hand the page to the
     * parent's Back().
     */
    private RelativeLayout mView;
    /**
     * The settings container; it is cast to ApexSettings when going back, so it must be one.
     */
    private View mParentView;

    /**
     * Cast to ApexMain wherever the binder or current device is needed, so the page must be
     * created with that activity as its context; any other context throws ClassCastException on
     * first use.
     */
    private Context mContext;

    private LinearLayout mBack, mEveryMonth, mEvery2Weeks, mEveryWeek, mOff;
    private TextView mReset, mLastNotification;
    private ImageView mEveryMonthChecked, mEvery2WeeksChecked, mEveryWeekChecked, mOffChecked;

    public ApexSettingsChangeSheet(Context context, View settingsMain) {
        super(context);
        mView = this;
        mParentView = settingsMain;
        mContext = context;
        // Inflating with this as root attaches the layout's children to this view. findViews()
        // must come after it, since before inflation there is nothing to find.
        LayoutInflater.from(context).inflate(R.layout.apex_settings_changesheet, this);
        findViews();
    }

    public void update()
    {
        // With a null binder this returns silently and leaves the ticks and the label as they
        // were.
        BPointService.MyBinder myBinder = ((ApexMain) mContext).getMyBinder();
        if(myBinder != null)
        {
            DeviceBase deviceInfo = ((ApexMain) mContext).getMyDevice();
            ApexDevice device = (ApexDevice) myBinder.getDevice(deviceInfo);
            if(device != null)
            {
                // Only 0, 7, 14 and 30 have a row; any other value matches no case and leaves the
                // tick marks unchanged.
                int period = device.getChangeSheet().mPeriod;
                switch(period)
                {
                    // value==0 off
                    case 0:
                    {
                        // Passing the row's own id lets this share ShowCheckedMarks with the click
                        // handlers, which pass view.getId() of the same row.
                        ShowCheckedMarks(mOff.getId());
                        break;
                    }
                    case 7:
                    {
                        ShowCheckedMarks(mEveryWeek.getId());
                        break;
                    }
                    case 14:
                    {
                        ShowCheckedMarks(mEvery2Weeks.getId());
                        break;
                    }
                    case 30:
                    {
                        ShowCheckedMarks(mEveryMonth.getId());
                        break;
                    }
                }

                // The label shows the stored reminder time, not one recomputed from now, so it
                // stays at the date saved when the period was last set or reset.
                if(device.getChangeSheet().mPeriod != 0)
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(device.getChangeSheet().mNotifyUtcTime);
                    // The pattern gives day.month.year with a trailing dot, using the default
                    // locale and time zone.
                    final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy.");
                    String date = sdf.format(cal.getTime());

                    mLastNotification.setText(date + " " + getResources().getString(R.string.apex_settings_to_change_sheet));
                }
                else
                    mLastNotification.setText("");
            }
        }
    }

    /**
     * Hides all four ticks first, so at most one shows; an id that matches no row leaves all four
     * hidden. The ids compared are those of the row layouts, not of the tick images.
     */
    private void ShowCheckedMarks(final int id)
    {
        mEveryMonthChecked.setVisibility(INVISIBLE);
        mEvery2WeeksChecked.setVisibility(INVISIBLE);
        mEveryWeekChecked.setVisibility(INVISIBLE);
        mOffChecked.setVisibility(INVISIBLE);

        switch(id)
        {
            case R.id.apex_settings_changeSheet_everymonth:
            {
                mEveryMonthChecked.setVisibility(VISIBLE);
                break;
            }
            case R.id.apex_settings_changeSheet_every2weeks:
            {
                mEvery2WeeksChecked.setVisibility(VISIBLE);
                break;
            }
            case R.id.apex_settings_changeSheet_everyweek:
            {
                mEveryWeekChecked.setVisibility(VISIBLE);
                break;
            }
            case R.id.apex_settings_changeSheet_off:
            {
                mOffChecked.setVisibility(VISIBLE);
                break;
            }
        }
    }

    /**
     * Computes the next reminder from now and stores it in the device's change-sheet record. The
     * hour is set to 8 while the day, minutes and seconds stay as now. A period of 30 adds one
     * calendar month, and 14 or 7 adds period/7 weeks (14 gives 2, 7 gives 1). A period of 0 adds
     * nothing.
     */
    private void showDate()
    {
        BPointService.MyBinder myBinder = ((ApexMain) mContext).getMyBinder();
        if(myBinder != null)
        {
            DeviceBase deviceInfo = ((ApexMain) mContext).getMyDevice();
            ApexDevice device = (ApexDevice) myBinder.getDevice(deviceInfo);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 8);
            if (device.getChangeSheet().mPeriod == 30) {
                cal.add(Calendar.MONTH, 1);
            } else if (device.getChangeSheet().mPeriod == 14 || device.getChangeSheet().mPeriod == 7) {
                cal.add(Calendar.WEEK_OF_MONTH, device.getChangeSheet().mPeriod / 7);
            }


            final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy.");
            String date = sdf.format(cal.getTimeInMillis());

            // Off (0) zeroes both stored times and clears the label; any other period stores the
            // new reminder time in both, so the set time equals the notify time right after each
            // change.
            if(device.getChangeSheet().mPeriod != 0)
            {
                mLastNotification.setText(date + " " + getResources().getString(R.string.apex_settings_to_change_sheet));
                device.getChangeSheet().mNotifyUtcTime = cal.getTimeInMillis();
                device.getChangeSheet().mSetUtcTime = device.getChangeSheet().mNotifyUtcTime;

            }
            else
            {
                mLastNotification.setText("");
                device.getChangeSheet().mNotifyUtcTime = 0;
                device.getChangeSheet().mSetUtcTime = device.getChangeSheet().mNotifyUtcTime;
            }


            // Sent only inside the binder check, after the record has been updated.
            final Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
            mContext.sendBroadcast(intent);
        }

    }

    private void findViews()
    {
        mReset = (TextView)findViewById(R.id.apex_settings_changesheet_reset);
        mEveryMonth = (LinearLayout)findViewById(R.id.apex_settings_changeSheet_everymonth);
        mEvery2Weeks = (LinearLayout)findViewById(R.id.apex_settings_changeSheet_every2weeks);
        mEveryWeek = (LinearLayout)findViewById(R.id.apex_settings_changeSheet_everyweek);
        mOff = (LinearLayout)findViewById(R.id.apex_settings_changeSheet_off);

        mLastNotification = (TextView)findViewById(R.id.apex_settings_changesheet_notification);

        mEveryMonthChecked = (ImageView)findViewById(R.id.apex_settings_changeSheet_everymonth_checked);
        mEvery2WeeksChecked = (ImageView)findViewById(R.id.apex_settings_changeSheet_every2weeks_checked);
        mEveryWeekChecked = (ImageView)findViewById(R.id.apex_settings_changeSheet_everyweek_checked);
        mOffChecked = (ImageView)findViewById(R.id.apex_settings_changeSheet_off_checked);

        mBack = (LinearLayout)findViewById(R.id.back);

        mBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((ApexSettings)mParentView).Back(mView);
            }
        });

        mReset.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Keeps the current period and only recomputes the reminder date from today.
                showDate();
            }
        });

        mEveryMonth.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The tick moves at once, even when the binder is null and no device change
                // follows.
                ShowCheckedMarks(view.getId());

                BPointService.MyBinder myBinder = ((ApexMain)mContext).getMyBinder();
                if(myBinder != null)
                {
                    DeviceBase deviceInfo = ((ApexMain)mContext).getMyDevice();
                    ApexDevice device = (ApexDevice)myBinder.getDevice(deviceInfo);
                    // Tapping the row that is already selected changes nothing, so the stored
                    // reminder date is not pushed forward.
                    if(device.getChangeSheet().mPeriod != 30)
                    {
                        device.getChangeSheet().mPeriod = 30;
                        showDate();
                    }
                }
            }
        });

        mEvery2Weeks.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ShowCheckedMarks(view.getId());

                BPointService.MyBinder myBinder = ((ApexMain)mContext).getMyBinder();
                if(myBinder != null)
                {
                    DeviceBase deviceInfo = ((ApexMain)mContext).getMyDevice();
                    ApexDevice device = (ApexDevice)myBinder.getDevice(deviceInfo);
                    if(device.getChangeSheet().mPeriod != 14)
                    {
                        device.getChangeSheet().mPeriod = 14;
                        showDate();
                    }
                }
            }
        });

        mEveryWeek.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ShowCheckedMarks(view.getId());
                BPointService.MyBinder myBinder = ((ApexMain)mContext).getMyBinder();
                if(myBinder != null)
                {
                    DeviceBase deviceInfo = ((ApexMain)mContext).getMyDevice();
                    ApexDevice device = (ApexDevice)myBinder.getDevice(deviceInfo);
                    if(device.getChangeSheet().mPeriod != 7)
                    {
                        device.getChangeSheet().mPeriod = 7;
                        showDate();
                    }
                }
            }
        });

        mOff.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ShowCheckedMarks(view.getId());
                BPointService.MyBinder myBinder = ((ApexMain)mContext).getMyBinder();
                if(myBinder != null)
                {
                    DeviceBase deviceInfo = ((ApexMain)mContext).getMyDevice();
                    ApexDevice device = (ApexDevice)myBinder.getDevice(deviceInfo);
                    // Unlike the other rows, off is written and showDate() runs on every tap, so
                    // the times are zeroed and the broadcast is sent again even when the period is
                    // already off.
                    device.getChangeSheet().mPeriod = 0;
                    showDate();
                }
            }
        });
    }

}
