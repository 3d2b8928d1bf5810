/*
 * Runs once per process, before any activity, and fills AppManager's shared state: the package
 * info that LoginActivity reads for its version text, the private preferences file, the package
 * name and the device's ANDROID_ID. If the package info lookup throws, the stack trace is printed
 * and the other fields are still set.
 */
package com.garnelin.mypayzambia;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.helpers.Constants;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AppManager.setInfo(getPackageManager().getPackageInfo(getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AppManager.setSharedPreferences(getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE));
        AppManager.setPackageName(getPackageName());
        AppManager.getInstance().AndroidUniqueID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
