/*
 * Runs the switch of the emergency mode on and off as a process-wide singleton. A request enters
 * through runEmergencyMode(enabled, flag, skipdialog, intent), which either shows a dialog through
 * EmergencyDialogHandler or goes straight to runEmergencyMode(enabled, intent); that method locks
 * the UI, applies settings through EmergencySettingManager and app rules through
 * EmergencyPackageController. The dialog handler answers through mActionListener, and the
 * state-changed broadcast also drives its onComplete, which unlocks the UI and may stop the
 * service and kill the process. When the pending-thread mode is on, requests that arrive before
 * the service is ready are kept in mSavedIntent and re-broadcast later. Boot checks recover from
 * an FC flag left set by a switch that never finished.
 */
package com.sec.android.emergencymode.service;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;

import com.samsung.android.feature.FloatingFeature;
import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.sms.EmergencySmsSender;
import com.sec.android.emergencymode.util.DumpTruck;
import com.sec.android.emergencymode.util.TalkBackUtil;
import com.sec.android.emergencymode.util.WakeLockUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends EmergencyBase, whose fields (mEMState, enterType, emergencyState, usePendingThread,
 * isForceTrigger) hold the shared mode state read and written here.
 */
public class EmergencyFactory extends EmergencyBase {
    private static final String TAG = "EmergencyFactory";
    /**
     * The same action is sent by reqKnoxSwitch and handled by EmergencyStateReceiver, which then
     * restarts the enable path with a null intent.
     */
    private static final String EMERGENCY_KNOX_FORCE_CLOSED = "android.intent.action.EMERGENCY_KNOX_FORCE_CLOSED";
    private static final String EMERGENCY_LAUNCHER = "com.sec.android.emergencylauncher";
    private static final String TOUCHWIZ_LAUNCHER = "com.sec.android.app.launcher";
    /**
     * isKnoxmode looks for this text in the class name of the first resolved home activity.
     */
    private static final String ANDROID_INTERNAL_PKGNAME = "com.android.internal.app";

    /**
     * Set by getInstance and cleared by destroyFactory, so the next getInstance after a cancel
     * builds a new factory and registers fresh receivers.
     */
    private static EmergencyFactory instance = null;
    private EmergencyStateReceiver mEmergencyStateReceiver;
    private EmergencyStateChangedReceiver mEmergencyStateChangedReceiver;
    protected EmergencyDialogHandler mDialogHandler;
    protected EmergencySettingManager mSettingMgr;
    protected EmergencyPackageController mPackageCtrl;
    /**
     * True while an enable request waits on a dialog answer; makeReadyToStart checks it first. It
     * is cleared by onCancel and at the start of runEmergencyMode(enabled, intent).
     */
    private boolean isPendingEnable = false;

    /**
     * Start is stamped only in onAccept and end in onComplete, so the logged difference runs from
     * the last dialog acceptance.
     */
    private long nStartTimeMilliseconds = 0;
    private long nEndTimeMilliseconds = 0;

    /**
     * Static; holds the level from the last ACTION_BATTERY_CHANGED seen by EmergencyStateReceiver,
     * and stays 0 until one arrives.
     */
    private static int mBatteryLevelForLogging = 0;

    /**
     * Copy of a request deferred while the service is not ready; only read and written inside the
     * synchronized save, load and empty-check methods.
     */
    private Intent mSavedIntent = null;

