package com.garnelin.mypayzambia;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.garnelin.mypayzambia.classes.APIManager;
import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.helpers.ImageHelper;
import com.garnelin.mypayzambia.helpers.Utils;
import com.garnelin.mypayzambia.models.SecureData;
import com.garnelin.mypayzambia.validators.GeneralValidator;
import com.google.android.material.snackbar.Snackbar;

import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

/**
 * A login screen that offers login via PIN.
 */
public class ShortLoginActivity extends AppCompatActivity implements View.OnClickListener {

    // UI references.
    private EditText mPinView;
    private TextView mUnique;
    private ProgressDialog dialog;
    private ViewGroup mainLayout;
    private SecureData secrets;
    private boolean writeDenied;

    protected ImageView userProfile;

    // Const
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1276;


    /**
     * Registered with the APIManager singleton in onCreate. Every outcome of loginRequest arrives
     * here, and each path closes the progress dialog.
     */
    private APIManager.RequestDone operator = new APIManager.RequestDone(){

        @Override
        public void onUserAuthorized(Long customerID) {
            dialog.setMessage(getResources().getString(R.string.progress_login_success));
            // The customer ID is kept in AppManager and also passed to MainActivity as
            // "customer_id".
            AppManager.getInstance().CustomerID = customerID;
            showProgress(false);
            // Next activity
            Intent showMainActivity = new Intent(ShortLoginActivity.this, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("customer_id", customerID);
            showMainActivity.putExtras(bundle); // Put anything TO bundle
            startActivity(showMainActivity);
            // Finishing here removes the PIN screen from the back stack after a successful login.
            ShortLoginActivity.this.finish();
        }

        @Override
        public void onErrorResponseReturned(APIManager.RequestType type, APIManager.RequestError error) {
            showProgress(false);
            Utils.showMessageBox(getApplicationContext(), error.message);
        }

        @Override
        public void onRequestFailed(APIManager.RequestType type, int statusCode, String errorResponse, Throwable ex) {

            // This starts with the raw response body. A connect timeout or an HTTP error replaces
            // it with a local message.
            String errorMessage = errorResponse;

            // Check Timeout
            if(ex instanceof ConnectTimeoutException) errorMessage = getString(R.string.error_request_timeout);

            // HTTP error codes
            if (ex instanceof HttpResponseException) {
                errorMessage = getString(R.string.error_request_bad_request);
                // A 401 means the PIN was rejected, so the field is cleared for a new attempt.
                if (statusCode == 401) {
                    errorMessage = getString(R.string.error_failed_login);
                    mPinView.setText("");
                }
            }

            Utils.showMessageBox(getApplicationContext(), errorMessage);
            showProgress(false);
        }
    };

    // End of Callback


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_short);

        mainLayout = findViewById(R.id.main_layout);

        userProfile = findViewById(R.id.user_profile);
        mPinView = findViewById(R.id.txtPin);
        mUnique = findViewById(R.id.unique_id);


        // Show App Version
        TextView tv = findViewById(R.id.txt_version);
        tv.setText(getString(R.string.dev_app_version, AppManager.getInfo().versionName));

