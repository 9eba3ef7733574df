/*
 * Runs a timed demo loop on the first paired device, driven by AlarmManager broadcasts back to
 * this activity. Start schedules a DURATION alarm for the whole run and calls startCycle(), which
 * sends a bed-memory command and schedules a CYCLE alarm plus a FAVORITE alarm one minute out.
 * MyReceiver answers FAVORITE with startFlat() and CYCLE with another startCycle(), so the loop
 * repeats each cycle until DURATION or Stop calls stopDemo(). The binder and device arrive
 * asynchronously, and Start stays disabled until update() sees the device in AVAILABLE_STATE.
 */
package com.pelretro.ormatek;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.ApexService;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;

import java.util.List;
import java.util.UUID;

public class OrmatekDemo extends Activity {

    private Button mStart, mDelete;
    /**
     * Each group keeps its choice in its view tag as an Integer, hours for mDuration and minutes
     * for mCycle; startDemo() and startCycle() read the tags, not the checked ids.
     */
    private RadioGroup mDuration, mCycle;
    private Context mContext;
    private DeviceBase mDeviceBase;
    private BPointService.MyBinder myBinder;
    MyReceiver myReceiver;

    /**
     * Action strings for the three demo alarms, also registered as actions in the receiver's
     * filter.
     */
    final String DURATION = "ormatek_demo_exhibition_duration";
    final String CYCLE = "ormatek_demo_exhibition_cycle";
    final String FAVORITE = "ormatek_demo_exhibition_favorite";

    /**
     * TOKEN is generated once per process and attached to every demo intent; MyReceiver drops demo
     * actions without it, so only intents built by demoIntent() in this process advance the loop,
     * and alarms scheduled by an earlier process are ignored.
     */
    private static final String EXTRA_TOKEN = "ormatek_demo_exhibition_token";
    private static final String TOKEN = UUID.randomUUID().toString();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = this;

        Intent intent = new Intent(this, BPointService.class);

        // Binding is asynchronous: myBinder stays null until onServiceConnected, which update()
        // and startFlat() check for.
        bindService(intent, connection, BIND_AUTO_CREATE);


        myReceiver = new MyReceiver();

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.ormatek.ACTION_CHANGE");
        filter.addAction(DURATION);
        filter.addAction(CYCLE);
        filter.addAction(FAVORITE);

        // Lets ACTION_CHANGE reach update() for the life of the activity; the receiver is removed
        // in onDestroy.
        registerReceiver(myReceiver, filter);

        setContentView(R.layout.ormatek_demo);

        // Find Views
        mStart = (Button) findViewById(R.id.ormatek_start_stop);
        mDelete = (Button) findViewById(R.id.ormatek_delete_device);

        // Start Button is DISABLED until device connection
        mStart.setAlpha(0.5f);
        mStart.setEnabled(false);

        mDuration = (RadioGroup) findViewById(R.id.ormatek_duration);
        mCycle = (RadioGroup) findViewById(R.id.ormatek_cycle);

        // Set initial values
        mDuration.check(R.id.ormatek_duration_4hours);
        // The tags mirror the default checked buttons, since the change listeners fire only on
        // later changes.
        mDuration.setTag(4);
        mCycle.check(R.id.ormatek_cyclye_5minutes);
        mCycle.setTag(5);

        mDuration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

