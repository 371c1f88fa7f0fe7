/*
 * Shows a fixed, non-cancelable confirmation with a title, a message, OK and Cancel, and passes
 * the user's choice to the EmergencyActionListener given at construction. OK calls onAccept with
 * the reqState and Intent captured by the constructor, and Cancel calls onCancel. create() is
 * blocked, so a caller must use show(). show() builds the AlertDialog, picks a keyguard or system
 * window type from the current lock state, and keeps the dialog so dismiss() can close it later.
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

public class BCMConfirmDialog extends AlertDialog.Builder {
    private EmergencyActionListener mActionListener;
    private AlertDialog dialog;
    private Context mContext;

    /**
     * reqState and intent are final so the OK listener can capture them; they reach onAccept
     * unchanged when OK is pressed.
     */
    public BCMConfirmDialog(Context context, int theme, final boolean reqState, EmergencyActionListener mEmergencyActionListener, final Intent intent) {    	
    	super(context,theme);
    	String msg = context.getString(R.string.enable_battery_conserving_dialog_text);
    	mContext = context;
    	mActionListener = mEmergencyActionListener;
        setCancelable(false);
        
        setTitle(context.getString(R.string.enable_battery_conserving_dialog_tilte));
        setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
					mActionListener.onAccept(reqState, intent);    
                    }
                }
            );
        setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	mActionListener.onCancel();    
                        }
                    }
                );
 	 	setMessage(msg);
    }

    @Override
    public AlertDialog create() {
        // Throwing here sends every caller through show(), which is where the window type and
        // flags are set; a dialog built any other way would lack them.
        throw new UnsupportedOperationException("EmergencyChoiceDialog.create(): use show() instead..");
    }

    @Override
    public AlertDialog show()  {   	
    	dialog = super.create();  //use super.create() instead create()
    	KeyguardManager kgm= (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
		// The window type is chosen once, when show() runs; locking or unlocking afterward does
		// not change it.
		if (kgm != null && kgm.isKeyguardLocked()) {
	    	dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
		}
		// Blur behind is added only when the boolean resource with this id is false.
		if (!mContext.getResources().getBoolean(17956884)) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		}
		dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
    
    public void dismiss(){
    	// Before show() dialog is still null, and a closed dialog is not showing, so repeated
    	// calls have no effect.
    	if(dialog != null && dialog.isShowing()){
			dialog.dismiss();    		
    	}
    }
}
