/*
 * Profile screen that shows the customer's details and an avatar picture. The Person comes from
 * the activity listener in onCreate. onStart and a swipe ask for a refresh, and OnCustomerLoad
 * swaps in the new Person and redraws. The avatar path lives in a SecureData object saved as JSON
 * under the preference key "str_x_1234". It is read back when write-storage permission is granted,
 * and written again after a photo is taken or an image is chosen.
 */
package com.garnelin.mypayzambia.fragments.subviews;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.fragments.BaseFragment;
import com.garnelin.mypayzambia.helpers.ImageHelper;
import com.garnelin.mypayzambia.interfaces.API;
import com.garnelin.mypayzambia.interfaces.OnGalleryCodeListener;
import com.garnelin.mypayzambia.interfaces.OnPhotoTakenListener;
import com.garnelin.mypayzambia.models.Person;
import com.garnelin.mypayzambia.models.SecureData;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UserProfileFragment extends BaseFragment  implements View.OnClickListener,
        API.OnCustomerLoadListener,
        OnPhotoTakenListener,
        OnGalleryCodeListener
{
    protected ImageView userProfile;
    protected TextView customerRef;
    protected TextView customerName;
    protected TextView customerOrg;
    protected TextView customerEmail;
    protected TextView customerJob;
    protected TextView customerDOB;
    protected TextView customerGender;
    /**
     * Holds the avatar image path. It starts empty in onCreate, is rebuilt from saved JSON in
     * BuildAvatarImage, and is updated by PhotoTaken and ChosenImage before being saved.
     */
    protected SecureData secrets;

    private SwipeRefreshLayout mSwipeRefresh;

    private Person me;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taking the Person at creation lets onResume show details before any refresh completes.
        me = mFragmentActivityListener.getCurrentCustomer();
        secrets = new SecureData();
    }
    private ViewGroup mainLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sub_user_profile, container, false);
        // The parent container is kept as the anchor view for every Snackbar shown by the
        // permission code.
        mainLayout = container;

        // Back button
        Button btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        mSwipeRefresh = view.findViewById(R.id.swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Refresh(true);
            }
        });

        //Pick or take picture
        LinearLayout btnTake = view.findViewById(R.id.btn_take_photo);
        btnTake.setOnClickListener(this);
        LinearLayout btnPick = view.findViewById(R.id.btn_pick_picture);
        btnPick.setOnClickListener(this);

        // set texts and values
        userProfile= view.findViewById(R.id.user_profile);
        customerRef = view.findViewById(R.id.customer_ref);
        customerName = view.findViewById(R.id.customer_name);
        customerOrg= view.findViewById(R.id.customer_org);
        customerEmail= view.findViewById(R.id.customer_email);
        customerJob= view.findViewById(R.id.customer_job_title);
        customerDOB= view.findViewById(R.id.customer_dob);
        customerGender= view.findViewById(R.id.customer_gender);
        return view;
    }
    public void DisplayUserInfo(){
        customerRef.setText(me.UniqueReference);
        customerName.setText(me.GetFullName());
        customerOrg.setText(me.Organisation);
        customerEmail.setText(me.EmailAddress);
        customerJob.setText(me.JobTitle);
        // The date of birth is shown as day-month-year in the default locale.
        customerDOB.setText(me.GetDateOfBirth( new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())));
        // Gender is shown through the translation key "Gender." followed by GenderIso.
        customerGender.setText(mFragmentActivityListener.getTranslation("Gender."+me.GenderIso));
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back is handled locally. Every other click, including the take-photo and pick-picture
        // buttons, is passed to the listener by view id.
        switch (id){
            case R.id.btn_back:{
                getActivity().onBackPressed();
                break;
            }
            default:{
                mFragmentActivityListener.onButton(v.getId());
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // A non-forced refresh runs on each start, and its result arrives later through
        // OnCustomerLoad.
        Refresh(false);
    }
    public void onResume() {
        super.onResume();
        // Redraws from the current Person first, so the fields are filled even before a refresh
        // returns.
        DisplayUserInfo();

        // Avatar image
        int hasWritePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
            BuildAvatarImage();
        }
        else{
            requestWritePermissions();
        }
    }
    public void Refresh(boolean forced){
        mFragmentActivityListener.RefreshCustomer(forced);
    }
    protected void BuildAvatarImage(){
        // Reads the saved JSON, with "" as the default when nothing has been stored. A fresh
        // SecureData replaces the in-memory one, so the saved path wins over any earlier value.
        String secretsJSON  = AppManager.LoadPreference("str_x_1234","");
        secrets = new SecureData();
        secrets.BuildFromJSON(secretsJSON);

        // The picture is set only when a profile image is present. Any exception while loading it
        // is printed, and the previous image stays on screen.
        if(secrets.getProfileImage() != null) {
            try{
                userProfile.setImageBitmap(ImageHelper.bitmapRotate(secrets.getProfileImage(), 0.7));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    private void requestWritePermissions() {
        final String permissionReq = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // When a rationale should be shown, an indefinite Snackbar asks for permission only after
        // its OK action is tapped. Otherwise a short notice is shown and the request is made at
        // once.
        if (shouldShowRequestPermissionRationale(permissionReq)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.

            Snackbar.make(mainLayout,
                            getString(R.string.permissions_write_external_avatar),
                            Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.btn_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            requestPermissions(new String[]{permissionReq},
                                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                    })
                    .show();
        }
        else {

            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            Snackbar.make(mainLayout, R.string.permissions_write_external_not_avail,
                    Snackbar.LENGTH_SHORT)
                    .show();
            requestPermissions(new String[]{permissionReq}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }
    /**
     * Request code that onRequestPermissionsResult matches to recognise this fragment's storage
     * request.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1276;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            // WRITE EXTERNAL STORAGE
            case  MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:{
                // Request for write external storage permission.
                if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Snackbar.make(mainLayout, getString(R.string.permissions_write_external_granted),
                            Snackbar.LENGTH_SHORT)
                            .show();
                    BuildAvatarImage();

                }
                else{
                    Snackbar.make(mainLayout, getString(R.string.permissions_write_external_denied),
                            Snackbar.LENGTH_SHORT)
                            .show();
                }
                return;
            }
        }
    }
    @Override
    public void OnCustomerLoad(Person cus) {
        // Late callbacks are ignored once the fragment is being removed or detached, or no
        // listener is attached.
        if(isRemoving() ||  isDetached() || mFragmentActivityListener == null) return;
        me = cus;
        DisplayUserInfo();
        mSwipeRefresh.setRefreshing(false);
    }

    @Override
    public void PhotoTaken(Uri uri, String path) {
        try{
            // The new picture is shown first, then its path is stored and written as JSON under
            // the key BuildAvatarImage reads, so the next resume restores it. If displaying
            // throws, the path is not saved.
            userProfile.setImageBitmap(ImageHelper.bitmapRotate(path, 0.7));
            secrets.setProfileImagePath(path);
            AppManager.SaveToPreferences( "str_x_1234", secrets.SaveToJSONString());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void CancelPhoto() {

    }

    @Override
    public void CancelImage() {

    }

    @Override
    public void ChosenImage(Uri uri, String path) {
        try{
            // Same steps as PhotoTaken, applied to an image picked from the gallery.
            userProfile.setImageBitmap(ImageHelper.bitmapRotate(path, 0.7));
            secrets.setProfileImagePath(path);
            AppManager.SaveToPreferences( "str_x_1234", secrets.SaveToJSONString());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
