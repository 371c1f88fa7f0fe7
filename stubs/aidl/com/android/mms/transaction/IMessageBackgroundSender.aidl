// Stand-in for the messaging app's background sender interface: the calls EmergencySmsSender makes.
package com.android.mms.transaction;

import android.content.Intent;

interface IMessageBackgroundSender {
    void startListening();
    void stopListening();
    void sendMessage(int appId, int msgType, in Intent intent);
}
