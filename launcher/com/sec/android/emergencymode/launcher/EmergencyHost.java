/*
 * Builds a simulated device around the app under Robolectric and drives it through requests. The
 * constructor resets the app's static fields, then sets properties, settings, installed packages,
 * home and SMS defaults and permissions, and registers two receivers: one records every
 * state-change reason, the other holds every start-order broadcast. start() is the single way into
 * EmergencyServiceStarter and keeps one controller alive until the service stops itself, while
 * deliver() routes started-service intents and held broadcasts back through start(). run() and
 * settle() repeat delivering, answering dialogs and idling the main looper until five rounds in a
 * row do nothing, and they send the finished broadcast after each completed change.
 */
package com.sec.android.emergencymode.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sec.android.emergencymode.IEmergencyManager;
import com.sec.android.emergencymode.service.EmergencyManagerService;
import com.sec.android.emergencymode.service.EmergencyServiceStarter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the platform and the user around the app under Robolectric: installs packages, registers
 * the other apps' stand-ins, boots, hands start requests to EmergencyServiceStarter, answers
 * dialogs, lets time pass and sends the package manager's "finished" broadcast. The launcher and
 * the tests share it.
 */
public class EmergencyHost {
    /**
     * Action of the start-order broadcast; the constructor's second receiver holds each one so
     * that deliver() can pass it to the service.
     */
    public static final String START = "com.samsung.intent.action.EMERGENCY_START_SERVICE_BY_ORDER";
    public static final String FINISHED = "com.samsung.intent.action.EMERGENCY_FINISHED_SENDING_PACKAGE_CHANGED";
    /**
     * Each broadcast with this action adds its int extra "reason" to reasons, or 0 when the extra
     * is absent.
     */
    public static final String STATE = "com.samsung.intent.action.EMERGENCY_STATE_CHANGED";
    /**
     * Registered below as a second home activity next to USER_HOME, which stays the preferred one.
     */
    public static final String EMERGENCY_LAUNCHER = "com.sec.android.emergencylauncher";
    public static final String USER_HOME = "com.example.home";
    /**
     * Written as the default SMS application at construction.
     */
    public static final String USER_SMS = "com.example.messenger";
    /** Packages installed on the device besides the app. */
    public static final String[] PACKAGES = {"com.android.mms", "com.android.contacts", "com.android.settings",
            EMERGENCY_LAUNCHER, "com.sec.android.provider.emergencymode", USER_HOME, USER_SMS, "com.example.game"};

    /**
     * Every setting, package, receiver and broadcast in this class goes through this application.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reasons from every state broadcast since construction, in arrival order; callers note its
     * size before a step and read only the entries after it.
     */
    public final List<Integer> reasons = new ArrayList<>();
    /**
     * One entry per dialog, added the first time answer() sees it showing: the simple class name
     * in parentheses, then its visible texts joined by " | ".
     */
    public final List<String> dialogs = new ArrayList<>();
    /**
     * Start-order broadcasts received but not yet passed to the service; deliver() drains it
     * oldest first.
     */
    private final List<Intent> held = new ArrayList<>();
    /**
     * Null until the first start, and again after a service that stopped itself is destroyed.
     */
    private ServiceController<EmergencyServiceStarter> service;
    /**
     * Pre-incremented for each command, so the first command gets id 1 and ids keep rising across
     * service instances.
     */
    private int startId;

    /** Classes of the app that keep state in static fields, which outlive one device. */
    private static final String[] STATEFUL = {"service.EmergencyBase", "service.EmergencyFactory",
            "service.EmergencyManagerService", "service.EmergencySettingManager", "service.EmergencyPackageController",
            "service.EmergencyServiceStarter", "service.settingutils.WindowUtility", "util.WakeLockUtil",
            "util.TalkBackUtil", "dialog.EmergencyChoiceDialog", "dialog.UpsmChoiceDialog", "dialog.EmergencyAutoTimerDialog"};
    /**
     * Maps each static field to its value at the first newProcess() call; because this map is
     * static, the values are captured once per JVM and reused for every later host.
     */
    private static Map<Field, Object> initial;

    /**
     * A new device is a new process: the app's static fields go back to the values they had when
     * first loaded (Robolectric keeps loaded classes from one test to the next).
     */
    private static void newProcess() {
        try {
            // Values are captured only on the first call, while the classes still hold their
            // load-time values. Final statics are skipped, since reflection cannot set them.
            if (initial == null) {
                initial = new HashMap<>();
                for (String name : STATEFUL) {
                    // Class.forName also initializes the class, so the captured values are the
                    // ones left by its static initializers.
                    for (Field field : Class.forName("com.sec.android.emergencymode." + name).getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                            // Private fields need this before they can be read or set.
                            field.setAccessible(true);
                            initial.put(field, field.get(null));
                        }
                    }
                }
            }
            // Every call, the first one included, writes the captured values back, which undoes
            // whatever earlier hosts changed.
            for (Map.Entry<Field, Object> entry : initial.entrySet()) {
                entry.getKey().set(null, entry.getValue());
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or an inaccessible field stops construction rather than leaving old
            // state in place.
            throw new IllegalStateException(e);
        }
    }

