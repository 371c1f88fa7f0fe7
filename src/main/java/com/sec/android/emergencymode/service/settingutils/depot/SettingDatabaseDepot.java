/*
 * Applies Pref's emergency values to the Global, Secure and System settings tables, and saves and
 * restores the user's earlier values. The constructor builds the ordered emergency map once, and
 * every method walks its keys, routing each key to a table by its prefix. getOriginalDatabases
 * captures the current values, requestBackUpDatabase stores a map as pref/value rows through the
 * URI_PREFSETTINGS provider, and getBackUpDatabase reads those rows back. setEmergencyDatabase
 * overwrites existing settings with the emergency values. setRestoreDatabase writes back the saved
 * values except the skipped keys, and setLastEnableSetting writes the last-time keys and may then
 * start the assistant menu service.
 */
package com.sec.android.emergencymode.service.settingutils.depot;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.UserHandle;
import android.provider.Settings;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.EmergencyConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SettingDatabaseDepot {
    private static final String TAG = "SettingDatabaseDepot";
	private Context mContext;
	/**
	 * Built once in the constructor, so the brightness inside it reflects the limits at
	 * construction time.
	 */
	private LinkedHashMap<String, String> emergencyValues;
	
	public SettingDatabaseDepot(Context context) {
		mContext = context;

		// Initialize emergency pref.
		Pref pref = new Pref(mContext);
		// Building the map also stops any active lock-task mode.
		emergencyValues = pref.getEmergencyValues();
	}

	private String[] getSettingDatabaseKey() {
		String[] ret = emergencyValues.keySet().toArray(new String[emergencyValues.size()]);
		return ret;
	}
	
	/**
	 * Reads the current value of each emergency key from its table and stores it under the
	 * prefixed key. Settings that return null are logged and left out, so this map can be smaller
	 * than the emergency map and a restore from it will not create them.
	 */
	public LinkedHashMap<String, String> getOriginalDatabases() {
		String[] keyList = getSettingDatabaseKey();
		LinkedHashMap<String, String> originDb = new LinkedHashMap<String, String>();
		String value;
		
		for (String key : keyList) {
			if (Pref.isGlobalSetting(key)) {
			    value = Settings.Global.getString(mContext.getContentResolver(), Pref.removeGlobalPrefix(key));
            } else if (Pref.isSecureSetting(key)) {
                value = Settings.Secure.getString(mContext.getContentResolver(), Pref.removeSecurePrefix(key));
			} else {
			    value = Settings.System.getString(mContext.getContentResolver(), key);
			}
			if (value != null) {
				originDb.put(key, value);
			}
			else {
			    Elog.d(TAG, "Setting database no has value " + key);
			}
		}
		
		return originDb;
	}

	/**
	 * A key is written only when the setting already has a value and goInit accepts the emergency
	 * value. So missing settings are not created, and DO_NOT_INIT keys are left as they are.
	 */
	public void setEmergencyDatabase() {
		String[] keyList = getSettingDatabaseKey();
        String value = null;
        boolean goInit = false;
		for (String key : keyList) {
            // Reset for each key so that only the keys actually written are logged.
            goInit = false;
			if (Pref.isGlobalSetting(key)) {
			    String generalKey = Pref.removeGlobalPrefix(key);
			    if (Settings.Global.getString(mContext.getContentResolver(), generalKey) != null) {
			        value = emergencyValues.get(key);
			        goInit = Pref.goInit(value);
			        if (goInit) {
			            Settings.Global.putString(mContext.getContentResolver(), generalKey, value);
			        }
			    }
            } else if (Pref.isSecureSetting(key)) {
                String generalKey = Pref.removeSecurePrefix(key);
                if (Settings.Secure.getString(mContext.getContentResolver(), generalKey) != null) {
                    value = emergencyValues.get(key);
                    goInit = Pref.goInit(value);
                    if (goInit) {
                        Settings.Secure.putString(mContext.getContentResolver(), generalKey, value);
                    }
                }
			} else {
			    if (Settings.System.getString(mContext.getContentResolver(), key) != null) {
			        value = emergencyValues.get(key);
			        goInit = Pref.goInit(value);
			        if (goInit) {
			            Settings.System.putString(mContext.getContentResolver(), key, value);
			        }
			    }
			}
			if (goInit) {
			    Elog.d(TAG, "setEmergencyDatabase " + key + "/" + value);
			}
		}
	}

	/**
	 * For each emergency key except the last-time and not-restore keys, writes the backup value to
	 * its table, or the emergency value for a constant key. A key missing from the backup gives
	 * null and its setting is left as it is; an empty backup writes nothing.
	 */
	public void setRestoreDatabase(HashMap<String, String> backUpDb) {
	    Elog.d(TAG, "setRestoreDatabase Size : " + backUpDb.size());
	    
		String[] keyList = getSettingDatabaseKey();
		Pref pref = new Pref(mContext);
		ArrayList<String> constantKeys = pref.getConstantKeys();
		ArrayList<String> notRestoreKeys = pref.getNotRestoreKeys();
		ArrayList<String> lastTimeKeys = pref.getLastTimeEnableKeys();
		String value = null;
		for (String key : keyList) {
			if (lastTimeKeys.contains(key) || notRestoreKeys.contains(key)) {
				Elog.d(TAG, "setRestoreDatabase not restore : " + key + ",value=" + value);
				continue;
			} else {
				if (constantKeys.contains(key)) {
					value = emergencyValues.get(key);
				} else {
					value = backUpDb.get(key);
				}
				
				if (value != null) {
					if (Pref.isGlobalSetting(key)) {
                        Settings.Global.putString(mContext.getContentResolver(), Pref.removeGlobalPrefix(key), value);
                    } else if (Pref.isSecureSetting(key)) {
                        Settings.Secure.putString(mContext.getContentResolver(), Pref.removeSecurePrefix(key), value);
                    } else {
                        Settings.System.putString(mContext.getContentResolver(), key, value);
                    }
				}
			}
		}
	}
	
	/**
	 * Writes the last-time keys from the backup in getLastTimeEnableKeys order and skips any key
	 * the backup lacks. The service check runs after the loop so it sees the value just restored
	 * for assistant_menu.
	 */
	public void setLastEnableSetting(HashMap<String, String> backUpDb) {
	    Pref pref = new Pref(mContext);
	    ArrayList<String> lastTimeKeys = pref.getLastTimeEnableKeys();
	    ArrayList<String> constantKeys = pref.getConstantKeys();
	    String value = null;
	    for (String key: lastTimeKeys) {
	        if (constantKeys.contains(key)) {
	            value = emergencyValues.get(key);
            } else {
                value = backUpDb.get(key);
            }
            if (value != null) {
                if (Pref.isGlobalSetting(key)) {
                    Settings.Global.putString(mContext.getContentResolver(), Pref.removeGlobalPrefix(key), value);
                } else if (Pref.isSecureSetting(key)) {
                    Settings.Secure.putString(mContext.getContentResolver(), Pref.removeSecurePrefix(key), value);
                } else {
                    Settings.System.putString(mContext.getContentResolver(), key, value);
                }
                Elog.d(TAG, "setLastEnableSetting : key=" + key + ",value=" + value);
            }
	    }
	    startServiceForSetting();
	}
	
	/**
	 * Without append, all stored rows are deleted first, so the provider then holds only this map.
	 * Returns the count reported by bulkInsert, or 0 when there is no context or resolver.
	 */
	public int requestBackUpDatabase(HashMap<String, String> prefList, boolean append) {
		int result = 0;
		ContentValues[] values = makeContentValues(prefList);
		
		if (mContext != null) {
			ContentResolver resolver = mContext.getContentResolver();
			if (resolver != null) {
				if (!append) {
					resolver.delete(EmergencyConstants.URI_PREFSETTINGS, null, null);
				}
				result = resolver.bulkInsert(EmergencyConstants.URI_PREFSETTINGS, values);
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a pref-to-value map from every provider row; if two rows share a pref, the later row
	 * wins. On any exception the rows read so far are returned, and the cursor is closed in every
	 * case.
	 */
	public LinkedHashMap<String, String> getBackUpDatabase() {
		Cursor cursor = null;
		LinkedHashMap<String, String> mPrefSettingsList = new LinkedHashMap<String, String>();
		try {
			cursor = mContext.getContentResolver().query(EmergencyConstants.URI_PREFSETTINGS, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					mPrefSettingsList.put(cursor.getString(cursor.getColumnIndex("pref")),
					                      cursor.getString(cursor.getColumnIndex("value")));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Elog.d(TAG, "getBackUpDatabase Size : " + mPrefSettingsList.size());
		return mPrefSettingsList;
	}

	/**
	 * Makes one ContentValues per entry, with the pref and value columns that getBackUpDatabase
	 * reads. Rows follow the map's iteration order, and an empty map gives an empty array.
	 */
	private ContentValues[] makeContentValues(HashMap<String, String> prefList) {
		ContentValues[] values = new ContentValues[prefList.size()];
		String[] keyList = prefList.keySet().toArray(new String[prefList.size()]);
		String key;

		for (int i = 0; i < keyList.length; i++) {
			ContentValues value = new ContentValues();

			key = keyList[i];
			value.put("pref", key);
			value.put("value", prefList.get(key));
			values[i] = value;
		}
		Elog.d(TAG, "makeContentValues Size : " + values.length);
		return values;
	}

	/**
	 * Starts the service only when assistant_menu is nonzero, and a missing setting counts as 0. A
	 * failure to start is logged and ignored.
	 */
	private void startServiceForSetting() {
		// Start assistant menu service.
		if (Settings.System.getInt(mContext.getContentResolver(),
		            "assistant_menu", 0) != 0) {
			Intent assistantMenu = new Intent(Intent.ACTION_MAIN);
			try {
				assistantMenu.setComponent(new ComponentName("com.samsung.android.app.assistantmenu", "com.samsung.android.app.assistantmenu.serviceframework.AssistantMenuService"));
				mContext.startServiceAsUser(assistantMenu, UserHandle.ALL);
			} catch (Exception e) {
				Elog.d(TAG, "startServiceForSetting : " + e);
			}
		}
	}
}
