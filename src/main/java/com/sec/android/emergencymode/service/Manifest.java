/*
 * Holds permission names as string constants, so that code can refer to a permission through a
 * field instead of repeating its literal name.
 */
package com.sec.android.emergencymode.service;

public final class Manifest {

    public static final class permission {
        public static final String ADD_APP_LAUNCHER = "com.sec.android.emergencymode.permission.ADD_APP_LAUNCHER";
        public static final String LAUNCH_EMERGENCYMODE_SERVICE = "com.sec.android.emergencymode.permission.LAUNCH_EMERGENCYMODE_SERVICE";
        /**
         * Unlike the other three names, this one does not begin with this package's prefix, so a
         * search by that prefix will not find it.
         */
        public static final String LAUNCH_ULTRAPOWERSAVING_SERVICE = "com.samsung.android.permission.LAUNCH_ULTRAPOWERSAVING_SERVICE";
        public static final String MODIFY_LOCATION_PROVIDER = "com.sec.android.emergencymode.permission.MODIFY_LOCATION_PROVIDER";
    }
}
