// Stand-in for the messaging app's result service interface: the calls EmergencySmsSender makes.
package com.android.mms.transaction;

import com.android.mms.transaction.ISnsRemoteServiceCallback;

interface ISnsRemoteService {
    void registerCallback(ISnsRemoteServiceCallback callback);
    void unregisterCallback(ISnsRemoteServiceCallback callback);
}
