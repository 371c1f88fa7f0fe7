/*
 * Robolectric tests that show each dialog from a shared EmergencyHost, read its visible texts and
 * buttons, and check the static DISMISS_CAUSE each dialog leaves after a click or a timeout. Texts
 * are compared as strings built by the text helper, where each visible non-button TextView
 * contributes its text plus '|'. An expected value is therefore a chain of resource strings, each
 * ending in '|'. The tests cover the choice dialog for enabling and disabling, the power-saving
 * dialog's battery and remaining-time fields, and the auto timer's countdown.
 */
package com.sec.android.emergencymode.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sec.android.emergencymode.launcher.EmergencyHost;
import com.sec.android.emergencymode.service.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dialogs' texts and buttons, and the cause each button or the countdown leaves. */
@RunWith(RobolectricTestRunner.class)
public class DialogTextsTest {
    /**
     * One host per test instance; s() reads strings from its app, so expectations use the same
     * resources the dialogs use.
     */
    private final EmergencyHost host = new EmergencyHost(null);

    private String s(int id) {
        return host.app.getString(id);
    }

    /** Visible texts of a view tree, each followed by '|'. */
    private static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        // Buttons are skipped here and read through button() instead, so texts and button labels
        // are checked separately.
        if (view instanceof TextView) return view instanceof Button ? "" : ((TextView) view).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so expected strings follow layout order; a
            // hidden group hides all of its children.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static String content(AlertDialog dialog, int id) {
        return text(dialog.findViewById(id));
    }

    private static String button(AlertDialog dialog, int which) {
        Button b = dialog.getButton(which);
        // Returns null for a missing or hidden button, which lets a test assert that no such
        // button is offered.
        return b == null || b.getVisibility() != View.VISIBLE ? null : b.getText().toString();
    }

    private void click(AlertDialog dialog, int which) {
        // getButton must return a button here; a missing one throws NullPointerException.
        dialog.getButton(which).performClick();
        host.idle();
    }

    @Test
    public void choiceDialogEnableAndDisableViews() {
        AlertDialog on = new EmergencyChoiceDialog(host.app, true, 4, false).show();
        // The decor view's text starts with the title, so startsWith checks the title without
        // fixing the rest.
        assertTrue(text(on.getWindow().getDecorView()).startsWith(s(R.string.emergency_mode) + "|"));
        String items = s(R.string.choice_dialog_emergency_mode_info_1) + "|" + s(R.string.choice_dialog_emergency_mode_info_2)
                + "|" + s(R.string.choice_dialog_emergency_mode_info_3) + "|" + s(R.string.choice_dialog_emergency_mode_info_4)
                + "|";
        String last = s(R.string.choice_dialog_emergency_mode_info_6) + "|";
        assertEquals(items + last, content(on, R.id.warningView));
        assertEquals(s(R.string.choice_dialog_upsm_info_end_usage_time) + "|", content(on, R.id.warningEnd));
        assertEquals(s(R.string.enable), button(on, AlertDialog.BUTTON_POSITIVE));
        assertEquals(s(android.R.string.no), button(on, AlertDialog.BUTTON_NEGATIVE));
        click(on, AlertDialog.BUTTON_POSITIVE);
        // The positive click leaves cause 3 and closes the dialog; the negative click below leaves
        // 2.
        assertEquals(3, EmergencyChoiceDialog.DISMISS_CAUSE);
        assertFalse(on.isShowing());

        AlertDialog off = new EmergencyChoiceDialog(host.app, false, 4, false).show();
        assertEquals(s(R.string.choice_dialog_emergency_mode_disable_msg) + "|", content(off, R.id.message));
        assertEquals(s(R.string.disable), button(off, AlertDialog.BUTTON_POSITIVE));
        click(off, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, EmergencyChoiceDialog.DISMISS_CAUSE);

        SystemProperties.set("ro.csc.sales_code", "DCM"); // docomo adds the alert-sound item
        // With the sales code changed, info_5 is inserted between the first four items and info_6.
        AlertDialog dcm = new EmergencyChoiceDialog(host.app, true, 4, false).show();
        assertEquals(items + s(R.string.choice_dialog_emergency_mode_info_5) + "|" + last, content(dcm, R.id.warningView));
    }

    private void battery(int level) {
        // With scale 100, level is the percentage the dialog shows, as the 9% assertion below
        // confirms.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
        host.idle();
    }

    @Test
    public void upsmDialogShowsBatteryAndRemainingTime() {
        AlertDialog dialog = new UpsmChoiceDialog(host.app, true, 4, false).show();
        host.idle();
        // the stand-in device turns Wi-Fi off in UPSM (vendor bool 17956956), so item 4, not Bluetooth
        assertEquals(s(R.string.choice_dialog_upsm_mode_info_1) + "|" + s(R.string.choice_dialog_upsm_mode_info_2) + "|"
                + s(R.string.choice_dialog_upsm_mode_info_3) + "|" + s(R.string.choice_dialog_upsm_mode_info_4) + "|"
                + s(R.string.choice_dialog_upsm_mode_info_5) + "|", content(dialog, R.id.warningView));
        // 80 % of the stand-in's 14400 minutes is 11520 minutes: 8.0 days
        assertEquals("80%|", content(dialog, R.id.battery_percentage2));
        assertEquals("8.0 " + s(R.string.powersaving_days) + "|", content(dialog, R.id.standby_time2));
        battery(10); // 1440 minutes
        // Exactly one day takes the singular unit, still with one decimal.
        assertEquals("1.0 " + s(R.string.powersaving_day) + "|", content(dialog, R.id.standby_time2));
        battery(9); // 1296 minutes
        assertEquals("9%|", content(dialog, R.id.battery_percentage2));
        // 1296 minutes is under one day, so the text switches to hours and minutes: 1296 = 21 × 60
        // + 36.
        assertEquals("21 h 36 min|", content(dialog, R.id.standby_time2));
        battery(5);
        // At 5% the remaining time is replaced by the low-battery text, and the usage icon is
        // checked hidden.
        assertEquals(s(R.string.powersaving_low_battery) + "|", content(dialog, R.id.standby_time2));
        assertEquals(View.GONE, dialog.findViewById(R.id.ultra_power_saving_usage_icon).getVisibility());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, UpsmChoiceDialog.DISMISS_CAUSE);

        AlertDialog off = new UpsmChoiceDialog(host.app, false, 4, false).show();
        assertEquals(s(R.string.choice_dialog_upsm_disable_msg) + "|", content(off, R.id.message));
        assertEquals(s(R.string.disable), button(off, AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void timerCountsDownAndNoStopsIt() {
        EmergencyAutoTimerDialog timer = new EmergencyAutoTimerDialog(host.app, 4, false);
        AlertDialog dialog = timer.show();
        // The countdown starts at one minute in mm:ss form; one passed second gives 00:59.
        assertEquals("01:00|", content(dialog, R.id.time));
        assertEquals(s(R.string.timer_dialog_emergency_mode_info_fmm) + "|", content(dialog, R.id.warning_message));
        assertTrue(text(dialog.getWindow().getDecorView()).startsWith(s(R.string.enable_emergency_mode) + "|"));
        // Null means there is no visible positive button; only the negative button is offered.
        assertNull(button(dialog, AlertDialog.BUTTON_POSITIVE));
        host.passTime(Duration.ofSeconds(1));
        assertEquals("00:59|", content(dialog, R.id.time));
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, EmergencyAutoTimerDialog.DISMISS_CAUSE);
        // Passing more than the full minute after the negative click shows the countdown stopped:
        // the cause stays 2 and the display stays at 00:59.
        host.passTime(Duration.ofSeconds(61));
        assertEquals("no tick after No", 2, EmergencyAutoTimerDialog.DISMISS_CAUSE);
        assertEquals("00:59|", content(dialog, R.id.time));

        AlertDialog expiring = new EmergencyAutoTimerDialog(host.app, 4, false).show();
        // 58 seconds leave the dialog open with cause 0; four more pass the 60-second mark, so it
        // closes with cause 3, the same cause as the choice dialog's positive click.
        host.passTime(Duration.ofSeconds(58));
        assertTrue(expiring.isShowing());
        assertEquals(0, EmergencyAutoTimerDialog.DISMISS_CAUSE);
        host.passTime(Duration.ofSeconds(4));
        assertEquals(3, EmergencyAutoTimerDialog.DISMISS_CAUSE);
        assertFalse(expiring.isShowing());
    }
}
