package com.sec.android.emergencymode;

import android.content.Intent;

/**
 * What other parts of the system ask the emergency mode service, registered as "emergency_service".
 */
interface IEmergencyManager {
    boolean checkValidPackage(String pkg, String action, int callType);
    boolean checkValidIntentAction(String pkgName, String actName);
    boolean checkInvalidProcess(String packageName);
    boolean checkInvalidBroadcast(String packageName, String action);
    boolean isEmergencyMode();
    int getEmergencyState();
    boolean needMobileDataBlock();
    boolean isScreenOn();
    void setforceBlockUserPkg(boolean mode);
    boolean getforceBlockUserPkg();
    boolean isModifying();
    int getModeType();
    int getHumanType();
    int getEnterType();
    boolean checkModeType(int state);
    void notifyCurrentState(int state);
    void clearBootTime();
    boolean isBootFinished();
    boolean getReadyToStart();
    void setReadyToStart(boolean ready);
    void initForEMState();
    void saveRequestingIntent(in Intent i, boolean force);
    boolean isUsingPendingThread();
    boolean isReuestingIntentEmpty();
    void setLocationProvider(boolean on);
    boolean addAppToLauncher(String pkgName, boolean add);
}
