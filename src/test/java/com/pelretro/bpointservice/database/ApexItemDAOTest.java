/*
 * Round-trips bed records through their DAOs in the Robolectric application's database. The first
 * test inserts a bed with reminder and alarm values, updates its alias, reads it back through a
 * new DAO and deletes it. The second test checks that another bed type stores and updates its
 * alias, including an empty one.
 */
package com.pelretro.bpointservice.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.KingtronicDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ApexItemDAOTest {

    @Test
    public void savedBedReadsBackWithItsRemindersAndAlarm() {
        ApexDevice bed = new ApexDevice();
        bed.setDeviceAddress("00:11:22:33:44:55");
        bed.setDeviceName("APEX BLE Bedding");
        bed.setDeviceTimeAdded("2026-12-18 10:00:00");
        bed.setAliasName("My Smart Bed");
        bed.getChangeSheet().mPeriod = 7;
        bed.getChangeSheet().mNotifyUtcTime = 1700000000000L;
        bed.getAlarmTime().mEnable = true;
        bed.getAlarmTime().mUtcTime = 1700000600000L;

        ApexItemDAO dao = new ApexItemDAO(RuntimeEnvironment.getApplication());
        dao.insert(bed);
        // The alias changes after insert, so the read below shows that update reached the stored
        // row.
        bed.setAliasName("Guest bed");
        assertTrue(dao.update(bed));

        // A new DAO reads from storage, not from the object used above.
        ArrayList<ApexDevice> all = new ApexItemDAO(RuntimeEnvironment.getApplication()).getAll();
        // Only the one bed is stored.
        assertEquals(1, all.size());
        ApexDevice read = all.get(0);
        assertEquals("00:11:22:33:44:55", read.getDeviceAddress());
        assertEquals("APEX BLE Bedding", read.getDeviceName());
        assertEquals("Guest bed", read.getAliasName());
        assertEquals(7, read.getChangeSheet().mPeriod);
        assertEquals(1700000000000L, read.getChangeSheet().mNotifyUtcTime);
        assertTrue(read.getAlarmTime().mEnable);
        assertEquals(1700000600000L, read.getAlarmTime().mUtcTime);

        // Delete uses the id read back from the database, and the count then drops to 0.
        assertTrue(dao.delete(read.getDatabaseID()));
        assertEquals(0, dao.getCount());
    }

    @Test
    public void aKingtronicBedKeepsItsOwnAlias() {
        KingtronicDevice bed = new KingtronicDevice();
        bed.setDeviceAddress("00:11:22:33:44:66");
        bed.setDeviceName("Kingtronic");
        bed.setDeviceTimeAdded("2026-12-18 10:00:00");
        bed.setAliasName("Guest bed");
        KingtronicItemDAO dao = new KingtronicItemDAO(RuntimeEnvironment.getApplication());
        // insert returns the device with its database id set.
        long id = dao.insert(bed).getDatabaseID();
        assertEquals("Guest bed", dao.get(id).getAliasName());
        // An empty alias is stored and read back as empty, not dropped or replaced.
        bed.setAliasName("");
        assertTrue(dao.update(bed));
        assertEquals("", dao.get(id).getAliasName());
    }
}
