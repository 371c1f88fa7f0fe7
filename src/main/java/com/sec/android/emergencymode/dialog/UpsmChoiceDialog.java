/*
 * Builds and runs the confirmation dialog for turning ultra power saving mode on or off. The
 * constructor picks a color set from the theme and tablet flags, builds the content through
 * updateView, then registers broadcast receivers. That order matters because the battery receiver
 * writes into the views that getChoiceDialogView creates. When enabling, the battery receiver
 * keeps the battery percentage, an estimated standby time and a level icon current, and a
 * user-switch receiver closes the dialog in either mode. Both buttons and the user-switch receiver
 * leave through dismiss(int), which records the cause in the static DISMISS_CAUSE and unregisters
 * the receivers, and callers must use show() because create() throws.
 */
package com.sec.android.emergencymode.dialog;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.ICustomFrequencyManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SmartManager;
import android.os.SystemProperties;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.service.EmergencyDialogHandler;
import com.sec.android.emergencymode.service.R;
import com.sec.android.emergencymode.util.Feature;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class UpsmChoiceDialog extends ChoiceDialogBase {
    private static final String TAG = "UpsmChoiceDialog";

    /**
     * These readings are static, so the last battery level and standby times are shared by every
     * instance and carry over from one dialog to the next.
     */
    private static int mBatteryLevel = 0;
    private static int mUltraPowerSavingTime = 0;
    private static int mUltraPowerSavingDayTime = 0;
    private static int mUltraPowerSavingDayPointTime = 0;
    private static int mUltraPowerSavingHourTime = 0;
    private static int mUltraPowerSavingMinTime = 0;

    /**
     * Binder proxy cached statically after the first successful lookup in the battery receiver, so
     * later dialogs skip the ServiceManager lookup; it stays null while the service cannot be
     * found.
     */
    private static ICustomFrequencyManager cfmsService = null;

    private TextView mUltraPowerSavingBattery;
    private TextView mUltraPowerSavingUsageTime;
    private ImageView mUltraPowerSavingUsageIcon;
    /**
     * Assigned only in show(); it stays null if the dialog was never shown, which dismiss(int)
     * checks before closing it.
     */
    private AlertDialog dialog;
    private Context mContext;
    /**
     * True when the dialog asks to enable the mode. It selects the button label, which content
     * view updateView builds, and whether the battery receiver is used at all.
     */
    private boolean reqState;
    protected boolean isDarkTheme = true;
    protected int theme;
    protected boolean isTablet;
    protected int colorTextMain;
    protected int colorTextSub;
    protected int colorVerticalBar;
    protected int colorTextEnd;
    protected int colorTextUpsm;
    protected int colorTextLocationWarning;
    /**
     * Public and static, so it holds the cause of the most recent dismiss from any instance; each
     * constructor resets it to 0 so a stale cause from an earlier dialog is not read as this
     * one's.
     */
    public static int DISMISS_CAUSE = 0;


    public UpsmChoiceDialog(Context context, boolean newState, int theme, boolean isTablet) {
        super(context, theme);
        mContext = context;
        this.theme = theme;
        // The dark device-default theme uses the dark assets; any other theme, the light ones.
        if (theme == AlertDialog.THEME_DEVICE_DEFAULT_DARK) {
            this.isDarkTheme = true;
        } else {
            this.isDarkTheme = false;
        }
        this.isTablet = isTablet;
        reqState = newState;

        DISMISS_CAUSE = 0;
        // The positive label follows the request, for example "enable" when reqState is true,
        // while the negative button always uses the platform "no" string.
        int ok_str = reqState ? R.string.enable : R.string.disable;

        setPositiveButton(ok_str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Elog.d(TAG, "User agreed. Enter UPSM Mode.");
                // The cause is recorded before the dialog closes, so anything that reacts to the
                // close already sees ACCEPT in DISMISS_CAUSE.
                dismiss(EmergencyDialogHandler.ACCEPT);
            }
        });

        setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Elog.d(TAG, "User disagreed.");
                dismiss(EmergencyDialogHandler.CANCEL);
            }
        });
        // Four color sets, chosen by tablet and theme. Only the light sets give the end text and
        // the bullet text their own colors; for example a dark phone theme uses maintext_dark for
        // the main, end and bullet text alike.
        Resources res = context.getResources();
        if(this.isTablet) {
            if (this.isDarkTheme) {
                colorTextMain = res.getColor(R.color.choicedialog_maintext_dark_tablet);
                colorTextSub = res.getColor(R.color.choicedialog_subtext_dark_tablet);
                colorVerticalBar = res.getColor(R.color.choicedialog_verticalbar_dark_tablet);
                colorTextEnd = res.getColor(R.color.choicedialog_maintext_dark_tablet);
                colorTextUpsm = res.getColor(R.color.choicedialog_maintext_dark_tablet);
            } else {
                colorTextMain = res.getColor(R.color.choicedialog_maintext_light_tablet);
                colorTextSub = res.getColor(R.color.choicedialog_subtext_light_tablet);
                colorVerticalBar = res.getColor(R.color.choicedialog_verticalbar_light_tablet);
                colorTextEnd = res.getColor(R.color.disclaimer_body_text_tablet);
                colorTextUpsm = res.getColor(R.color.choicedialog_maintext_light_tablet);
            }
        } else {
            if (this.isDarkTheme) {
                colorTextMain = res.getColor(R.color.choicedialog_maintext_dark);
                colorTextSub = res.getColor(R.color.choicedialog_subtext_dark);
                colorVerticalBar = res.getColor(R.color.choicedialog_verticalbar_dark);
                colorTextEnd = res.getColor(R.color.choicedialog_maintext_dark);
                colorTextUpsm = res.getColor(R.color.choicedialog_maintext_dark);
            } else {
                colorTextMain = res.getColor(R.color.choicedialog_maintext_light);
                colorTextSub = res.getColor(R.color.choicedialog_subtext_light);
                colorVerticalBar = res.getColor(R.color.choicedialog_verticalbar_light);
                colorTextEnd = res.getColor(R.color.choicedialog_endtext_light);
                colorTextUpsm = res.getColor(R.color.choicedialog_upsmtext_light);
            }
        }
        // One color in every variant; it is applied only to the bold extra bullet shown when the
        // sales code is VZW.
        colorTextLocationWarning = res.getColor(R.color.choicedialog_location_warning_text_color);
        // The view must exist before registerReceiver(true): battery-changed is a sticky
        // broadcast, so the receiver can run at once and write into mUltraPowerSavingBattery and
        // the other view fields.
        updateView();
        // Registered here, at construction, and not at show(), so the matching unregister happens
        // in dismiss(int).
        registerReceiver(true);
    }

    @Override
    public AlertDialog create() {
        // Blocked so every dialog goes through show(), the only place the AlertDialog reference
        // used by dismiss(int) is captured.
        throw new UnsupportedOperationException("UpsmChoiceDialog.create(): use show() instead..");
    }

    @Override
    public AlertDialog show() {
        // The reference kept here is what dismiss(int) closes later.
        dialog = super.show();
        return dialog;
    }

    /**
     * The reason goes into the static DISMISS_CAUSE. The positive button uses ACCEPT, and the
     * negative button and a user switch use CANCEL. Receivers are unregistered even if the dialog
     * is no longer showing.
     */
    public void dismiss(int reason) {
        DISMISS_CAUSE = reason;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Runs even when the dialog was not showing, so the receivers registered in the
        // constructor are released on every dismiss; a second dismiss reaches the catch blocks in
        // registerReceiver.
        registerReceiver(false);
    }

    /**
     * Registers (reg true) or unregisters (reg false) both receivers. The battery receiver is
     * guarded by the same condition on both paths, so an unregister only targets a receiver that
     * the same instance could have registered.
     */
    private void registerReceiver(boolean reg) {

        // Skipped when disabling, since the disable view has no battery widgets, and on Japan
        // models, whose time section is hidden in getChoiceDialogView.
        if (reqState && !Feature.isJapanModel()) {
            if (reg) {
                try {
                    mContext.registerReceiver(mBatteryBroadcastReceiver,
                            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                } catch (java.lang.IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Context.unregisterReceiver throws IllegalArgumentException for a receiver
                    // that is not registered, for example when dismiss(int) runs twice; the catch
                    // turns that into a logged stack trace.
                    mContext.unregisterReceiver(mBatteryBroadcastReceiver);
                } catch (java.lang.IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        // The user-switch receiver is registered in both enable and disable modes, so switching
        // users always closes the dialog.
        if (reg) {
            try {
                mContext.registerReceiver(mUserIntentReceiver,
                        new IntentFilter(Intent.ACTION_USER_SWITCHED));
            } catch (java.lang.IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            try {
                mContext.unregisterReceiver(mUserIntentReceiver);
            } catch (java.lang.IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateView() {

        String title;

        // The title is the same for both modes; only the content view differs.
        title = mContext.getResources().getString(R.string.ultra_power_saving_mode);
        setTitle(title);

        if (reqState) {
            // Let user know what is going to happen.
            setView(getChoiceDialogView());
        } else {
            // User chose to disable UPSM.
            setView(getDisableDialogView());
        }
    }

    // When UPSM is to be disabled.
    private View getDisableDialogView() {

        // Inflated with no parent, so the view is sized only once setView attaches it to the
        // dialog.
        View content = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.emergency_disable_dialog, null);

        TextView messageText = (TextView) content.findViewById(R.id.message);
        String message = mContext.getResources().getString(R.string.choice_dialog_upsm_disable_msg);
        messageText.setText(message);
        // Only the main text color applies here; the disable view uses none of the battery widgets
        // the receiver updates.
        messageText.setTextColor(colorTextMain);

        return content;
    }

    // When UPSM is to be enabled.
    public View getChoiceDialogView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.upsm_choice_dialog, null);
        // On Japan models the battery and time block is hidden, matching registerReceiver, which
        // never registers the battery receiver there.
        if (Feature.isJapanModel()) {
            ((LinearLayout) content.findViewById(R.id.timeView)).setVisibility(View.GONE);
        }
        // These three views are kept in fields because the battery receiver fills them later;
        // calling getChoiceDialogView again replaces them with the new layout's views.
        mUltraPowerSavingBattery = (TextView) content.findViewById(R.id.battery_percentage2);
        mUltraPowerSavingUsageTime = (TextView) content.findViewById(R.id.standby_time2);
        mUltraPowerSavingUsageIcon = (ImageView) content.findViewById(R.id.ultra_power_saving_usage_icon);
        mUltraPowerSavingBattery.setTextColor(colorTextMain);
        mUltraPowerSavingUsageTime.setTextColor(colorTextMain);

        TextView ultraPowerSavingBatterySub =
                (TextView) content.findViewById(R.id.battery_percentage2_sub);
        ultraPowerSavingBatterySub.setTextColor(colorTextSub);

        TextView ultraPowerSavingUsageTimeSub =
                (TextView) content.findViewById(R.id.standby_time2_sub);
        ultraPowerSavingUsageTimeSub.setTextColor(colorTextSub);

        TextView ultraPowerSavingUsageWarningEnd =
                (TextView) content.findViewById(R.id.warningEnd);
        ultraPowerSavingUsageWarningEnd.setTextColor(colorTextEnd);

        View verticalBar = content.findViewById(R.id.vertical_bar);
        verticalBar.setBackgroundColor(colorVerticalBar);

        // The subtitle scrolls inside its own bounds instead of growing the layout.
        ultraPowerSavingUsageTimeSub
                .setMovementMethod(new ScrollingMovementMethod());

        // When isShowUsageTime is set, the subtitle and closing note switch to the estimated-usage
        // wording; the receiver then takes its time from SmartManager, not from the frequency
        // service.
        if (isShowUsageTime) {
            ultraPowerSavingUsageTimeSub.setText(mContext
                    .getResources().getString(R.string.estimated_usage_time_remaining));
            ultraPowerSavingUsageWarningEnd.setText(R.string.choice_dialog_upsm_info_end_usage_time);
        }

        // UPSM info bullet list
        ArrayList<String> warningString = new ArrayList<String>();
        warningString.add(mContext
                .getString(R.string.choice_dialog_upsm_mode_info_1));
        warningString.add(mContext
                .getString(R.string.choice_dialog_upsm_mode_info_2));

        // CMCC models get their own wording and order: the Bluetooth-related line, a mobile-data
        // notice, then the CMCC form of info_3; other models show info_3 before the
        // Bluetooth-related line.
        if (Feature.isCMCCModel()) {
            // Either of two platform boolean resources, read by their raw ids, selects the info_4
            // text over the Bluetooth text.
            if (mContext.getResources().getBoolean(17956956)
                    || mContext.getResources().getBoolean(17956958)) {
                warningString.add(mContext.getString(R.string.choice_dialog_upsm_mode_info_4_CMCC));
            } else {
                warningString.add(mContext.getString(R.string.TurnOffBluetooth));
            }
            warningString.add(mContext.getString(R.string.choice_dialog_notice_mobile_data_path));
            warningString.add(mContext.getString(R.string.choice_dialog_upsm_mode_info_3_CMCC));
        } else {
            warningString.add(mContext
                    .getString(R.string.choice_dialog_upsm_mode_info_3));
            if (mContext.getResources().getBoolean(17956956)
                    || mContext.getResources().getBoolean(17956958)) {
                warningString.add(mContext
                        .getString(R.string.choice_dialog_upsm_mode_info_4));
            } else {
                warningString.add(mContext
                    .getString(R.string.TurnOffBluetooth));
            }
        }
        // When isDocomoFeature is set, one more bullet is added after the carrier-specific ones.
        if (isDocomoFeature) {
            warningString.add(mContext
                     .getString(R.string.choice_dialog_emergency_mode_info_5));
        }
        // Sales code VZW drops info_5; those devices get the separate bold bullet added below
        // instead.
        if (!"VZW".equalsIgnoreCase(SystemProperties.get("ro.csc.sales_code"))) {
            warningString.add(mContext
                    .getString(R.string.choice_dialog_upsm_mode_info_5));
        }

        LinearLayout warningView = (LinearLayout) content.findViewById(R.id.warningView);

        // Japan models hide the closing note as well as the time block.
        if (Feature.isJapanModel()) {
            ultraPowerSavingUsageWarningEnd.setVisibility(View.GONE);
        }
        // This bullet is added to warningView before the loop runs, so on VZW devices it is the
        // first entry, shown bold in the location-warning color.
        if ("VZW".equalsIgnoreCase(SystemProperties.get("ro.csc.sales_code"))) {
            View summaryView = inflater.inflate(R.layout.emergency_choice_dialog_summary, null);
            ImageView imgView = (ImageView)summaryView.findViewById(R.id.perm_icon);
            imgView.setImageDrawable(mContext.getResources().getDrawable(
                isDarkTheme ? R.drawable.safety_popup_list_dot
                : R.drawable.safety_popup_list_dot_light));

            TextView warningText = (TextView)summaryView.findViewById(R.id.warning_list);
            warningText.setTextColor(colorTextLocationWarning);
            warningText.setTypeface(null, Typeface.BOLD);
            warningText.setText(R.string.choice_dialog_upsm_mode_info_6);
            warningView.addView(summaryView);
        }

        // Each string gets its own inflated row with a dot icon matching the theme; null entries
        // are skipped and leave no row.
        for (String str : warningString) {
            if (str != null) {
                View summaryView =
                    inflater.inflate(R.layout.emergency_choice_dialog_summary, null);
                ImageView imgView = (ImageView) summaryView.findViewById(R.id.perm_icon);
                imgView.setImageDrawable(mContext.getResources().
                        getDrawable(isDarkTheme ? R.drawable.safety_popup_list_dot : R.drawable.safety_popup_list_dot_light));

                TextView warningText = (TextView) summaryView.findViewById(R.id.warning_list);
                warningText.setTextColor(colorTextUpsm);
                warningText.setText(str);

                warningView.addView(summaryView);
            }
        }
        return content;
    }

    /**
     * Handles only user switches; the dialog closes with cause CANCEL, the same as pressing the
     * negative button.
     */
    private BroadcastReceiver mUserIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Switching users closes the dialog as a refusal, with cause CANCEL.
            if (Intent.ACTION_USER_SWITCHED.equals(action)) {
                dismiss(EmergencyDialogHandler.CANCEL);
            }
        }
    };

    /**
     * Runs for each battery-changed broadcast while enabling. It shows the level, gets a standby
     * estimate in minutes from SmartManager or the frequency service, formats it as days, hours
     * and minutes, or minutes, and then picks a level icon. At 5 percent or less the standby text
     * is replaced by a low-battery message.
     */
    BroadcastReceiver mBatteryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing level extra reads as 0, which lands in the low-battery branch at the end.
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            NumberFormat nf = NumberFormat.getNumberInstance(java.util.Locale.getDefault());

            // Locale.toString gives forms such as "tr_TR". In ar_AE and tr_TR the percent sign
            // comes first, so a level of 45 reads "%45" there and "45%" elsewhere; nf writes the
            // digits in the default locale's style.
            if (java.util.Locale.getDefault().toString().equals("ar_AE")) {
                mUltraPowerSavingBattery.setText("%" + nf.format(mBatteryLevel));
            } else if (java.util.Locale.getDefault().toString().equals("tr_TR")) {
                mUltraPowerSavingBattery.setText("%" + nf.format(mBatteryLevel));
            } else {
                mUltraPowerSavingBattery.setText(nf.format(mBatteryLevel) + "%");
            }

            if (isShowUsageTime) {

                mUltraPowerSavingTime = SmartManager.getBatteryRemainingUsageTime(context, 2);

                // "Learning usage pattern ..."
                if (mUltraPowerSavingTime == -1) {
                    mUltraPowerSavingUsageIcon.setVisibility(View.GONE);
                    mUltraPowerSavingUsageTime.setText(context.getResources().
                            getString(R.string.learning_usage_patterns));
                    mUltraPowerSavingUsageTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    mUltraPowerSavingUsageTime.setContentDescription(mUltraPowerSavingUsageTime.getText());
                    return;
                }
            } else {
                try {
                    // Looked up only while the cached proxy is null, so a missing service is
                    // retried on each broadcast.
                    if (cfmsService == null) {
                        IBinder b = ServiceManager.getService("CustomFrequencyManagerService");
                        if (b != null) {
                            cfmsService = ICustomFrequencyManager.Stub.asInterface(b);
                        }
                    }
                    // If the service cannot be reached or its call throws, mUltraPowerSavingTime
                    // keeps its previous value, which may come from an earlier broadcast or dialog
                    // because the field is static.
                    if (cfmsService != null) {
                        mUltraPowerSavingTime = cfmsService.getStandbyTimeInUltraPowerSavingMode();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The float copy makes the day division fractional before rounding; integer division
            // would drop the tenths.
            float ultraPowerSavingTimeF = mUltraPowerSavingTime;
            boolean bIsLocaleFinlan = java.util.Locale.getDefault().toString().equals("fi_FI");
            boolean bIsLocaleSinhala = java.util.Locale.getDefault().toString().equals("si_IN");
            String fi_space = "";
            // Locales listed in isSpaceRequired get a space between the number and its unit; all
            // others join them directly.
            if (isSpaceRequired()) {
                fi_space = " ";
            }
            String mUltraPowerSavingUsageTimeText = "";
            Resources res = context.getResources();
            // Days to one decimal: Math.round(minutes * 10 / 1440) gives tenths of a day, then /10
            // and %10 split whole days and tenths. For example 2000 minutes gives round(13.89) =
            // 14, so "1.4" days, and 1440 gives 10, so "1.0".
            if (mUltraPowerSavingTime >= 1440) {
                mUltraPowerSavingDayTime = Math.round((ultraPowerSavingTimeF * 10) / 1440) / 10;
                mUltraPowerSavingDayPointTime = (Math.round((ultraPowerSavingTimeF * 10) / 1440)) % 10;

                // In si_IN the unit word comes before the number rather than after it.
                if(bIsLocaleSinhala) {
                    if (mUltraPowerSavingDayTime == 1 && mUltraPowerSavingDayPointTime == 0) {
                        mUltraPowerSavingUsageTime.setText(context.getResources().getString(R.string.powersaving_day) + fi_space + nf.format(mUltraPowerSavingDayTime) + "." + nf.format(mUltraPowerSavingDayPointTime));
                    } else {
                        mUltraPowerSavingUsageTime.setText(context.getResources().getString(R.string.powersaving_days) + fi_space + nf.format(mUltraPowerSavingDayTime) + "." + nf.format(mUltraPowerSavingDayPointTime));
                    }
                } else {
                    // The singular "day" is used only for exactly 1.0; 1.4 or 2.0 use "days".
                    if (mUltraPowerSavingDayTime == 1 && mUltraPowerSavingDayPointTime == 0) {
                        mUltraPowerSavingUsageTime.setText(nf.format(mUltraPowerSavingDayTime) + "." + nf.format(mUltraPowerSavingDayPointTime) + fi_space + context.getResources().getString(R.string.powersaving_day));
                    } else {
                        mUltraPowerSavingUsageTime.setText(nf.format(mUltraPowerSavingDayTime) + "." + nf.format(mUltraPowerSavingDayPointTime) + fi_space + context.getResources().getString(R.string.powersaving_days));
                    }
                }
                mUltraPowerSavingUsageTime.setContentDescription(mUltraPowerSavingUsageTime.getText());
            } else if (mUltraPowerSavingTime >= 60 && mUltraPowerSavingTime < 1440) {
                mUltraPowerSavingHourTime = mUltraPowerSavingTime / 60;
                mUltraPowerSavingMinTime = mUltraPowerSavingTime % 60;

                if(bIsLocaleFinlan) {
                    // fi_FI uses literal "h" and "min" units, and its content description is
                    // simply the displayed text.
                    mUltraPowerSavingUsageTime.setText(nf.format(mUltraPowerSavingHourTime) + " h " + nf.format(mUltraPowerSavingMinTime) + " min");
                    mUltraPowerSavingUsageTime.setContentDescription(mUltraPowerSavingUsageTime.getText());
                } else {
                    mUltraPowerSavingUsageTime.setText(res.getString(R.string.usage_time, mUltraPowerSavingHourTime, mUltraPowerSavingMinTime));
                    if (mUltraPowerSavingHourTime == 1) {
                        mUltraPowerSavingUsageTimeText += mUltraPowerSavingHourTime + res.getString(R.string.upsm_launcher_hour_tts) + " ";
                    } else {
                        mUltraPowerSavingUsageTimeText += mUltraPowerSavingHourTime + res.getString(R.string.upsm_launcher_hours_tts) + " ";
                    }
                    // Values below 2, that is 0 and 1, take the singular minute word; 2 and more
                    // take the plural.
                    if (mUltraPowerSavingMinTime < 2) {
                        mUltraPowerSavingUsageTimeText += mUltraPowerSavingMinTime + res.getString(R.string.upsm_launcher_minute_tts);
                    } else {
                        mUltraPowerSavingUsageTimeText += mUltraPowerSavingMinTime + res.getString(R.string.upsm_launcher_minutes_tts);
                    }
                    mUltraPowerSavingUsageTime.setContentDescription(mUltraPowerSavingUsageTimeText);
                }
            } else {
                // Covers everything under 60, including 0, and shows minutes with the localized
                // "min" unit.
                mUltraPowerSavingUsageTime.setText(nf.format(mUltraPowerSavingTime) + fi_space + context.getResources().getString(R.string.min));
                if (mUltraPowerSavingTime < 2) {
                    mUltraPowerSavingUsageTimeText += mUltraPowerSavingTime + res.getString(R.string.upsm_launcher_minute_tts);
                } else {
                    mUltraPowerSavingUsageTimeText += mUltraPowerSavingTime + res.getString(R.string.upsm_launcher_minutes_tts);
                }
                mUltraPowerSavingUsageTime.setContentDescription(mUltraPowerSavingUsageTimeText);
            }

            // Shown again here because the learning-patterns branch of an earlier broadcast may
            // have hidden it.
            mUltraPowerSavingUsageIcon.setVisibility(View.VISIBLE);

            // standby usage battery image change in UPSM
            if (96 <= mBatteryLevel && mBatteryLevel <= 100) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time36 : R.drawable.safety_ic_standby_time36_light);
            } else if (94 <= mBatteryLevel && mBatteryLevel < 96) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time35 : R.drawable.safety_ic_standby_time35_light);
            } else if (92 <= mBatteryLevel && mBatteryLevel < 94) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time34 : R.drawable.safety_ic_standby_time34_light);
            } else if (90 <= mBatteryLevel && mBatteryLevel < 92) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time33 : R.drawable.safety_ic_standby_time33_light);
            } else if (87 <= mBatteryLevel && mBatteryLevel < 90) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time32 : R.drawable.safety_ic_standby_time32_light);
            } else if (84 <= mBatteryLevel && mBatteryLevel < 87) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time31 : R.drawable.safety_ic_standby_time31_light);
            } else if (81 <= mBatteryLevel && mBatteryLevel < 84) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time30 : R.drawable.safety_ic_standby_time30_light);
            } else if (78 <= mBatteryLevel && mBatteryLevel < 81) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time29 : R.drawable.safety_ic_standby_time29_light);
            } else if (75 <= mBatteryLevel && mBatteryLevel < 78) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time28 : R.drawable.safety_ic_standby_time28_light);
            } else if (72 <= mBatteryLevel && mBatteryLevel < 75) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time27 : R.drawable.safety_ic_standby_time27_light);
            } else if (69 <= mBatteryLevel && mBatteryLevel < 72) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time26 : R.drawable.safety_ic_standby_time26_light);
            } else if (66 <= mBatteryLevel && mBatteryLevel < 69) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time25 : R.drawable.safety_ic_standby_time25_light);
            } else if (63 <= mBatteryLevel && mBatteryLevel < 66) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time24 : R.drawable.safety_ic_standby_time24_light);
            } else if (60 <= mBatteryLevel && mBatteryLevel < 63) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time23 : R.drawable.safety_ic_standby_time23_light);
            } else if (57 <= mBatteryLevel && mBatteryLevel < 60) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time22 : R.drawable.safety_ic_standby_time22_light);
            } else if (54 <= mBatteryLevel && mBatteryLevel < 57) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time21 : R.drawable.safety_ic_standby_time21_light);
            } else if (53 <= mBatteryLevel && mBatteryLevel < 54) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time20 : R.drawable.safety_ic_standby_time20_light);
            } else if (51 <= mBatteryLevel && mBatteryLevel < 53) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time19 : R.drawable.safety_ic_standby_time19_light);
            } else if (49 <= mBatteryLevel && mBatteryLevel < 51) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time18 : R.drawable.safety_ic_standby_time18_light);
            } else if (48 <= mBatteryLevel && mBatteryLevel < 49) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time17 : R.drawable.safety_ic_standby_time17_light);
            } else if (45 <= mBatteryLevel && mBatteryLevel < 48) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time16 : R.drawable.safety_ic_standby_time16_light);
            } else if (42 <= mBatteryLevel && mBatteryLevel < 45) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time15 : R.drawable.safety_ic_standby_time15_light);
            } else if (39 <= mBatteryLevel && mBatteryLevel < 42) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time14 : R.drawable.safety_ic_standby_time14_light);
            } else if (36 <= mBatteryLevel && mBatteryLevel < 39) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time13 : R.drawable.safety_ic_standby_time13_light);
            } else if (33 <= mBatteryLevel && mBatteryLevel < 36) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time12 : R.drawable.safety_ic_standby_time12_light);
            } else if (30 <= mBatteryLevel && mBatteryLevel < 33) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time11 : R.drawable.safety_ic_standby_time11_light);
            } else if (29 <= mBatteryLevel && mBatteryLevel < 30) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time10 : R.drawable.safety_ic_standby_time10_light);
            } else if (27 <= mBatteryLevel && mBatteryLevel < 29) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time09 : R.drawable.safety_ic_standby_time09_light);
            } else if (24 <= mBatteryLevel && mBatteryLevel < 27) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time08 : R.drawable.safety_ic_standby_time08_light);
            } else if (21 <= mBatteryLevel && mBatteryLevel < 24) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time07 : R.drawable.safety_ic_standby_time07_light);
            } else if (18 <= mBatteryLevel && mBatteryLevel < 21) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time06 : R.drawable.safety_ic_standby_time06_light);
            } else if (15 <= mBatteryLevel && mBatteryLevel < 18) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time05 : R.drawable.safety_ic_standby_time05_light);
            } else if (12 <= mBatteryLevel && mBatteryLevel < 15) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time04 : R.drawable.safety_ic_standby_time04_light);
            } else if (9 <= mBatteryLevel && mBatteryLevel < 12) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time03 : R.drawable.safety_ic_standby_time03_light);
            } else if (7 <= mBatteryLevel && mBatteryLevel < 9) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time02 : R.drawable.safety_ic_standby_time02_light);
            } else if (6 <= mBatteryLevel && mBatteryLevel < 7) {
                mUltraPowerSavingUsageIcon.setImageResource(
                    isDarkTheme ? R.drawable.safety_ic_standby_time01 : R.drawable.safety_ic_standby_time01_light);
            } else if (mBatteryLevel <= 5) {

                // At 5 percent or less the icon is hidden, and the standby text and its
                // description are overwritten with the low-battery message, replacing whatever
                // time was formatted above.
                mUltraPowerSavingUsageIcon.setVisibility(View.GONE);

                mUltraPowerSavingUsageTime.setText(context.getResources().getString(R.string.powersaving_low_battery));
                mUltraPowerSavingUsageTime.setContentDescription(context.getResources().getString(R.string.powersaving_low_battery));
            }
        }
    };

    /**
     * True only for the twelve exact locale strings listed; a locale such as "en_IN" or plain "en"
     * gets no space between a number and its unit.
     */
    public boolean isSpaceRequired() {
        if (java.util.Locale.getDefault().toString().equals("fi_FI")
                || java.util.Locale.getDefault().toString().equals("iw_IL")
                || java.util.Locale.getDefault().toString().equals("en_US")
                || java.util.Locale.getDefault().toString().equals("en_AU")
                || java.util.Locale.getDefault().toString().equals("en_GB")
                || java.util.Locale.getDefault().toString().equals("en_CA")
                || java.util.Locale.getDefault().toString().equals("en_NZ")
                || java.util.Locale.getDefault().toString().equals("en_SG")
                || java.util.Locale.getDefault().toString().equals("en_IE")
                || java.util.Locale.getDefault().toString().equals("en_ZA")
                || java.util.Locale.getDefault().toString().equals("nb_NO")
                || java.util.Locale.getDefault().toString().equals("it_IT")) {
            return true;
        } else {
            return false;
        }
    }
}
