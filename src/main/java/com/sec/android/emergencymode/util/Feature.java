/*
 * Derives device-region flags once, at class load, from system properties. The CMCC flag is set
 * when the product name ends in "zm" or "cmcc", or when the sales code is "CHM". The Japan flag is
 * set when the country code is "JP".
 */
package com.sec.android.emergencymode.util;

import android.os.SystemProperties;
import android.text.TextUtils;

import com.sec.android.emergencymode.Elog;

public class Feature {

    private static final String mProductName = SystemProperties.get("ro.product.name");
    /**
     * mProductName is declared above, so it is already set when this initializer runs.
     */
    private static final boolean CMCC = mProductName.endsWith("zm") || mProductName.endsWith("cmcc") || "CHM".equals(getSalesCode());
    private static final boolean isJapan = "JP".equals (SystemProperties.get("ro.csc.country_code"));

    public static boolean isCMCCModel() {
        return CMCC;
    }

    public static boolean isJapanModel() {
        return isJapan;
    }

    /**
     * Reads the CSC sales code, falling back to the RIL property when it is empty; any exception
     * is logged and leaves an empty string.
     */
    public static String getSalesCode() {
        String sales_code = "";
        try {
            sales_code = SystemProperties.get("ro.csc.sales_code");
            if(TextUtils.isEmpty(sales_code)) {
                sales_code = SystemProperties.get("ril.sales_code");
            }
        } catch (Exception e) {
            Elog.d("Feature", "get SalesCode failed: " + e);
        }
        return sales_code;
    }
}
