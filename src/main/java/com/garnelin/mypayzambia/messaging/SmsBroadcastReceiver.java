/*
 * Turns each SMS Retriever result into local broadcasts and the app-wide verified flag. onReceive
 * ignores other actions and any intent without a Status extra. On SUCCESS it reads the SMS text
 * and takes the phone number from AppManager, not from the SMS. It sets verified before forwarding
 * both in ACTION_MESSAGE_RECEIVED. TIMEOUT clears the flag. Any other status changes nothing, but
 * every path that reaches the switch ends by sending ACTION_VERIFICATION_STATUS_CHANGE.
 */
package com.garnelin.mypayzambia.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.mypayzambia.classes.AppManager;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS Retriever result. A retrieved SMS is passed on locally with the number being
 * verified, and the number counts as verified. A timeout clears the verified flag.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Wrong actions, missing extras and a missing status all return here without any
        // broadcast.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;

        Bundle extras = intent.getExtras();
        if (extras == null) return;

        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null) return;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
                String phone = AppManager.getInstance().getPhoneNumber("");

                // The flag is set before the broadcast, so a listener that reads it on
                // ACTION_MESSAGE_RECEIVED already sees true.
                AppManager.getInstance().setVerified(true);

                Intent received = new Intent(PhoneNumberVerifier.ACTION_MESSAGE_RECEIVED);
                received.putExtra(PhoneNumberVerifier.EXTRA_MESSAGE, message);
                received.putExtra(PhoneNumberVerifier.EXTRA_PHONE_NUMBER, phone);
                broadcastManager.sendBroadcast(received);
                break;

            case CommonStatusCodes.TIMEOUT:
                Log.w(TAG, "SMS retriever timed out");
                AppManager.getInstance().setVerified(false);
                break;
        }

        // Sent after every status, including codes the switch does not handle, which change
        // neither the flag nor the message.
        broadcastManager.sendBroadcast(new Intent(PhoneNumberVerifier.ACTION_VERIFICATION_STATUS_CHANGE));
    }
}
