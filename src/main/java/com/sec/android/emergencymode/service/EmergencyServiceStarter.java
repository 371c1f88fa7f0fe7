/*
 * Registers the emergency manager binder with the system service manager and turns start commands
 * into calls on it. A start action first reads the boot state. After boot, a request may trigger
 * the emergency mode, possibly after a disclaimer, and a failure is notified and recorded in the
 * dump record. Before boot, the intent is saved and a wait toast is shown. Null intents make the
 * manager check for forced recovery. Binding is refused, and the static mService and lastAction
 * expose the running instance and the last action.
 */
package com.sec.android.emergencymode.service;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.widget.Toast;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.IEmergencyManager;
import com.sec.android.emergencymode.service.disclaimer.EmergencyDisclaimerCaller;
import com.sec.android.emergencymode.util.DumpTruck;
import com.sec.android.emergencymode.util.WakeLockUtil;

public class EmergencyServiceStarter extends Service {

	private static final String TAG = "EmergencyServiceStarter";
	private IEmergencyManager.Stub serviceIfc;
	/**
	 * Reset to 0 on each post-boot start request and passed to the dump record when a request is
	 * deferred; the shown code only ever writes 0.
	 */
	private static int mProgressionOfPackageChanged = 0;
	
	public static String lastAction;
	public static EmergencyServiceStarter mService;
	
	/**
	 * Uses the binder as the token when marking this process important. It does nothing when the
	 * activity manager or the binder is null, and remote failures are only logged.
	 */
	private void setProcessForeground(IBinder b, boolean fore){
		IActivityManager mAm = ActivityManagerNative.getDefault();
		if(mAm != null)	{
			if(b != null){
				try {
					mAm.setProcessImportant(b, android.os.Process.myPid(), fore, TAG);
					Elog.d(TAG, "setProcessForeground");
				} catch (RemoteException e) {
					e.printStackTrace();
					Elog.d(TAG, "setProcessForeground fail e : " + e);
				}
			}
		}
	}
	@Override
	public void onCreate() {
		Elog.d(TAG, "onCreate: called");
		// Registration happens only when no "emergency_service" exists yet, so a second creation
		// of this service does not add it again.
		IBinder mgrService = ServiceManager.getService("emergency_service");
		if(mgrService == null){
			Elog.d(TAG, "Creating EmergencyManagerService!");
			serviceIfc = EmergencyManagerService.getInstance(this);
			if(serviceIfc != null) {
				ServiceManager.addService("emergency_service", serviceIfc);
				setProcessForeground(serviceIfc.asBinder(), true);
				Elog.d(TAG, "Service Reg successfully");
			} else {
				Elog.d(TAG, "Service create failed");
			}
		} else {
			Elog.d(TAG, "Service already exists");
		}
	}