        // Init buttons
        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);

        Button btnForget = findViewById(R.id.btn_forget);
        btnForget.setOnClickListener(this);

        // Processing dialog
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);

        // Set link to interface
        APIManager.getInstance().setOperator(operator);

        // Init Data
        secrets = new SecureData();

        // Saved login data is read from "str_x_1234", the same key that LogOut and the forget
        // button remove.
        String sJSON = AppManager.LoadPreference("str_x_1234", "");
        secrets.BuildFromJSON(sJSON);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Permission is checked on every resume, and the avatar is built only once write
        // permission is granted. Once denied, this screen does not ask again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            BuildAvatarImage();
        } else if (!writeDenied) {
            requestWritePermissions();
        }

        // Check for saved data
        if(secrets.isEmpty()) LogOut();

        // Build Unique
        mUnique.setText(secrets.getSafeUniqueID());
    }

    protected void BuildAvatarImage(){
        // Setup Profile Image
        if(secrets.getProfileImage() != null)
        {
            try {
                // If building the avatar fails, the error is only logged and the image view keeps
                // its current image.
                Bitmap avatar = ImageHelper.bitmapRotate(secrets.getProfileImage(), 0.7);
                userProfile.setImageBitmap(avatar);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_login:
                attemptLogin();
                break;
            case R.id.btn_forget:
                // Forgetting the user clears the saved data and sends them to the full login.
                AppManager.RemovePreference("str_x_1234");
                LogOut();
                break;
        }
    }


    /**
     * Attempts to sign in with the PIN entered on the form.
     * If the PIN is invalid, the error is presented and no actual
     * login attempt is made.
     */
    private void attemptLogin() {

        //Hide Keyboard
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // getCurrentFocus can be null, in which case a null window token is passed.
            inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // The offline check comes first, so no progress dialog appears and the saved data is not
        // touched.
        if(!Utils.isNetworkOnline(getApplicationContext())) {
            Toast.makeText(this, R.string.error_network_offline, Toast.LENGTH_LONG).show();
            return;
        }

        String pin = mPinView.getText().toString();

        // The saved data is checked again here because it may have been cleared since onResume.
        if(secrets.isEmpty()) {
            LogOut();
            return;
        }


        // An empty PIN or one rejected by the validator never reaches the server.
        if(TextUtils.isEmpty(pin) || !GeneralValidator.isPasswordValid(pin)){
            Toast.makeText(this, R.string.error_invalid_pin, Toast.LENGTH_LONG).show();
            mPinView.requestFocus();
            return;
        }

        // Show a progress spinner and perform the login attempt.
        showProgress(true);

        // The PIN is handed to secrets before the password is read from them. Any exception while
        // reading counts as a failed login.
        secrets.setPin(pin);

        String password;

        try{
            password = secrets.getPassword();
        }catch (Exception ex){
            Utils.showMessageBox(getApplicationContext(), getString(R.string.error_failed_login));
            showProgress(false);
            return;
        }

        // Without a password the saved data cannot be used, so the user goes back to the full
        // login.
        if(TextUtils.isEmpty(password))
        {
            showProgress(false);
            LogOut();
            return;
        }


        // The progress dialog stays open until one of the operator callbacks dismisses it.
        APIManager.getInstance().loginRequest(getApplicationContext(), secrets.getUniqueID(), password, pin);
    }


    /**
     * Shows or hides the progress dialog.
     */
    private void showProgress(boolean show) {

        // The dialog is not cancelable, so only showProgress(false) closes it.
        if (show) {
            dialog.setMessage(getResources().getString(R.string.progress_login_attempt));
            dialog.show();
        } else { dialog.dismiss(); }

    }

    /**
     * Clears the saved data and the customer ID, then opens the full login with a fade and closes
     * this screen.
     */
    private void LogOut(){

        AppManager.RemovePreference("str_x_1234");
        AppManager.getInstance().CustomerID = 0l;

        Intent login = new Intent(ShortLoginActivity.this, LoginActivity.class);
        startActivity(login);

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        ShortLoginActivity.this.finish();
    }


    /**
     * Requests the Write Storage permission
     * If an additional rationale should be displayed, the user has to launch the request from
     * a SnackBar that includes additional information.
     */
    private void requestWritePermissions() {

        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            Snackbar.make(mainLayout, R.string.permissions_write_external_avatar,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.btn_ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(ShortLoginActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }).show();

        } else {

            // Write storage permission has not been granted yet. Request it directly.
            Snackbar.make(mainLayout, R.string.permissions_write_external_not_avail, Snackbar.LENGTH_SHORT).show();

            // Request Write Storage permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:{
                // Only one permission is requested, so exactly one result is expected. An empty
                // result counts as a denial, and the avatar is not built.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write storage permission granted.
                    Snackbar.make(mainLayout, R.string.permissions_write_external_granted, Snackbar.LENGTH_SHORT).show();
                    BuildAvatarImage();
                } else {
                    // Permission request was denied.
                    writeDenied = true;
                    Snackbar.make(mainLayout, R.string.permissions_write_external_denied, Snackbar.LENGTH_SHORT).show();
                }
            }break;
        }
    }



}