    /** A new device: properties ("key=value;..."), packages and the other apps' stand-ins. */
    public EmergencyHost(String props) {
        // Must run first, so nothing below runs against statics left over from an earlier device.
        newProcess();
        if (props != null) {
            // Entries are split on ';' and each is split at its first '=' only. For example,
            // "a=b=c; x" sets a to "b=c", and x is skipped because it has no '='.
            for (String prop : props.split(";")) {
                String[] kv = prop.trim().split("=", 2);
                if (kv.length == 2) SystemProperties.set(kv[0].trim(), kv[1].trim());
            }
        }
        // Set after the caller's properties, so a props string cannot leave the device marked as
        // not booted.
        SystemProperties.set("sys.boot_completed", "1");
        // Baseline values: a 60-second screen timeout, battery-saving location mode, and a sticky
        // battery broadcast at level 80 of 100, which later receivers for ACTION_BATTERY_CHANGED
        // get on registration.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        // Each entry of PACKAGES becomes an enabled package that requests only INTERNET.
        for (String pkg : PACKAGES) install(pkg);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The two home activities answer this filter, and the preferred-activity rule is keyed on
        // it.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName[] homes = {new ComponentName(USER_HOME, USER_HOME + ".Home"),
                new ComponentName(EMERGENCY_LAUNCHER, EMERGENCY_LAUNCHER + ".Home")};
        for (ComponentName activity : homes) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, home);
        }
        // USER_HOME is preferred among both homes, so home() resolves to it unless the preference
        // is changed.
        app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, homes, homes[0]);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.SMS_DEFAULT_APPLICATION, USER_SMS);
        StandIns.register(app);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // A lookup by the default data subscription id returns this same manager.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        // Granted to the application so that permission checks on dumping, adding launcher apps
        // and changing the location provider pass.
        shadowOf(app).grantPermissions(android.Manifest.permission.DUMP,
                "com.sec.android.emergencymode.permission.ADD_APP_LAUNCHER",
                "com.sec.android.emergencymode.permission.MODIFY_LOCATION_PROVIDER");
        // Broadcasts are delivered through the main looper, so new reasons appear only after
        // idle() or passTime() runs it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reasons.add(intent.getIntExtra("reason", 0));
            }
        }, new IntentFilter(STATE));
        // Start orders do not reach the service here; each waits in held until deliver() passes it
        // through start(), so it gets the next start id.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                held.add(intent);
            }
        }, new IntentFilter(START));
    }

    /**
     * Builds the minimal PackageInfo the shadow package manager needs, with the application
     * enabled.
     */
    public void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        info.requestedPermissions = new String[] {android.Manifest.permission.INTERNET};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The platform starts the service early in a boot, which clears the saved boot time. */
    public EmergencyHost startEarly() {
        // Goes through start(), so it also creates the service controller that later requests
        // reuse.
        start(new Intent().putExtra("clearBootTime", true));
        return this;
    }

    /** A whole boot: the early start, then BOOT_COMPLETED. */
    public EmergencyHost boot() {
        startEarly().sendBootCompleted();
        return this;
    }

    public void sendBootCompleted() {
        // After the broadcast runs, the clock moves one second so that posts delayed by up to that
        // long run, and then any service starts or start orders this produced are passed on.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        passTime(Duration.ofSeconds(1));
        deliver();
    }

    /** Hands an intent to EmergencyServiceStarter as the platform does, creating it when needed. */
    public void start(Intent intent) {
        // A service that stopped itself is destroyed and replaced, as the platform creates a new
        // one for the next start; otherwise the same instance receives every command.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        if (service == null) {
            // create() runs onCreate once per instance, before its first command.
            service = Robolectric.buildService(EmergencyServiceStarter.class).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
        // Runs what the command posted to the main looper before returning.
        idle();
    }

    /**
     * Builds a start order with the same three extras that EmergencyDisclaimerCaller resends after
     * agreement.
     */
    public static Intent request(boolean enabled, int flag, boolean skip) {
        Intent intent = new Intent(START);
        intent.putExtra("enabled", enabled);
        intent.putExtra("flag", flag);
        intent.putExtra("skipdialog", skip);
        return intent;
    }

    /**
     * One request, run to its end: each dialog that shows gets the answer ("positive",
     * "negative", or "none" to leave it be); a countdown with no such button is left to run out on
     * the host's clock. A change that ran ends with the package manager's finished broadcast.
     */
    public void run(Intent request, String answer) {
        // Reasons before this index belong to earlier requests, and settle() ignores them.
        int from = reasons.size();
        // Restarts the comma-separated answer list at its first entry for this request; settle()
        // alone does not reset it.
        answered = 0;
        start(request);
        settle(answer, from);
    }

    /**
     * Runs at most 600 rounds and stops after five quiet rounds in a row. A round is quiet when
     * nothing was delivered or answered and no change is running; while a change runs, each round
     * also sleeps 50 ms of real time.
     */
    public void settle(String answer, int from) {
        int quiet = 0;
        for (int i = 0; i < 600 && quiet < 5; i++) {
            // Uses non-short-circuit '|' so answer() still runs when deliver() acted.
            boolean acted = deliver() | answer(answer);
            idle();
            boolean working = working(from);
            if (!acted && !working) {
                quiet++;
            } else {
                quiet = 0;
            }
            if (working) sleep();
            // Once a change has ended in a round that did nothing, FINISHED is sent once and from
            // moves past it. For example, reasons [2,3] after from: working is false and changed
            // is true, so the broadcast goes out and from becomes reasons.size().
            if (!working && changed(from) && !acted) {
                from = reasons.size();
                app.sendBroadcast(new Intent(FINISHED));
                idle();
            }
        }
    }

    /** A change is running while 2 or 4 was sent and its end (3 or 5) has not come. */
    private boolean working(int from) {
        // Only the last start or end reason counts: [2,3,4] after from gives true, and [4,5] gives
        // false.
        boolean working = false;
        for (int r : reasons.subList(from, reasons.size())) {
            if (r == 2 || r == 4) working = true;
            if (r == 3 || r == 5) working = false;
        }
        return working;
    }

    private boolean changed(int from) {
        // True if any end reason (3 or 5) came after from, even if a later change started
        // afterwards.
        for (int r : reasons.subList(from, reasons.size())) {
            if (r == 3 || r == 5) return true;
        }
        return false;
    }

    /** Start requests that the app sent (held ones) or services it started, handed on. */
    public boolean deliver() {
        boolean acted = false;
        Intent started;
        // Drains the intents the app passed to startService; only those aimed at
        // EmergencyServiceStarter are run, and the others are just removed.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && EmergencyServiceStarter.class.getName().equals(started.getComponent().getClassName())) {
                start(started);
                acted = true;
            }
        }
        // start() idles the looper, which can deliver new start orders into held, so this loop
        // keeps going until a start adds no more.
        while (!held.isEmpty()) {
            start(held.remove(0));
            acted = true;
        }
        return acted;
    }

    /**
     * Dialogs already recorded; ShadowDialog keeps returning them, and this list makes sure each
     * is logged and answered only once.
     */
    private final List<Dialog> seen = new ArrayList<>();
    /**
     * Index of the next answer to use across this request's dialogs.
     */
    private int answered;

    /** Answers each new dialog with buttons; "positive,negative" answers the first, then the rest. */
    private boolean answer(String answer) {
        boolean acted = false;
        String[] answers = answer.split(",");
        // Iterates over a copy because a click can show a new dialog while the loop runs.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (seen.contains(dialog) || !dialog.isShowing()) continue;
            seen.add(dialog);
            // Recorded even when it has no buttons, so countdown-only dialogs still appear in
            // dialogs.
            dialogs.add("(" + dialog.getClass().getSimpleName() + ") " + text(dialog.getWindow().getDecorView()).trim());
            // Dialogs without a visible button use up no answer.
            if (!(dialog instanceof AlertDialog) || !hasButton((AlertDialog) dialog)) continue;
            // Answers past the end of the list reuse the last one; with "positive,negative", a
            // third dialog also gets negative.
            String a = answers[Math.min(answered++, answers.length - 1)];
            if ("none".equals(a)) continue;
            // Any answer other than "positive", a misspelt one included, selects the negative
            // button.
            Button button = ((AlertDialog) dialog).getButton(
                    "positive".equals(a) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
            // If the chosen button is absent or hidden, another button is visible (hasButton
            // passed), so instead the clock moves 61 seconds to let a countdown of up to a minute
            // run out.
            if (button != null && button.getVisibility() == View.VISIBLE) {
                button.performClick();
            } else {
                passTime(Duration.ofSeconds(61));
            }
            // Runs what the click or timeout posted before the next dialog is examined.
            idle();
            acted = true;
        }
        return acted;
    }

    private static boolean hasButton(AlertDialog dialog) {
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }

    /**
     * Collects depth-first the text of visible TextViews, each followed by " | ". A hidden view
     * adds nothing for its whole subtree, and neither does an empty text.
     */
    private static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        // Buttons are TextViews too, so their labels are included.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : text + " | ";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    public void idle() {
        // Runs every task due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void passTime(Duration duration) {
        // Moves the looper clock forward, running delayed tasks as they fall due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** The binder as another part of the system takes it. */
    public IEmergencyManager binder() {
        // Goes through the AIDL stub's asInterface rather than calling the service object
        // directly.
        return IEmergencyManager.Stub.asInterface(EmergencyManagerService.getInstance(app).asBinder());
    }

    public String home() {
        // Resolves the home intent with no flags; the preferred activity decides between the two
        // homes, and the result is null when nothing matches.
        ResolveInfo home = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        return home == null ? null : home.activityInfo.packageName;
    }

    public int enabledState(String pkg) {
        // Returns the package manager's enabled-state constant; installed packages start in the
        // default state, 0.
        return app.getPackageManager().getApplicationEnabledSetting(pkg);
    }
}
