package com.garnelin.mypayzambia.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garnelin.mypayzambia.R;

public class Utils {

    /**
     * True when the device has a connected network. It says nothing about whether the server can
     * be reached.
     */
    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Shows the message as a long toast.
     */
    public static void showMessageBox(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the message in a dialog that closes with OK.
     */
    public static void showErrorDialogMessage(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * A drawable that shows the selected image while its view is selected, and the normal one
     * otherwise.
     */
    public static Drawable setDrawableSelector(Context context, int normal, int selected) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(context, selected));
        states.addState(new int[]{}, ContextCompat.getDrawable(context, normal));
        return states;
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-A105F". The manufacturer is left out when the model
     * already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Android 6 (API 23) and up.
     */
    public static boolean isAndroid6OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Initials of the first and last word, e.g. "John Paul Doe" gives "JD" and "Ann" gives "A".
     */
    public static String getShortName(String name) {
        if (name == null) return "";
        String[] parts = name.trim().split("\\s+");
        if (parts[0].isEmpty()) return "";

        String shortName = parts[0].substring(0, 1);
        if (parts.length > 1) shortName += parts[parts.length - 1].substring(0, 1);
        return shortName.toUpperCase();
    }

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return "";
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
