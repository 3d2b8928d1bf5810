/*
 * Builds a non-cancelable alert whose single OK button only dismisses it. The wording depends on
 * connectivity: with a network it uses the empty-content title and message, and without one the
 * no-internet title and message. The dialog is returned unshown, so the caller must call show on
 * it.
 */
package com.garnelin.mypayzambia.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.helpers.Utils;

public class ViewDialogs {

    public static AlertDialog getEmptyContentAlert(Context context) {
        AlertDialog alert = new AlertDialog.Builder(context).create();
        // Back presses cannot close it, so only the OK button closes it.
        alert.setCancelable(false);
        alert.setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });

        if (Utils.isNetworkOnline(context)) {
            alert.setTitle(context.getString(R.string.error_empty_title));
            alert.setMessage(context.getString(R.string.error_empty_msg));
        } else {
            alert.setTitle(context.getString(R.string.error_internet_title));
            alert.setMessage(context.getString(R.string.error_internet_msg));
        }

        return alert;
    }
}
