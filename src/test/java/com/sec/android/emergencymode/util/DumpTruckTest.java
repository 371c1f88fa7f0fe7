/*
 * Fills DumpTruck's record list past its limit of 100 and checks which records are dropped. A
 * dropped active record must stop receiving timestamps, and the dump must print only the kept
 * records with three-digit indexes.
 */
package com.sec.android.emergencymode.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sec.android.emergencymode.launcher.EmergencyHost;
import com.sec.android.emergencymode.service.EmergencyModeServiceApplication;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DumpTruck keeps the latest 100 records; a dropped active record no longer takes timestamps. */
@RunWith(RobolectricTestRunner.class)
public class DumpTruckTest {
    @Test
    public void keepsTheLatestHundredRecords() {
        // The host is built only so that the application's static DumpTruck exists before it is
        // read.
        new EmergencyHost(null);
        DumpTruck dt = EmergencyModeServiceApplication.dt;
        dt.insertRecStarting(0x10, true, false, 1, false, -99);
        // Finishing progress makes this first record the active one, the record that
        // insertRecBackgroundFinished would stamp.
        dt.insertRecProgressFinished(); // the first record becomes the active one
        // 99 cancel records bring the list to exactly 100, with the 0x10 record still at index 0.
        for (int i = 1; i < 100; i++) dt.insertRecCancel(-8);
        DumpTruck.RunRecord first = dt.listRunRecord.get(0);
        assertEquals(0x10, first.enterType);

        // The 101st record pushes out the oldest: index 0 now holds a cancel record with reason
        // -8, and the new one is at 99.
        dt.insertRecCancel(-2);
        assertEquals(100, dt.listRunRecord.size());
        assertEquals(-8, dt.listRunRecord.get(0).notifyReason);
        DumpTruck.RunRecord last = dt.listRunRecord.get(99);
        assertEquals(-2, last.notifyReason);
        dt.insertRecBackgroundFinished();
        // The dropped first record keeps bgWorkFinishedTime 0, while the newest record is stamped
        // instead.
        assertEquals(0, first.bgWorkFinishedTime);
        assertTrue(last.bgWorkFinishedTime > 0);

        StringWriter out = new StringWriter();
        dt.doDump(new PrintWriter(out));
        String dump = out.toString();
        assertTrue(dump.contains("[099] enter["));
        // Cancel records print "-----" for their enter type.
        assertTrue(dump.contains("enterType[-----] EnableRQ[false] skipDialog[false] notifyReason[-2]"));
        // Indexes run from [000] to [099], so there is no [100] and no trace of the dropped 0x10
        // record.
        assertEquals(-1, dump.indexOf("[100]"));
        assertEquals(-1, dump.indexOf("enterType[0x10]"));
    }
}
