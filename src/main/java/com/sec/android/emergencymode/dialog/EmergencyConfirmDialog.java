/*
 * Shows a non-cancelable confirmation with one OK button, whose click calls the listener's
 * onAccept with the reqState and Intent passed to the constructor. The title says enable or
 * disable according to reqState, while the message is the same for both. The dialog has no cancel
 * path of its own, so it closes only through OK or dismiss(). show() is the sole way to build it
 * and chooses a keyguard or system window from the lock state.
 */
package com.sec.android.emergencymode.dialog;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.sec.android.emergencymode.service.EmergencyActionListener;
import com.sec.android.emergencymode.service.R;

public class EmergencyConfirmDialog extends AlertDialog.Builder {
	
	private static final String TAG = "EmergencyConfirmDialog";
    private EmergencyActionListener mActionListener;
    private AlertDialog dialog;
    private Context mContext;

    public EmergencyConfirmDialog(Context context, int theme, final boolean reqState, EmergencyActionListener mEmergencyActionListener, final Intent intent) {    	
    	super(context,theme);

    	String msg = context.getString(R.string.confirm_dialog_emergency_mode_info_fmm);
    	mContext = context;
    	mActionListener = mEmergencyActionListener;
        setCancelable(false);
        
        if (reqState)
	        setTitle(R.string.enable_emergency_mode);
		else
	        setTitle(R.string.disable_emergency_mode);
        // onAccept receives the captured reqState and intent unchanged.
        setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
					mActionListener.onAccept(reqState, intent);    
                    }
                }
            );
 	 setMessage(msg);
    }

    @Override
    public AlertDialog create() {
        throw new UnsupportedOperationException("EmergencyChoiceDialog.create(): use show() instead..");
    }

    @Override
    public AlertDialog show()  {   	
    	dialog = super.create();  //use super.create() instead create()
    	KeyguardManager kgm= (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
		// Only the lock state decides the type here, whereas ChoiceDialogBase also checks the
		// current mode.
		if (kgm != null && kgm.isKeyguardLocked()) {
	    	dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		} else {
	    	dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
		}
		if (!mContext.getResources().getBoolean(17956884)) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		}
		dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
    
    public void dismiss(){
    	// Before show() dialog is null, so the call does nothing; a dialog that is no longer
    	// showing is left alone too.
    	if(dialog != null && dialog.isShowing()){
    		dialog.dismiss();    		
    	}
    }
}
