/*
 * Manages the location mode switch and collects position fixes for the emergency mode service.
 * startLocationInfo starts a thread with its own Looper, applies the entering-mode location
 * setting and registers one listener each for the network, passive and GPS providers. Every fix
 * from any of them goes through updateLocationInfo into EmergencySettings. stopLocationInfo undoes
 * this: it unregisters the listeners, lowers the location mode and quits the Looper. Both steps
 * are skipped in mode type 1088. The two-argument-plus setLocationState maps the current mode to a
 * new one by whether mode is being entered and whether location is wanted, and writes it only when
 * it changes.
 */
package com.sec.android.emergencymode.service.settingutils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.Settings;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.EmergencySettings;
import com.sec.android.emergencymode.service.EmergencyFactory;

import java.util.List;

public class LocationUtility {

    private static final String TAG = "LocationUtility";
    private Context mContext = null;
    /**
     * Null whenever not registered; registerLocationListener creates them lazily and
     * unregisterLocationListener clears them, so each registration after an unregister gets fresh
     * instances.
     */
    private NetworkProviderListener mNetworkProviderListener;
    private PassiveProviderListener mPassiveProviderListener;
    private GpsProviderListener mGpsProviderListener;
    /**
     * Written by the looper thread in startLocationInfo and read and cleared by stopLocationInfo
     * on the caller's thread, hence volatile.
     */
    private volatile Looper mLooper;

    /**
     * Package names checked by setGoogleNetworkProviderStatus before it writes the partner opt-in
     * value.
     */
    private final String PACKAGE_NAME_GSF = "com.google.android.gsf";
    private final String PACKAGE_NAME_GMS = "com.google.android.gms";

    public LocationUtility(Context context) {
        mContext = context;
    }

    /**
     * Tries network, then passive, then GPS, returning the first non-null fix, or null when none
     * of the three has one.
     */
    public Location getLastLocation() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (loc == null)
            loc = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