                switch (checkedId) {

                    case R.id.ormatek_duration_4hours:

                        group.setTag(4);

                        break;

                    case R.id.ormatek_duration_8hours:

                        group.setTag(8);

                        break;

                }

            }

        });

        mCycle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

                switch (checkedId) {

                    case R.id.ormatek_cyclye_5minutes:

                        group.setTag(5);

                        break;

                    case R.id.ormatek_cyclye_10minutes:

                        group.setTag(10);

                        break;

                    case R.id.ormatek_cyclye_15minutes:

                        group.setTag(15);

                        break;

                }

            }

        });


        mStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startDemo();

            }

        });

        mDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Before the service is bound, or with no bed, there is nothing to delete.
                if (myBinder != null && mDeviceBase != null)
                    showDialog();

            }

        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the bind and register in onCreate; scheduled alarms are not cancelled here.
        unbindService(connection);
        unregisterReceiver(myReceiver);
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Picks the first connecting device, if any; update() then replaces it with the first
            // of all devices and enables Start when that one is connected.
            myBinder = (BPointService.MyBinder) service;

            List<DeviceBase> deviceList = myBinder.getConnectingDevice();

            if (deviceList != null && deviceList.size() >= 1) {

                mDeviceBase = deviceList.get(0);

            }

            update();
        }

    };

    /**
     * The button label doubles as the run state: the text "Start" means idle. Starting arms the
     * end alarm (request code 1) duration hours ahead, e.g. 4 h gives 4*60*60*1000 = 14,400,000
     * ms, and 8 h gives 28,800,000, both within int range. Stopping first sends startFlat(), then
     * cancels every alarm.
     */
    private void startDemo() {

        if (mStart.getText().equals("Start")) {

            int duration = (int) mDuration.getTag();

            AlarmManager alarm = (AlarmManager) this.getSystemService(ALARM_SERVICE);

            Intent i = demoIntent(DURATION);

            PendingIntent pending = PendingIntent.getBroadcast(mContext, 1, i, PendingIntent.FLAG_CANCEL_CURRENT);

            alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + duration * 60 * 60 * 1000, pending);

            startCycle();

            mStart.setText("Stop");

        } else {

            mStart.setText("Start");

            startFlat();

            stopDemo();

        }

    }

    /**
     * Rebuilds each PendingIntent with the action, package and request code used to schedule it
     * (1, 2, 3); AlarmManager.cancel matches on those and not on extras, so all three pending
     * alarms are removed.
     */
    private void stopDemo() {

        AlarmManager alarm = (AlarmManager) this.getSystemService(ALARM_SERVICE);

        Intent i = demoIntent(DURATION);
        PendingIntent pending = PendingIntent.getBroadcast(mContext, 1, i, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(pending);

        i = demoIntent(CYCLE);
        pending = PendingIntent.getBroadcast(mContext, 2, i, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(pending);

        i = demoIntent(FAVORITE);
        pending = PendingIntent.getBroadcast(mContext, 3, i, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(pending);

    }

    /**
     * The package restricts delivery to this app, and the token is what MyReceiver checks before
     * acting.
     */
    private Intent demoIntent(String action) {
        Intent i = new Intent(action);
        i.setPackage(getPackageName());
        i.putExtra(EXTRA_TOKEN, TOKEN);
        return i;
    }

    /**
     * Sends auto mode 0 and then 2 to the device, only when the binder and device exist and the
     * device is in AVAILABLE_STATE; otherwise a FAVORITE tick does nothing.
     */
    private void startFlat() {

        if (myBinder != null && mDeviceBase != null) {

            if (mDeviceBase.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE) {

                ApexService.MyBinder apexBinder = (ApexService.MyBinder) myBinder.getServiceBinder(mDeviceBase);

                apexBinder.setAutoMode((ApexDevice) myBinder.getDevice(mDeviceBase), 0);
                apexBinder.setAutoMode((ApexDevice) myBinder.getDevice(mDeviceBase), 2);

            }

        }

    }

    /**
     * One cycle step: re-arms CYCLE (request 2) cycle minutes ahead, e.g. 10 gives 600,000 ms,
     * sends bed memory 'A', and arms FAVORITE (request 3) one minute ahead. Each call replaces the
     * previously scheduled alarms, so with a 5-minute cycle the device gets memory A at 0, the
     * auto-mode pair at 1 and memory A again at 5.
     */
    private void startCycle() {

        int cycle = (int) mCycle.getTag();

        AlarmManager alarm = (AlarmManager) this.getSystemService(ALARM_SERVICE);

        Intent i = demoIntent(CYCLE);
        PendingIntent pending = PendingIntent.getBroadcast(mContext, 2, i, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + cycle * 60 * 1000, pending);

        if (mDeviceBase != null) {

            if (mDeviceBase.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE) {

                ApexService.MyBinder apexBinder = (ApexService.MyBinder) myBinder.getServiceBinder(mDeviceBase);

                apexBinder.setBedMemory((ApexDevice) myBinder.getDevice(mDeviceBase), 'A', false);

            }

        }

        i = demoIntent(FAVORITE);
        pending = PendingIntent.getBroadcast(mContext, 3, i, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ((long) 1 * 60 * 1000), pending);

    }

    /**
     * Asks before deleting the paired device; title and message are the format strings filled with
     * the device's alias.
     */
    private void showDialog() {

        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.apex_message_dialog, null);

        TextView msgTitle = (TextView) alertLayout.findViewById(R.id.title);
        TextView msgText = (TextView) alertLayout.findViewById(R.id.message);

        ApexDevice device = (ApexDevice) myBinder.getDevice(mDeviceBase);

        AlertDialog.Builder msg = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);

        String title = String.format(mContext.getString(R.string.apex_settings_edit_delete_dialog_title), device.getAliasName());

        msgTitle.setText(title);

        title = String.format(mContext.getString(R.string.apex_settings_edit_delete_dialog_description), device.getAliasName());

        msgText.setText(title);

        msg.setPositiveButton(mContext.getString(R.string.apex_settings_edit_delete_dialog_yes),

                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,

                                        int which) {

                        // On confirmation the device is removed from the service, all demo alarms
                        // are cancelled so no later tick targets it, and the pairing screen
                        // replaces this activity.
                        ApexDevice device = (ApexDevice) myBinder.getDevice(mDeviceBase);
                        myBinder.removeDevice(device);

                        stopDemo();

                        Intent intent = new Intent(mContext, ApexPair.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mContext.startActivity(intent);

                        ((Activity) mContext).finish();

                    }

                }).setNegativeButton(mContext.getString(R.string.apex_settings_edit_delete_dialog_no),

                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {


                    }

                });

        msg.setView(alertLayout);
        // Not cancelable, so the dialog closes only through Yes or No, and No does nothing.
        msg.setCancelable(false);

        AlertDialog dialog = msg.show();

        // Styling follows show(), because getButton returns the buttons only after the dialog is
        // created.
        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextSize(16);
        btnPositive.setTextColor(getResources().getColor(R.color.plugTextColor));

        Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextSize(16);
        btnNegative.setTextColor(getResources().getColor(R.color.plugTextColor));

    }


    /**
     * Re-reads the device list on the UI thread and enables Start only for AVAILABLE_STATE; with no binder
     * yet the button is left as it is.
     */
    private void update() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (myBinder != null) {

                    List<DeviceBase> deviceList = myBinder.getAllDevices();

                    if (deviceList != null && deviceList.size() >= 1) {

                        // An empty list keeps the previously chosen device.
                        mDeviceBase = deviceList.get(0);

                    }

                    if (mDeviceBase != null && mDeviceBase.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE) {

                        mStart.setEnabled(true);
                        mStart.setAlpha(1f);

                    } else {

                        mStart.setEnabled(false);
                        mStart.setAlpha(0.5f);

                    }

                }
            }

        });
    }

    private class MyReceiver extends BroadcastReceiver {

        public MyReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ACTION_CHANGE is tested before the token check, so it needs no token; every other
            // action must carry TOKEN or is ignored.
            if (action.equals("com.ormatek.ACTION_CHANGE")) {

                update();

            } else if (!TOKEN.equals(intent.getStringExtra(EXTRA_TOKEN))) {

                return;

            } else if (action.equals(FAVORITE)) {

                startFlat();

            } else if (action.equals(CYCLE)) {

                startCycle();

            } else if (action.equals(DURATION)) {

                // DURATION ends the loop by cancelling the pending CYCLE and FAVORITE alarms along
                // with itself; the button offers Start again.
                mStart.setText("Start");
                stopDemo();

            }
        }
    }

}