	@Override
    public void onDestroy() {
        Elog.d(TAG, "onDestroy");
        super.onDestroy();
        if (serviceIfc != null) {
            // The cast relies on getInstance returning an EmergencyManagerService as the stub.
            EmergencyManagerService mgrService = (EmergencyManagerService) serviceIfc;
            mgrService.destroyInstance();
        }
        serviceIfc = null;
        mService = null;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Elog.v(TAG, "onStartCommand() " + intent);
		
		// Fetched again on every start so serviceIfc and mgrService are set even when onCreate
		// found the service already registered.
		serviceIfc = EmergencyManagerService.getInstance(this);		
		mService = this;
		EmergencyManagerService mgrService = (EmergencyManagerService) serviceIfc;
		
		if(intent != null){
			// These two extras are handled before and independently of the action; their
			// exceptions are only printed.
			if(intent.getBooleanExtra("clearBootTime", false) == true) {
				try {
                    mgrService.clearBootTime();
                    mgrService.setReadyToStart(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
			
			if(intent.getBooleanExtra("initForEMState", false) == true) {
				try {
					mgrService.initForEMState();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			String action = intent.getAction();
			lastAction = action;

			if(action != null) {
				if(action.equals("com.samsung.intent.action.EMERGENCY_START_SERVICE_BY_ORDER")){
					boolean enabled = intent.getBooleanExtra("enabled", false); 
					int flag = intent.getIntExtra("flag", -1);
					boolean bSkip = intent.getBooleanExtra("skipdialog", false);
					int ret = 0;
					boolean needRetryPendingToken = false;
					boolean bootFinished = false;
					// bootFinished stays false if the check throws, so the request is deferred as
					// if boot were still running.
					try {
						bootFinished = mgrService.isBootFinished();
					} catch (Exception e1) {
						Elog.v(TAG, "Checking isBootFinished was failed : " + e1);
						e1.printStackTrace();
					}
					
					if(bootFinished == true) {
						// True when an earlier deferred intent was waiting; it is cleared here so
						// it is not replayed.
						needRetryPendingToken = !mgrService.isReuestingIntentEmpty();
						mgrService.saveRequestingIntent(null, false);
						mProgressionOfPackageChanged = 0;
						try{
							EmergencyDisclaimerCaller disclaimerCaller = new EmergencyDisclaimerCaller(this);
							// Flag 2048 skips the disclaimer. Otherwise the mode is triggered only
							// when callDisclaimer returns false; when it returns true, ret stays 0
							// and counts as success.
							if(flag == 2048 || !disclaimerCaller.callDisclaimer(enabled, flag, bSkip)){
								ret = mgrService.triggerEmergencyMode(enabled, flag, bSkip, intent);
							}
						}catch(Exception e){
							// Any exception from the disclaimer or trigger becomes -9, so the
							// failure branch below runs.
							ret = -9;
							Elog.v(TAG, "trigger failed. e : " + e);
						}finally{
							if(ret < 0){
								mgrService.notifyCurrentState(ret);
								EmergencyModeServiceApplication.dt.insertRecStarting(flag, enabled, bSkip, ret, false, DumpTruck.NONE);
								// The wake lock is released only if a waiting intent was dropped
								// and the manager uses its pending thread.
								if(needRetryPendingToken && mgrService.isUsingPendingThread()){
									WakeLockUtil.getInstance(this).releaseWakeLock();
								}
								Elog.d(TAG, "trigger failed.");
							}else{
								Elog.d(TAG, "trigger success.");
							}
						}
					}
					else {
						// The intent is kept for later, and the record is marked deferred with -10
						// and the current progression value.
						mgrService.saveRequestingIntent(intent, false);
						
						StringBuilder configuringResId = new StringBuilder();
						configuringResId.append(getResources().getString(R.string.configuring_device_please_wait));
						Toast.makeText(this, configuringResId, Toast.LENGTH_LONG).show();

						ret = -10;
						mgrService.notifyCurrentState(ret);
						EmergencyModeServiceApplication.dt.insertRecStarting(flag, enabled, bSkip, ret, true, mProgressionOfPackageChanged);
					}
				} else if (action != null && action.equals("com.samsung.intent.action.EMERGENCY_CHECK_ABNORMAL_STATE")){
					// Only logs the stored FC state; the service keeps running either way.
					SharedPreferences pref = getSharedPreferences(EmergencyBase.EM_PREFERENCE, Context.MODE_PRIVATE);
					boolean FCState = pref.getBoolean(EmergencyBase.FCSTATE, false);
					Elog.d(TAG, "FCState : " + FCState);
					
					if(FCState == false){
						Elog.d(TAG, "Not FC State stop service.");
					}else{
						Elog.d(TAG, "abnormal state. keep service.");
					}
				}
			}
		} else {
			// A null intent arrives when the system restarts this sticky service after killing it.
			Elog.d(TAG, "Intent is NULL!!! : Check that mode changing was ongoing");
			try {
				mgrService.checkForceRecovery();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Sticky restart delivers a null intent, which reaches the recovery check above.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Elog.d(TAG, "onBind: intent=" + intent);
		
		/*Blocking bind-service to EmergencyManagerService */
		Elog.d(TAG, "Block try to bind other module.");
		// Returning null means no client can bind to this service.
		return null; 
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Elog.d(TAG, "onUnbind: intent=" + intent);
		return super.onUnbind(intent);
	}

	@Override
	public void onLowMemory() {
		Elog.d(TAG, "onLowMemory");
		// This method is called when system memory is nearly full.
	}

	@Override
	public void onRebind(Intent intent) {
		Elog.d(TAG, "onRebind" + intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Elog.d(TAG, "onTaskRemoved" + rootIntent);
	}
}
