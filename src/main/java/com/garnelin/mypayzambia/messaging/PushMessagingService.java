/*
 * Stores each Firebase data message that carries a message ID, an account ID and a customer ID,
 * then tells open screens to refresh. onMessageReceived reads the data map and parses both IDs as
 * longs. It fills a Message and hands it to PushMessageDB. Only after that does it send
 * Constants.BROADCAST_MESSAGE locally.
 */
package com.garnelin.mypayzambia.messaging;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.mypayzambia.data.customer.PushMessageDB;
import com.garnelin.mypayzambia.helpers.Constants;
import com.garnelin.mypayzambia.models.Message;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives push messages while the app runs. A data message is stored as SplashActivity stores
 * one from a notification tap, then Constants.BROADCAST_MESSAGE is sent locally so the open
 * screens can refresh.
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final String TAG = "PushMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        String msgID = remoteMessage.getMessageId();
        String accountID = data.get("accountID");
        String customerID = data.get("customerID");

        // A message missing any of the three values is dropped silently, with no broadcast.
        if (msgID != null && accountID != null && customerID != null) {
            try {
                Message msg = new Message();

                // Trimming lets values such as " 2003" parse. Text that is not a number, or that
                // is outside the long range, throws NumberFormatException and is caught below.
                msg.AccountID = Long.parseLong(accountID.trim());
                msg.CustomerID = Long.parseLong(customerID.trim());
                // Title and body are optional and may be stored as null.
                msg.Title = data.get("title");
                msg.Body = data.get("body");
                // The sender's send time, in milliseconds since the epoch.
                msg.MsgTime = remoteMessage.getSentTime();
                msg.MsgID = msgID;

                new PushMessageDB(this, null).addMessage(msg);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Ignoring push message with malformed IDs");
                // Returning here skips the broadcast, so screens do not refresh for a message that
                // was never stored.
                return;
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.BROADCAST_MESSAGE));
        }
    }
}
