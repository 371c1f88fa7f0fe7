/*
 * Serves as a shared base for choice dialogs. The constructor records whether the sales code
 * property is DCM and whether usage time rather than standby time should be shown. Subclasses read
 * isDocomoFeature and isShowUsageTime when they build their views. show() is the only way to build
 * the dialog: it picks the window type from the lock state and the current mode, releases the wake
 * lock and displays the dialog.
 */
package com.sec.android.emergencymode.dialog;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.SystemProperties;
import android.view.WindowManager;

import com.samsung.android.feature.FloatingFeature;
import com.sec.android.emergencymode.service.EmergencyFactory;
import com.sec.android.emergencymode.util.WakeLockUtil;

public class ChoiceDialogBase extends AlertDialog.Builder {
	private static final String TAG = "ChoiceDialogBase";
    private Context mContext;
    final protected boolean isDocomoFeature;
    protected boolean isShowUsageTime;


    public ChoiceDialogBase(Context context, int theme) {    	
    	super(context,theme);
    	mContext = context;
    	// "unknown" is the fallback when the property is unset, so such devices get
    	// isDocomoFeature false.
    	String csc = SystemProperties.get("ro.csc.sales_code", "unknown");
        if ("DCM".equalsIgnoreCase(csc)) {
    		isDocomoFeature = true;
    	} else {
            isDocomoFeature = false;
        }

        // This runs from the constructor, so an override in a subclass executes before that
        // subclass's own constructor body has set its fields.
        initShowUsageTime();
    }

    @Override
    public AlertDialog create() {
        throw new UnsupportedOperationException("EmergencyChoiceDialog.create(): use show() instead..");
    }
    @Override
    public AlertDialog show()  {
    	AlertDialog dialog;
    	dialog = super.create();  //use super.create() instead create()
    	KeyguardManager kgm= (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
    	EmergencyFactory mEMFactory = EmergencyFactory.getInstance();
    	boolean bIsEM = false;
    	boolean bIsUPSM = false;

        bIsEM = mEMFactory.checkModeType(16);
    	bIsUPSM = mEMFactory.checkModeType(1536);
		// The keyguard type is used only while locked, and only when mode check 16 holds or when
		// mode check 1536 holds on a non-secure keyguard. A locked secure keyguard with only 1536
		// set falls to the system type.
		if (kgm != null && kgm.isKeyguardLocked() && (bIsEM || (bIsUPSM && !kgm.isKeyguardSecure()))) {
    		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
		}
		if (!mContext.getResources().getBoolean(17956884)) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		}
		WakeLockUtil mWakelockUtil = WakeLockUtil.getInstance(mContext);
		// The wake lock held through the shared WakeLockUtil is released just before the dialog
		// appears, not when it closes.
		mWakelockUtil.releaseWakeLock();
		dialog.show();
		return dialog;
    }

    /**
	 * UPSM Highlight usagetime and standbytime option check
	 */
    protected void initShowUsageTime() {
    	isShowUsageTime = true;
		String mdlUsageTimeKey = FloatingFeature.getInstance().getString("SEC_FLOATING_FEATURE_UPSM_CONFIG_REMAINED_TIME");
		// A null value keeps the default true; only the value standby_time, in any case, turns it
		// off.
		if (mdlUsageTimeKey != null && mdlUsageTimeKey.equalsIgnoreCase("standby_time")) {
			isShowUsageTime = false;
		}
    }

}
