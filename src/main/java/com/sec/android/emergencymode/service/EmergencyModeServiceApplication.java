/*
 * Application subclass that, as the process starts, keeps the application context in a static and
 * creates the shared DumpTruck that other classes reach through dt.
 */
package com.sec.android.emergencymode.service;

import android.app.Application;
import android.content.Context;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.util.DumpTruck;

public class EmergencyModeServiceApplication extends Application{
	private static final String TAG = "EmergencyModeServiceApplication";
	public static DumpTruck dt;

	private static Context mContext;
	public void onCreate(){
		Elog.v(TAG, "EmergencyModeServiceApplication start!");
		super.onCreate();
		mContext = getApplicationContext();
		dt = new DumpTruck(mContext);
	}

	public static Context getContext(){
		return mContext;
	}
}
