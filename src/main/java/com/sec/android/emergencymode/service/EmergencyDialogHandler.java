/*
 * A Handler that shows and dismisses the emergency-mode dialogs, one message per request. Callers
 * go through showDialog, which packs the request flags and intent into a MetaData message.
 * handleMessage first dismisses the other tracked dialogs, picks a light or dark theme, then
 * builds the dialog named by msg.what unless one is already open. Both choice dialogs share one
 * receiver, registered while either is open, that cancels every dialog when system dialogs close,
 * the status bar expands while unlocked, or a call rings or goes offhook. Dismiss listeners map
 * ACCEPT to onAccept and every other cause but FORCE_CLOSE to onCancel.
 */
package com.sec.android.emergencymode.service;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.UserHandle;
import android.telephony.TelephonyManager;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.dialog.BCMConfirmDialog;
import com.sec.android.emergencymode.dialog.EmergencyAutoTimerDialog;
import com.sec.android.emergencymode.dialog.EmergencyChoiceDialog;
import com.sec.android.emergencymode.dialog.EmergencyConfirmDialog;
import com.sec.android.emergencymode.dialog.EmergencyProgressDialog;
import com.sec.android.emergencymode.dialog.UpsmChoiceDialog;
import com.sec.android.emergencymode.service.settingutils.WindowUtility;
import com.sec.android.emergencymode.util.WakeLockUtil;

public class EmergencyDialogHandler extends Handler{

	private static final String TAG = "EmergencyDialogHandler";
	
	/**
	 * Passed as the msg of dismissAllDialog it matches no dialog type, so all three tracked
	 * dialogs are dismissed; as a reason it has the same value as FORCE_CLOSE.
	 */
	public static final int DIALOG_ALL_OF_DIALOGS = -1;
	public static final int DIALOG_CHOICE_EMERGENCY = 0;
	public static final int DIALOG_CHOICE_UPSM = 1;
	public static final int DIALOG_TIMER = 2;
	public static final int DIALOG_PROGRESS = 3;
	public static final int DIALOG_CONFIRM = 4;
	public static final int DIALOG_BCM = 5;
	private static final String ACTION_STATUSBAR_EXPAND = "com.samsung.systemui.statusbar.EXPANDED"; 

	/**
	 * Dismiss causes read back from each dialog class's DISMISS_CAUSE by the dismiss listeners
	 * below.
	 */
	public static final int FORCE_CLOSE = -1;
	public static final int CANCEL = 2;
	public static final int ACCEPT = 3;

	/**
	 * Each tracked dialog field is non-null only while that dialog is open; listeners reset it to
	 * null so the next request builds a new one.
	 */
	private EmergencyChoiceDialog mEMChoiceDialog;
	private EmergencyAutoTimerDialog mEMTimerDialog;
	private EmergencyProgressDialog mEMProgressDialog;
	private UpsmChoiceDialog mUpsmChoiceDialog;
	private Context mContext;
	private EmergencyActionListener mActionListener;
	private BroadcastReceiver mBroadcastReceiver;
	private IntentFilter mIntentFilter;
	/**
	 * Set on the caller's thread in showDialog, before the message is handled, so it tells the
	 * latest progress request rather than what is on screen.
	 */
	private boolean progressing = false;

	public class MetaData{
		public Bundle bundle = null;
		public Intent intent = null;
	}
	
