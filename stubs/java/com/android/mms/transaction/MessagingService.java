// Stand-in for the messaging app's background sending services, written from EmergencySmsSender.
// Bound with action "com.samsung.mms.transaction.IMessageBackgroundSender" it returns the sender:
// sendMessage sends the intent's "message" extra to each non-empty entry of its "recipients"
// String[] extra through the host's SmsManager, then calls onResponse(appId, msgType, count) on
// every registered callback, count being the number of recipients the text was handed to. Bound
// with "com.samsung.mms.transaction.ISnsRemoteService" it returns the service that keeps those
// callbacks. Both binders come from the same service instance and share the callbacks.
package com.android.mms.transaction;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.text.TextUtils;

public class MessagingService extends Service {
    private final RemoteCallbackList<ISnsRemoteServiceCallback> mCallbacks = new RemoteCallbackList<>();

    private final IMessageBackgroundSender.Stub mSender = new IMessageBackgroundSender.Stub() {
        // Sending is done at once and always answered through the callbacks, so listening needs
        // no state.
        @Override
        public void startListening() {
        }

        @Override
        public void stopListening() {
        }

        @Override
        public void sendMessage(int appId, int msgType, Intent intent) {
            String text = intent.getStringExtra("message");
            String[] recipients = intent.getStringArrayExtra("recipients");
            int count = 0;
            if (!TextUtils.isEmpty(text) && recipients != null) {
                SmsManager sms = SmsManager.getDefault();
                for (String recipient : recipients) {
                    if (!TextUtils.isEmpty(recipient)) {
                        sms.sendTextMessage(recipient, null, text, null, null);
                        count++;
                    }
                }
            }
            synchronized (mCallbacks) {
                int n = mCallbacks.beginBroadcast();
                try {
                    for (int i = 0; i < n; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).onResponse(appId, msgType, count);
                        } catch (RemoteException e) {
                            // The caller is gone; RemoteCallbackList drops it.
                        }
                    }
                } finally {
                    mCallbacks.finishBroadcast();
                }
            }
        }
    };

    private final ISnsRemoteService.Stub mResults = new ISnsRemoteService.Stub() {
        @Override
        public void registerCallback(ISnsRemoteServiceCallback callback) {
            mCallbacks.register(callback);
        }

        @Override
        public void unregisterCallback(ISnsRemoteServiceCallback callback) {
            mCallbacks.unregister(callback);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if ("com.samsung.mms.transaction.IMessageBackgroundSender".equals(action)) {
            return mSender;
        }
        if ("com.samsung.mms.transaction.ISnsRemoteService".equals(action)) {
            return mResults;
        }
        return null;
    }
}
