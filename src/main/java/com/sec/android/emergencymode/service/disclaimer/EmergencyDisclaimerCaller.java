/*
 * Decides whether a start request must first pass a disclaimer. If so, it shows a non-cancelable
 * dialog and reports that the request is on hold. Agreement is stored per kind (EM or UPSM) in
 * private shared preferences before the agree button resends the original three extras, so the key
 * is already set when the repeated request arrives.
 */
package com.sec.android.emergencymode.service.disclaimer;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.service.EmergencyServiceStarter;
import com.sec.android.emergencymode.service.R;

/**
 * Shows the disclaimer before a mode is entered for the first time (EM and UPSM apart). Agreeing
 * is remembered and sends the same start request again; disagreeing only closes the dialog.
 */
public class EmergencyDisclaimerCaller {

	private static final String TAG = "EmergencyDisclaimerCaller";
	private static final String DISCLAIMER_PREFERENCE = "disclaimer_preference";
	private static final String AGREED_EM = "agreed_em";
	private static final String AGREED_UPSM = "agreed_upsm";

	private Context mContext;

	public EmergencyDisclaimerCaller(Context context) {
		mContext = context;
	}

	/**
	 * Returns true when the disclaimer is shown and the request waits for the user.
	 */
	public boolean callDisclaimer(final boolean enabled, final int flag, final boolean skipdialog) {
		// Any bit of 1536 (512 or 1024) selects UPSM; flag 16 gives 16 & 1536 = 0, so the EM key
		// is used.
		final boolean isUpsm = (flag & 1536) != 0;
		final String agreedKey = isUpsm ? AGREED_UPSM : AGREED_EM;
		final SharedPreferences pref = mContext.getSharedPreferences(DISCLAIMER_PREFERENCE, Context.MODE_PRIVATE);
		// A disable request, skipdialog, or an earlier agreement for this kind returns false
		// without a dialog.
		if (!enabled || skipdialog || pref.getBoolean(agreedKey, false)) {
			return false;
		}
		Elog.d(TAG, "callDisclaimer flag : " + flag);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		// Back and outside touches cannot close it, so it ends only through a button.
		builder.setCancelable(false);
		builder.setTitle(R.string.safetycare_disclaimer_title);
		builder.setMessage(isUpsm ? R.string.safetycare_disclaimer_upsm_desc1 : R.string.safetycare_disclaimer_emergency_desc1);
		builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Elog.d(TAG, "agreed : " + agreedKey);
				// apply() writes in the background but updates the in-memory value at once, so a
				// read right after the click already sees true.
				pref.edit().putBoolean(agreedKey, true).apply();
				Intent intent = new Intent("com.samsung.intent.action.EMERGENCY_START_SERVICE_BY_ORDER");
				// The explicit class sends the repeat straight to the starter service rather than
				// as a broadcast.
				intent.setClass(mContext, EmergencyServiceStarter.class);
				intent.putExtra("enabled", enabled);
				intent.putExtra("flag", flag);
				intent.putExtra("skipdialog", skipdialog);
				mContext.startService(intent);
			}
		});
		// With a null listener, disagreeing only dismisses the dialog; nothing is stored or
		// resent.
		builder.setNegativeButton(R.string.disagree, null);

		AlertDialog dialog = builder.create();
		KeyguardManager kgm = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
		// Shown with the keyguard dialog window type while the keyguard is locked, and the system
		// dialog type otherwise.
		if (kgm != null && kgm.isKeyguardLocked()) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
		}
		dialog.show();
		return true;
	}
}
