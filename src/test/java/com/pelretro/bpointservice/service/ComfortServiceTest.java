/*
 * Adds a sensor to BPointService and drives it through ComfortService.MyBinder against a
 * StandInSensor. It covers the first measurement, versions and thresholds, proximity, an IR
 * schedule and its alarm, a CO2 alarm with its dialog and buzzer, and a saved image. It then
 * destroys the service and starts a new one with Bluetooth off. There it checks what was kept and
 * how the schedule alarm behaves without a link. Schedule alarms are fired through
 * ShadowAlarmManager.
 */
package com.pelretro.bpointservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.pelretro.Phone;
import com.pelretro.bpointservice.R;
import com.pelretro.bpointservice.bPointAlertAirQualityDialog;
import com.pelretro.bpointservice.deviceInfo.ComfortDevice;
import com.pelretro.bpointservice.deviceInfo.IRAirConditioner;
import com.pelretro.stubs.StandInSensor;
import com.pelretro.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** Job 12: the air sensor through ComfortService.MyBinder, against the stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public class ComfortServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aSensorReportsIsSetUpRaisesTheAirAlarmAndIsKept() {
        BPointService service = Start.phone();
        BPointService.MyBinder binder = (BPointService.MyBinder) service.onBind(null);
        StandInSensor sensor = new StandInSensor(BPointServiceTest.SENSOR);
        ComfortDevice added = new ComfortDevice();
        added.setDeviceAddress(BPointServiceTest.SENSOR);
        added.setDeviceName("bPointCOMFORT");
        binder.addDevice(added, true);
        // getDevice returns the service's own object for the added record, and the later checks
        // read that object.
        ComfortDevice device = (ComfortDevice) binder.getDevice(added);
        ComfortService.MyBinder sensors = (ComfortService.MyBinder) binder.getServiceBinder(device);

        // The wait needs state 3 and the first CO2 value. The other readings are then checked
        // once.
        Phone.until("the first measurement", () -> device.getConnectionState() == 3 && device.getEnvCO2() == 600);
        assertEquals(22, device.getEnvTemperature());
        assertEquals(45, device.getEnvRH());
        assertEquals(120, device.getEnvVOC());
        // The service has written both thresholds to the sensor: CO2 4000 and VOC 500.
        Phone.until("the versions and thresholds", () -> "D21V01".equals(device.getD21Ver()) && sensor.co2Threshold == 4000);
        assertEquals(500, sensor.vocThreshold);

        // The equipment takes the device's temperature unit.
        IRAirConditioner airConditioner = new IRAirConditioner(device.getTemperatureUnit());
        airConditioner.mBrand = "7";
        airConditioner.mCodeNum = "12";
        device.AddPairedEquipment(airConditioner);
        sensors.setProximity(device);
        Phone.until("proximity", () -> sensor.proximity);
        // The exact command the sensor received for the paired equipment.
        assertEquals("12102500", sensor.proximityCommand);

        // The all-day section on with no equipment yet: there is no command to send.
        ComfortDevice.ScheduleSection allDay = device.getScheduler().getSection(ComfortDevice.Scheduler.ALL_DAY, -1);
        allDay.bEnable = true;
        sensors.setSchedule(device, false);
        allDay.bEnable = false;

        // Every section is now enabled with the air conditioner, so each one produces a schedule
        // entry.
        for (ComfortDevice.ScheduleSection section : device.getScheduler().getSchedulerTable()) {
            section.bEnable = true;
            section.SetEquipment(airConditioner);
        }
        sensors.setSchedule(device, false);
        // The wait ends once entry 3 is set, and entries 1 and 3 are then checked with their
        // times.
        Phone.until("the IR schedule", () -> sensor.schedule[3] != null);
        assertEquals("0000 12102500", sensor.schedule[1]);
        assertEquals("1600 12102500", sensor.schedule[3]);

        // The schedule alarm of the section now running sends its IR command.
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 8;
        // Cleared so that the wait sees only a command sent after this point.
        sensor.irCommand = "";
        // Only the alarm whose schedule_section extra matches the current section is fired.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("schedule_section", -1) == now)
                alarms.fireAlarm(alarm);
        Phone.until("the IR command", () -> "12102500".equals(sensor.irCommand));

        sensors.setBuzzer(device, true);
        Phone.until("the buzzer", () -> sensor.buzzer);
        // Started activities are cleared so that the next one taken is the alert.
        shadowOf(app).clearNextStartedActivities();
        // CO2 at 4200 exceeds the 4000 threshold written earlier.
        sensor.measure(50, 24, 4200, 130);
        // A one-element array lets the lambda hand the started intent out.
        Intent[] started = new Intent[1];
        Phone.until("the CO2 alarm", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        Intent alert = started[0];
        assertEquals(bPointAlertAirQualityDialog.class.getName(), alert.getComponent().getClassName());
        assertEquals(4200, device.getEnvCO2());
        // Only one alert activity is started for this reading.
        assertNull(shadowOf(app).getNextStartedActivity());
        bPointAlertAirQualityDialog dialog = Robolectric.buildActivity(bPointAlertAirQualityDialog.class, alert).setup().get();
        Phone.seconds(1);
        // The message shows the threshold.
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains("4000"));
        // OK turns the buzzer off and finishes the dialog.
        dialog.findViewById(R.id.ok).performClick();
        Phone.until("the buzzer off", () -> !sensor.buzzer);
        assertTrue(dialog.isFinishing());

        sensors.setDeviceImage(BPointServiceTest.SENSOR, "space", Phone.photo(Color.GREEN));

        service.onDestroy();
        // Back with Bluetooth off: the sensor has no link when its schedule alarm comes, and the
        // alarm is set again for the next day.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // A new service instance with the adapter off reads the records the first instance saved.
        BPointService.MyBinder again = (BPointService.MyBinder) Robolectric.setupService(BPointService.class).onBind(null);
        ComfortDevice loaded = (ComfortDevice) again.getDevice(added);
        assertEquals(Color.GREEN, loaded.getImage(ComfortDevice.Image.SPACE).getPixel(0, 0));
        // No location was set, so it reads back empty.
        assertEquals("", loaded.getLocationName());
        assertEquals("AIR_CONDITIONER", loaded.GetPairedEquipment("AIR_CONDITIONER").mIRDeviceName);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            alarms.fireAlarm(alarm);
        Phone.seconds(1);
        // After every alarm has fired with no link, exactly one alarm remains, for the current
        // section.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("schedule_section", -1));
    }
}
