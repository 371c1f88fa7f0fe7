/*
 * Sets up the other apps' components that the emergency code uses, and runs two scripted scenarios
 * for the launcher. register() installs two content providers and binds both messaging actions to
 * one created messaging service, so the app finds them through normal resolver and bind calls.
 * sendMessage() and panel() prepare their inputs, call the app's code, and return a printable
 * summary of the result.
 */
package com.sec.android.emergencymode.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.mms.transaction.MessagingService;
import com.android.providers.contacts.IceContactsProvider;
import com.samsung.android.cover.CoverManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.sec.android.emergencymode.service.R;
import com.sec.android.emergencymode.host.ShadowHostSmsManager;
import com.sec.android.emergencymode.sms.EmergencySmsSender;
import com.sec.android.provider.emergencymode.EmergencyModeProvider;

import org.robolectric.Robolectric;

/** Registers the other apps' stand-ins as the platform would, and drives the message sender. */
public class StandIns {
    /**
     * ICE group of the contacts provider registered below; addIceContact inserts rows here.
     */
    public static final Uri ICE = Uri.parse("content://com.android.contacts/groups/title/ICE/contacts");
    /**
     * Both actions bind to the same messaging service instance.
     */
    private static final String[] MESSAGING = {"com.samsung.mms.transaction.IMessageBackgroundSender",
            "com.samsung.mms.transaction.ISnsRemoteService"};

    public static void register(Application app) {
        // The authorities match EmergencyConstants.AUTHORITY and the host of ICE, so resolver
        // calls on those URIs reach these providers.
        Robolectric.setupContentProvider(EmergencyModeProvider.class, "com.sec.android.emergencymode");
        Robolectric.setupContentProvider(IceContactsProvider.class, "com.android.contacts");
        // One instance, created once; each action gets the binder that its onBind returns for that
        // action's intent.
        MessagingService messaging = Robolectric.buildService(MessagingService.class).create().get();
        for (String action : MESSAGING) {
            Intent intent = new Intent(action).setPackage("com.android.mms");
            // A bind with an intent equal to this one (action plus package) gets this component
            // and binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName("com.android.mms", MessagingService.class.getName()), messaging.onBind(intent));
        }
    }

    public static void addIceContact(Application app, String name, String number) {
        // display_name and data1 carry the contact's name and number.
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("data1", number);
        app.getContentResolver().insert(ICE, values);
    }

    /** "message": two ICE contacts and a stored text, then the sender is called as a caller would. */
    public static String sendMessage(Application app) throws InterruptedException {
        // Two contacts are inserted, so getEmergencyContact has two numbers to report.
        addIceContact(app, "Mum", "5550101");
        addIceContact(app, "Dad", "5550102");
        Settings.System.putString(app.getContentResolver(), EmergencySmsSender.EMERGENCY_MESSAGE, "Need help at home");
        EmergencySmsSender sender = new EmergencySmsSender(app);
        sender.startMessageBindService();
        // Polls up to 100 times at 50 ms (about 5 seconds) until two service connections are
        // unbound, idling the main looper each time so callbacks run; after the limit it returns
        // anyway with the count as it stands.
        for (int i = 0; i < 100 && shadowOf(app).getUnboundServiceConnections().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Reads the sent list under its own lock.
        synchronized (ShadowHostSmsManager.sent) {
            return "ICE numbers: " + sender.getEmergencyContact() + "\nsent: " + ShadowHostSmsManager.sent
                    + "\nunbound services: " + shadowOf(app).getUnboundServiceConnections().size();
        }
    }

    /** "panel": the flip cover closed, the panel's update broadcast, then the cover opened. */
    public static String panel(Application app) {
        // The cover for panel 1 is closed before the update, so the broadcast renders the closed
        // state.
        CoverManager.setCover(app, 1, false);
        // Updates panel id 1, the same id that panelText reads.
        app.sendBroadcast(new Intent("com.samsung.android.cocktail.action.COCKTAIL_UPDATE").putExtra("cocktailIds", new int[] {1}));
        shadowOf(Looper.getMainLooper()).idle();
        String closed = "cover closed: " + panelText(app);
        CoverManager.setCover(app, 1, true);
        return closed + "\ncover open: " + panelText(app);
    }

    private static String panelText(Application app) {
        // Inflates the current RemoteViews for panel 1 into a fresh FrameLayout, so each read
        // reflects the latest update.
        View views = SlookCocktailManager.getInstance(app).getCocktailViews(1).apply(app, new FrameLayout(app));
        // A hidden clock ends the read with no field text.
        if (views.findViewById(R.id.gadget_clock).getVisibility() != View.VISIBLE) return "clock hidden";
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.panel_table_mode_time_hour, R.id.panel_table_mode_time_minute,
                R.id.panel_table_mode_time_ampm, R.id.panel_table_mode_calendar}) {
            TextView view = views.findViewById(id);
            // Each visible field contributes its text with spans kept as HTML tags and the
            // paragraph tags removed, then one space; hidden fields add nothing.
            if (view.getVisibility() == View.VISIBLE) text.append(Html.toHtml(new SpannableString(view.getText()), 0).replaceAll("</?p[^>]*>", "").trim()).append(' ');
        }
        return text.toString();
    }
}
