/*
 * Moves the display into or out of the emergency look by writing secure accessibility settings.
 * Turning on forces greyscale without inversion. Turning off re-reads the user's own greyscale and
 * high-contrast settings and writes those back, so the user's choices survive the mode. Any
 * exception is caught and logged, so a failed settings write never reaches the caller.
 */
package com.sec.android.emergencymode.service;

import android.content.Context;
import android.os.UserHandle;
import android.provider.Settings;

import com.sec.android.emergencymode.Elog;

public class EmergencyScreenController{
	private Context mContext;
	private static final String TAG = "EmergencyScreenController";
	
	public EmergencyScreenController(Context context){
		mContext = context;	
	}

	protected void setGrayScreen(boolean on){
		try{
			if(on){
				EmergencyFactory mEmergencyFactory = EmergencyFactory.getInstance();
				Elog.d(TAG, "Enabling : Greyscale [true]  emergencyState["+mEmergencyFactory.emergencyState+"]");
				setScreenMode(true, false);
			}
			else{
				// A missing setting reads as 0, so absent greyscale or high contrast counts as
				// off; high contrast is read for the current user.
				boolean isGS = (Settings.System.getInt(mContext.getContentResolver(), "greyscale_mode", 0) == 1);
				boolean isHC = (Settings.System.getIntForUser(mContext.getContentResolver(), "high_contrast", 0, UserHandle.USER_CURRENT) == 1);	
				EmergencyFactory mEmergencyFactory = EmergencyFactory.getInstance();
				Elog.d(TAG, "Disabling : Greyscale ["+isGS+"]  HighContrast["+isHC+"] emergencyState["+mEmergencyFactory.emergencyState+"]");
				// Greyscale maps to grey and high contrast to negative; e.g. greyscale off and
				// high contrast on gives setScreenMode(false, true).
				if(isGS){
					if(isHC){
						setScreenMode(true, true);
					}
					else{
						setScreenMode(true, false);
					}
				}
				else{
					if(isHC){
						setScreenMode(false, true);
					}
					else{
						setScreenMode(false, false);
					}
				}
			}
		}catch(Exception e){
			Elog.d(TAG, "setGrayScreen error : "+e);
			e.printStackTrace();
		}
	}

	// The host has no mDNIe screen modes: grey is the daltonizer's monochrome mode (0), negative is
	// colour inversion.
	private void setScreenMode(boolean grey, boolean negative){
		Settings.Secure.putInt(mContext.getContentResolver(), "accessibility_display_daltonizer", 0);
		Settings.Secure.putInt(mContext.getContentResolver(), "accessibility_display_daltonizer_enabled", grey ? 1 : 0);
		Settings.Secure.putInt(mContext.getContentResolver(), "accessibility_display_inversion_enabled", negative ? 1 : 0);
	}

	/**
	 * Same as setGrayScreen; the emergency screen has no steps beyond the grey setting.
	 */
	protected void setEmergencyScreen(boolean on){
		setGrayScreen(on);
	}
}
