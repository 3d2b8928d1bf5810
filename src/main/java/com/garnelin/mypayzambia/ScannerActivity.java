/*
 * Screen that scans a QR code with the back camera and returns the decoded text to whichever
 * activity started it for a result, while showing the balance of the account passed in. onCreate
 * reads the account, asks for camera permission, and builds the scanner only once permission is
 * granted, either at once or in onRequestPermissionsResult. onResume and onPause start and stop
 * the camera only after that scanner view exists. The first decoded code ends the screen with
 * RESULT_OK; the back button and back press end it with RESULT_CANCELED.
 */
package com.garnelin.mypayzambia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.garnelin.mypayzambia.data.configuration.CurrenciesDB;
import com.garnelin.mypayzambia.inputs.PointsOverlayView;
import com.garnelin.mypayzambia.models.Account;
import com.garnelin.mypayzambia.models.Currency;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.material.snackbar.Snackbar;

public class ScannerActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, QRCodeReaderView.OnQRCodeReadListener, View.OnClickListener  {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; both
     * must stay equal or a grant would never build the scanner.
     */
    private static final int MY_PERMISSION_REQUEST_CAMERA = 0;

    private QRCodeReaderView qrCodeReaderView;
    private PointsOverlayView pointsOverlayView;
    private ViewGroup mainLayout;
    protected TextView tvAccountBalance;
    protected TextView tvCurrencySymbol;
    protected Account currentAccount;
    protected CurrenciesDB _CurrenciesDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner);
        mainLayout = findViewById(R.id.main_layout);

        // With no extras at all, currentAccount stays null and DisplayAccountInfo shows nothing.
        // With extras but no account under the key, an empty Account is used instead.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            currentAccount = extras.getParcelable("account_result");
            if(currentAccount != null)
                Log.i("account_result", "ref:" + currentAccount.AccountReference);
            else
                currentAccount = new Account();
        }

        // Init Currencies DB
        _CurrenciesDB = new CurrenciesDB(getApplicationContext(), null);

        // The currencies DB above must be created before DisplayAccountInfo runs at the end of
        // onCreate, because it looks up the account's currency there.
        tvAccountBalance = findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = findViewById(R.id.txt_amount_symbol);


        Button btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        // If permission is missing, the scanner view is not built here; it is built later from
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(ScannerActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initQRCodeReaderView();
        } else {
            requestCameraPermission();
        }

        // Load active account info on toolbar
        this.DisplayAccountInfo();
    }



    @Override
    protected void onResume() {
        super.onResume();
        // qrCodeReaderView is null until initQRCodeReaderView has run, so resuming without camera
        // permission skips the camera.
        if (qrCodeReaderView != null) {
            qrCodeReaderView.setOnQRCodeReadListener(this);
            qrCodeReaderView.setVisibility(View.VISIBLE);
            qrCodeReaderView.startCamera();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (qrCodeReaderView != null) {
            qrCodeReaderView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_CAMERA:
                // A grant must have exactly one result for the single CAMERA permission requested;
                // an empty array, as for a cancelled dialog, counts as denied.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(mainLayout, R.string.permissions_camera_granted,
                            Snackbar.LENGTH_SHORT)
                            .show();
                    initQRCodeReaderView();
                } else {
                    Snackbar.make(mainLayout, R.string.permissions_camera_denied,
                            Snackbar.LENGTH_SHORT)
                            .show();
                }
                break;
        }
    }


    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // Only the first decoded code is used, because finish() follows at once; the overlay
        // points are set just before the screen closes.
        pointsOverlayView.setPoints(points);

        Intent intent = new Intent();
        intent.putExtra("scan_result", text);
        setResult(RESULT_OK, intent);
        finish();

    }

    private void requestCameraPermission() {
        // When a rationale is due, the request waits for the user to tap OK on an indefinite
        // Snackbar; otherwise it is sent at once after a short notice.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Snackbar.make(mainLayout, R.string.permissions_camera_prompt,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.btn_ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(ScannerActivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_REQUEST_CAMERA);
                }
            }).show();
        } else {
            Snackbar.make(mainLayout, R.string.permissions_camera_not_avail, Snackbar.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_REQUEST_CAMERA);
        }
    }

    private void initQRCodeReaderView() {
        // With attachToRoot set to true, inflate returns mainLayout itself, so the lookups below
        // find the newly added scanner views within it.
        View content = getLayoutInflater().inflate(R.layout.obj_camera_scan_qr, mainLayout, true);

        qrCodeReaderView = content.findViewById(R.id.qrdecoderview);
        CheckBox flashlightCheckbox = content.findViewById(R.id.flashlight_checkbox);
        CheckBox enableDecodingCheckbox = content.findViewById(R.id.enable_decoding_checkbox);
        pointsOverlayView = content.findViewById(R.id.points_overlay_view);

        // Autofocus is retried every 2000 ms.
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setBackCamera();


        // Each checkbox drives the reader directly: flashlight toggles the torch, and the other
        // turns QR decoding on or off.
        flashlightCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                qrCodeReaderView.setTorchEnabled(checked);
            }
        });

        enableDecodingCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                qrCodeReaderView.setQRDecodingEnabled(checked);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back only closes the screen when it was started for a result; otherwise the press is
        // ignored and the screen stays open.
        if (getCallingActivity() != null) {
            setResult(Activity.RESULT_CANCELED);
            this.finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The on-screen back button goes through onBackPressed, so the same rule applies to
            // it.
            case R.id.btn_back:
                this.onBackPressed();
                break;
        }
    }

    public void DisplayAccountInfo(){
        // load account info
        if(currentAccount != null)
        {
            // The currency comes from the account's Currency code; both text views use the
            // user_balance string format.
            Currency currency = _CurrenciesDB.getCurrency(currentAccount.Currency);

            tvCurrencySymbol.setText(getResources().getString(R.string.user_balance, currency.Symbol));
            // A negative balance is shown in the debit color; zero and positive balances use
            // colorPrimaryDark.
            tvAccountBalance.setText(getResources().getString(R.string.user_balance, currency.FormatCurrency(currentAccount.Balance)));


            // Change text color on negative balance
            if (currentAccount.Balance<0) tvAccountBalance.setTextColor(getResources().getColor(R.color.debit_balance));
            else tvAccountBalance.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

        }

    }

}
