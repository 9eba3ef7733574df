/*
 * Saves one device of each family, starts the service, waits for the chosen device to connect and
 * runs a firmware update through MyBinder. update checks that the device received the first 256
 * bytes of the asset image and the image version, and it counts the progress and finish
 * broadcasts. stopEndsTheUpdate stops the update just after the image header arrives and checks
 * that nothing further follows.
 */
package com.pelretro.bpointservice.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.pelretro.Phone;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.stubs.StandInBed;
import com.pelretro.stubs.StandInDevice;
import com.pelretro.stubs.StandInPlug;
import com.pelretro.stubs.StandInSensor;
import com.pelretro.stubs.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** Job 13: firmware images from the assets to each stand-in device, in blocks. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by connected and used by its caller afterwards.
     */
    private BPointService.MyBinder binder;

    @Before
    public void setUp() {
        BPointServiceTest.saveOneOfEachFamily(app);
    }

    private DeviceBase connected(String address) {
        binder = (BPointService.MyBinder) Start.phone().onBind(null);
        // Five seconds on the clock let the service's start-up work run before the wait.
        Phone.seconds(5);
        for (DeviceBase device : binder.getAllDevices())
            if (device.getDeviceAddress().equals(address)) {
                Phone.until("the device to connect", () -> device.getConnectionState() == 3);
                return device;
            }
        throw new AssertionError(address);
    }

    private void update(StandInDevice device, String address, String image) throws Exception {
        DeviceBase saved = connected(address);
        binder.startFwUpdate(saved);
        Phone.until("the whole image", () -> device.imageComplete);
        Phone.until("the finish", () -> Phone.broadcasts("com.ormatek.ACTION_FW_UPDATE_FINISH") == 1);
        // Sixteen progress broadcasts are expected for the 256-byte image.
        assertEquals(16, Phone.broadcasts("com.ormatek.ACTION_FW_UPDATE_PROGRESS"));

        byte[] expected = new byte[256];
        try (InputStream in = app.getAssets().open(image)) {
            // The read must fill all 256 bytes, so the asset must hold at least that many.
            assertEquals(256, in.read(expected));
        }
        assertArrayEquals(expected, device.receivedImage());
        assertEquals(0x0005, device.imageVersion);
    }

    @Test
    public void theBedTakesTheOtherImage() throws Exception {
        update(new StandInBed(BPointServiceTest.BED), BPointServiceTest.BED, "20150819_bPointCap_ImgB.bin");
    }

    @Test
    public void thePlugTakesTheOtherImage() throws Exception {
        update(new StandInPlug(BPointServiceTest.PLUG), BPointServiceTest.PLUG, "20150819_bPointCap_ImgB.bin");
    }

    @Test
    public void theSensorTakesTheOtherImage() throws Exception {
        update(new StandInSensor(BPointServiceTest.SENSOR), BPointServiceTest.SENSOR, "20160601_ComfortCap_ImgB.bin");
    }

    @Test
    public void stopEndsTheUpdate() throws Exception {
        StandInPlug plug = new StandInPlug(BPointServiceTest.PLUG);
        DeviceBase saved = connected(BPointServiceTest.PLUG);
        binder.startFwUpdate(saved);
        // Waits until the plug has received the header.
        Phone.until("the image header", plug::receiving);
        binder.stopFwUpdate(saved);
        // Real time lets the device threads run, and the clock then moves on for the main loop.
        Thread.sleep(1500);
        Phone.seconds(1);
        // No block arrived after the stop, and no finish was broadcast.
        assertEquals(0, plug.blocksReceived);
        assertFalse(plug.imageComplete);
        assertEquals(0, Phone.broadcasts("com.ormatek.ACTION_FW_UPDATE_FINISH"));
    }
}
