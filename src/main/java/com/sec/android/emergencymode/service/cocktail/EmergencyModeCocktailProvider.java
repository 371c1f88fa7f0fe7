/*
 * Keeps a clock-and-date panel on the first cocktail ID, showing it only while the screen is on,
 * no call is off hook and the cover reports closed. onUpdate stores the context, manager, IDs and
 * PowerManager, then on its first run registers a cover listener, a time and screen broadcast
 * receiver and a call-state listener. Each of these callbacks updates mIsOnCall or
 * mFlipCoverClosed and calls drawCocktail, which builds a new RemoteViews and pushes it.
 * drawCocktail reads mContext, mPm and mCocktailManager, which are set only in onUpdate. The
 * formatting locale is held in the ClockGadgetDisplayData singleton.
 */
package com.sec.android.emergencymode.service.cocktail;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.samsung.android.cover.CoverManager;
import com.samsung.android.cover.CoverState;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider;
import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.service.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EmergencyModeCocktailProvider extends SlookCocktailProvider {

    private static final String TAG = "EmergencyModeCocktailProvider";
    private Context mContext;

    /**
     * IDs from the latest onUpdate; if this is null or empty, drawCocktail only logs and the panel
     * is not updated.
     */
    int[] mCocktailIds;
    SlookCocktailManager mCocktailManager;
    RemoteViews mRemoteViews;

    private boolean mIsOnCall = false;
    /**
     * Stays false until setCoverState sees a cover of type 1, so until then the clock stays
     * hidden; it becomes true when that cover's switch state is false.
     */
    boolean mFlipCoverClosed;
    private boolean mListenersRegistered = false;

    PowerManager mPm;

    private CoverManager mCoverManager = null;
    CoverManager.StateListener mStateListener = new CoverManager.StateListener() {
        // The new state is recorded before the redraw so that drawCocktail reads it.
        public void onCoverStateChanged(CoverState coverState) {
            Elog.d(TAG, "onCoverStateChanged state :" + coverState.getSwitchState());
            setCoverState(coverState);
            drawCocktail(mIsOnCall);
        }
    };

    /**
     * Fetched lazily from the static singleton, so a locale stored through it is seen by every
     * reader of getInstance.
     */
    private ClockGadgetDisplayData mData = null;

    TelephonyManager mTelephonyManager;
    private PhoneStateListener mCallStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only CALL_STATE_OFFHOOK counts as being on a call; idle, ringing and any other value
            // clear the flag, so the clock can still show while a call rings. Each callback
            // redraws, even when the flag did not change.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (!mIsOnCall) {
                        mIsOnCall = true;
                    }
                    Elog.d(TAG, "PhoneStateListener On Call");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                case TelephonyManager.CALL_STATE_RINGING:
                default:
                    if (mIsOnCall) {
                        mIsOnCall = false;
                    }
                    Elog.d(TAG, "PhoneStateListener Off Call");
                    break;
            }
            drawCocktail(mIsOnCall);
        }
    };

    /**
     * Refreshes mContext, mCocktailIds, mCocktailManager and mPm on every call, and drawCocktail
     * and the callbacks then read these fields.
     */
    public void onUpdate(Context context, SlookCocktailManager cocktailManager, int[] cocktailIds) {
        Elog.d(TAG, "onUpdate");

        this.mContext = context;
        this.mCocktailIds = cocktailIds;
        this.mCocktailManager = cocktailManager;
        this.mPm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // The listeners and the receiver are registered on the first onUpdate only, so later
        // updates do not add them again.
        if (!mListenersRegistered) {
            registerCoverManagerListerner();
            registerEmergencyCacktailReceiver();
            registerCallStateListener();
            mListenersRegistered = true;
        }
        // mCoverManager is created by registerCoverManagerListerner during the first onUpdate, so
        // the current cover state is read here before drawing instead of waiting for a cover
        // callback.
        setCoverState(mCoverManager.getCoverState());
        // drawCocktail starts each draw from a fresh RemoteViews, so only what it sets reaches the
        // panel; this one marks that onUpdate has run.
        mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.emergency_gadget_clock);
        drawCocktail(mIsOnCall);
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Elog.d(TAG, " onReceive : intent.getAction() " + action);

        if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            if (mData == null) {
                mData = ClockGadgetDisplayData.getInstance();
            }
            // The locale is taken from the configuration of the context passed in, and the redraw
            // check below then picks up the new locale.
            mData.setLocale(context.getResources().getConfiguration().locale);
            Elog.d(TAG, " onReceive : ACTION_LOCALE_CHANGED locale : " + context.getResources().getConfiguration().locale);
        }

        // Redraws only while the cover is closed, which is the only case where the clock can be
        // visible, and once mRemoteViews is non-null, which onUpdate ensures.
        if (this.mFlipCoverClosed && (Intent.ACTION_TIME_TICK.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_SCREEN_ON.equals(action)
                || Intent.ACTION_SCREEN_OFF.equals(action)
                || Intent.ACTION_LOCALE_CHANGED.equals(action)) && (this.mRemoteViews != null)) {
            drawCocktail(mIsOnCall);
        }
        super.onReceive(context, intent);
    }

    private void setCoverState(CoverState state) {
        // A null state, or a cover whose type is not 1, leaves mFlipCoverClosed unchanged.
        if (state == null) {
            Elog.v(TAG, "setCoverState : state is null!!");
        } else {
            Elog.d(TAG, "setCoverState : state.getType() " + state.getType());
            if (state.getType() == 1) {
                // A true switch state is treated as open and false as closed.
                if (state.getSwitchState()) {
                    Elog.d(TAG, " setCoverState : SWITCH_STATE_COVER_OPEN");
                    this.mFlipCoverClosed = false;
                } else {
                    Elog.d(TAG, " setCoverState : SWITCH_STATE_COVER_CLOSE");
                    this.mFlipCoverClosed = true;
                }
            }
        }
    }

    private void registerCoverManagerListerner() {
        // The CoverManager is created from mContext on first use, so mContext must already be set,
        // as onUpdate does before calling this.
        if (mCoverManager == null) {
            mCoverManager = new CoverManager(mContext);
            Elog.d(TAG, "CoverManager create");
        }
        if (mCoverManager != null && mStateListener != null) {
            mCoverManager.registerListener(mStateListener);
            Elog.d(TAG, "mCoverManager.registerListener");
        }
    }

    /**
     * ACTION_TIME_TICK is delivered only to receivers registered in code, so these actions are
     * registered at runtime with this provider as the receiver, and they arrive in onReceive.
     */
    private void registerEmergencyCacktailReceiver() {
        IntentFilter emFilter = new IntentFilter();
        emFilter.addAction(Intent.ACTION_TIME_TICK);
        emFilter.addAction(Intent.ACTION_TIME_CHANGED);
        emFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        emFilter.addAction(Intent.ACTION_DATE_CHANGED);
        emFilter.addAction(Intent.ACTION_SCREEN_ON);
        emFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the application context so the receiver outlives the context passed to
        // onUpdate.
        mContext.getApplicationContext().registerReceiver(this, emFilter);
    }

    /**
     * Fills the time and date into the current mRemoteViews. mData must be set before both updates
     * because they format with its locale.
     */
    private void setClockGadgetView() {
        if (mData == null) {
            mData = ClockGadgetDisplayData.getInstance();
        }
        Elog.d(TAG, "setClockGadgetView");
        updateGadgetTime();
        updateGadgetDate();
    }

    private void updateGadgetTime() {
        Elog.d(TAG, "updateGadgetTime");
        if (mRemoteViews == null) {
            return;
        }

        // Follows the system 12/24-hour setting of mContext rather than the locale's default.
        if (DateFormat.is24HourFormat(mContext)) {
            //24 hour time
            SimpleDateFormat dateHourFormat = new SimpleDateFormat("HH:", mData.getCurrentLocale());
            SimpleDateFormat dateMinuteFormat = new SimpleDateFormat("mm", mData.getCurrentLocale());
            mRemoteViews.setViewVisibility(R.id.panel_table_mode_time_ampm, View.GONE);
            mRemoteViews.setTextViewText(R.id.panel_table_mode_time_hour, dateHourFormat.format(System.currentTimeMillis()));
            mRemoteViews.setTextViewText(R.id.panel_table_mode_time_minute, dateMinuteFormat.format(System.currentTimeMillis()));
        } else {
            //12 hour time
            SimpleDateFormat dateHourFormat = new SimpleDateFormat("hh:", mData.getCurrentLocale());
            SimpleDateFormat dateMinuteFormat = new SimpleDateFormat("mm", mData.getCurrentLocale());
            SimpleDateFormat dateAMPMFormat = new SimpleDateFormat("a", mData.getCurrentLocale());

            // Locale.equals needs both language and country to match, so only ko_KR and ja_JP use
            // the _ko view; the other am/pm view is hidden so that only one marker shows.
            if (Locale.KOREA.equals(mData.getCurrentLocale()) || Locale.JAPAN.equals(mData.getCurrentLocale())) { //CASE: Locale is Korea/Japan
                mRemoteViews.setViewVisibility(R.id.panel_table_mode_time_ampm, View.GONE);
                mRemoteViews.setViewVisibility(R.id.panel_table_mode_time_ampm_ko, View.VISIBLE);
                mRemoteViews.setTextViewText(R.id.panel_table_mode_time_ampm_ko, dateAMPMFormat.format(System.currentTimeMillis()));
            } else { //Other cases
                mRemoteViews.setViewVisibility(R.id.panel_table_mode_time_ampm, View.VISIBLE);
                mRemoteViews.setViewVisibility(R.id.panel_table_mode_time_ampm_ko, View.GONE);
                mRemoteViews.setTextViewText(R.id.panel_table_mode_time_ampm, dateAMPMFormat.format(System.currentTimeMillis()));
            }
            mRemoteViews.setTextViewText(R.id.panel_table_mode_time_hour, dateHourFormat.format(System.currentTimeMillis()));
            mRemoteViews.setTextViewText(R.id.panel_table_mode_time_minute, dateMinuteFormat.format(System.currentTimeMillis()));
        }
    }

    /**
     * The date pattern comes from a string resource, with its day-of-month field wrapped in bold
     * tags, and Html.fromHtml turns those tags into bold styling. mData must already be set, which
     * setClockGadgetView does before calling this.
     */
    private void updateGadgetDate() {
        Elog.d(TAG, "updateGadgetDate");
        String format = mContext.getResources().getString(R.string.calendar_date_format);
        SimpleDateFormat dateFormat = new SimpleDateFormat(getDateFormatBoldDayOfMonth(format), mData.getCurrentLocale());

        Date date = Calendar.getInstance().getTime();
        String dateStr = dateFormat.format(date);
        mRemoteViews.setTextViewText(R.id.panel_table_mode_calendar, Html.fromHtml(dateStr));
    }

    /**
     * Example: for "EEE, MMM d", the d at index 9 sets begin to 9; the inner loop moves i to 10
     * and, because the string ends there, sets end to 10 and steps i back to 9. The result is
     * "EEE, MMM '<b>'d'</b>'", which formats as, for example, "Mon, Jan <b>5</b>". For "dd MMM",
     * begin is 0 and end is 2.
     */
    private String getDateFormatBoldDayOfMonth(String format) {
        Elog.d(TAG, "getDateFormatBoldDayOfMonth");
        boolean inquote = false;
        int beginDayOfMonth = -1;
        int endDayOfMonth = -1;
        char[] charlist = format.toCharArray();
        for (int i = 0; i < charlist.length; i++) {
            // Each single quote toggles quoted text, as SimpleDateFormat does, so a d inside
            // quotes is literal and is skipped.
            if (charlist[i] == '\'') {
                if (!inquote)
                    inquote = true;
                else
                    inquote = false;
            } else {
                // A later unquoted run of d overwrites begin and end, so only the last run is
                // bolded.
                if (!inquote && charlist[i] == 'd') {
                    // begin day of month
                    beginDayOfMonth = i;
                    // After this loop endDayOfMonth is exclusive, pointing one past the last 'd'.
                    // i steps back to the last 'd' so the outer loop's i++ reads the next
                    // character, which may be a quote.
                    do {
                        i++;
                        endDayOfMonth = i;
                    } while (i < charlist.length && charlist[i] == 'd');
                    i--;
                }
            }
        }
        // if has day of month
        if (beginDayOfMonth > -1) {
            StringBuilder sb = new StringBuilder();
            // The tags are wrapped in quotes so SimpleDateFormat copies them as literal text
            // instead of reading their letters as pattern letters.
            sb.append(format.substring(0, beginDayOfMonth))
              .append("'<b>'").append(format.substring(beginDayOfMonth, endDayOfMonth)).append("'</b>'")
              .append(format.substring(endDayOfMonth));
            return sb.toString();
        }
        // With no unquoted d, the pattern is returned unchanged and nothing is bold.
        return format;
    }

    private void drawCocktail(boolean isOnCall) {
        Elog.d(TAG, "drawCocktail isOnCall : " + isOnCall);
        // A fresh RemoteViews each draw, so the actions pushed to the panel do not pile up.
        this.mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.emergency_gadget_clock);

        // The clock is filled and shown only when the screen is on, no call is off hook and the
        // cover is closed; every other case hides gadget_clock and sets no time or date.
        if (this.mPm.isScreenOn() && !isOnCall) {
            Elog.d(TAG, "drawCocktail : screen is ON");
            if (this.mFlipCoverClosed) {
                setClockGadgetView();
                Elog.d(TAG, "drawCocktail : VISIBLE");
                this.mRemoteViews.setViewVisibility(R.id.gadget_clock, View.VISIBLE);
            } else {
                Elog.d(TAG, "drawyCocktail : GONE");
                this.mRemoteViews.setViewVisibility(R.id.gadget_clock, View.GONE);
            }
        } else {
            Elog.d(TAG, "drawCocktail : screen is OFF, displayCocktail : GONE");
            this.mRemoteViews.setViewVisibility(R.id.gadget_clock, View.GONE);
        }

        // Only the first cocktail ID is updated
        if (mCocktailIds != null && mCocktailIds.length > 0) {
            int cocktailId = mCocktailIds[0];
            // Wraps the RemoteViews just built in a CocktailInfo and sends it for that ID.
            SlookCocktailManager.CocktailInfo cInfo = new SlookCocktailManager.CocktailInfo.Builder(this.mRemoteViews).build();
            this.mCocktailManager.updateCocktail(cocktailId, cInfo);
        } else {
            Elog.d(TAG, "Incorrect cocktail IDs returned!");
        }
    }

    private void registerCallStateListener() {
        // The TelephonyManager is fetched only once; LISTEN_CALL_STATE routes call-state changes
        // to mCallStateListener, which redraws the panel.
        if (this.mTelephonyManager == null) {
            this.mTelephonyManager = (TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (mTelephonyManager != null && mCallStateListener != null) {
            mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
