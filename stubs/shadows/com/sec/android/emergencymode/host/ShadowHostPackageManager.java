// Host configuration: Robolectric 4.18.1 keeps a package's enabled state apart from its
// ApplicationInfo, whose enabledSetting stays 0; on a device it is the package's state.
package com.sec.android.emergencymode.host;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.List;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowHostPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected List<ApplicationInfo> getInstalledApplications(int flags) {
        List<ApplicationInfo> apps = super.getInstalledApplications(flags);
        for (ApplicationInfo app : apps) {
            app.enabledSetting = getApplicationEnabledSetting(app.packageName);
        }
        return apps;
    }

    @Implementation
    @Override
    protected ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        ApplicationInfo app = super.getApplicationInfo(packageName, flags);
        app.enabledSetting = getApplicationEnabledSetting(packageName);
        return app;
    }
}
