/*
 * Runs BPointService under Robolectric against StandInBed, StandInPlug and StandInSensor objects
 * on fixed addresses, and checks its device life cycle through MyBinder and its broadcasts. Tests
 * save devices through the DAOs before Start.phone(), so the service loads them at start. They
 * then move time with Phone.seconds and wait with Phone.until. The tests cover loading and scan
 * filters, UI scan results, connect, drop and reconnect, stop, image storage, a bed without
 * firmware update, and Bluetooth state changes around a device added while Bluetooth is off. The
 * static helpers are also used by the other service tests.
 */
package com.pelretro.bpointservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelUuid;

import com.pelretro.Phone;
import com.pelretro.bpointservice.database.ApexItemDAO;
import com.pelretro.bpointservice.database.ComfortItemDAO;
import com.pelretro.bpointservice.database.PlugItemDAO;
import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.ComfortDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.deviceInfo.PlugDevice;
import com.pelretro.stubs.Start;
import com.pelretro.stubs.StandInBed;
import com.pelretro.stubs.StandInPlug;
import com.pelretro.stubs.StandInSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BPointServiceTest {
    /**
     * Saved records and StandIn objects are paired by these addresses.
     */
    public static final String BED = "C0:FF:EE:00:00:01";
    public static final String PLUG = "C0:FF:EE:00:00:02";
    public static final String SENSOR = "C0:FF:EE:00:00:03";

    private final Application app = RuntimeEnvironment.getApplication();

    /** A bed saved as pairing leaves it, its name erased in the rename dialog. */
    public static void saveBed(Application app) {
        ApexDevice bed = new ApexDevice();
        bed.setDeviceAddress(BED);
        bed.setDeviceName("APEX BLE Bedding");
        bed.setAliasName("");
        bed.setDeviceTimeAdded("2026-12-18 10:00:00");
        new ApexItemDAO(app).insert(bed);
    }

    /** One saved device of each family. */
    public static void saveOneOfEachFamily(Application app) {
        saveBed(app);

        PlugDevice plug = new PlugDevice();
        plug.setDeviceAddress(PLUG);
        plug.setDeviceName("bPoint_Plug");
        plug.setDeviceTimeAdded("2026-12-18 10:00:01");
        new PlugItemDAO(app).insert(plug);

        ComfortDevice sensor = new ComfortDevice();
        sensor.setDeviceAddress(SENSOR);
        sensor.setDeviceName("bPointCOMFORT");
        sensor.setDeviceTimeAdded("2026-12-18 10:00:02");
        sensor.setSpaceName("Home");
        sensor.setLocationName("Bedroom");
        new ComfortItemDAO(app).insert(sensor);
    }

    @Test
    public void startLoadsTheThreeFamiliesAndScansWithTheirServiceFilters() {
        saveOneOfEachFamily(app);
        // The binder exposes the devices the service loaded from the three tables.
        BPointService.MyBinder binder = (BPointService.MyBinder) Start.phone().onBind(null);

        Set<String> names = new HashSet<>();
        for (DeviceBase device : binder.getAllDevices())
            names.add(device.getDeviceName());
        assertEquals(new HashSet<>(Arrays.asList("APEX BLE Bedding", "bPoint_Plug", "bPointCOMFORT")), names);

        // Exactly one scan must be active, and its filters must carry one service UUID per device
        // family, three in all.
        List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
        assertEquals(1, scans.size());
        Set<ParcelUuid> uuids = new HashSet<>();
        scans.get(0).scanFilters().forEach(f -> uuids.add(f.getServiceUuid()));
        assertEquals(new HashSet<>(Arrays.asList(
                ParcelUuid.fromString("0000f118-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("0000f198-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("0000f1a0-0000-1000-8000-00805f9b34fb"))), uuids);
    }

    @Test
    public void aBedFoundDuringAUiScanIsBroadcast() {
        BPointService.MyBinder binder = (BPointService.MyBinder) Start.phone().onBind(null);
        // true asks for a UI scan, and BLEManager passes scan results to the UI only during one.
        binder.startScan(true);
        new StandInBed(BED).advertise();
        // One second on the phone's clock lets the advertisement be delivered and broadcast.
        Phone.seconds(1);

        Intent found = null;
        // The last matching broadcast is the one kept.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("com.ormatek.ACTION_STATUS_SCAN_DEVICE".equals(intent.getAction()))
                found = intent;
        assertNotNull(found);
        BluetoothDevice device = found.getParcelableExtra("com.ormatek.BPointUI.DEVICE_BASE");
        assertEquals(BED, device.getAddress());
        assertEquals("APEX BLE Bedding", device.getName());
    }

    /** The threads that carry the devices' GATT callbacks, one for each open link. */
    private static long linkThreads() {
        // Counted by thread name only.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("BLE-Worker")).count();
    }

    @Test
    public void savedDevicesConnectReconnectAfterADropAndTheServiceStopsCleanly() {
        // A baseline, since earlier tests in the same JVM may have left such threads. Later waits
        // compare against it.
        long threads = linkThreads();
        saveOneOfEachFamily(app);
        StandInBed bed = new StandInBed(BED);
        new StandInPlug(PLUG);
        StandInSensor sensor = new StandInSensor(SENSOR);
        BPointService service = Start.phone();
        BPointService.MyBinder binder = (BPointService.MyBinder) service.onBind(null);

        Phone.seconds(5);
        Phone.until("the three to connect", () -> binder.getDevices("Connected").size() == 3);

        sensor.dropLink();
        Phone.until("the drop", () -> binder.getDevices("Connected").size() == 2);
        // The retry comes after a delay on the phone's clock, which moves on a second at a time.
        Phone.until("the sensor to connect again", () -> {
            Phone.seconds(1);
            return binder.getDevices("Connected").size() == 3;
        });
        // The sensor has two GATT objects: the first link and the one opened by the reconnect
        // after reconnectDevice closed the old one.
        assertEquals(2, shadowOf(sensor.device).getBluetoothGatts().size());
        // Three threads above the baseline means one per open link, since the dropped link's
        // thread has ended.
        Phone.until("the dropped link's thread to end", () -> linkThreads() == threads + 3);

        service.onDestroy();
        Phone.seconds(1);
        // The count returns to the baseline once every link is closed.
        Phone.until("the link threads to end", () -> linkThreads() == threads);
        assertFalse(bed.isConnected() || sensor.isConnected());
        assertTrue(binder.getDevices("Connected").isEmpty());
        // One stop broadcast among all those sent is enough.
        boolean stopped = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            stopped |= "com.ormatek.ACTION_SERVICE_STOP".equals(intent.getAction());
        assertTrue(stopped);
    }

    @Test
    public void aPlugSavedWithAnImageReadsBackWithIt() {
        PlugDevice plug = new PlugDevice();
        plug.setDeviceAddress(PLUG);
        plug.setDeviceName("bPoint_Plug");
        plug.setDeviceTimeAdded("2026-12-18 10:00:01");
        // A 4 by 3 red bitmap lets the width, height and a pixel be checked after the round trip.
        Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        plug.setImage(PlugDevice.Image.SPACE, photo);
        new PlugItemDAO(app).insert(plug);

        PlugDevice read = new PlugItemDAO(app).getAll().get(0);
        Bitmap image = read.getImage(PlugDevice.Image.SPACE);
        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
        assertEquals(Color.RED, image.getPixel(1, 1));
        // No LOCATION image was set, so it reads back as null.
        assertNull(read.getImage(PlugDevice.Image.LOCATION));
    }

    @Test
    public void aBedWithoutTheFirmwareUpdateServiceReportsItsStatus() {
        saveBed(app);
        // withoutFirmwareUpdate takes that service away from the bed, and the wait below shows the
        // service still reports on the bed.
        new StandInBed(BED).withoutFirmwareUpdate();
        Start.phone();
        // One update for the firmware version read, one for the bed's first status.
        Phone.until("the bed's version and status", () -> {
            Phone.seconds(1);
            return Phone.broadcasts("com.ormatek.ACTION_DEVICE_UPDATE") == 2;
        });
    }

    /**
     * Flips the shadow adapter, sends the state-change broadcast and moves the clock one second so
     * receivers and delayed work run.
     */
    private void bluetooth(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        Phone.seconds(1);
    }

    @Test
    public void bluetoothOffSoonAfterItCameOnAPlugAddedThenAndTheLastTrimLeaveTheServiceWhole() {
        // The service starts with Bluetooth off, where BLEManager.initialize returns GATT_FAILURE.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BPointService service = Robolectric.setupService(BPointService.class);
        BPointService.MyBinder binder = (BPointService.MyBinder) service.onBind(null);
        bluetooth(BluetoothAdapter.STATE_ON);
        // Bluetooth starts turning off one second after it came on.
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        Phone.seconds(5);

        PlugDevice plug = new PlugDevice();
        plug.setDeviceAddress(PLUG);
        plug.setDeviceName("bPoint_Plug");
        binder.addDevice(plug, true);
        // The plug is still saved even though Bluetooth is going off.
        assertEquals(1, new PlugItemDAO(app).getCount());

        service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        service.onDestroy();
        // Two stop broadcasts are expected across the trim and the destroy.
        assertEquals(2, Phone.broadcasts("com.ormatek.ACTION_SERVICE_STOP"));
    }
}
