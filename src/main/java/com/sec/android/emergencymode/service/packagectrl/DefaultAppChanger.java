package com.sec.android.emergencymode.service.packagectrl;

import android.content.Context;

/**
 * One default application that emergency mode replaces on entering and puts back on leaving.
 */
public abstract class DefaultAppChanger {

	/**
	 * Set once by the constructor. Subclasses reach settings and services through it.
	 */
	protected Context mContext;

	public DefaultAppChanger(Context context) {
		mContext = context;
	}

	/**
	 * true on entering a mode: save the user's choice and set the mode's one. false on leaving:
	 * put the saved choice back; nothing saved leaves things as they are.
	 */
	public abstract void changeDefaultApp(boolean gotoEmergency);
}