    /**
     * Given to EmergencyDialogHandler in initFactory; EmergencyStateChangedReceiver also calls
     * onComplete directly for reasons 3 and 5.
     */
    private final EmergencyActionListener mActionListener = new EmergencyActionListener() {
        @Override
        public void onAccept(boolean enabled, Intent intent) {
            nStartTimeMilliseconds = System.currentTimeMillis();
            Elog.v(TAG, "CHECKTHIS: " + enabled);
            // The two-argument overload skips dialog selection and applies the change at once.
            runEmergencyMode(enabled, intent);
        }

        @Override
        public void onCancel() {
            isPendingEnable = false;
            // -8 is both reported as the current state and recorded as the cancel record.
            notifyCurrentState(-8);
            EmergencyModeServiceApplication.dt.insertRecCancel(-8);

            // If the mode is not on, nothing needs to keep running: the service is stopped, its
            // importance dropped and the process killed 200 ms later. destroyFactory runs even
            // when no service instance exists.
            if (!isEmergencyMode()) {
                Elog.d(TAG, "User canceled. Service Stop");
                if (EmergencyServiceStarter.mService != null) {
                    EmergencyServiceStarter.mService.stopSelf();
                    setProcessBakground();
                    killProcessHandler.sendEmptyMessageDelayed(1, 200);
                }
                destroyFactory();
            }
        }

        @Override
        public void onComplete(boolean enabled) {
            Elog.v(TAG, "mode trigger complete req state : " + isEmergencyMode(mContext));
            if (enabled) {
                mSettingMgr.setLastDisableSetting();
            } else {
                mSettingMgr.setLastEnableSetting();
            }
            // Unlock mirrors the lock taken in runEmergencyMode: progress dialog hidden, status
            // bar restored and the wake lock released.
            requestUILock(false, enabled);
            EmergencyModeServiceApplication.dt.insertRecProgressFinished();

            // Clears the FC flag set by setEmergencyState; if the process dies before this line,
            // initFactory and checkAfterBootCompleted find the flag still set and treat the state
            // as abnormal.
            setEmergencyFCState(false);
            if (!enabled) {
                // On disable, mEMState is re-read from the stored mode and the gray screen is
                // undone.
                mEMState = isEmergencyMode(mContext);
                Elog.v(TAG, "mode trigger complete isEmergencyMode : " + isEmergencyMode() + " emergencyState = " + emergencyState + " mEMState = " + mEMState);
                mSettingMgr.mScreenCtrl.setGrayScreen(false);
            }

            // Without the pending thread a finished disable ends the process here; with it, the
            // same shutdown happens in makeReadyToStart once no request is pending.
            if (!usePendingThread) {
                if (!enabled) {
                    if (EmergencyServiceStarter.mService != null) {
                        try {
                            // Blocks whichever thread called onComplete for one second before the
                            // service is stopped; the kill then follows one more second later
                            // through the handler.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Elog.d(TAG, "Sleep Exception : " + e);
                        }
                        Elog.v(TAG, "killed by myself");
                        EmergencyServiceStarter.mService.stopSelf();
                        setProcessBakground();
                        killProcessHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
            }

            nEndTimeMilliseconds = System.currentTimeMillis();
            Elog.v(TAG, "CHECKTHIS: result " + (nEndTimeMilliseconds - nStartTimeMilliseconds));
        }
    };

    /**
     * Built without an explicit Looper, so it posts to the thread that constructed the factory.
     * Any message kills the process, whatever its what value; the delay gives stopSelf time to
     * take effect.
     */
    private Handler killProcessHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            killSelfProcess();
        }
    };

    /**
     * Only getInstance can build the factory; initFactory wires the helpers and reads the stored
     * state.
     */
    private EmergencyFactory(Context context) {
        super(context);
        initFactory();
    }

    public static EmergencyFactory getInstance() {
        // The class-level lock makes sure only one factory is ever built even when callers race.
        synchronized (EmergencyFactory.class) {
            if (instance == null) {
                Elog.d(TAG, "make instance.");
                instance = new EmergencyFactory(EmergencyModeServiceApplication.getContext());
            }
        }
        return instance;
    }

    /**
     * Forces a disable: isForceTrigger is set, a start record with type 15 is written, and the
     * null intent skips the readiness check in the two-argument overload.
     */
    protected void forceRecovery() {
        isForceTrigger = true;
        EmergencyModeServiceApplication.dt.insertRecStarting(15, false, false, DumpTruck.NONE, false, DumpTruck.NONE);
        runEmergencyMode(false, null);
    }

