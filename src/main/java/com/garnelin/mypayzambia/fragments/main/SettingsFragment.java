/*
 * Builds the settings screen, whose option rows all send their clicks to one onClick switch. About
 * shows a version dialog, forget asks for confirmation before telling the host, and the profile
 * row pushes a profile subview. Resync shows a blocking progress dialog and hands the work to the
 * host, and the settings, currency or failure callbacks close that dialog again. Customer service
 * places a phone call, first asking for CALL_PHONE if needed, and the permission result continues
 * into MakeCall when it is granted. Logout is passed to the host by view id.
 */
package com.garnelin.mypayzambia.fragments.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.classes.APIManager;
import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.fragments.BaseFragment;
import com.garnelin.mypayzambia.fragments.subviews.UserProfileFragment;
import com.garnelin.mypayzambia.interfaces.API;
import com.garnelin.mypayzambia.models.Currency;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, API.OnSettingsLoadListener, API.OnRequestFailedListener {

    /**
     * Request code that lets onRequestPermissionsResult recognise the answer to this fragment's
     * CALL_PHONE request.
     */
    private static final int MY_PERMISSION_REQUEST_CALL = 30;
    /**
     * Holds the parent container passed to onCreateView, not the inflated view, and is used as the
     * anchor for every Snackbar.
     */
    private ViewGroup mainLayout;
    /**
     * One progress dialog is created per view and reused for each resync.
     */
    private ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.main_settings, container, false);

        // Kept so permission Snackbars can be shown from methods that run after onCreateView
        // returns.
        mainLayout = container;

        LinearLayout layout = view.findViewById(R.id.btn_user_profile);
        layout.setOnClickListener(this);
        layout = view.findViewById(R.id.btn_customer_services);
        layout.setOnClickListener(this);
        layout = view.findViewById(R.id.btn_resync);
        layout.setOnClickListener(this);
        layout = view.findViewById(R.id.btn_about);
        layout.setOnClickListener(this);
        layout = view.findViewById(R.id.btn_forget);
        layout.setOnClickListener(this);
        layout = view.findViewById(R.id.btn_logout);
        layout.setOnClickListener(this);

        // Not cancelable, so the user cannot dismiss it during a sync and only showProgress(false)
        // closes it.
        dialog = new ProgressDialog(getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        return view;
    }

    private void showProgress(boolean show)
    {
        if (show) {
            dialog.setMessage(getResources().getString(R.string.progress_sync_attempt));
            dialog.show();

        } else {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.btn_about:
                AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // The app's version name is placed into the title's format string.
                dialog.setTitle(getString(R.string.dev_app_version,AppManager.getInfo().versionName));
                // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists from API 24 (N), so
                // older devices use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    dialog.setMessage(Html.fromHtml(getString(R.string.dev_info,getString(R.string.app_name)), Html.FROM_HTML_MODE_LEGACY));
                } else{
                    dialog.setMessage(Html.fromHtml(getString(R.string.dev_info,getString(R.string.app_name))));
                }
                dialog.show();
            break;
            case R.id.btn_customer_services:

                // CALL_PHONE is a runtime permission, so it is checked each time and not only at
                // install.
                if (ActivityCompat.checkSelfPermission ( getContext(), Manifest.permission.CALL_PHONE )
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission is already available, place the call
                    MakeCall();
                } else {
                    // Permission is missing and must be requested.
                    requestCallPermission();
                }
            break;
            case R.id.btn_forget:
                // Not cancelable, so the user has to choose OK, which sends btn_forget to the
                // host, or Cancel.
                AlertDialog dialog1 = new AlertDialog.Builder(getContext()).create();
                dialog1.setCancelable(false);
                dialog1.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mFragmentActivityListener.onButton(R.id.btn_forget);
                    }
                });
                dialog1.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog1.setTitle(getString(R.string.dialog_forget_me));
                dialog1.setMessage(getString(R.string.dialog_forget_me_prompt));
                dialog1.show();
            break;
            case R.id.btn_resync:
                // The progress dialog is shown before the host starts the resync, and it stays
                // until one of the API callbacks below closes it.
                showProgress(true);
                mFragmentActivityListener.onButton(R.id.btn_resync);
            break;
            case R.id.btn_user_profile:
                // A new profile fragment is created on each click and the host puts it on screen.
                UserProfileFragment fragment = new UserProfileFragment();
                mFragmentActivityListener.pushFragment(fragment);
            break;
            default:
                // Of the rows wired in onCreateView, only logout reaches this branch, and it is
                // passed to the host by id.
                mFragmentActivityListener.onButton(view.getId());
        }

    }

    /**
     * ACTION_CALL dials at once rather than opening the dialer, which is why CALL_PHONE must be
     * granted before this runs. A missing activity to handle the call is only logged.
     */
    private void MakeCall() {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            String serviceNumber = getString(R.string.app_customer_service);
            String phoneNo = mFragmentActivityListener.getSystemSetting("CustomerServiceNumber");
            // The host's CustomerServiceNumber setting is used only if it is longer than one
            // character. A null, "" or single-character value falls back to the number in the
            // string resources.
            if(!(phoneNo!=null && phoneNo.length()>1))phoneNo = serviceNumber;

            // The tel: scheme makes the intent resolve to a phone app.
            callIntent.setData(Uri.parse("tel:" + phoneNo));
            startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("Call Request",e.getMessage());
        }

    }


    /**
     * Requests the call permission.
     * If the permission has been denied previously, a Snackbar will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    private void requestCallPermission() {

        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.CALL_PHONE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.

            Snackbar.make(mainLayout, R.string.permissions_call_prompt,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.btn_ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In this branch the request is only made once the user taps OK.
                    // LENGTH_INDEFINITE keeps the Snackbar shown until then.
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                            MY_PERMISSION_REQUEST_CALL);
                }
            }).show();

        } else {
            // With no rationale needed, a short notice is shown and the permission is requested
            // straight away.
            Snackbar.make(mainLayout, R.string.permissions_call_not_avail,
                    Snackbar.LENGTH_SHORT).show();

            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                    MY_PERMISSION_REQUEST_CALL);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode != MY_PERMISSION_REQUEST_CALL) {
            return;
        }

        // Exactly one result is expected because only CALL_PHONE was requested. An empty array,
        // which Android returns when the request is interrupted, counts as denied.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Snackbar.make(mainLayout, R.string.permissions_call_granted,
                    Snackbar.LENGTH_SHORT).show();
            MakeCall();
        } else {
            Snackbar.make(mainLayout, R.string.permissions_call_denied, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Each of these three callbacks closes the resync progress dialog, so it closes whether the
     * sync loads settings, loads currencies or fails.
     */
    @Override
    public void OnSettingsLoad(Long count) {
        showProgress(false);
    }

    @Override
    public void OnCurrencyLoad(Long count, ArrayList<Currency> currencyList) {
        showProgress(false);
    }

    /**
     * A failed request also closes the dialog, which the user could not otherwise dismiss.
     */
    @Override
    public void OnRequestFailed(APIManager.RequestType rt, String error) {
        showProgress(false);
    }
}
