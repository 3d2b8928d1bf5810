/*
 * Reads unique ID, password and PIN, checks them locally and hands the login to the shared
 * APIManager, whose answer comes back through the operator callback registered in onCreate. The
 * progress dialog opens before the request, and every callback branch closes it. On success the
 * customer ID is stored in AppManager. If Remember Me is ticked, the credentials captured at
 * attempt time are saved to preferences and the fingerprint opt-in screen comes next. The register
 * button opens the registration screen and keeps this one on the back stack.
 */
package com.garnelin.mypayzambia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnelin.mypayzambia.classes.APIManager;
import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.helpers.Utils;
import com.garnelin.mypayzambia.models.SecureData;
import com.garnelin.mypayzambia.validators.GeneralValidator;

import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

/**
 * Signs in with unique ID, password and PIN. On success it opens MainActivity with "customer_id"
 * (first the fingerprint opt-in when the user is remembered) and closes.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mUniqueID;
    private EditText mPassword;
    private EditText mPinView;
    private CheckBox RememberMeCB;
    private SecureData secretData;
    private ProgressDialog dialog;
    /**
     * Registered with APIManager in onCreate; each of its three branches dismisses the progress
     * dialog, so the non-cancelable dialog never stays up after a reply.
     */
    private APIManager.RequestDone operator = new APIManager.RequestDone() {
        @Override
        public void onErrorResponseReturned(APIManager.RequestType type, APIManager.RequestError error) {
            showProgress(false);
            Utils.showMessageBox(getApplicationContext(), error.message);
        }

        @Override
        public void onUserAuthorized(Long UserID) {
            dialog.setMessage(getResources().getString(R.string.progress_login_success));
            AppManager.getInstance().CustomerID = UserID;
            if (RememberMeCB.isChecked())
                AppManager.SaveToPreferences("str_x_1234", secretData.SaveToJSONString());
            showProgress(false);
            // Remembered users go to the fingerprint opt-in first, others straight to
            // MainActivity; both receive "customer_id", and this screen closes.
            Intent intent = new Intent(LoginActivity.this, RememberMeCB.isChecked() ? FingerPrintActivity.class : MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("customer_id", UserID);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }

        @Override
        public void onRequestFailed(APIManager.RequestType type, int statusCode, String responseString, Throwable throwable) {
            // The raw response body is the default message. A connect timeout replaces it with the
            // timeout text, and any HttpResponseException replaces it with the bad-request text. A
            // 401 uses the failed-login text instead and clears the PIN so it must be retyped; a
            // 500, for example, shows bad request.
            String errorMsg = responseString;

            if (throwable instanceof ConnectTimeoutException)
                errorMsg = getString(R.string.error_request_timeout);

            if (throwable instanceof HttpResponseException) {
                errorMsg = getString(R.string.error_request_bad_request);
                if (statusCode == 401) {
                    errorMsg = getString(R.string.error_failed_login);
                    mPinView.setText("");
                }
            }
            Utils.showMessageBox(getApplicationContext(), errorMsg);
            showProgress(false);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mUniqueID = findViewById(R.id.unique_id);

        Bundle bundle = getIntent().getExtras();
        // RegistrationActivity's showLogin passes the new ID as "uid_id"; a non-empty value fills
        // the ID field.
        if (bundle != null) {
            String value = bundle.getString("uid_id");
            Log.d("LOGIN", "UID ID:" + value);
            if (value != null && value.length() > 0)
                mUniqueID.setText(value);
        }

        mPassword = findViewById(R.id.txt_password);

        mPinView = findViewById(R.id.txtPin);

        RememberMeCB = findViewById(R.id.btn_remember_me);

        secretData = new SecureData();

        TextView version = findViewById(R.id.txt_version);

        version.setText(getString(R.string.dev_app_version, AppManager.getInfo().versionName));

        findViewById(R.id.btn_login).setOnClickListener(this);

        findViewById(R.id.btn_register).setOnClickListener(this);
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog can't be dismissed by the user, so it closes only through showProgress(false)
        // from a callback.
        dialog.setCancelable(false);
        // Must run before any loginRequest, or the result would not reach this activity's
        // operator.
        APIManager.getInstance().setOperator(operator);

    }

    private void attemptLogin() {

        InputMethodManager imm = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        // Hides the keyboard; when nothing has focus a null token is passed.
        if (imm != null)
            imm.hideSoftInputFromWindow((getCurrentFocus() == null) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // The network is checked before the fields, so being offline stops the attempt with no
        // dialog and no request.
        if (!Utils.isNetworkOnline(getApplicationContext())) {
            Toast.makeText(this, R.string.error_network_offline, Toast.LENGTH_LONG).show();
            return;
        }

        // Store values at the time of the login attempt.
        String ID = mUniqueID.getText().toString().toUpperCase();
        String password = mPassword.getText().toString();
        String pinCode = mPinView.getText().toString();

        // The ID was upper-cased above, so "ab12" is checked and sent as "AB12". Checks run in
        // order ID, password, PIN; the first failure shows a toast, focuses that field and stops.
        if (TextUtils.isEmpty(ID)) {
            Toast.makeText(this, R.string.error_field_required, Toast.LENGTH_LONG).show();
            mUniqueID.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.error_field_required, Toast.LENGTH_LONG).show();
            mPassword.requestFocus();
            return;
        }

        // The PIN must be non-empty and also pass GeneralValidator.isPasswordValid.
        if (TextUtils.isEmpty(pinCode) || !GeneralValidator.isPasswordValid(pinCode)) {
            Toast.makeText(this, R.string.error_invalid_pin, Toast.LENGTH_LONG).show();
            mPinView.requestFocus();
            return;
        }

        showProgress(true);

        // Credentials are captured before the request is sent so that onUserAuthorized can save
        // them after success.
        if (RememberMeCB.isChecked())
            secretData.SetData(ID, password, pinCode);
        // Kick off the user login attempt.
        APIManager.getInstance().loginRequest(getApplicationContext(), ID, password, pinCode);

    }

    private void showProgress(boolean show) {
        if (show) {
            dialog.setMessage(getResources().getString(R.string.progress_login_attempt));
            dialog.show();
        } else {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                attemptLogin();
                break;
            case R.id.btn_register:
                Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
                startActivity(intent);
                break;
        }
    }
}
