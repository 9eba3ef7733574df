package com.pelretro.bpointservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.ParcelUuid;

import com.pelretro.bpointservice.database.ApexItemDAO;
import com.pelretro.bpointservice.database.ComfortItemDAO;
import com.pelretro.bpointservice.database.PlugItemDAO;
import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.ComfortDevice;
import com.pelretro.bpointservice.deviceInfo.PlugDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BPointServiceTest {
    static final String BED = "C0:FF:EE:00:00:01";
    static final String PLUG = "C0:FF:EE:00:00:02";
    static final String SENSOR = "C0:FF:EE:00:00:03";

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private void saveOneOfEachFamily() {
        ApexDevice bed = new ApexDevice();
        bed.setDeviceAddress(BED);
        bed.setDeviceName("APEX BLE Bedding");
        bed.setAliasName("My Smart Bed");
        bed.setDeviceTimeAdded("2026-12-18 10:00:00");
        new ApexItemDAO(app).insert(bed);

        PlugDevice plug = new PlugDevice();
        plug.setDeviceAddress(PLUG);
        plug.setDeviceName("bPoint_Plug");
        plug.setDeviceTimeAdded("2026-12-18 10:00:00");
        new PlugItemDAO(app).insert(plug);

        ComfortDevice sensor = new ComfortDevice();
        sensor.setDeviceAddress(SENSOR);
        sensor.setDeviceName("bPointCOMFORT");
        sensor.setDeviceTimeAdded("2026-12-18 10:00:00");
        sensor.setSpaceName("Home");
        sensor.setLocationName("Bedroom");
        new ComfortItemDAO(app).insert(sensor);
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void startLoadsTheThreeFamiliesAndScansWithTheirServiceFilters() {
        saveOneOfEachFamily();
        BPointService service = Robolectric.setupService(BPointService.class);
        BPointService.MyBinder binder = (BPointService.MyBinder) service.onBind(new Intent());

        assertEquals(BluetoothGatt.GATT_SUCCESS, binder.getBTStatus());
        Set<String> names = new HashSet<>();
        for (Object device : binder.getAllDevices()) {
            names.add(((com.pelretro.bpointservice.deviceInfo.DeviceBase) device).getDeviceName());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("APEX BLE Bedding", "bPoint_Plug", "bPointCOMFORT")), names);

        List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
        assertEquals(1, scans.size());
        Set<ParcelUuid> uuids = new HashSet<>();
        scans.get(0).scanFilters().forEach(f -> uuids.add(f.getServiceUuid()));
        assertEquals(new HashSet<>(java.util.Arrays.asList(
                ParcelUuid.fromString("0000f118-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("0000f198-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("0000f1a0-0000-1000-8000-00805f9b34fb"))), uuids);
        assertNotNull(binder.getServiceBinder(binder.getAllDevices().get(0)));
    }

    @Test
    public void aBedFoundDuringAUiScanIsBroadcast() {
        BPointService service = Robolectric.setupService(BPointService.class);
        BPointService.MyBinder binder = (BPointService.MyBinder) service.onBind(new Intent());
        binder.startScan(true);

        BluetoothDevice bed = adapter.getRemoteDevice(BED);
        shadowOf(bed).setName("APEX BLE Bedding");
        byte[] advertisement = {2, 1, 6, 3, 3, (byte) 0xA0, (byte) 0xF1};
        ScanResult result = new ScanResult(bed, ScanRecord.parseFromBytes(advertisement), -40, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettingsCallbackType.ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();

        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.ormatek.ACTION_STATUS_SCAN_DEVICE".equals(intent.getAction()))
                found = intent;
        }
        assertNotNull(found);
        BluetoothDevice device = found.getParcelableExtra("com.ormatek.BPointUI.DEVICE_BASE");
        assertEquals(BED, device.getAddress());
        assertEquals("APEX BLE Bedding", device.getName());
        assertEquals(-40, found.getIntExtra("RSSI", 0));
    }

    @Test
    public void aSavedBedConnectsAfterStartAndAgainAfterItsLinkDrops() {
        saveOneOfEachFamily();
        BluetoothDevice bed = adapter.getRemoteDevice(BED);
        Robolectric.setupService(BPointService.class);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, shadowOf(bed).getBluetoothGatts().size());

        BluetoothGatt gatt = shadowOf(bed).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(BED);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        waitFor("the drop to be handled", () -> shadowOf(gatt).isClosed());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, shadowOf(bed).getBluetoothGatts().size());
    }

    @Test
    public void aPlugSavedWithAnImageReadsBackWithIt() {
        PlugDevice plug = new PlugDevice();
        plug.setDeviceAddress(PLUG);
        plug.setDeviceName("bPoint_Plug");
        Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        plug.setImage(PlugDevice.Image.SPACE, photo);
        new PlugItemDAO(app).insert(plug);

        PlugDevice read = new PlugItemDAO(app).getAll().get(0);
        Bitmap image = read.getImage(PlugDevice.Image.SPACE);
        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
        assertEquals(Color.RED, image.getPixel(1, 1));
        assertEquals(null, read.getImage(PlugDevice.Image.LOCATION));
    }

    /** ScanSettings.CALLBACK_TYPE_ALL_MATCHES */
    static class ScanSettingsCallbackType {
        static final int ALL_MATCHES = 1;
    }
}
