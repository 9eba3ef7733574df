/*
 * Adds a plug to BPointService and drives it through PlugService.MyBinder against a StandInPlug.
 * It covers set-up, power, proximity, a schedule slot, a query and a saved image, then checks that
 * a new service loads them. A second test reshapes the plug table into an older schema and checks
 * that the service still loads the plug. updatesFor counts device-update broadcasts for one device
 * object, and received matches the start of the frames the plug got.
 */
package com.pelretro.bpointservice.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.pelretro.Phone;
import com.pelretro.bpointservice.database.PlugDBHelper;
import com.pelretro.bpointservice.database.PlugItemDAO;
import com.pelretro.bpointservice.deviceInfo.PlugDevice;
import com.pelretro.stubs.StandInPlug;
import com.pelretro.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Job 11: the smart plug through PlugService.MyBinder, against the stand-in plug. */
@RunWith(RobolectricTestRunner.class)
public class PlugServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int updatesFor(PlugDevice device) {
        int count = 0;
        // The parcelable extra is compared by identity with the service's device object.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("com.ormatek.ACTION_DEVICE_UPDATE".equals(intent.getAction())
                    && intent.getParcelableExtra("com.ormatek.BPointUI.DEVICE_BASE") == device)
                count++;
        return count;
    }

    private static boolean received(StandInPlug plug, String head) {
        // Only the first head.length() bytes of each frame are compared, decoded with the platform
        // charset.
        for (byte[] frame : plug.commands)
            if (new String(frame, 0, head.length()).equals(head))
                return true;
        return false;
    }

    @Test
    public void aPlugIsAddedDrivenAndKeptWithItsImage() {
        BPointService service = Start.phone();
        BPointService.MyBinder binder = (BPointService.MyBinder) service.onBind(null);
        StandInPlug plug = new StandInPlug(BPointServiceTest.PLUG);
        PlugDevice added = new PlugDevice();
        added.setDeviceAddress(BPointServiceTest.PLUG);
        added.setDeviceName("bPoint_Plug");
        binder.addDevice(added, true);
        PlugDevice device = (PlugDevice) binder.getDevice(added);
        PlugService.MyBinder plugs = (PlugService.MyBinder) binder.getServiceBinder(device);
        // Set-up is done once the link reaches state 3 and an ATCX frame has arrived. getTimeMax
        // then reads 5.
        Phone.until("the plug's set-up", () -> device.getConnectionState() == 3 && received(plug, "ATCX"));
        assertEquals(5, device.getTimeMax());

        plugs.setPower(device, true);
        Phone.until("the power on", () -> plug.power && device.getPower());
        int updates = updatesFor(device);
        // The test expects a second setPower with true to switch the plug off and to bring a new
        // device update.
        plugs.setPower(device, true);
        Phone.until("the power off", () -> !plug.power && !device.getPower() && updatesFor(device) > updates);

        // false here is expected to turn proximity on, and the plug's power then comes on too.
        plugs.setProximity(device, false);
        Phone.until("proximity on", () -> plug.proximity && device.getProximity());
        Phone.until("the power that proximity turns on", () -> plug.power);

        PlugDevice.TimeSection morning = device.getTimeTable(1);
        morning.bAlarmOn = true;
        morning.startHour = 7;
        morning.startMinutes = 30;
        morning.stopHour = 8;
        morning.stopMinutes = 0;
        plugs.setSchedulePowerTable(device);
        // Slot 1 times are sent to the plug as minutes since midnight: 7:30 is 7 * 60 + 30 = 450
        // and 8:00 is 480.
        Phone.until("the schedule", () -> plug.schedule[1][0] == 7 * 60 + 30 && plug.schedule[1][1] == 8 * 60);

        // The broadcast count before the query, so that the wait sees the answer's update.
        int beforeQuery = updatesFor(device);
        plugs.setQuery(device);
        Phone.until("the query's answer", () -> updatesFor(device) > beforeQuery);

        plugs.setDeviceImage(BPointServiceTest.PLUG, "equipment", Phone.photo(Color.BLUE));

        service.onDestroy();
        // A new service loads the plug and its image from the database.
        BPointService.MyBinder again = (BPointService.MyBinder) Start.phone().onBind(null);
        PlugDevice loaded = (PlugDevice) again.getDevice(added);
        assertEquals(Color.BLUE, loaded.getImage(PlugDevice.Image.EQUIPMENT).getPixel(1, 1));
        assertTrue(loaded.getDatabaseID() > 0);
        // The plug still holds the schedule it was sent.
        assertArrayEquals(new int[]{7 * 60 + 30, 8 * 60}, plug.schedule[1]);
    }

    @Test
    public void aPlugKeptByAnOlderVersionLoadsAfterTheUpgrade() {
        PlugDevice plug = new PlugDevice();
        plug.setDeviceAddress(BPointServiceTest.PLUG);
        plug.setDeviceName("bPoint_Plug");
        new PlugItemDAO(app).insert(plug);
        // The version 3 table: the five alarm slots, without the image and time columns.
        SQLiteDatabase db = PlugDBHelper.getDatabase(app);
        for (String column : new String[]{"space_image", "location_image", "equipment_image", "time"})
            db.execSQL("ALTER TABLE TABLE_PLUG DROP COLUMN " + column);
        // Lowering the stored version makes the next open of the database treat it as that older
        // schema.
        db.setVersion(3);
        // Closed so that the service opens the file itself.
        db.close();

        BPointService.MyBinder binder = (BPointService.MyBinder) Start.phone().onBind(null);
        // The plug loads with its name intact.
        assertEquals("bPoint_Plug", ((PlugDevice) binder.getDevice(plug)).getDeviceName());
    }
}
