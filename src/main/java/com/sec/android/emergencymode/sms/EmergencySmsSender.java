/*
 * Sends an emergency text message through the messaging app's background-sender service, addressed
 * to the phone numbers of the contacts in the "ICE" group. startMessageBindService binds two
 * services. When the sender service connects, a worker thread starts its listening, looks up the
 * recipients, reads the message text and hands the send request to the service. When the callback
 * service connects, mSnsCallback is registered with it. A response carrying APP_ID_PICMSG unbinds
 * both services, which ends the session. The binders and the two connected flags are shared
 * between the binder callbacks, the worker thread and stopMessageBindService.
 */
package com.sec.android.emergencymode.sms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.mms.transaction.IMessageBackgroundSender;
import com.android.mms.transaction.ISnsRemoteService;
import com.android.mms.transaction.ISnsRemoteServiceCallback;
import com.sec.android.emergencymode.Elog;

public class EmergencySmsSender {

    private static final String TAG = "EmergencySmsSender";

    /**
     * Passed as the message type in each send request that sendIntentToMsg makes.
     */
    private static final int SEND_MSG0 = 100;
    /**
     * Application id used to tag outgoing requests, and the only id whose response in mSnsCallback
     * ends the session.
     */
    private static final int APP_ID_PICMSG  = 3245;
    public static final String BACK_GROUND_MSG_SENDING = "com.android.mms.transaction.Send.BACKGROUND_MSG";
    /**
     * Settings.System key from which sendEmergencyMessage reads the user's message text.
     */
    public static final String EMERGENCY_MESSAGE = "the_string_of_emergency_message";

    private ISnsRemoteService    mCallbackBinder;
    private IMessageBackgroundSender mServiceBinder;
    /**
     * These flags tell stopMessageBindService which connections are still bound, so it unbinds
     * only those.
     */
    private boolean              mCallbackConnected, mSvcConnected;
    private Context mContext;

