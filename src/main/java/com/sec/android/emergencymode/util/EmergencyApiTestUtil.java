/*
 * Runs example calls against the EmergencySettings API and logs whether they returned the expected
 * values. With TEST_SUPPORT false, as it is initialised, every method skips the calls and reports
 * false.
 */
package com.sec.android.emergencymode.util;

import android.content.ContentResolver;
import android.content.Context;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.EmergencySettings;

public class EmergencyApiTestUtil {

	private static final String TAG = "EmergencyApiTestUtil";
	private boolean TEST_SUPPORT = false;
	
	private Context mContext;
	private ContentResolver mResolver;
	
	public EmergencyApiTestUtil(Context context) {
		mContext = context;
		mResolver = mContext.getContentResolver();
	}
	
	//Debug option on
	public void runApiTest() {
		if(TEST_SUPPORT) {
			boolean result = testEmergencyNumber();
			Elog.d(TAG, "testEmergencyNumber result : " + result);
			
			result = testEmergencySettings();
			Elog.d(TAG, "testEmergencySettings result : " + result);
		}
	}
	
	//Simple API call example
	public boolean testEmergencyNumber() {
		boolean result = false;
		if(TEST_SUPPORT) {
			String emcall = EmergencySettings.getEmergencyNumber(mResolver, "emcall");
			String hs = EmergencySettings.getEmergencyNumber(mResolver, "heatsensing");
			Elog.d(TAG, "testEmergencyNumber : " + emcall + "/" + hs);
			
			// Passes when both lookups return a non-null value, even an empty one.
			if(emcall != null && hs != null)
				result = true;
		}
			
		return result;
	}
		
	//ER data read/write API call example
	public boolean testEmergencySettings() {
		boolean result = false;
		if(TEST_SUPPORT) {
			EmergencySettings.put(mResolver, "TEST_PREF1", 1);
			EmergencySettings.put(mResolver, "TEST_PREF2", "a");
			EmergencySettings.put(mResolver, "TEST_PREF3", 1.1);

			int val1 = EmergencySettings.getInt(mResolver, "TEST_PREF1", 0);
			String val2 = EmergencySettings.getString(mResolver, "TEST_PREF2", "b");
			double val3 = EmergencySettings.getDouble(mResolver, "TEST_PREF3", 2.2);

			Elog.d(TAG, "testEmergencySettings : " + val1 + "/" + val2 + "/"+val3);

			// The double check accepts any value up to 1.1, so reading back 1.1 passes, but
			// falling back to the 2.2 default fails.
			if(val1 == 1 && "a".equals(val2) && !(val3>1.1)) {
				result = true;
			}
		}
		return result;
	}
}
