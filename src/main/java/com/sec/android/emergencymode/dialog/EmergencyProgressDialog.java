/*
 * Shows an indeterminate spinner while the mode starts or stops, and the user cannot cancel it.
 * Back, touch outside and a set of hardware keys are all consumed. The constructor fixes the
 * window type from the lock state. onCreate picks the message from the active mode and reqState.
 */
package com.sec.android.emergencymode.dialog;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sec.android.emergencymode.service.EmergencyFactory;
import com.sec.android.emergencymode.service.R;

public class EmergencyProgressDialog extends ProgressDialog {

	
	Context mContext;
	boolean reqState;	
	
	public EmergencyProgressDialog(Context context, int theme, boolean req) {
		super(context, theme);
		mContext = context;
		reqState = req;
    	KeyguardManager kgm= (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
	    setOnKeyListener(new MyOnKeyListener());
		setIndeterminate(true);
		// The type is set at construction, so a lock change between construction and showing is
		// not reflected.
		if (kgm != null && kgm.isKeyguardLocked()) {
			getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		} else {
			getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
		}						 
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
		ProgressBar mProgress = (ProgressBar)findViewById(android.R.id.progress);		
		// The message TextView is looked up inside the custom container of the inflated layout.
		TextView view = (TextView)findViewById(android.R.id.custom).findViewById(android.R.id.message);
		
        String title;
	EmergencyFactory factory = EmergencyFactory.getInstance();

        // The checks run in order: 2048, then 1536, else the emergency strings, so if 2048 and
        // 1536 both hold, the 2048 strings are used.
        if (factory.checkModeType(2048)) {

		if (reqState)               
	            title = mContext.getResources().getString(R.string.battery_conversing_start_progressing);
        	else
	            title = mContext.getResources().getString(R.string.battery_conversing_stop_progressing);
		} else if ((factory.checkModeType(1536)) 
            ) {
		if (reqState)               
	        title = mContext.getResources().getString(R.string.upsm_start_progressing);
        	else
	        title = mContext.getResources().getString(R.string.upsm_stop_progressing);
		} else {
		if (reqState)
	        title = mContext.getResources().getString(R.string.emergency_start_progressing);
        	else
	        title = mContext.getResources().getString(R.string.emergency_stop_progressing);
		}
        view.setText(title);
        // Drop the ellipsis from what TTS reads out
        view.setContentDescription(title.replace("...",""));
        // The spinner gets a non-breaking space as its content description instead of none.
        mProgress.setContentDescription("\u00a0");	
	
	}

   private static class MyOnKeyListener
    implements OnKeyListener {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning true consumes the key so the dialog ignores it; any other key returns
            // false and gets default handling.
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_POWER:
                    return true;
            }

            return false;
        }
   }
}