    ServiceConnection mServiceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, final IBinder service) {
            Elog.d(TAG, "MSG service onServiceConnected Called !!!! ===");
            // The contact query and the remote send run on a new thread rather than in the
            // connection callback.
            new Thread(new Runnable() {
              @Override
              public void run() {
                  Elog.v(TAG, "Send Emergency Message - START");
                  mServiceBinder = IMessageBackgroundSender.Stub.asInterface(service);
                  mSvcConnected = true;
                  try {
                      if (mServiceBinder != null) {
                          mServiceBinder.startListening();
                      }
                  } catch (RemoteException e) {
                      e.printStackTrace();
                  }
                  // Runs only after mServiceBinder is set, because sendIntentToMsg does nothing
                  // while the binder is null.
                  sendEmergencyMessage();
                  Elog.d(TAG, "Send Emergency Message - END");
               }
            }).start();
            Elog.d(TAG, "MSG service onServiceConnected Called END ===");
        }

        public void onServiceDisconnected(ComponentName className) {
            Elog.d(TAG ,"MSG service onServiceDisconnected Called !!!!");
            try {
                mServiceBinder.stopListening();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mServiceBinder = null;
            mSvcConnected = false;
        }
    };

    public ServiceConnection mCallbackConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Elog.d(TAG, "callback onServiceConnected Called !!!!");
            mCallbackBinder = ISnsRemoteService.Stub.asInterface(service);
            mCallbackConnected = true;
            try {
                // mSnsCallback must be registered here, or no response reaches this class and the
                // services are never unbound.
                mCallbackBinder.registerCallback(mSnsCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Elog.d(TAG, "callback onServiceDisconnected Called !!!!");
            try {
                mCallbackBinder.unregisterCallback(mSnsCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mCallbackBinder = null;
            mCallbackConnected = false;
        }
    };

    private ISnsRemoteServiceCallback mSnsCallback =  new ISnsRemoteServiceCallback.Stub() {
        public void onResponse(int appID, int msgID, int value) {

            // Responses tagged with any other application id are ignored and leave both bindings
            // in place.
            if (appID == APP_ID_PICMSG) {
                Elog.d(TAG, "onResponse from PIC Message service: appid[" + appID + "] msgID[" + msgID + "]   value[" + value + "]");
                stopMessageBindService();
            }
        }
    };

    public EmergencySmsSender(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        Elog.v(TAG, "init - START");
        mServiceBinder = null;
        mCallbackBinder = null;
        mSvcConnected = false;
        mCallbackConnected = false;
        Elog.d(TAG, "init - END");
    }

    /**
     * Public entry point that starts a send session.
     */
    public void startMessageBindService() {
        Elog.d(TAG, "startMessageBindService");
        // Any earlier session is unbound first, so that repeated calls do not leave two bindings
        // open.
        stopMessageBindService();
        mContext.bindService(new Intent("com.samsung.mms.transaction.IMessageBackgroundSender").setPackage("com.android.mms"), mServiceConn, Context.BIND_AUTO_CREATE);
        mContext.bindService(new Intent("com.samsung.mms.transaction.ISnsRemoteService").setPackage("com.android.mms"), mCallbackConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Synchronized because it can be called both from the response callback's binder thread and
     * from startMessageBindService; each flag is cleared once its service is unbound, so a second
     * call does nothing.
     */
    private synchronized void stopMessageBindService() {
        if (mCallbackConnected) {
            Elog.d(TAG, "stopMessageCallback");
            mContext.unbindService(mCallbackConn);
            mCallbackConnected = false;
        }
        if (mSvcConnected) {
            Elog.d(TAG, "stopMessageBind");
            mContext.unbindService(mServiceConn);
            mSvcConnected = false;
        }
    }

    private void sendEmergencyMessage() {
        // Sent as the "requestApp" extra with each request.
        final int mRequestApp = 1;
        String receiverList = getEmergencyContact();
        String[] recipients =  makeRecipients(receiverList);
        Intent mIntent = new Intent(BACK_GROUND_MSG_SENDING);
        mIntent.putExtra("recipients", recipients);
        mIntent.putExtra("requestApp", mRequestApp);
        String mMessageText =  Settings.System.getString(mContext.getContentResolver(), EMERGENCY_MESSAGE);
        if (TextUtils.isEmpty(mMessageText)) {
            // Used when the setting is missing or empty.
            mMessageText = "help me.."; /* default emergency text message when no user preference is found */
        }
        mIntent.putExtra("message", mMessageText);
        sendIntentToMsg(mIntent,APP_ID_PICMSG, SEND_MSG0);
        Elog.d(TAG, "Send SMS[" + mMessageText + "]");
    }

    private String[] makeRecipients(String recipient) {
        // For example, "111,222" gives {"111","222"}; an empty string from getEmergencyContact
        // gives one empty element, not an empty array.
        String[] mRecipients =  recipient.split(",");
        for (int i = 0; i < mRecipients.length; i++) {
            Elog.d(TAG, "mRecipients[" + i + "] = " + mRecipients[i]);
        }
        return mRecipients;
    }

    private void sendIntentToMsg(Intent intent, int nAppId, int nMsgType) {
        try {
            // If the service is not bound, the request is dropped and nothing is logged.
            if (mServiceBinder != null) mServiceBinder.sendMessage(nAppId, nMsgType, intent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the phone numbers of the group's contacts joined with commas, or an empty string if
     * nothing is found.
     */
    public String getEmergencyContact() {
        Elog.d(TAG, "getEmergencyContact");
        String[] ICE_PROJECTION = {Contacts._ID,
                Contacts.DISPLAY_NAME,
                Contacts.PHOTO_ID,
                Phone.NUMBER};

        Cursor iceContactCursor = null;
        StringBuilder contacts = new StringBuilder();
        String title = Uri.encode("ICE");
        Uri url = Uri.parse("content://com.android.contacts/groups/title/" +
                title + "/contacts");
        // The query URI selects the contacts of the group titled "ICE" and carries two extra
        // parameters for the contacts provider.
        url= url.buildUpon().appendQueryParameter("emergency", "1").
                appendQueryParameter("defaultId", "3").build();
        try {
            iceContactCursor = mContext.getContentResolver().query(url,
                    ICE_PROJECTION, null, null, null);
            if (iceContactCursor != null && iceContactCursor.getCount() > 0) {
                iceContactCursor.moveToFirst();
                do {
                    // Column 3 of the projection is the phone number.
                    contacts.append(iceContactCursor.getString(3));
                    // A comma is added between rows only, so two rows "111" and "222" give
                    // "111,222" with no trailing comma.
                    if (!iceContactCursor.isLast()) {
                        contacts.append(",");
                    }
                } while (iceContactCursor.moveToNext());
            }
        } catch (Exception e) {
            Elog.d(TAG, "getEmergencyContact e : " + e);
        } finally {
            if (iceContactCursor != null) {
                iceContactCursor.close();
            }
        }
        return contacts.toString();
    } 
}
