/*
 * Checks how the settings depot saves the user's System, Global and Secure values, forces the
 * mode's values, and then restores them in two stages. It also checks how the setting manager
 * restores values from the persisted backup when a later process leaves the mode. Each test seeds
 * keys through a content resolver and compares the snapshot string from values() after each step.
 * The steps must run in order: save, force, restore, then the last-enable step.
 */
package com.sec.android.emergencymode.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.provider.Settings;

import com.sec.android.emergencymode.EmergencySettings;
import com.sec.android.emergencymode.launcher.EmergencyHost;
import com.sec.android.emergencymode.service.settingutils.LocationUtility;
import com.sec.android.emergencymode.service.settingutils.depot.SettingDatabaseDepot;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SettingDatabaseDepot and EmergencySettingManager: save, force and restore of the mode's settings. */
@RunWith(RobolectricTestRunner.class)
public class EmergencySettingRulesTest {
    /**
     * The default input method key is kept in a constant because the test reads and writes it in
     * several places.
     */
    private static final String IME = Settings.Secure.DEFAULT_INPUT_METHOD;

    /**
     * Joins eight keys from three tables into one space-separated string in a fixed order:
     * timeout, motion, power saving, low power, connectivity, toolbox, input method, car mode. An
     * unset key shows as "null", so a key the depot creates by mistake changes the string.
     */
    private static String values(ContentResolver cr) {
        return Settings.System.getString(cr, "screen_off_timeout") + " " + Settings.System.getString(cr, "master_motion")
                + " " + Settings.System.getString(cr, "powersaving_switch") + " " + Settings.Global.getString(cr, "low_power")
                + " " + Settings.Secure.getString(cr, "sm_connectivity_disable")
                + " " + Settings.System.getString(cr, "toolbox_onoff") + " " + Settings.Secure.getString(cr, IME)
                + " " + Settings.System.getString(cr, "car_mode_on");
    }

    @Test
    public void depotSavesForcesAndRestoresByTable() {
        EmergencyHost host = new EmergencyHost(null);
        ContentResolver cr = host.app.getContentResolver();
        Settings.System.putString(cr, "master_motion", "1");
        Settings.System.putString(cr, "powersaving_switch", "1");
        Settings.Global.putString(cr, "low_power", "1");
        Settings.Secure.putString(cr, "sm_connectivity_disable", "1");
        Settings.System.putString(cr, "toolbox_onoff", "1");
        Settings.Secure.putString(cr, IME, "user/.Ime");
        // screen_off_timeout already reads 60000 before the test writes it, and car_mode_on stays
        // unset, so the last field is "null".
        String user = "60000 1 1 1 1 1 user/.Ime null";
        assertEquals(user, values(cr));

        SettingDatabaseDepot depot = new SettingDatabaseDepot(host.app);
        // The saved map keys carry a table prefix: GBSET:: for Global and SCSET:: for Secure, as
        // the next three checks show.
        HashMap<String, String> saved = depot.getOriginalDatabases();
        assertEquals("1", saved.get("GBSET::low_power"));
        assertEquals("1", saved.get("SCSET::sm_connectivity_disable"));
        assertEquals("user/.Ime", saved.get("SCSET::" + IME));
        // car_mode_on was never written, so it is not in the map; the check looks it up by its
        // bare name.
        assertFalse("missing keys are not saved", saved.containsKey("car_mode_on"));

        depot.setEmergencyDatabase();
        // forced in each table; DONOTINIT keeps the input method; missing keys are not created
        assertEquals("15000 0 0 0 0 0 user/.Ime null", values(cr));

        // The input method is changed after forcing, so the next check can show that the first
        // restore stage leaves it alone.
        Settings.Secure.putString(cr, IME, "mode/.Ime");
        // Trace of the first stage: timeout goes back to 60000 and motion to 1. Power saving, low
        // power and connectivity keep the mode's 0. Toolbox and the input method wait for the
        // second stage.
        depot.setRestoreDatabase(saved);
        // not-restored keys keep the mode's value; last-time keys wait
        assertEquals("60000 1 0 0 0 0 mode/.Ime null", values(cr));
        // The second stage puts toolbox back to 1 and the input method back to the saved
        // user/.Ime.
        depot.setLastEnableSetting(saved);
        assertEquals("60000 1 0 0 0 1 user/.Ime null", values(cr));
    }

    @Test
    public void leavingAfterARestartRestoresFromTheBackup() {
        // Entering needs a booted host, unlike the depot test above, which uses the depot
        // directly.
        EmergencyHost host = new EmergencyHost(null).boot();
        ContentResolver cr = host.app.getContentResolver();
        Settings.System.putString(cr, "master_motion", "1");
        Settings.System.putString(cr, "toolbox_onoff", "1");
        EmergencySettingManager.getInstance(host.app).setEmergencySettings(true);
        assertEquals("0 0", Settings.System.getString(cr, "master_motion") + " " + Settings.System.getString(cr, "toolbox_onoff"));
        // the backup rows are EmergencySettings' rows: the depot's and LocationUtility's values read back
        assertEquals("1", EmergencySettings.getString(cr, "master_motion", null));
        // The location utility writes its coordinates into the same EmergencySettings store that
        // holds the backup rows.
        new LocationUtility(host.app).updateLocationInfo(37.5, 127.25, 8f);
        assertEquals(127.25, EmergencySettings.getDouble(cr, "GPS_LONGITUDE", 0), 0);
        assertEquals(8, EmergencySettings.getDouble(cr, "GPS_ACCURACY", 0), 0);

        // The checks below still go through the first host's resolver, and the manager comes from
        // the new host's application.
        host = new EmergencyHost(null); // a new process: the saved values are only in the backup table
        EmergencySettingManager sm = EmergencySettingManager.getInstance(host.app);
        // Leaving sets motion back to 1 from the backup; toolbox stays 0 until
        // setLastEnableSetting runs.
        sm.setEmergencySettings(false);
        assertEquals("1 0", Settings.System.getString(cr, "master_motion") + " " + Settings.System.getString(cr, "toolbox_onoff"));
        sm.setLastEnableSetting();
        assertEquals("1", Settings.System.getString(cr, "toolbox_onoff"));
    }
}