    /**
     * Returns -2 while a switch is already in progress and 1 otherwise, including when the type
     * matches no case and nothing happens. registerEmergencyReceiver returns early when already
     * registered, so calling it per request is cheap.
     */
    protected synchronized int runEmergencyMode(boolean enabled, int flag, boolean skipdialog, Intent intent) {
        registerEmergencyReceiver();
        int result = 1;
        if (mDialogHandler.getProgressingState() == true) {
            Elog.d(TAG, "is Progressing...");
            result = -2;
        } else {
            // Pending only for an enable that will wait on a dialog; any path that skips the
            // dialog leaves it false.
            isPendingEnable = (enabled && !skipdialog);

            setEnterType(flag);

            Elog.d(TAG, "Triggered by " + getEnterTypeString() + ", skipdialog is " + skipdialog);
            EmergencyModeServiceApplication.dt.insertRecStarting(enterType, enabled, skipdialog, 1, false, DumpTruck.NONE);

            if (mPackageCtrl != null) {
                // The mode type is refreshed before any path below runs.
                mPackageCtrl.updateModeType();
            }

            // Dialog ids shown before entering or leaving the mode depend on the trigger type
            switch (getEnterType()) {
                // For example, enabled with skipdialog false shows the choice dialog, and
                // accepting it reaches onAccept, which calls runEmergencyMode(true, intent); a
                // disable of this type never asks.
                case 16:
                case 256:
                    if (enabled) {
                        if (skipdialog == true) {
                            runEmergencyMode(enabled, intent);
                        } else {
                            mDialogHandler.showDialog(EmergencyDialogHandler.DIALOG_CHOICE_EMERGENCY, enabled, true, intent);
                        }
                    } else {
                        runEmergencyMode(enabled, intent);
                    }
                    break;

                case 32:
                    runEmergencyMode(enabled, intent);
                    break;

                // This type asks in both directions, a timer dialog to enable and a confirm dialog
                // to disable; skipdialog bypasses either.
                case 64:
                    if (enabled) {
                        if (skipdialog) {
                            runEmergencyMode(enabled, intent);
                        } else {
                            mDialogHandler.showDialog(EmergencyDialogHandler.DIALOG_TIMER, enabled, true, intent);
                        }
                    } else {
                        if (skipdialog) {
                            runEmergencyMode(enabled, intent);
                        } else {
                            mDialogHandler.showDialog(EmergencyDialogHandler.DIALOG_CONFIRM, enabled, true, intent);
                        }
                    }
                    break;

                case 512:
                    if (enabled) {
                        if (skipdialog) {
                            runEmergencyMode(enabled, intent);
                        } else {
                            mDialogHandler.showDialog(EmergencyDialogHandler.DIALOG_CHOICE_UPSM, enabled, true, intent);
                        }
                    } else {
                        runEmergencyMode(enabled, intent);
                    }
                    break;

                // The reverse of the first case: enabling goes straight through and only disabling
                // asks for confirmation.
                case 1024:
                    if (enabled) {
                        runEmergencyMode(enabled, intent);
                    } else {
                        if (skipdialog) {
                            runEmergencyMode(enabled, intent);
                        } else {
                            mDialogHandler.showDialog(EmergencyDialogHandler.DIALOG_CONFIRM, enabled, true, intent);
                        }
                    }
                    break;

                case 2048:
                    Elog.v(TAG, "EmergencyServiceStarter.BCM : enabled = " + enabled + " skipdialog = " + skipdialog);
                    // skipdialog is ignored for this type: an enable always shows the BCM dialog
                    // and a disable never does.
                    if (!enabled) {
                        runEmergencyMode(enabled, intent);
                    } else {
                        mDialogHandler.showDialog(EmergencyDialogHandler.DIALOG_BCM, enabled, true, intent);
                    }
                    break;

                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Applies the change. With a non-null intent while not ready, the intent is saved with
     * skipdialog forced to true and nothing else happens, so the later re-broadcast does not ask
     * the user again; null-intent callers (recovery, Knox close) skip this check.
     */
    protected void runEmergencyMode(boolean enabled, Intent intent) {
        isPendingEnable = false;
        if (intent != null) {
            boolean isReadyToStart = getReadyToStart();
            Elog.v(TAG, "isReadyToStart[" + isReadyToStart + "]");
            if(isReadyToStart == false){
                EmergencyModeServiceApplication.dt.insertCancelBGWork();

                saveRequestingIntent(intent, true);

                Elog.v(TAG, "Save intent and wait!");
                return ;
            }
        }

        if (enabled) {
            // On enable, the process limit option is reset to -1 when it holds any other value.
            if (mSettingMgr.mProcessUtility.getProcessLimitOption() != -1) {
                mSettingMgr.mProcessUtility.setProcessLimitOption(-1);
            }
        }

        // The UI lock taken here is released only by onComplete.
        requestUILock(true, enabled);

        // The Knox check runs only on enable. When it switches to the owner home, nothing else is
        // applied now and the UI stays locked; the EMERGENCY_KNOX_FORCE_CLOSED broadcast later
        // re-enters this method with a null intent.
        if (enabled && reqKnoxSwitch()) {
            // do nothing
        } else {
            mSettingMgr.setEmergencySettings(enabled);

            if (enabled) {
                // Package state checks are skipped while the mode is being turned on.
                mPackageCtrl.setSkipChekingPackageState(true);
            }

            // Sets the FC flag before settings, screen and apps change, so an interruption
            // anywhere after this point leaves a flag that the boot check recovers from.
            setEmergencyState(enabled);
            if (enabled) {
                // The screen change is skipped for mode type 2048, which also skips gray screen at
                // boot and the mobile data block.
                if (checkModeType(2048) == false) {
                    mSettingMgr.mScreenCtrl.setEmergencyScreen(enabled);
                }
            }

            // The broadcast receives the inverse of enabled.
            mSettingMgr.sendSettingBroadcast(enabled ? false : true);

            // The battery survey log is sent only on enable and only when checkModeType(1536)
            // holds.
            if (enabled && checkModeType(1536)) {
                sendLoggingBatteryLevel();
            }

            mPackageCtrl.runApplicationOperation(enabled);
            if (enabled) {
                // System dialogs are closed only after an enable.
                mContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        }
    }

    /**
     * This and the next three checks pass straight through to EmergencyPackageController.
     */
    public boolean checkValidPackage(String pkgName, String actName, int allowFlag) {
        return mPackageCtrl.checkValidPackage(pkgName, actName, allowFlag);
    }

    public boolean checkValidIntentAction(String pkgName, String actName) {
        return mPackageCtrl.checkValidIntentAction(pkgName, actName);
    }

    public boolean checkInvalidProcess(String pkgName, boolean callFromManager) {
        return mPackageCtrl.checkInvalidProcess(pkgName, callFromManager);
    }

    public boolean checkInvalidBroadcast(String pkgName, String action, boolean callFromManager) {
        return mPackageCtrl.checkInvalidBroadcast(pkgName, action, callFromManager);
    }

    /**
     * Both the FC and external flags are set true in either direction; only mEMState carries the
     * new direction.
     */
    private void setEmergencyState(boolean enabled) {
        setEmergencyFCState(true);
        setEmergencyExternalState(true);

        mEMState = enabled;
    }

    /**
     * Syncs mEMState with the stored mode before a new trigger is processed.
     */
    public void initEMStateBeforeTrigger() {
        mEMState = isEmergencyMode(mContext);
    }

    /**
     * Returns true only when the type is not 2048, the mode is on, the screen is off,
     * checkModeType(1088) is false, the ChatOn group package is not valid, and no allowed user
     * package holds PERMISSION_USE_MOBILE_DATA. For example, one allowed package with that
     * permission among ten keeps data unblocked.
     */
    public boolean needMobileDataBlock() {

        boolean retVal = false;
        boolean isFlightEnabled = false;

        if (checkModeType(2048) == false) {
            isFlightEnabled = checkModeType(1088);

            boolean hasChatOn = mPackageCtrl.checkValidPackage(
                    mPackageCtrl.getPackageGroupAsIndex(EmergencyWhiteListManager.CHATON, 2), null,
                    1);

            boolean hasUseMobileData = false;

            List<String> allow_userlist = mPackageCtrl.getPackageList(2);
            // No early exit: every allowed package is checked, and any single match sets the flag.
            for (String pkgName : allow_userlist) {
                if (mPackageCtrl.checkWhiteListPermission(pkgName, PERMISSION_USE_MOBILE_DATA)) {
                    hasUseMobileData = true;
                }
            }

            if (isEmergencyMode() && isScreenOn() == false
                    && isFlightEnabled == false
                    && hasChatOn == false && hasUseMobileData == false) {
                retVal = true;
            } else {
                retVal = false;
            }

            Elog.v(TAG, "needMobileDataBlock [" + retVal + "]");
        }

        return retVal;
    }

    /**
     * Set true when an ETWS message arrives; EmergencyStateReceiver resets it to false after
     * killing user background processes on screen off.
     */
    public void setforceBlockUserPkg(boolean isReceived) {
        if (isReceived) {
            Elog.v(TAG, "ETWS msg received.");
        }
        isforceBlockUserPkg = isReceived;
    }

    public boolean getforceBlockUserPkg() {
        return isforceBlockUserPkg;
    }

    /**
     * True while the dialog handler reports a switch in progress, which is also what makes the
     * four-argument runEmergencyMode return -2.
     */
    public boolean isModifying() {
        return mDialogHandler.getProgressingState();
    }

    /**
     * Locking shows the progress dialog, disables the status bar and acquires the wake lock; in
     * pending mode it also marks the service not ready, so intents arriving meanwhile are saved.
     * Unlocking in pending mode releases only the screen part, leaving the full release to
     * makeReadyToStart.
     */
    private void requestUILock(boolean lock, boolean enabled) {
        mDialogHandler.showDialog(EmergencyDialogHandler.DIALOG_PROGRESS, enabled, lock, null);
        lockNotifications(lock);

        WakeLockUtil mWakelockUtil = WakeLockUtil.getInstance(mContext);

        if (lock) {
            mWakelockUtil.acquireWakeLock();
            if (usePendingThread) {
                setReadyToStart(false);
            }
        } else {
            if (!usePendingThread) {
                mWakelockUtil.releaseWakeLock();
            } else {
                mWakelockUtil.releaseWakeLockScreen();
            }
        }
    }

    /**
     * Acts only in pending mode and always ends ready. An enable waiting on a dialog just becomes
     * ready; with no saved request the wake lock is released and, if the mode is off, the process
     * is shut down; otherwise the saved request is re-broadcast.
     */
    public void makeReadyToStart() {
        if (usePendingThread) {
            Intent savedIntent;
            boolean emergenceState = isEmergencyMode();

            Elog.v(TAG, "makeReadyToStart EmergencyState[" + emergenceState + "]");

            savedIntent = loadRequestingIntent();
            if (true == isPendingEnable){
                setReadyToStart(true);
            } else if (savedIntent == null) {
                WakeLockUtil mWakelockUtil = WakeLockUtil.getInstance(mContext);
                mWakelockUtil.releaseWakeLock();
                if (emergenceState == false) {
                    if (EmergencyServiceStarter.mService != null) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Elog.d(TAG, "Sleep Exception : " + e);
                        }
                        Elog.v(TAG, "killed by myself");
                        EmergencyServiceStarter.mService.stopSelf();
                        setProcessBakground();
                        killProcessHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
                setReadyToStart(true);
            } else {
                Elog.v(TAG, "Start savedIntent!");
                // Marked ready before the broadcast so the request, when it comes back in, runs
                // instead of being saved again.
                setReadyToStart(true);
                mContext.sendBroadcast(savedIntent);
            }
        }
    }

    /**
     * Clears the important flag for this process using the binder registered as
     * "emergency_service"; it does nothing when either the binder or the activity manager is
     * missing.
     */
    private void setProcessBakground() {
        IBinder binder = ServiceManager.getService("emergency_service");
        IActivityManager mAm = ActivityManagerNative.getDefault();
        if (mAm != null && binder != null) {
            try {
                mAm.setProcessImportant(binder, android.os.Process.myPid(), false, TAG);
                Elog.d(TAG, "setProcessBakground");
            } catch (RemoteException e) {
                e.printStackTrace();
                Elog.d(TAG, "setProcessBakground fail e : " + e);
            }
        }
    }

    private void lockNotifications(boolean enabled) {
        StatusBarManager mStatusBarManager = (StatusBarManager)mContext.getSystemService(Context.STATUS_BAR_SERVICE);
        if (mStatusBarManager != null) {
            if (enabled) {
                Elog.d(TAG, "disableNotifications");
                // The lock hides expansion, notification icons and alerts, and the home, clock and
                // recent keys; DISABLE_NONE restores all of them.
                int flags = StatusBarManager.DISABLE_EXPAND | StatusBarManager.DISABLE_NOTIFICATION_ICONS
                        | StatusBarManager.DISABLE_NOTIFICATION_ALERTS | StatusBarManager.DISABLE_HOME
                        | StatusBarManager.DISABLE_CLOCK | StatusBarManager.DISABLE_RECENT;
                mStatusBarManager.disable(flags);
            } else {
                Elog.d(TAG, "enableNotifications");
                mStatusBarManager.disable(StatusBarManager.DISABLE_NONE);
            }
        }
    }

    private void sendEmergencyMessage() {
        EmergencySmsSender smsSender = new EmergencySmsSender(mContext);
        smsSender.startMessageBindService();
    }

    private void guidanceTTSMessage() {
        TalkBackUtil mTalkbackUtil = TalkBackUtil.getInstance(mContext);
        String ttsMessage = mContext.getString(R.string.emergency_tts_guidance_msg);
        mTalkbackUtil.requestSpeak(ttsMessage);
    }

    /**
     * True only when the persona service exists and isKnoxmode reports true; then the owner home
     * is launched and the close broadcast is sent to user 0.
     */
    private boolean reqKnoxSwitch() {
        boolean ret = false;
        Intent intent = new Intent(EMERGENCY_KNOX_FORCE_CLOSED);
        PersonaManager mPersona = (PersonaManager) mContext.getSystemService("persona");
        if (mPersona != null) {
            if (isKnoxmode()) {
                mPersona.launchPersonaHome(0);
                mContext.sendBroadcastAsUser(intent, new UserHandle(0));
                Elog.v(TAG, "knox is enabled. request change owner.");
                ret = true;
            } else {
                Elog.v(TAG, "Not knox user.");
            }
        } else {
            Elog.v(TAG, "Cannot get the PersonaManager");
        }
        return ret;
    }

    /**
     * Resolves every HOME activity and tests only the first result's class name for the internal
     * app package text.
     */
    private boolean isKnoxmode() {
        boolean isKnox = false;
        final Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
        intentToResolve.addCategory(Intent.CATEGORY_HOME);

        final List<ResolveInfo> ris = mContext.getPackageManager().queryIntentActivities(
                intentToResolve, 0);
        ResolveInfo homeReceiver = ris.get(0);

        if (homeReceiver != null && homeReceiver.activityInfo.name.contains(ANDROID_INTERNAL_PKGNAME)) {
            Elog.v(TAG, "isKnoxmode(), Knox mode. Return true");
            isKnox = true;
        }
        return isKnox;
    }

    /**
     * mEMState is read first so the FC flag check below can override it; the allowed application
     * list is reset on every new factory.
     */
    private void initFactory() {
        mEMState = isEmergencyMode(mContext);
        mDialogHandler = new EmergencyDialogHandler(mContext, mActionListener);
        mSettingMgr = EmergencySettingManager.getInstance(mContext);
        mPackageCtrl = EmergencyPackageController.getInstance(mContext);
        registerEmergencyReceiver();

        mPackageCtrl.resetAllowedApplicationList();
        Elog.d(TAG, "init Factory : emState=" + mEMState + ", fcState=" + getEmergencyFCState());
        // A set FC flag means an earlier switch never reached onComplete, so the mode is treated
        // as off here.
        if (getEmergencyFCState() == true) {
            Elog.d(TAG, "This is abnormal state. turn off state.");
            mEMState = false;
        }
    }

    private void destroyFactory() {
        unregisterEmergencyReceiver();
        instance = null;
    }

    private void registerEmergencyReceiver() {
        // Both receivers are created and registered together, and again only after
        // unregisterEmergencyReceiver has dropped them.
        if (mEmergencyStateReceiver != null) {
            return;
        }
        // Each registration has its own try, so one failing does not stop the other from being
        // registered.
        try {
            Elog.d(TAG, "registerEmergencyReceiver");
            mEmergencyStateReceiver = new EmergencyStateReceiver();
            IntentFilter emFilter = new IntentFilter();
            emFilter.addAction(Intent.ACTION_SCREEN_OFF);
            emFilter.addAction(EMERGENCY_KNOX_FORCE_CLOSED);
            emFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            mContext.registerReceiver(mEmergencyStateReceiver, emFilter);
        } catch (Exception e) {
            Elog.d(TAG, "registerEmergencyReceiver e : " + e);
        }

        try {
            Elog.d(TAG, "mEmergencyStateChangedReceiver");
            mEmergencyStateChangedReceiver = new EmergencyStateChangedReceiver();
            IntentFilter emStateFilter = new IntentFilter();
            emStateFilter.addAction("com.samsung.intent.action.EMERGENCY_STATE_CHANGED");
            // Low priority makes this receiver run after higher-priority receivers of the same
            // ordered broadcast.
            emStateFilter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
            mContext.registerReceiver(mEmergencyStateChangedReceiver, emStateFilter);
        } catch (Exception e) {
            Elog.d(TAG, "registerEmergencyStateChangedReceiver e : " + e);
        }
    }

    private void unregisterEmergencyReceiver() {
        // If the first unregister throws, the second is skipped, yet both fields are still nulled
        // below so registration can run again.
        try {
            Elog.d(TAG, "unregisterEmergencyReceiver");
            mContext.unregisterReceiver(mEmergencyStateReceiver);
            mContext.unregisterReceiver(mEmergencyStateChangedReceiver);
        } catch (Exception e) {
            Elog.d(TAG, "unregisterEmergencyReceiver e : " + e);
        }
        mEmergencyStateReceiver = null;
        mEmergencyStateChangedReceiver = null;
    }

    private class EmergencyStateReceiver extends BroadcastReceiver {
        private static final String BR_TAG = "EmergencyStateReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;
            Elog.v(BR_TAG, "onReceive : " + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                boolean bInteractive = isScreenOn();
                // why defaults to 3 when the extra is missing; cleanup runs for any value except
                // 4.
                int why = intent.getIntExtra("why", 3);
                Elog.v(BR_TAG, "binteractive ["+bInteractive+"] why["+why+"]");
                // Background user processes are killed only when the mode is on and the screen
                // really is off, and the forced block is then lifted.
                if (isEmergencyMode() && bInteractive == false && (why != 4)) {
                    mPackageCtrl.killUserBackgroundProcesses("SCREEN_OFF");
                    setforceBlockUserPkg(false);
                }
            } else if (intent.getAction().equals(EMERGENCY_KNOX_FORCE_CLOSED)) {
                Elog.v(BR_TAG, "KNOX Close complete. start emergency mode.");
                runEmergencyMode(true, null);
            } else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Defaults to 0 when the level extra is missing; sendLoggingBatteryLevel reads
                // this value.
                mBatteryLevelForLogging = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                Elog.v(BR_TAG, "ACTION_BATTERY_CHANGED mBatteryLevelForLogging = " + mBatteryLevelForLogging);
            }

        }
    }

    private class EmergencyStateChangedReceiver extends BroadcastReceiver {
        private static final String BR_TAG = "EmergencyStateChangedReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;
            Elog.v(BR_TAG, "onReceive : " + intent.getAction());
            if (intent.getAction().equals("com.samsung.intent.action.EMERGENCY_STATE_CHANGED")) {
                // Reasons 3 and 5 finish an enable and a disable through onComplete; 2 and 4 only
                // record a transition and stop the package controller's service wait; other values
                // are ignored.
                int reason = intent.getIntExtra("reason", 0);
                if (reason == 3) {
                    mActionListener.onComplete(true);
                    setProperties("on");
                } else if (reason == 5) {
                    mActionListener.onComplete(false);
                    setProperties("off");
                } else if (reason == 2) {
                    setProperties("off2on");
                    mPackageCtrl.setServiceWait(false);
                } else if (reason == 4) {
                    setProperties("on2off");
                    mPackageCtrl.setServiceWait(false);
                }
            }
        }
    }

    /**
     * With the FC flag set, a forced disable runs. Otherwise the stored states are reconciled, the
     * screen or launcher repaired, and either a saved request is replayed or the idle process
     * shuts down.
     */
    public void checkAfterBootCompleted() {
        if (getEmergencyFCState()) {
            Elog.v(TAG, "Emergency Mode force stop abnormally. doRecovery Mode!("
                + isEmergencyMode() + "/" + isEmergencyMode(mContext) + ")");
            forceRecovery();
            setBootTime();
        } else {
            boolean emState = isEmergencyMode();
            boolean preEmState = getEmergencyModeBySharedPref();

            EmergencyModeServiceApplication.dt.insertStateAtBoot(emState, preEmState);

            // When the setting and the SharedPreferences copy disagree, the SharedPreferences
            // value wins and is written back as the external state.
            if (emState != preEmState) {
                Elog.v(TAG, "Warning! Setting EM [" + emState + "] SharedPref EM[" + preEmState + "]");
                setEmergencyExternalState(preEmState);
                emState = preEmState;
            }

            if(emState) {
                if(checkModeType(2048) == false) {
                    // emergencyState -1 is replaced with 2 before the gray screen is restored.
                    if (emergencyState == -1) {
                        emergencyState = 2;
                    }
                    mSettingMgr.mScreenCtrl.setGrayScreen(true);
                }
            }else {
                // With the mode off, a launcher left enabled by the mode is reset.
                checkEmergenyLauncerState();
            }

            setBootTime();

            Intent savedIntent = loadRequestingIntent();
            if (savedIntent != null) {
                Elog.v(TAG, "Start savedIntent! (After booting)");
                mContext.sendBroadcast(savedIntent);
            } else {
                if (!emState) {
                    if (EmergencyServiceStarter.mService != null) {
                        // A service started by the ordered action is still handling a replayed
                        // request, so it is not stopped here; otherwise it is stopped and killed
                        // 2.5 s later.
                        if (EmergencyServiceStarter.lastAction == null ||
                            !EmergencyServiceStarter.lastAction.equals("com.samsung.intent.action.EMERGENCY_START_SERVICE_BY_ORDER")) {
                            setProperties("off");
                            Elog.v(TAG, "No Recovery State, kill my self.");
                            EmergencyServiceStarter.mService.stopSelf();
                            killProcessHandler.sendEmptyMessageDelayed(1, 2500);
                        }
                    }
                }
            }
        }
    }

    /**
     * Kills this process by its own pid; called only through killProcessHandler.
     */
    private void killSelfProcess() {
        Elog.v(TAG, "killSelfProcess requested. for EmergencyServiceStarter.mService");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Acts only when the emergency launcher is enabled: it clears its preferred activities,
     * returns it to the default state, and if no home activity is left, enables the TouchWiz
     * launcher so the device still has a home.
     */
    protected void checkEmergenyLauncerState() {
        PackageManager packageManager = mContext.getPackageManager();
        int emEnabledState = packageManager.getApplicationEnabledSetting(EMERGENCY_LAUNCHER);
        if (emEnabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            try {
                Elog.v(TAG, "Abnormal state. Change EL to default (disable) state!");
                packageManager.clearPackagePreferredActivities(EMERGENCY_LAUNCHER);
                packageManager.setApplicationEnabledSetting(EMERGENCY_LAUNCHER, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
                List<ResolveInfo> homeList = new ArrayList<ResolveInfo>();
                packageManager.getHomeActivities(homeList);

                if (homeList.size() <= 0) {
                    Elog.v(TAG, "There is no home Launcher which is enabled. Abnormal state. Enable touchwiz home launcher!");
                    packageManager.setApplicationEnabledSetting(TOUCHWIZ_LAUNCHER, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                }

            } catch (IllegalArgumentException ex) {
                Elog.v(TAG, "IllegalArgumentException!");
                ex.printStackTrace();
            }
        }
    }

    public void initForEMState() {
    }

    /**
     * Stores a copy of the intent, adding skipdialog true when forced; a null intent clears any
     * stored request.
     */
    synchronized public void saveRequestingIntent(Intent it, boolean forceSkipDialog) {
        if (it != null) {
            Elog.v(TAG, "saveRequstingIntent : try intent is exist.");

            mSavedIntent = new Intent(it);
            if (forceSkipDialog) {
                mSavedIntent.putExtra("skipdialog", forceSkipDialog);
            }
        } else {
            Elog.v(TAG, "saveRequstingIntent : try intent is cleared");
            mSavedIntent = null;
        }
        return ;
    }

    /**
     * Builds a new intent with the ordered action carrying only enabled (default false), flag
     * (default -1) and skipdialog (default false); other extras are dropped and the stored request
     * is not cleared by loading it.
     */
    synchronized public Intent loadRequestingIntent() {
        Intent retIntent = null;
        if (mSavedIntent == null) {
            retIntent = null;
        }else {
            retIntent = new Intent("com.samsung.intent.action.EMERGENCY_START_SERVICE_BY_ORDER");
            retIntent.putExtra("enabled", mSavedIntent.getBooleanExtra("enabled", false));
            retIntent.putExtra("flag", mSavedIntent.getIntExtra("flag", -1));
            retIntent.putExtra("skipdialog", mSavedIntent.getBooleanExtra("skipdialog", false));
        }
        return retIntent;
    }

    synchronized public boolean isReuestingIntentEmpty() {
        return (mSavedIntent == null);
    }

    /**
     * Sent only when the survey mode feature is on; the level is scaled by 1000, so a level of 42
     * is logged as 42000.
     */
    public void sendLoggingBatteryLevel() {
        boolean isSurveyMode = FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE");
        if (isSurveyMode) {
            Elog.d(TAG, "sendLoggingBatteryLevel = " + mBatteryLevelForLogging);
            ContentValues cv = new ContentValues();
            cv.put("app_id", "com.sec.android.emergencymode.service");
            cv.put("feature", "UPSM");
            cv.put("value", mBatteryLevelForLogging * 1000);

            Intent res = new Intent();
            res.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
            res.putExtra("data", cv);
            res.setPackage("com.samsung.android.providers.context");
            mContext.sendBroadcast(res);
        }
    }

    /**
     * Prints the factory state on one line, then the DumpTruck records.
     */
    void dump(PrintWriter pw) {
        pw.println("isModifying[" + isModifying
            + "] mEMState[" + mEMState
            + "] isFCState[" + isFCState
            + "] enterType[0x" + Integer.toHexString(enterType)
            + "] isForceTrigger[" + isForceTrigger
            + "]\n");

        EmergencyModeServiceApplication.dt.doDump(pw);
    }
}
