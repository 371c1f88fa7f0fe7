/*
 * Binder stub for IEmergencyManager, kept as one static instance; most calls forward unchanged to
 * the EmergencyFactory singleton. It adds permission checks to setLocationProvider and
 * addAppToLauncher, and gates dump on the DUMP permission. triggerEmergencyMode runs its checks in
 * a fixed order, returning a negative code at the first that fails, and only then asks the factory
 * to change mode. getInstance writes to the application's DumpTruck, so Application.onCreate must
 * already have run.
 */
package com.sec.android.emergencymode.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.telephony.TelephonyManager;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.IEmergencyManager;
import com.sec.android.emergencymode.service.settingutils.LocationUtility;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class EmergencyManagerService extends IEmergencyManager.Stub {
	private static final String TAG = "EmergencyManagerService";
	
	private final Context mContext;
	private EmergencyFactory mEmergencyFactory;
	private static IEmergencyManager.Stub instance = null;
	/**
	 * Location state saved when the provider is turned on and handed back when it is turned off;
	 * it stays 0 until the first on call.
	 */
	private int prevLocState;
	
	private EmergencyManagerService(Context context){
		mContext = context;
		mEmergencyFactory = EmergencyFactory.getInstance();
	}
	
    public static synchronized IEmergencyManager.Stub getInstance(Context context){
        if(instance == null){
            Elog.d(TAG, "make instance.");
            instance = new EmergencyManagerService(context);
			// Uses the DumpTruck created in EmergencyModeServiceApplication.onCreate, only when
			// the instance is first built.
			EmergencyModeServiceApplication.dt.createdTimeService = System.currentTimeMillis();
        }

        return instance;
    }

    /**
     * Only clears the static reference; a later getInstance builds a fresh object with
     * prevLocState back at 0.
     */
    public void destroyInstance(){
        synchronized(EmergencyManagerService.class){
            Elog.d(TAG, "destroyInstance");
            instance = null;
        }
    }
		
	public boolean checkValidPackage(String pkg, String action, int callType){
		return mEmergencyFactory.checkValidPackage(pkg, action, callType);
	}
	public boolean checkValidIntentAction(String pkgName, String actName){
		return mEmergencyFactory.checkValidIntentAction( pkgName, actName);
	}
	public boolean checkInvalidProcess(String packageName){
		return mEmergencyFactory.checkInvalidProcess(packageName, true);
	}
	public boolean checkInvalidBroadcast(String packageName, String action){
		return mEmergencyFactory.checkInvalidBroadcast(packageName, action, true);
	}
	
	public boolean isEmergencyMode(){
		return mEmergencyFactory.isEmergencyMode();
	}
	
    public int getEmergencyState(){
		return mEmergencyFactory.getEmergencyState();
	}
	
	public boolean needMobileDataBlock(){
		return mEmergencyFactory.needMobileDataBlock();
	}

	public boolean isScreenOn(){
		return mEmergencyFactory.isScreenOn();
	}
		
	public void setforceBlockUserPkg(boolean mode){
		mEmergencyFactory.setforceBlockUserPkg(mode);
	}
		
	public boolean getforceBlockUserPkg(){
		return mEmergencyFactory.getforceBlockUserPkg();
	}
		
	public boolean isModifying(){
		return mEmergencyFactory.isModifying();
	}
		
	public int getModeType(){
		return mEmergencyFactory.getModeType();
	}
		
	public int getHumanType(){
		return mEmergencyFactory.getHumanType();
	}
		
	public int getEnterType(){ 
		return mEmergencyFactory.getEnterType();
	}
		
	public boolean checkModeType(int state){
		return mEmergencyFactory.checkModeType(state);
	}
		
	public void notifyCurrentState(int state){
		mEmergencyFactory.notifyCurrentState(state);
	}
		
	public void clearBootTime(){
		mEmergencyFactory.clearBootTime();
	}
		
	public boolean isBootFinished(){
		return mEmergencyFactory.isBootFinished();
	}
		
	public boolean getReadyToStart(){
		return mEmergencyFactory.getReadyToStart();
	}
		
	public void setReadyToStart(boolean ready){
		mEmergencyFactory.setReadyToStart(ready);
	}
		
	public void initForEMState(){
		mEmergencyFactory.initForEMState();
	}
		
	public void saveRequestingIntent(Intent i, boolean force){
		mEmergencyFactory.saveRequestingIntent(i, force);
	}
		
	public boolean isUsingPendingThread(){
		return mEmergencyFactory.isUsingPendingThread();
	}
	
	public boolean isReuestingIntentEmpty(){
		return mEmergencyFactory.isReuestingIntentEmpty();
	}

	public void setLocationProvider(boolean on){
		mContext.enforceCallingOrSelfPermission("com.sec.android.emergencymode.permission.MODIFY_LOCATION_PROVIDER", null);
		LocationUtility locUtil = new LocationUtility(mContext);
		// Turning on saves the current state first, so a later off call, e.g. on then off, hands
		// back the value read at the on call.
		if(on){
			prevLocState = locUtil.getLocationState();
		}
		else{
			Location lastLoc = locUtil.getLastLocation();
			// With no last known location, nothing is stored and only the state change runs.
			if(lastLoc != null){
				locUtil.updateLocationInfo(lastLoc.getLatitude(), lastLoc.getLongitude(), lastLoc.getAccuracy());
			}
		}
		locUtil.setLocationState(false, on, prevLocState);
	}

	public boolean addAppToLauncher(String pkgName, boolean add){
		mContext.enforceCallingOrSelfPermission("com.sec.android.emergencymode.permission.ADD_APP_LAUNCHER", null);
		return mEmergencyFactory.mPackageCtrl.addAppToLauncher(pkgName, add);	
	}
	
	private boolean isGuestMode(){
		mEmergencyFactory.getUserName();
		int userId = ActivityManager.getCurrentUser();
		// True for a non-zero user id below 100; e.g. user 10 gives true, user 0 and user 150 give
		// false.
		return (ActivityManager.getCurrentUser() != 0 && userId < 100);
	}
	
	protected int triggerEmergencyMode(boolean state, int requestType, boolean skipDialog, Intent intent){
		// Runs before any check, so it happens even when the request is then rejected.
		mEmergencyFactory.initEMStateBeforeTrigger();
		int result = 0;
		// Check order sets the code: video call -11, already modifying -2, no enter-type bit in
		// requestType -3, guest user -6, same state as now -4; e.g. a requestType with no bit of
		// ENTER_TYPE_MASK set returns -3.
		if(isVT()){
			Elog.v(TAG, "On VT! Ignore order!");
			result = -11;
		}
		else if(isModifying()){
			Elog.v(TAG, "modifying! return!");
			result = -2;
		}
		else if((requestType & EmergencyBase.ENTER_TYPE_MASK) == 0){
			Elog.v(TAG, "flag["+requestType+"] is invalid type.");
			result = -3;
		}
		else if(isGuestMode()){
			Elog.v(TAG, "Current user is guest.");
			result = -6;
		}
		else{
			boolean prevState = isEmergencyMode();
			Elog.v(TAG, "diff state : "+prevState+"->"+state);
			if(prevState != state){
				Elog.v(TAG, "Triggering "+state);
				// Reached only when the requested state differs from the current one; the
				// factory's result is returned as is.
				result = mEmergencyFactory.runEmergencyMode(state, requestType, skipDialog, intent);
			}
			else{
				Elog.v(TAG, "state is invalid.");
				result = -4;
			}
		}
		return result;
	}
	
	protected void checkForceRecovery(){
		boolean emergencyFC = mEmergencyFactory.getEmergencyFCState();
		if(emergencyFC){
			Elog.d(TAG, "Emergency Mode force stop abnormally. doRecovery Mode!("+isEmergencyMode()+")");
			mEmergencyFactory.forceRecovery();
		}
		else{
			Elog.d(TAG, "Emergency Mode is not FC state. Do not forceRecovery");
		}
	}	
	
	protected boolean isVT(){
		boolean result = false;
		try{
			TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// True only during an offhook call with video telephony available; any exception from
			// the telephony calls leaves false.
			result = tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK && tm.isVideoTelephonyAvailable();
		}
		catch(Exception e){
			Elog.v(TAG, "isVT Exception!");
			e.printStackTrace();
		}
		Elog.d(TAG, "isVT ["+result+"]");
		return result;
	}
	
	protected void dump(FileDescriptor fd, PrintWriter pw, String[] args){
		// checkCallingPermission checks the Binder caller, so the dump is refused unless the
		// calling process holds DUMP.
		if(mContext.checkCallingPermission(android.Manifest.permission.DUMP) != PackageManager.PERMISSION_GRANTED) {
			pw.println("Permission Denial: can't dump Emergency Mode Service from from pid="
					+ Binder.getCallingPid() + ", uid=" + Binder.getCallingUid() + " without proper permission ");
			return;
        }
		pw.println("_____ dump of EmergencyModeService _____\n");
	
		if(mEmergencyFactory != null){
			mEmergencyFactory.dump(pw);
		}
		else{
			pw.println("EmergencyFactory is null!");
		}
	}
}
