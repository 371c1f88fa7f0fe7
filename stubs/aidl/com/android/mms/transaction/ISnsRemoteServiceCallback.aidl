// Stand-in for the messaging app's result callback interface, as EmergencySmsSender implements it.
package com.android.mms.transaction;

interface ISnsRemoteServiceCallback {
    void onResponse(int appID, int msgID, int value);
}
