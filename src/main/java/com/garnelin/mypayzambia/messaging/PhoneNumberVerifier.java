/*
 * PhoneNumberVerifier starts the Google Play services SMS Retriever from a worker thread and
 * reports locally that it has started. startActionVerify puts the number and a private action into
 * an intent and starts the service. onHandleIntent acts only on that action and passes the number
 * to handleActionVerify. That method starts the retriever and, when it succeeds, sends
 * ACTION_VERIFICATION_STATUS_CHANGE. The public action and extra constants are shared with
 * SmsBroadcastReceiver, which uses them for what it sends.
 */
package com.garnelin.mypayzambia.messaging;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Starts the SMS Retriever for a phone number. The SMS, when it comes, reaches
 * SmsBroadcastReceiver, which sends the local broadcasts below.
 */
public class PhoneNumberVerifier extends IntentService {

    private static final String TAG = "PhoneNumberVerifier";

    /**
     * These two names are written only by startActionVerify and read only by onHandleIntent, so an
     * intent with any other action does nothing here.
     */
    private static final String ACTION_VERIFY = "com.garnelin.mypayzambia.messaging.sms.action.VERIFY";
    private static final String EXTRA_PHONE = "com.garnelin.mypayzambia.messaging.sms.extra.PHONE";

    // Local broadcasts that RegistrationActivity listens for
    public static final String ACTION_MESSAGE_RECEIVED = "com.garnelin.mypayzambia.messaging.sms.action.message_received";
    /**
     * Sent with no extras, both here once the retriever starts and by SmsBroadcastReceiver after
     * each result, so listeners must read the state themselves.
     */
    public static final String ACTION_VERIFICATION_STATUS_CHANGE = "com.garnelin.mypayzambia.messaging.sms.action.verification_status_change";
    public static final String EXTRA_MESSAGE = "com.garnelin.mypayzambia.messaging.sms.extra.MESSAGE";
    public static final String EXTRA_PHONE_NUMBER = "com.garnelin.mypayzambia.messaging.sms.extra.PHONE_NUMBER";

    public PhoneNumberVerifier() {
        // IntentService uses this name for its worker thread.
        super("PhoneNumberVerifier");
    }

    /**
     * Starts this service to wait for the verification SMS of phone.
     */
    public static void startActionVerify(Context context, String phone) {
        Intent intent = new Intent(context, PhoneNumberVerifier.class);
        intent.setAction(ACTION_VERIFY);
        intent.putExtra(EXTRA_PHONE, phone);
        // IntentService queues the intents and handles them one at a time off the main thread,
        // then stops itself when the queue is empty.
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent. A null intent and any action other than
        // ACTION_VERIFY are dropped.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_VERIFY.equals(action)) {
                // The extra may be missing, which gives null. The number is only ever written to a
                // log line.
                handleActionVerify(intent.getStringExtra(EXTRA_PHONE));
            }
        }
    }

    /**
     * The retriever listens for about five minutes. Without Google Play services the task fails,
     * which is only logged.
     */
    private void handleActionVerify(final String phone) {
        // The listeners below run after onHandleIntent has returned and the service may have
        // stopped, so they hold the application context rather than the service.
        final Context context = getApplicationContext();
        SmsRetriever.getClient(context).startSmsRetriever()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i(TAG, "SMS retriever started for " + phone);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_VERIFICATION_STATUS_CHANGE));
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failure sends no broadcast, so listeners see no status change at all.
                        Log.e(TAG, "SMS retriever failed to start", e);
                    }
                });
    }
}