        if (loc == null)
            loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        return loc;
    }

    public int getLocationState() {
        int result = 0;
        try {
            // This overload throws when the key is missing; that case is logged and 0,
            // LOCATION_MODE_OFF, is returned.
            result = Settings.Secure.getInt(mContext.getContentResolver(),Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException ex) {
            Elog.d(TAG, "getLocationState e : " + ex);
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Writes the mode unchecked and unconditionally, unlike the overload below.
     */
    public void setLocationState(int mode) {
        Elog.v(TAG, "setLocationState [" + mode +"]");
        Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    /**
     * Maps the current mode to a new one. Entering with turnOn: OFF becomes SENSORS_ONLY and
     * HIGH_ACCURACY becomes BATTERY_SAVING. Entering without turnOn: SENSORS_ONLY becomes OFF and
     * HIGH_ACCURACY becomes BATTERY_SAVING. Leaving with turnOn: OFF becomes SENSORS_ONLY and
     * BATTERY_SAVING becomes HIGH_ACCURACY. Leaving without turnOn: previousMode is restored.
     * previousMode is only read in that last case, so callers passing -1 with isEntering true
     * never reach it.
     */
    public void setLocationState(boolean isEntering, boolean turnOn, int previousMode) {
        Elog.v(TAG,"setLocationState isEntering[" + isEntering + "] turnOn[" +turnOn +"] previousMode[" + previousMode +"]");
        int newLocationMode = Settings.Secure.LOCATION_MODE_OFF;
        int currentLocationMode = getLocationState();

        // Accepts only the four modes OFF through HIGH_ACCURACY, 0 to 3. Any other stored value
        // logs and returns without writing.
        if(0 <= currentLocationMode && Settings.Secure.LOCATION_MODE_HIGH_ACCURACY >= currentLocationMode) {
            if (isEntering) {
                if (turnOn) {
                    switch(currentLocationMode)
                    {
                    case Settings.Secure.LOCATION_MODE_OFF:
                        newLocationMode = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
                        break;
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        newLocationMode = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
                        break;
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                        newLocationMode = Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
                        break;
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                        // Worked example: entering with turnOn while at HIGH_ACCURACY (3) gives
                        // BATTERY_SAVING (2), and since 3 differs from 2 the new mode is written.
                        newLocationMode = Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
                        break;
                    default:
                        break;
                    }
                } else {
                    switch(currentLocationMode)
                    {
                    case Settings.Secure.LOCATION_MODE_OFF:
                        newLocationMode = Settings.Secure.LOCATION_MODE_OFF;
                        break;
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        newLocationMode = Settings.Secure.LOCATION_MODE_OFF;
                        break;
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                        newLocationMode = Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
                        break;
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                        newLocationMode = Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
                        break;
                    default:
                        break;
                    }
                }
            } else {
                if (turnOn) {
                    switch(currentLocationMode)
                    {
                    case Settings.Secure.LOCATION_MODE_OFF:
                        newLocationMode = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
                        break;
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        newLocationMode = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
                        break;
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                        newLocationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                        break;
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                        newLocationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                        break;
                    default:
                        break;
                    }
                } else {
                    // previousMode must also lie in 0 to 3; a value such as -1 logs and returns
                    // with the mode unchanged.
                    if(0 <= previousMode && Settings.Secure.LOCATION_MODE_HIGH_ACCURACY >= previousMode) {
                        newLocationMode = previousMode;
                    } else {
                        Elog.d(TAG,"setLocationState previousMode is Invaid value!!! [" + previousMode + "]");
                        return ;
                    }
                }
            }
        } else {
            Elog.d(TAG,"setLocationState currentLocationMode is Invaid value!!! [" + currentLocationMode + "]");
            return ;
        }

        // Skips the settings write when the mapping leaves the mode as it is, for example entering
        // with turnOn at SENSORS_ONLY.
        if(currentLocationMode != newLocationMode) {
            Elog.v(TAG,"setLocationState newLocationMode[" + newLocationMode + "]");
            Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE,newLocationMode);
        }
    }

    /**
     * Runs on a dedicated thread with its own Looper, so the listeners registered inside receive
     * callbacks on that thread. Work starts after a 30 ms delay. stopLocationInfo quits the Looper,
     * which ends the thread.
     */
    public void startLocationInfo() {
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                // Stored before the loop starts so stopLocationInfo can quit this thread.
                mLooper = Looper.myLooper();

                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        Elog.d(TAG, "start Location Info");
                        // FMM mode keeps the current location state
                        if(!EmergencyFactory.getInstance().checkModeType(1088)){
                            // Applies the entering, turnOn mapping to the current mode before the
                            // listeners are registered.
                            setLocationState(true, true, -1);
                        } else {
                            Elog.d(TAG, "startLocationInfo : mode type is FMM. keep gps state");
                        }
                        // Runs on this looper thread, so the listeners are registered here and
                        // receive callbacks on it.
                        registerLocationListener();
                    }
                }, 30);

                // Blocks this thread handling messages until stopLocationInfo quits the Looper.
                Looper.loop();
            }
        }).start();
    }

    /**
     * In mode type 1088 nothing is undone: listeners stay registered and the looper thread keeps
     * running.
     */
    public void stopLocationInfo() {
        if(!EmergencyFactory.getInstance().checkModeType(1088)){
            // Listeners are removed before the mode is lowered and before the Looper they call
            // back on is quit.
            unregisterLocationListener();
            setLocationState(true, false, -1);
            if (mLooper != null) {
                // quitSafely lets messages already due run before the loop ends; the field is
                // cleared so a second stop does not quit again.
                mLooper.quitSafely();
                mLooper = null;
            }
        } else {
            Elog.d(TAG, "stopLocationInfo : mode type is FMM. keep gps state");
        }
    }

    /**
     * Returns whether the opt-in value may be written, and writes 1 or 0 for value when it may. If
     * both packages are installed, both must be in the default or enabled state; if either is
     * missing, writing is allowed. If listing or querying packages throws, the flag stays false
     * and nothing is written.
     */
    private boolean setGoogleNetworkProviderStatus(boolean value) {
        boolean cansetnetwork_location_opt_in = false;
        boolean gsfIsInstalled = false;
        boolean gmsIsInstalled = false;

        try {
            PackageManager pm = mContext.getPackageManager();
            List<ApplicationInfo> applicationList = pm.getInstalledApplications(0);
            for (ApplicationInfo thisApp : applicationList) {
                // Entries without a package name are skipped.
                if (thisApp.packageName == null) {
                    continue;
                }
                if (!gsfIsInstalled && thisApp.packageName.equals(PACKAGE_NAME_GSF)) {
                    gsfIsInstalled = true;
                }
                if (!gmsIsInstalled && thisApp.packageName.equals(PACKAGE_NAME_GMS)) {
                    gmsIsInstalled = true;
                }
                // Stops scanning once both names have been seen.
                if (gsfIsInstalled && gmsIsInstalled)  {
                    break;
                }
            }
            if (gsfIsInstalled && gmsIsInstalled) {
                int gsfEnabledState = pm.getApplicationEnabledSetting(PACKAGE_NAME_GSF);
                int gmsEnabledState = pm.getApplicationEnabledSetting(PACKAGE_NAME_GMS);
                if ((gsfEnabledState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || gsfEnabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                && (gmsEnabledState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || gmsEnabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED )) {
                    cansetnetwork_location_opt_in = true;
                } else {
                    cansetnetwork_location_opt_in = false;
                }
            } else {
                cansetnetwork_location_opt_in = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cansetnetwork_location_opt_in) {
            if (value) {
                OneTouchReportLocationSettingsUtility.Partner.putInt(mContext.getContentResolver(), OneTouchReportLocationSettingsUtility.Partner.NETWORK_LOCATION_OPT_IN, 1);
            } else {
                OneTouchReportLocationSettingsUtility.Partner.putInt(mContext.getContentResolver(), OneTouchReportLocationSettingsUtility.Partner.NETWORK_LOCATION_OPT_IN, 0);
            }
        }
        return cansetnetwork_location_opt_in;
    }

    public void registerLocationListener() {
        LocationManager mLocMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // Listeners are reused if already present, so repeated registration does not build new
        // objects.
        if (mNetworkProviderListener == null) {
            mNetworkProviderListener = new NetworkProviderListener();
        }
        if (mPassiveProviderListener == null) {
            mPassiveProviderListener = new PassiveProviderListener();
        }
        if (mGpsProviderListener == null) {
            mGpsProviderListener = new GpsProviderListener();
        }

        // Each provider is requested in its own try, so a missing provider or a refused request on
        // one does not stop the others. Each asks for updates at most every 1000 ms and after at
        // least 0.5 m of movement.
        try {
            Elog.v(TAG, "requestLocationUpdates by locationProvider");
            mLocMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    1000, 0.5f, mNetworkProviderListener);
        } catch (Exception e) {
            Elog.v(TAG, "locationProvider request e : " + e);
        }

        try {
            Elog.v(TAG, "requestLocationUpdates by passiveProvider");
            mLocMgr.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    1000, 0.5f, mPassiveProviderListener);
        } catch (Exception e) {
            Elog.v(TAG, "passiveProvider request e : " + e);
        }

        try {
            Elog.v(TAG, "requestLocationUpdates by gpsProvider");
            mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    1000, 0.5f, mGpsProviderListener);
        } catch (Exception e) {
            Elog.v(TAG, "gpsProvider request e : " + e);
        }
    }

    /**
     * Each listener is removed and nulled only if present, so calling this twice, or before any
     * registration, does nothing.
     */
    public void unregisterLocationListener() {
        LocationManager mLocMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        if (mNetworkProviderListener != null) {
            Elog.v(TAG, "unregisterLocationListener networkProvider.");
            mLocMgr.removeUpdates(mNetworkProviderListener);
            mNetworkProviderListener = null;
        }
        if (mPassiveProviderListener != null) {
            Elog.v(TAG, "unregisterLocationListener passiveProvider.");
            mLocMgr.removeUpdates(mPassiveProviderListener);
            mPassiveProviderListener = null;
        }
        if (mGpsProviderListener != null) {
            Elog.v(TAG, "unregisterLocationListener gpsProvider.");
            mLocMgr.removeUpdates(mGpsProviderListener);
            mGpsProviderListener = null;
        }
    }

    /**
     * All three listeners write these same three keys, so the stored values are those of the most
     * recent fix from any provider.
     */
    public void updateLocationInfo(double lastLat, double lastLong, float lastAcc) {
        Elog.d(TAG, "updateLocationInfo");
        ContentResolver resolver = mContext.getContentResolver();
        EmergencySettings.put(resolver, "GPS_LATITUDE", lastLat);
        EmergencySettings.put(resolver, "GPS_LONGITUDE", lastLong);
        EmergencySettings.put(resolver, "GPS_ACCURACY", lastAcc);
    }

    /**
     * Writes name and value rows into a settings-style content provider through
     * ContentResolver.insert.
     */
    private static final class OneTouchReportLocationSettingsUtility {
        public static class NameValueTable implements BaseColumns {

            /**
             * Returns true once the insert call returns. SQLException and IllegalArgumentException
             * are logged and give false; other exceptions reach the caller.
             */
            protected static boolean putString(ContentResolver resolver, Uri uri, String name, String value) {
                boolean result = false;
                try {
                    ContentValues values = new ContentValues();
                    values.put("name", name);
                    values.put("value", value);
                    resolver.insert(uri, values);
                    result = true;
                } catch (SQLException e) {
                    String message = "Can't set key " + name + " in " + uri;
                    Elog.d(TAG, "SQLException " + message + " e : " + e);
                } catch (IllegalArgumentException e) {
                    String message = "Can't set key " + name + " in " + uri;
                    Elog.d(TAG, "SQLException " + message + " e : " + e);
                }

                return result;
            }
        }

        /**
         * Fixes the target URI to the partner table, so callers pass only a name and a value.
         */
        public static final class Partner extends NameValueTable {
            public static final Uri CONTENT_URI = Uri.parse("content://com.google.settings/partner");
            public static final String NETWORK_LOCATION_OPT_IN = "network_location_opt_in";

            public static boolean putInt(ContentResolver cr, String name, int value) {
                // The int is stored as its decimal string, so 1 becomes "1".
                return putString(cr, name, String.valueOf(value));
            }

            public static boolean putString(ContentResolver cr, String name, String value) {
                // Resolves to the protected four-argument putString inherited from NameValueTable,
                // adding CONTENT_URI.
                return putString(cr, CONTENT_URI, name, value);
            }
        }
    }

    /**
     * Records every non-null GPS fix; provider enable, disable and status callbacks are ignored.
     * The passive and network listeners below behave the same apart from their log text.
     */
    private class GpsProviderListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                updateLocationInfo(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
                Elog.d(TAG, "GpsProvider get Gps Information Success!");
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Same handling as GpsProviderListener, for fixes delivered through the passive provider.
     */
    private class PassiveProviderListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                updateLocationInfo(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
                Elog.d(TAG, "PassiveProvider get Gps Information Success!");
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Same handling as GpsProviderListener, for fixes from the network provider.
     */
    private class NetworkProviderListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                updateLocationInfo(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
                Elog.d(TAG, "NetworkProvider get Gps Information Success!");
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
