/*
 * Alarm panel for a connected device, built as a RelativeLayout. update fetches the device through
 * the ApexMain host's binder and shows either a disconnected placeholder or the saved alarm time
 * and switch state. The switch flips the enable flag, sends an alarm command and broadcasts a
 * device update. Changing the picker reveals Save, which writes the new hour and minute into the
 * device's shared Alarm object, persists it and resends the command when enabled. Two view tags
 * carry state between these paths: the switch tag holds the enable Boolean and the picker tag
 * holds the saved alarm millis, and connectState sets both.
 */
package com.pelretro.ormatek;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.ApexService;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class ApexAlarm extends RelativeLayout {
    /**
     * Taken from the runtime class, so a subclass would report its own simple name.
     */
    final String TAG = getClass().getSimpleName();

    Context mContext;
    private ImageView mAlarmEnable;
    private TimePicker mTimePicker;
    private TextView mSave;
    private TextView mTime;

    public ApexAlarm(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.apex_alarm, this);
        findViews();
    }

    /**
     * mContext must be an ApexMain, or the casts throw. A null device leaves every view exactly as
     * it was.
     */
    public void update() {
        BPointService.MyBinder bpointBinder = ((ApexMain) mContext).getMyBinder();
        DeviceBase target = ((ApexMain) mContext).getMyDevice();
        ApexDevice device = (ApexDevice) bpointBinder.getDevice(target);
        if(device != null) {
            // AVAILABLE_STATE is treated as connected here and in sendCmd; every other value
            // shows the disconnected layout.
            if (device.getConnectionState() != BleServiceWrapper.AVAILABLE_STATE) {
                disconnectState();
            } else {
                connectState(device);
            }
        }
    }

    /**
     * Only the switch, picker and Save are hidden; the time text stays visible as a placeholder.
     */
    private void disconnectState() {
        mAlarmEnable.setVisibility(INVISIBLE);
        mTimePicker.setVisibility(INVISIBLE);
        mSave.setVisibility(INVISIBLE);
        mTime.setText(String.format("- : - -"));
    }

    /**
     * Sets the switch tag that both click listeners unbox, and the picker tag that onTimeChanged
     * compares against. The hour and minute come from Calendar.getInstance, so they are read in
     * the device's default time zone.
     */
    private void connectState(ApexDevice device) {
        ApexDevice.Alarm alarmTime = device.getAlarmTime();
        mAlarmEnable.setTag(Boolean.valueOf(alarmTime.mEnable));
        mAlarmEnable.setVisibility(VISIBLE);
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        date.setTime(alarmTime.mUtcTime);
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // setHour and setMinute exist from API 23; older releases use the deprecated
        // setCurrentHour and setCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTimePicker.setHour(hour);
            mTimePicker.setMinute(minute);
            // The tag is set after the time setters, so any change callback those setters fire
            // compares against the previous tag, or is skipped when none is set yet.
            mTimePicker.setTag(alarmTime.mUtcTime);
        } else {
            mTimePicker.setCurrentHour(hour);
            mTimePicker.setCurrentMinute(minute);
            mTimePicker.setTag(alarmTime.mUtcTime);
        }
        // Minutes are zero-padded but hours are not; for example, 7 and 5 give "7:05".
        mTime.setText(String.format("%d:%02d", hour, minute));
        if (alarmTime.mEnable) {
            mAlarmEnable.setImageResource(R.drawable.ormatek_alarm_switch_on);
            mTimePicker.setVisibility(VISIBLE);
        } else {
            mAlarmEnable.setImageResource(R.drawable.ormatek_alarm_switch_off);
            mTimePicker.setVisibility(INVISIBLE);
        }
    }

    /**
     * The hour, minute and amPm pickers are internal to the platform TimePicker, so their ids are
     * looked up by name in the "android" package at runtime.
     */
    private void setTimePickerDividerColor() {
        int hourPickerID, minutePickerID, ampmPickerID;
        NumberPicker hourPicker, minutePicker, ampmPicker;
        Resources system = Resources.getSystem();
        hourPickerID = system.getIdentifier("hour", "id", "android");
        minutePickerID = system.getIdentifier("minute", "id", "android");
        ampmPickerID = system.getIdentifier("amPm", "id", "android");
        hourPicker = (NumberPicker) mTimePicker.findViewById(hourPickerID);
        minutePicker = (NumberPicker) mTimePicker.findViewById(minutePickerID);
        ampmPicker = (NumberPicker) mTimePicker.findViewById(ampmPickerID);
        setNumberPickerDivider(hourPicker, 0xFFf58220);
        setNumberPickerDivider(minutePicker, 0xFFf58220);
        setNumberPickerDivider(ampmPicker, 0xFFf58220);
    }

    /**
     * Reflection replaces the NumberPicker's private mSelectionDivider drawable. The same
     * assignment repeats once per child, so the child count changes only how often it runs, and
     * zero children means no change. A missing field or denied access is caught, and the default
     * divider is left in place.
     */
    private void setNumberPickerDivider(NumberPicker np, int color) {
        int count = np.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                Field selectionDivider = np.getClass().getDeclaredField("mSelectionDivider");
                selectionDivider.setAccessible(true);
                ColorDrawable colorDrawable = new ColorDrawable(0xFFf58220);
                selectionDivider.set(np, colorDrawable);
                np.invalidate();
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            }
        }
    }

    private void findViews() {
        mAlarmEnable = (ImageView) findViewById(R.id.apex_alarm_switch);
        mTime = (TextView) findViewById(R.id.apex_alarm_time);
        mTimePicker = (TimePicker) findViewById(R.id.apex_alarm_timepicker);
        // In 24-hour mode the picker yields hours from 0 to 23, which the Save handler and sendCmd
        // read back directly.
        mTimePicker.setIs24HourView(Boolean.TRUE);
        mSave = (TextView) findViewById(R.id.apex_alarm_save);
        // Save stays hidden until onTimeChanged sees a time that differs from the saved one.
        mSave.setVisibility(INVISIBLE);

        mAlarmEnable.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag holds the state before this click. It is a Boolean only after
                // connectState has run.
                boolean enable = ((Boolean) v.getTag()).booleanValue();

                // Turning the alarm on shows the picker and recolours its dividers each time it
                // becomes visible. Turning it off also hides Save.
                if (!enable) {
                    mAlarmEnable.setImageResource(R.drawable.ormatek_alarm_switch_on);
                    mTimePicker.setVisibility(VISIBLE);
                    setTimePickerDividerColor();
                    sendCmd(true);
                } else {
                    mAlarmEnable.setImageResource(R.drawable.ormatek_alarm_switch_off);
                    mTimePicker.setVisibility(INVISIBLE);
                    mSave.setVisibility(INVISIBLE);
                    sendCmd(false);
                }
                // The flipped value is stored so that the next click takes the other branch.
                v.setTag((!enable));
                DeviceBase target = ((ApexMain) mContext).getMyDevice();
                BPointService.MyBinder bpointBinder = ((ApexMain) mContext).getMyBinder();
                ApexDevice device = (ApexDevice) bpointBinder.getDevice(target);
                // This changes the Alarm object held by the device in memory. The Save handler is
                // the path that calls saveDevices.
                ApexDevice.Alarm alarm = device.getAlarmTime();
                alarm.mEnable = !enable;
                // This broadcast lets other receivers in the app refresh after the enable flag
                // changes.
                Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
                mContext.sendBroadcast(intent);
            }
        });

        mSave.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DeviceBase target = ((ApexMain) mContext).getMyDevice();
                BPointService.MyBinder bpointBinder = ((ApexMain) mContext).getMyBinder();
                ApexDevice device = (ApexDevice) bpointBinder.getDevice(target);
                ApexDevice.Alarm alarm = device.getAlarmTime();
                alarm.mEnable = ((Boolean) mAlarmEnable.getTag()).booleanValue();

                // Only the hour and minute are replaced, so the date, seconds and milliseconds
                // come from the current moment. For example, picking 6:30 keeps today's date.
                Calendar calendar = Calendar.getInstance();
                int hour = 0, minute = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hour = mTimePicker.getHour();
                    minute = mTimePicker.getMinute();
                } else {
                    hour = mTimePicker.getCurrentHour();
                    minute = mTimePicker.getCurrentMinute();
                }
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                alarm.mUtcTime = calendar.getTimeInMillis();
                // Persists the device list through the binder so the new alarm survives beyond
                // this view.
                bpointBinder.saveDevices();

                mTime.setText(String.format("%d:%02d", hour, minute));
                boolean enable = ((Boolean) mAlarmEnable.getTag()).booleanValue();
                // A disabled alarm is saved but not sent to the device.
                if (enable)
                    sendCmd(true);
            }
        });
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                // With no tag, as before the first connectState, no comparison is made. Once Save
                // is shown, nothing here hides it again, even if the time is set back.
                Object tag = view.getTag();
                if (tag != null) {
                    Date date = new Date();
                    Calendar calendar = Calendar.getInstance();
                    date.setTime(((Long) tag).longValue());
                    calendar.setTime(date);
                    int savedHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int savedMinute = calendar.get(Calendar.MINUTE);

                    if (savedHour != hour || savedMinute != minute)
                        mSave.setVisibility(VISIBLE);
                }
            }
        });
    }

    /**
     * Returns silently when there is no binder, no selected device or no AVAILABLE_STATE
     * connection, so the UI may already show a change that was never sent.
     */
    private void sendCmd(boolean on) {
        BPointService.MyBinder bpointBinder = ((ApexMain) mContext).getMyBinder();
        if (bpointBinder == null)
            return;
        DeviceBase target = ((ApexMain) mContext).getMyDevice();
        if (target == null)
            return;
        if (target.getConnectionState() != BleServiceWrapper.AVAILABLE_STATE)
            return;

        int time = 0;
        // Packs 0x7f into bits 16 and up, the hour into bits 8 to 15 and the minute into bits 0 to
        // 7; for example, 7:05 gives 0x7f0705.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            time = 0x7f << 16 | mTimePicker.getHour() << 8 | mTimePicker.getMinute();
        else
            time = 0x7f << 16 | mTimePicker.getCurrentHour() << 8 | mTimePicker.getCurrentMinute();

        // Assumes the service binder returned for this target is an ApexService binder, or the
        // cast throws.
        ApexService.MyBinder apexBinder = (ApexService.MyBinder) bpointBinder.getServiceBinder(target);
        ApexDevice device = (ApexDevice) bpointBinder.getDevice(target);
        if (on)
            apexBinder.setMassageAlarm(device, 1, 1, 1, 1, time);
        else
            apexBinder.setMassageAlarm(device, 0, 0, 0xFF, 0, time);
    }
}
