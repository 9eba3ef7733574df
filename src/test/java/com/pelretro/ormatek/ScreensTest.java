package com.pelretro.ormatek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretro.bpointservice.ApexAlarmNotification;
import com.pelretro.bpointservice.bPointAlertAirQualityDialog;
import com.pelretro.bpointservice.database.ComfortItemDAO;
import com.pelretro.bpointservice.deviceInfo.ComfortDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.BPointServiceTest;
import com.pelretro.stubs.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final String SENSOR = "C0:FF:EE:00:00:03";

    private Application app;
    private BPointService.MyBinder binder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private void startService() {
        binder = Start.phone();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    private static void assertShows(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        assertTrue(view.isShown());
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void pairingShowsEachStage() {
        startService();
        ApexPair pair = Robolectric.buildActivity(ApexPair.class).setup().get();
        idle();
        assertShows(pair, R.id.pair_0_start_pair, "Start pairing");

        click(pair, R.id.pair_0_start_pair);
        assertTrue(pair.findViewById(R.id.pair_1).isShown());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertShows(pair, R.id.pair_2_retry, "Retry");

        click(pair, R.id.pair_2_retry);
        BluetoothDevice bed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BPointServiceTest.BED);
        shadowOf(bed).setName("APEX BLE Bedding");
        Intent found = new Intent("com.ormatek.ACTION_STATUS_SCAN_DEVICE");
        found.putExtra("com.ormatek.BPointUI.DEVICE_BASE", bed);
        app.sendBroadcast(found);
        idle();
        assertShows(pair, R.id.pair_3_pair_next_device, "Get started");
        assertTrue(pair.findViewById(R.id.pair_3_rename).isShown());
    }

    @Test
    public void mainScreenOpensEveryTabAndSettingsPage() {
        BPointServiceTest.saveBed(app);
        startService();
        DeviceBase bed = binder.getAllDevices().get(0);
        bed.setConnectionState(3);
        ApexMain main = Robolectric.buildActivity(ApexMain.class).setup().get();
        idle();

        assertShows(main, R.id.apex_device_name, "My Smart Bed");
        ViewPager pager = main.findViewById(R.id.apex_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(main.findViewById(R.id.apex_bedding_automode_zerogravity).isShown());
        assertTrue(main.findViewById(R.id.indicator).isShown());

        click(main, R.id.apex_alarm_layout);
        assertTrue(main.findViewById(R.id.apex_alarm_switch).isShown());
        assertTrue(main.findViewById(R.id.apex_alarm_time).isShown());

        click(main, R.id.apex_setting_layout);
        assertShows(main, R.id.apex_settings_devicenumber, "1");
        assertShows(main, R.id.apex_settings_changeSheet_period, "Off");
        click(main, R.id.apex_settings_devicelist);
        ListView list = (ListView) main.findViewById(R.id.apex_settings_container).findViewById(R.id.apex_settings_devicelist);
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("My Smart Bed", ((TextView) row.findViewById(R.id.settings_device_edit_device_name)).getText().toString());
        assertEquals("Connected", ((TextView) row.findViewById(R.id.settings_device_status)).getText().toString());
        row.findViewById(R.id.settings_device_item_enter).performClick();
        idle();
        assertShows(main, R.id.settings_edit_delete, "Delete device");

        main.onBackPressed();
        idle();
        main.onBackPressed();
        idle();
        click(main, R.id.apex_settings_changeSheet);
        assertTrue(main.findViewById(R.id.apex_settings_changeSheet_off_checked).isShown());
        main.onBackPressed();
        idle();
        click(main, R.id.apex_settings_reversemattress);
        assertTrue(main.findViewById(R.id.apex_settings_reversemattress_off_checked).isShown());
    }

    @Test
    public void demoAlarmAndAirQualityScreensOpen() {
        BPointServiceTest.saveBed(app);
        ComfortDevice sensor = new ComfortDevice();
        sensor.setDeviceAddress(SENSOR);
        sensor.setDeviceName("bPointCOMFORT");
        sensor.setDeviceTimeAdded("2026-12-18 10:00:00");
        sensor.setSpaceName("Home");
        sensor.setLocationName("Bedroom");
        new ComfortItemDAO(app).insert(sensor);
        startService();

        OrmatekDemo demo = Robolectric.buildActivity(OrmatekDemo.class).setup().get();
        idle();
        assertShows(demo, R.id.ormatek_start_stop, "Start");
        assertTrue(demo.findViewById(R.id.ormatek_cyclye_5minutes).isShown());

        Intent alarm = new Intent(app, ApexAlarmNotification.class);
        alarm.putExtra("com.ormatek.BPointUI.DEVICE_BASE", (DeviceBase) binder.getAllDevices().get(1));
        Activity alarmScreen = Robolectric.buildActivity(ApexAlarmNotification.class, alarm).setup().get();
        idle();
        assertShows(alarmScreen, R.id.apex_alarm_snooze, "Snooze");
        assertShows(alarmScreen, R.id.apex_alarm_stop, "Stop");

        ((ComfortDevice) binder.getAllDevices().get(0)).setEnvCO2(5000);
        Intent air = new Intent(app, bPointAlertAirQualityDialog.class);
        air.putExtra("com.ormatek.BPointUI.DEVICE_BASE", (DeviceBase) binder.getAllDevices().get(0));
        Activity airScreen = Robolectric.buildActivity(bPointAlertAirQualityDialog.class, air).setup().get();
        idle();
        assertNotNull(airScreen.findViewById(R.id.ok));
        assertTrue(((TextView) airScreen.findViewById(R.id.message)).getText().toString().contains("Home > Bedroom > COMFORT"));
    }
}
