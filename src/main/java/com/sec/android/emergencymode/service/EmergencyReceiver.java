/*
 * Manifest-declared receiver for two actions: boot completion starts the factory's post-boot
 * checks, and the package-change-sending-finished broadcast is logged to DumpTruck before the
 * factory is marked ready to start. Null intents and other actions are ignored.
 */
package com.sec.android.emergencymode.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.android.emergencymode.Elog;

public class EmergencyReceiver extends BroadcastReceiver{
	private static final String TAG = "EmergencyReceiver";
	
	public void onReceive(Context c, Intent i){
		if(i != null){
			String action = i.getAction();
			EmergencyFactory emFactory = EmergencyFactory.getInstance();
			Elog.v(TAG, "EmergencyReceiver ["+action+"]");
			if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
				emFactory.checkAfterBootCompleted();
			}
			else if("com.samsung.intent.action.EMERGENCY_FINISHED_SENDING_PACKAGE_CHANGED".equals(action)){
				EmergencyModeServiceApplication.dt.insertRecBackgroundFinished();
				emFactory.makeReadyToStart();
			}
		}
	}
}
