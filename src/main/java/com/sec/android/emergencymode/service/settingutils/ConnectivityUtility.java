/*
 * Reads and switches the device's connectivity features: mobile data, Wi-Fi and its hotspot, Wi-Fi
 * display, Bluetooth, NFC and Beam, USB tethering and background data restriction. Most methods
 * are thin wrappers that fetch a system service from mContext on each call, and many catch and log
 * failures instead of throwing. needDataTrigger holds the main decision: it checks the
 * EmergencyPackageController mode, the Japan feature flag and the INTERNET permission of allowed
 * packages, then calls setMobileDataState. The settings keys usb_tethering_enabled and
 * wlan_permission_available are written here and read back by the matching getters.
 */
package com.sec.android.emergencymode.service.settingutils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkPolicyManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.EmergencySettings;
import com.sec.android.emergencymode.service.EmergencyPackageController;
import com.sec.android.emergencymode.util.Feature;

import java.util.ArrayList;

public class ConnectivityUtility {

    private static final String TAG = "ConnectivityUtility";
    /**
     * The only instance state; services are looked up through it on every call, so nothing is
     * cached between calls.
     */
    private Context mContext = null;


    public ConnectivityUtility(Context context) {
        mContext = context;
    }


    /**
     * Returns true as soon as one requested permission equals INTERNET. Any exception, such as the
     * package not being installed, is logged and gives false.
     */
    private boolean hasInternetPermission(String pkgName) {
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = mContext.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            if (pkgInfo != null) {
                String[] requestedPermissions = pkgInfo.requestedPermissions;

                for (String Permission : requestedPermissions) {
                    if (Permission.equals(android.Manifest.permission.INTERNET)) {
                        Elog.d(TAG, pkgName + " has INTERNET Permission. needData trigger");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Elog.d(TAG, "hasInternetPermission e : " + e);
        }
        return false;
    }


    /**
     * Decides whether mobile data must be on. The mode checks and the Japan check come first and
     * return before any change is made. After that, data is forced on for mode type 1088, or
     * turned on when any package in list 2 requests INTERNET.
     */
    public void needDataTrigger(boolean byTrigger) {
        EmergencyPackageController pkgCtrller = EmergencyPackageController.getInstance(mContext);

        if (pkgCtrller.checkModeType(1536)) {
            Elog.d(TAG, "needDataTrigger skip : UPSM Type");
            return;
        }

        if (Feature.isJapanModel()) {
            Elog.d(TAG, "needDataTrigger skip : " + SystemProperties.get("ro.csc.country_code"));
            return;
        }

        // Fetched before the forced-on check, but only scanned when that check leaves needData
        // false.
        ArrayList<String> userAllowedList = pkgCtrller.getPackageList(2);
        boolean needData = false;
        // FMM mData forceOn
        if (pkgCtrller.checkModeType(1088)) {
            Elog.d(TAG, "enterType is " + pkgCtrller.getEnterType() + ". Mobile data force on");
            needData = true;
        }

        if(!needData) {
            // Stops at the first package with INTERNET, so later packages are never queried.
            for (String pkg : userAllowedList) {
                if(hasInternetPermission(pkg)) {
                    needData = true;
                    break;
                }
            }
        }
        Elog.d(TAG, "Mobile Data is " + needData);

        // Mobile data is only turned off when triggered and the stored MOBILE_DATA preference is off
        if(needData || (byTrigger && !EmergencySettings.getBoolean(mContext.getContentResolver(), "MOBILE_DATA", false))) {
            // Worked cases: with needData true, data is switched on whatever byTrigger is. With
            // needData false, byTrigger true and stored MOBILE_DATA false, data is switched off.
            // With needData false and byTrigger false, nothing is changed.
            setMobileDataState(needData);
        }
    }

    public boolean getMobileDataState() {
        ConnectivityManager mConnMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports the user-level mobile data switch, not whether a mobile connection is up.
        return mConnMgr.getMobileDataEnabled();
    }

    public void setMobileDataState(boolean enabled) {
        TelephonyManager mTelMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        Elog.d(TAG, "setMobileDataState " + enabled);
        mTelMgr.setDataEnabled(enabled);
    }

    public boolean getWifiState() {
        WifiManager mWM = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return mWM.isWifiEnabled();
    }

    /**
     * Outside China the call is skipped when Wi-Fi is already in the requested state; the China
     * branch always calls setWifiEnabled.
     */
    public void setWifiState(boolean enabled) {
        Elog.d(TAG, "setWifiState : " + enabled);
        WifiManager mWM = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        // China: temporarily clear the WLAN permission prompt, then restore the original value
        if("China".equals(SystemProperties.get("ro.csc.country_code"))) {
            // Reads 1 when the key is unset, so an unset value is treated as prompt on.
            int originalValue = getWlanPermissionAvailable();
            if(originalValue == 1) {
                Elog.d(TAG, "setWifiState for CHN, setWlanPermissionAvailable()" );
                setWlanPermissionAvailable(0);
            }
            mWM.setWifiEnabled(enabled);
            // Runs on every China call, writing back the value read earlier, even when it was
            // already 0 and nothing was cleared.
            setWlanPermissionAvailable(originalValue);

        } else if (mWM.isWifiEnabled() != enabled) {
            mWM.setWifiEnabled(enabled);
        }
    }

    public void setWifiApState(boolean enabled) {
        WifiManager mWM = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        // A null config starts the hotspot with the configuration the WifiManager already holds.
        if (enabled) mWM.startSoftAp(null); else mWM.stopSoftAp();
    }

    public void setWifiIBSSEnabled(boolean enabled) {
        // The host has no ad-hoc (IBSS) Wi-Fi, so there is nothing to switch.
    }

    /**
     * Only a false argument acts, by disconnecting any Wi-Fi display; true leaves the display
     * untouched. Failures are logged.
     */
    public void setWifiDisplayState(boolean enabled) {
        try {
            DisplayManager mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            if (!enabled) {
                mDisplayManager.disconnectWifiDisplay();
            }
        } catch (Exception e) {
            Elog.d(TAG, "setWifiDisplayState e : " + e);
        }
    }

    public boolean isWifiConnected() {
        ConnectivityManager mConnMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNwk = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null NetworkInfo, as on a device without Wi-Fi, counts as not connected.
        return (wifiNwk != null && wifiNwk.isConnected());
    }

    public boolean getBluetoothState() {
        // Stays false if the default adapter is missing or the call throws, so "off" and "no
        // Bluetooth" look the same.
        boolean val = false;
        try {
            BluetoothAdapter mBA = BluetoothAdapter.getDefaultAdapter();
            val = mBA.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public void setBluetoothState(boolean enabled) {
        try {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if (enabled) {
                ba.enable();
            } else {
                ba.disable();
            }
        } catch (Exception e) {
            Elog.d(TAG, "setBluetoothState e : " + e);
        }
    }

    /**
     * Any failure, including a device with no NFC adapter, is reported as NfcAdapter.STATE_OFF.
     */
    public int getNfcState() {
        int curNfcState;
        try {
            NfcAdapter mNA = NfcAdapter.getDefaultAdapter(mContext);
            curNfcState = mNA.getAdapterState();
        } catch (Exception e) {
            Elog.d(TAG, "getNfcState : Die on EmergencyMode // " + e);
            curNfcState = NfcAdapter.STATE_OFF;
        }
        return curNfcState;
    }

    public void setNfcState(int nfcState) {
        try {
            NfcAdapter mNA = NfcAdapter.getDefaultAdapter(mContext);
            int curNfcState = mNA.getAdapterState();
            switch (nfcState) {
            case NfcAdapter.STATE_OFF:
                // Calls disable only when the adapter is not already off.
                if (curNfcState != NfcAdapter.STATE_OFF) {
                    mNA.disable();
                }
                break;
            case NfcAdapter.STATE_ON:
                // Unlike the off case, enable is called without checking the current state.
                mNA.enable();
                break;
            case 5:
                // NFC on with reader mode disabled
                mNA.enable();
                mNA.setReaderModePollingEnabled(false);
                break;
            default:
                // Every other value, the transitional adapter states included, disables NFC.
                mNA.disable();
                break;
            }
        } catch (Exception e) {
            Elog.d(TAG, "setNfcState : Die on EmergencyMode // " + e);
        }
    }

    public boolean getAndroidBeamState() {
        boolean val = false;
        try {
            Elog.d(TAG, "getAndroidBeamState [" + val + "]");
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
            val = nfcAdapter.isNdefPushEnabled();
        } catch (Exception e) {
            Elog.v(TAG, "getAndroidBeamState exception!");
            e.printStackTrace();
        }
        return val;
    }

    /**
     * A missing adapter or a failed call is logged and the state is left as it was.
     */
    public void setAndroidBeamState(boolean val) {
        try {
            Elog.d(TAG, "setAndroidBeamState [" + val + "]");
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
            if (val) {
                nfcAdapter.enableNdefPush();
            } else {
                nfcAdapter.disableNdefPush();
            }
        } catch (Exception e) {
            Elog.v(TAG, "setAndroidBeamState exception!");
            e.printStackTrace();
        }
    }

    /**
     * Worked case: asked to disable while usb_tethering_enabled reads 0, the method does nothing.
     * Enabling always goes through to ConnectivityManager.
     */
    public void setUSBTether(boolean enabled) {
        int enabledValue = 1;
        if (getUSBTether() != 0 || enabled) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // A nonzero result is logged and leaves usb_tethering_enabled as it was, so the stored
            // flag only follows successful calls.
            if(cm.setUsbTethering(enabled) != 0)
            {
                Elog.d(TAG, "setUSBTether : enabled=" + enabled + "error occured");
            } else {
                Elog.d(TAG, "setUSBTether : enabled=" + enabled);
                if (enabled == true)
                    Settings.System.putInt(mContext.getContentResolver(), "usb_tethering_enabled", enabledValue);
                else
                    Settings.System.putInt(mContext.getContentResolver(), "usb_tethering_enabled", 0);
            }
        }
    }

    public int getUSBTether() {
        // Returns 0 when the key was never written.
        return Settings.System.getInt(mContext.getContentResolver(), "usb_tethering_enabled", 0);
    }

    private void setWlanPermissionAvailable(int setValue) {
        Settings.Secure.putInt(mContext.getContentResolver() , "wlan_permission_available", setValue);
    }

    private int getWlanPermissionAvailable() {
        return Settings.Secure.getInt(mContext.getContentResolver(), "wlan_permission_available", 1);
    }

    // restrictBackground is off : false, on : true
    public boolean getRestrictBackground() {
        NetworkPolicyManager policyManager = NetworkPolicyManager.from(mContext);
        return policyManager.getRestrictBackground();
    }

    /**
     * Writes the system property, when the sales-code and roaming checks pass, and
     * data_powersaving_mode synchronously. The policy itself is set on a new thread, so this
     * method returns before NetworkPolicyManager has applied it.
     */
    public void setRestrictBackground(final boolean restrictBackground) {
        final TelephonyManager phone = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if ((isDomesticLGTModel()) && (phone.isNetworkRoaming())) {
            SystemProperties.set("persist.sys.restrict_background", (restrictBackground ? "true" : "false"));
        }

        // Stored as 1 for true and 0 for false, whether or not the policy call on the thread later
        // succeeds.
        Settings.System.putInt(mContext.getContentResolver(), "data_powersaving_mode", (restrictBackground == true ? 1 :0));
        Thread t = new Thread(new Runnable() {
            public void run() {
                NetworkPolicyManager policyManager = NetworkPolicyManager.from(mContext);
                policyManager.setRestrictBackground(restrictBackground);
            }
        });
        t.start();
    }

    // Check LG Telecom models
    private boolean isDomesticLGTModel() {
        // True only for the three sales codes below; any other value, including an unset property,
        // gives false.
        String salesCode = SystemProperties.get("ro.csc.sales_code");

        if (("LGT").equals(salesCode) || ("LUC").equals(salesCode) || ("LUO").equals(salesCode)) {
            return true;
        } else {
            return false;
        }
    }
}
