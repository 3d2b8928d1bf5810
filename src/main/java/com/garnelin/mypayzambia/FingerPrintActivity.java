/*
 * Offers fingerprint sign-in and records the user's choice in AppManager's shared
 * isFingerAuthRequired flag before opening MainActivity with every extra this screen received,
 * such as LoginActivity's "customer_id". Enabling works only on Android 6 or later with
 * fingerprint hardware and at least one enrolled fingerprint. In the other cases the flag is
 * cleared, an error is shown and the screen stays open so the user can cancel or go on.
 */
package com.garnelin.mypayzambia;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.helpers.Utils;

public class FingerPrintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_print);
    }

    public void onBtnFingerPrintTapped(View view) {

        if (Utils.isAndroid6OrHigher()) {
            FingerprintManager fingerprintManager = (FingerprintManager) getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
            // Without USE_FINGERPRINT the tap returns silently: the flag keeps its old value and
            // no screen opens.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (!fingerprintManager.isHardwareDetected()) {
                AppManager.getInstance().isFingerAuthRequired = false;
                Utils.showErrorDialogMessage(this, "Device doesn't support fingerprint authentication");
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                AppManager.getInstance().isFingerAuthRequired = false;
                Utils.showErrorDialogMessage(this, "You haven't enrolled any fingerprints to authenticate with");
            } else {
                AppManager.getInstance().isFingerAuthRequired = true;
                // putExtras(getIntent()) copies all incoming extras, so "customer_id" reaches
                // MainActivity unchanged.
                startActivity(new Intent(FingerPrintActivity.this, MainActivity.class).putExtras(getIntent()));
                finish();
            }
        } else
        {
            Utils.showMessageBox(getApplicationContext(), "Device doesn't support fingerprint authentication, you will need to upgrade your OS version if you still want to use this feature");
            AppManager.getInstance().isFingerAuthRequired = false;
        }
    }

    public void onBtnCancelTapped(View view) {
        // Cancel and Next both clear the flag and open MainActivity; only Cancel finishes this
        // screen, so after Next it stays on the back stack.
        AppManager.getInstance().isFingerAuthRequired = false;
        startActivity(new Intent(FingerPrintActivity.this, MainActivity.class).putExtras(getIntent()));
        finish();
    }

    public void onBtnNextTapped(View view) {
        AppManager.getInstance().isFingerAuthRequired = false;
        startActivity(new Intent(FingerPrintActivity.this, MainActivity.class).putExtras(getIntent()));
    }
}