	public EmergencyDialogHandler(Context c, EmergencyActionListener listener){
		mContext = c;
		mActionListener = listener;

		mBroadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent receivedIntent) {
				KeyguardManager mKeyguardManager = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
				boolean isKeyguardLocked = mKeyguardManager.isKeyguardLocked();
				String action = receivedIntent.getAction();
				Elog.d(TAG, "onReceive action ["+action+"] isKeyguardLocked ["+isKeyguardLocked+"]");
				// Status bar expansion cancels only while unlocked; closing system dialogs always
				// cancels.
				if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) ||
					(ACTION_STATUSBAR_EXPAND.equals(action) && !isKeyguardLocked)){
					dismissAllDialog(DIALOG_ALL_OF_DIALOGS, CANCEL);
				}
				else if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)){
					String extraStateName = receivedIntent.getStringExtra(TelephonyManager.EXTRA_STATE);
					if(TelephonyManager.EXTRA_STATE_RINGING.equals(extraStateName) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extraStateName)){
						dismissAllDialog(DIALOG_ALL_OF_DIALOGS, CANCEL);
					}
				}
			}
		};

		mIntentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mIntentFilter.addAction(ACTION_STATUSBAR_EXPAND);
		mIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
	}
	
	@Override 
	public void handleMessage(Message msg){
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
		Process.setCanSelfBackground(false);
		
		// Keeps the requested type open and dismisses the rest with reason -1, the FORCE_CLOSE
		// value; e.g. a DIALOG_TIMER request while the emergency choice dialog is open dismisses
		// that choice dialog and spares the timer.
		dismissAllDialog(msg.what, DIALOG_ALL_OF_DIALOGS);
		MetaData mData = (MetaData)msg.obj;
		Bundle bundle = mData.bundle;
		Intent i = mData.intent;
		// Both keys are always written by showDialog; Bundle.getBoolean would give false if one
		// were absent.
		boolean reqState = bundle.getBoolean("reqType");
		boolean show = bundle.getBoolean("show");

		int deviceTheme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
		WindowUtility winUtil = WindowUtility.getInstance(mContext);
		if(winUtil.getDeviceTheme() == WindowUtility.THEME_LIGHT){
			deviceTheme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
		}
		boolean mIsTablet = (winUtil.getDeviceType() == WindowUtility.DEVICE_TABLET);
		
		// Broadcast to all users on every message, whatever its type, including a request to hide
		// the progress dialog.
		Intent intent = new Intent("com.samsung.intent.action.EMERGENCY_START_CHOICE_POPUP");
		mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
		switch(msg.what){
		case EmergencyDialogHandler.DIALOG_CHOICE_EMERGENCY:
			if(mEMChoiceDialog == null){
				// Registered before show so the receiver is active for the whole time the dialog
				// is up.
				mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
				mEMChoiceDialog = new EmergencyChoiceDialog(mContext, reqState, deviceTheme, mIsTablet);
				final Intent intent2 = i;
				mEMChoiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					public void onDismiss(DialogInterface mDialog){
						// ACCEPT passes the reqState captured from this request; FORCE_CLOSE ends
						// with no listener callback at all.
						if(EmergencyChoiceDialog.DISMISS_CAUSE == ACCEPT){
							mActionListener.onAccept(reqState, intent2);
						}
						else if(EmergencyChoiceDialog.DISMISS_CAUSE != FORCE_CLOSE){
							mActionListener.onCancel();
							Elog.d(TAG, "Choice Dialog is canceled by user.");
						}
						mEMChoiceDialog = null;
						try{
							// The other choice dialog, opened meanwhile, still needs the receiver.
							if(mUpsmChoiceDialog == null){
								mContext.unregisterReceiver(mBroadcastReceiver);
							}
						}catch(IllegalArgumentException e){
							Elog.d(TAG, "EMChoiceDialog - IllegalArgumentException during unregisterReceiver.");
						}
						Elog.d(TAG, "onDismiss called.");
					}
				});
				mEMChoiceDialog.show();							
			}
			break;
		case EmergencyDialogHandler.DIALOG_CHOICE_UPSM:
			if(mUpsmChoiceDialog == null){
				mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
				mUpsmChoiceDialog = new UpsmChoiceDialog(mContext, reqState, deviceTheme, mIsTablet);
				final Intent intent2 = i;
				mUpsmChoiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					public void onDismiss(DialogInterface mDialog){
						if(UpsmChoiceDialog.DISMISS_CAUSE == ACCEPT){
							mActionListener.onAccept(reqState, intent2);
						}
						else if(UpsmChoiceDialog.DISMISS_CAUSE != FORCE_CLOSE){
							mActionListener.onCancel();
							Elog.d(TAG, "Choice Dialog is canceled by user.");
						}
						mUpsmChoiceDialog = null;
						try{
							// The other choice dialog, opened meanwhile, still needs the receiver.
							if(mEMChoiceDialog == null){
								mContext.unregisterReceiver(mBroadcastReceiver);
							}
						}catch(IllegalArgumentException e){
							Elog.d(TAG, "UpsmChoiceDialog - IllegalArgumentException during unregisterReceiver.");
						}
						Elog.d(TAG, "onDismiss called.");
					}
				});
				mUpsmChoiceDialog.show();							
			}
			break;
		case EmergencyDialogHandler.DIALOG_TIMER:
			if(mEMTimerDialog == null){
				mEMTimerDialog = new EmergencyAutoTimerDialog(mContext, deviceTheme, mIsTablet);
				final Intent intent1 = i;
				mEMTimerDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						Elog.d(TAG, "onDismiss called.");
						// An accepted timer always enters the mode, passing true whatever reqState
						// was.
						if(EmergencyAutoTimerDialog.DISMISS_CAUSE == ACCEPT){
							Elog.d(TAG, "Auto Timer Dialog is expired. Enter Emergency Mode.");
							mActionListener.onAccept(true, intent1);
						}
						else if(EmergencyAutoTimerDialog.DISMISS_CAUSE != FORCE_CLOSE){
							mActionListener.onCancel();
							Elog.d(TAG, "Auto Timer Dialog is canceled by user.");
						}

						// Released on every dismissal, accepted, cancelled or forced.
						WakeLockUtil mWakelockUtil = WakeLockUtil.getInstance(mContext);
						mWakelockUtil.releaseWakeLock();

						mEMTimerDialog = null;
					}
				});
				mEMTimerDialog.show();
			}
			break;
		case EmergencyDialogHandler.DIALOG_PROGRESS:
			// show=true creates the dialog only once; show=false dismisses it, and does nothing
			// when none is open.
			if(show){
				Elog.d(TAG, "show Progress Dialog");
				if(mEMProgressDialog == null){
					mEMProgressDialog = new EmergencyProgressDialog(mContext, deviceTheme, reqState);
					mEMProgressDialog.show();
				}
			}
			else{
				if(mEMProgressDialog != null){
					Elog.d(TAG, "dismiss Progress Dialog");
					mEMProgressDialog.dismiss();
					mEMProgressDialog = null;
				}
			}
			break;
		case EmergencyDialogHandler.DIALOG_CONFIRM:
			// Confirm and BCM dialogs are not tracked, so dismissAllDialog never closes them and
			// each request opens a new one that reports straight to the listener.
			EmergencyConfirmDialog mEMConfirmDialog = new EmergencyConfirmDialog(mContext, deviceTheme, reqState, mActionListener, i);
			mEMConfirmDialog.show();
			break;
		case EmergencyDialogHandler.DIALOG_BCM:
			BCMConfirmDialog bcmConfirmDialog = new BCMConfirmDialog(mContext, deviceTheme, reqState, mActionListener, i);
			bcmConfirmDialog.show();
			break;
		}
	}
	
	/**
	 * msg names the dialog type to keep; reason is forwarded to each dismissed dialog's dismiss.
	 */
	private void dismissAllDialog(int msg, int reason){
		Elog.d(TAG, "dismiss All Dialog "+msg);
		if((msg != DIALOG_CHOICE_EMERGENCY) && (mEMChoiceDialog != null)){
			mEMChoiceDialog.dismiss(reason);
		}
		if((msg != DIALOG_CHOICE_UPSM) && (mUpsmChoiceDialog != null)){
			mUpsmChoiceDialog.dismiss(reason);
		}
		if((msg != DIALOG_TIMER) && (mEMTimerDialog != null)){
			mEMTimerDialog.dismiss(reason);
		}
	}
	
	protected boolean getProgressingState(){
		return progressing;
	}
	
	/**
	 * Only DIALOG_PROGRESS updates the progressing flag; the dialog itself is handled later on
	 * this handler's thread.
	 */
	protected void showDialog(int msg, boolean reqState, boolean show, Intent i){
		Elog.d(TAG, "Request show dialog "+msg+"/"+show);
		if(msg == DIALOG_PROGRESS){
			progressing = show;
		}
		Message message = obtainMessage(msg);
		Bundle bundle = new Bundle();
		bundle.putBoolean("reqType", reqState);
		bundle.putBoolean("show", show);
		MetaData mData = new MetaData();
		mData.bundle = bundle;
		mData.intent = i;
		message.obj = mData;
		sendMessage(message);
	}
}
