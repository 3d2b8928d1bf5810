/*
 * Shows the web registration page in a WebView and connects it to native code. The page calls the
 * "Android" JavaScript object to start phone verification or to switch to login with the new
 * unique ID. Verification results come back as local broadcasts: a status change refreshes
 * AppManager's verified state, and a received SMS is scanned for a code that is pushed into the
 * page through its setToken function. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.garnelin.mypayzambia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.messaging.PhoneNumberVerifier;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout mLoading;
    private WebView mWebView;
    private VerificationStatusChangeReceiver verificationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        mWebView = findViewById(R.id.webview);
        mLoading = findViewById(R.id.loading_holder);

        verificationReceiver = new VerificationStatusChangeReceiver();

        findViewById(R.id.btn_back).setOnClickListener(this);

        WebSettings webSettings = mWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportZoom(true);

        webSettings.setBuiltInZoomControls(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        mWebView.setScrollbarFadingEnabled(true);

        // The WebView stays hidden behind the loading holder until onPageFinished swaps them,
        // which happens after every page load.
        mWebView.setVisibility(View.GONE);

        mLoading.setVisibility(View.VISIBLE);

        webSettings.setLoadsImagesAutomatically(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String s) {
                Log.i("PGAE", "LOAD");
                mWebView.setVisibility(View.VISIBLE);
                mLoading.setVisibility(View.GONE);
            }
        });

        mWebView.loadUrl("https://online.registration-portal.example/registration?mobile=true");
        // The page reaches the interface methods through a JavaScript object named "Android".
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garnelin.mypayzambia.messaging.sms.action.verification_status_change");
        intentFilter.addAction("com.garnelin.mypayzambia.messaging.sms.action.message_received");
        // Both actions go to one receiver through LocalBroadcastManager, which delivers only
        // broadcasts sent within this app's process.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(
                        verificationReceiver,
                        intentFilter
                );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if( verificationReceiver != null ){
            LocalBroadcastManager
                    .getInstance(this)
                    .unregisterReceiver(verificationReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The verification state is refreshed on every resume, including the first one right after
        // onCreate.
        updateStatus();
    }

    public void onClick(View v) {

        if (v.getId() == R.id.btn_back) {
            onBackPressed();
        }
    }

    protected void updateStatus() {
        AppManager.getInstance().getVerified(false);
    }

    private void verifyPhoneNumber(String phoneNumber) {
        // The number is stored in AppManager, then verification starts; its outcome arrives later
        // as the broadcasts handled by VerificationStatusChangeReceiver.
        AppManager.getInstance().setPhoneNumber(phoneNumber);
        PhoneNumberVerifier.startActionVerify(getApplicationContext(), phoneNumber);
    }

    class VerificationStatusChangeReceiver extends BroadcastReceiver {
        // Refreshes the status, or extracts the code from a received SMS and passes it to the page
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()){
                case "com.garnelin.mypayzambia.messaging.sms.action.verification_status_change":
                    updateStatus();
                    break;
                case "com.garnelin.mypayzambia.messaging.sms.action.message_received":
                    // Both start empty, so a broadcast without extras gives a message that matches
                    // nothing.
                    String message = "";
                    String number = "";

                    Bundle bundle = intent.getExtras();

                    if (bundle != null) {
                        message = bundle.getString("com.garnelin.mypayzambia.messaging.sms.extra.MESSAGE");
                        number = bundle.getString("com.garnelin.mypayzambia.messaging.sms.extra.PHONE_NUMBER");
                    }

                    Log.e("Message received", number);

                    // Needs "<#>", at least one character, whitespace, 3 to 12 digits, then
                    // whitespace again. In "<#> Code: 483920 abc" group 1 is "483920"; a code at
                    // the very end with no whitespace after it is not found.
                    Pattern MessageRegex = Pattern.compile("<#>.+\\s([0-9]{3,12})\\s");
                    Matcher matcher = MessageRegex.matcher(message);

                    if(matcher.find()) {
                        Log.i("Passcode", "code found");
                        // The code holds only digits, so it can sit inside the single-quoted
                        // JavaScript string without escaping.
                        mWebView.loadUrl ("javascript:setToken('"+matcher.group(1)+"');");
                    }
                    break;
            }
        }
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Opens the login screen with the given unique ID */
        @JavascriptInterface
        public void showLogin(String uid) {
            Intent intent = new Intent(RegistrationActivity.this, LoginActivity.class);
            Bundle bundle = new Bundle();
            Log.i("UID", uid);
            // LoginActivity reads "uid_id" to fill its ID field, and finish() removes this screen
            // so back does not return to registration.
            bundle.putString("uid_id", uid);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }

        /** Starts verification of the given phone number */
        @JavascriptInterface
        public void waitForCode(String phone){
            verifyPhoneNumber(phone);
        }
    }
}
