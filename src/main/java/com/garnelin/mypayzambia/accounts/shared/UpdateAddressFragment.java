/*
 * Collects a customer's mobile number, address type, street address, region, postcode, optional
 * map position and a numeric PIN, and turns them into the confirmation entries of a transactional
 * fragment. The number and customer name can come from a picked contact or a scanned QR code.
 * Address fields can be filled by dragging a map marker, whose position is reverse geocoded. Once
 * the map is ready, Refresh asks for location permission or centres on the device's last known
 * location and drops a draggable marker. The drag-end listener writes the geocoded values and the
 * marker position into fields that CheckReady later validates in a fixed order while filling
 * mConfirmation.Inputs.
 */
package com.garnelin.mypayzambia.accounts.shared;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.adapters.AddressTypeAdapter;
import com.garnelin.mypayzambia.fragments.BaseTransactionalFragment;
import com.garnelin.mypayzambia.helpers.Constants;
import com.garnelin.mypayzambia.helpers.QRFormatter;
import com.garnelin.mypayzambia.inputs.AppMapView;
import com.garnelin.mypayzambia.inputs.EditMobileInput;
import com.garnelin.mypayzambia.inputs.EditStandardInput;
import com.garnelin.mypayzambia.interfaces.OnContactListener;
import com.garnelin.mypayzambia.interfaces.OnQRCodeListener;
import com.garnelin.mypayzambia.models.ConfirmList;
import com.garnelin.mypayzambia.models.Contact;
import com.garnelin.mypayzambia.models.QRtransaction;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UpdateAddressFragment extends BaseTransactionalFragment implements View.OnClickListener, OnMapReadyCallback, OnQRCodeListener, OnContactListener {

    /**
     * Camera and marker start position; showUserMapLocation replaces it with the device's last
     * known location when one is available.
     */
    protected LatLng center = Constants.MAP_CENTER;
    /**
     * Where the marker was last dropped; stays null until the first drag ends, and CheckReady then
     * sends an empty location entry.
     */
    protected LatLng point;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_REQUEST_LOCATION = 10;
    /**
     * Either of these two permissions is enough for checkPermissionsOk to report success.
     */
    private String[] checkPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private Geocoder geocoder;
    private AppMapView mapView;
    private GoogleMap map;
    private EditMobileInput txNumber;
    private EditStandardInput address1;
    private EditStandardInput address2;
    private EditStandardInput region;
    private EditStandardInput customerPin;
    private EditStandardInput postcode;
    /**
     * Result of the most recent reverse geocode, asked for with a limit of one address.
     */
    private List<Address> addresses;

    /**
     * Set by ReceiveContactData or ReceiveQRData and only added to the confirmation when non-null.
     */
    private String customerName;
    /**
     * Set only when a geocoded feature name is all digits, and not cleared by later drags that
     * find no such number.
     */
    private String houseNumber;
    /**
     * Country code from the last geocoded address that carried one.
     */
    private String country;

    private Spinner mAddressSelect;
    private AddressTypeAdapter mAdapter;
    /**
     * The same list instance backs mAdapter, so InitList refills it in place rather than replacing
     * it.
     */
    private ArrayList<String> mAddressList;
    /**
     * The parent container, kept as the anchor view for permission snackbars.
     */
    private ViewGroup mainLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Confirmation uses the account specific currency
        mConfirmation.Currency = currentAccount.Currency;
        mConfirmation.Command = GetAccountTypeText(currentAccount, "UCA");
        // Created here, before onCreateView builds the adapter around it and before onResume first
        // fills it.
        mAddressList = new ArrayList<>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tx_fragment_customer_address, container, false);
        mainLayout=container;
        tvAccountBalance = view.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = view.findViewById(R.id.txt_amount_symbol);

        Button btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        Button btnConfirm = view.findViewById(R.id.tx_next);
        btnConfirm.setOnClickListener(this);

        TextView txtTitle = view.findViewById(R.id.title);
        mConfirmation.Title = txtTitle.getText().toString();
        mConfirmation.resourceIcon = R.drawable.ic_contacts_list_blue;

        TextView txtIdd = view.findViewById(R.id.tx_idd);
        // The country dialling code shown beside the number field comes from the activity's system
        // settings.
        txtIdd.setText(getString(R.string.phone_country_codes, mFragmentActivityListener.getSystemSetting("CountryCode")));

        txNumber = new EditMobileInput(getContext(), view.findViewById(R.id.tx_reference),mFragmentActivityListener.getValidNumberSettings());
        address1 = new EditStandardInput(getContext(),view.findViewById(R.id.tx_address1));
        address2 = new EditStandardInput(getContext(),view.findViewById(R.id.tx_address2));
        region  = new EditStandardInput(getContext(),view.findViewById(R.id.tx_region));
        postcode = new EditStandardInput(getContext(), view.findViewById(R.id.tx_postcode));
        // The pattern limits the PIN to one or more digits; CheckReady uses hasPatternFailed to
        // tell a format error from an empty field.
        customerPin = new EditStandardInput(getContext(), view.findViewById(R.id.tx_customer_pin), "^[0-9]+$");

        LinearLayout qrCode = view.findViewById(R.id.btn_qr_code);
        // The QR and contact buttons, like back and next, are routed through onClick to the
        // activity, which delivers results through ReceiveQRData and ReceiveContactData.
        qrCode.setOnClickListener(this);
        final LinearLayout addressBook = view.findViewById(R.id.btn_contact_list);
        addressBook.setOnClickListener(this);

        mAddressSelect = view.findViewById(R.id.spinner_address_type);
        mAdapter = new AddressTypeAdapter(getContext(), mAddressList);
        mAddressSelect.setAdapter(mAdapter);

        // Initialise the maps library before use
        MapsInitializer.initialize(getActivity());

        // Without Play services the map is never created, so mapView stays null and every
        // lifecycle forward below is skipped.
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        if(availability != ConnectionResult.SUCCESS){
            switch(availability){
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    Toast.makeText(getActivity(), "UPDATE REQUIRED", android.widget.Toast.LENGTH_SHORT).show();
                    break;
                case ConnectionResult.SERVICE_MISSING:
                    Toast.makeText(getActivity(), "SERVICE MISSING", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    // For any other status the raw numeric status code is shown as the toast text.
                    Toast.makeText(getActivity(), String.valueOf(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext())), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            mapView = view.findViewById(R.id.map);
            // The MapView must receive the fragment's lifecycle calls itself, starting with
            // onCreate here and continuing in the overrides below.
            mapView.onCreate(savedInstanceState);
            if (mapView != null) {
                mapView.getMapAsync(this);
            }
        }
        return view;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(true);
        // Zoom 9 is used here and again in showUserMapLocation, so the camera keeps the same scale
        // when it moves to the device location.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(this.center, 9.0f));
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                                        @Override
                                        public void onMarkerDragStart(Marker marker) {

                                        }

                                        @Override
                                        public void onMarkerDrag(Marker marker) {
                                        }

                                        @Override
                                        public void onMarkerDragEnd(Marker marker) {
                                            try {
                                                // Each drag end sends the marker position to the
                                                // geocoder; geocoder is created at the end of
                                                // onMapReady, which runs on the main thread before
                                                // any drag callback can arrive.
                                                addresses = geocoder.getFromLocation(marker.getPosition().latitude, marker.getPosition().longitude, 1);
                                                if (!addresses.isEmpty()) {
                                                    for (Address rAddress : addresses) {
                                                        String address = "";
                                                        // Only an all-digit feature name counts as a house
                                                        // number. For example feature "12" and thoroughfare
                                                        // "Main Street" give "12 Main Street", while a
                                                        // feature "Market" is dropped and only the street
                                                        // remains.
                                                        if (rAddress.getFeatureName() != null && rAddress.getFeatureName().matches("[0-9]+")) {
                                                            houseNumber = rAddress.getFeatureName();
                                                            address+=rAddress.getFeatureName();
                                                        }
                                                        // The street is skipped when it equals the text
                                                        // built so far, and a space is inserted only if a
                                                        // house number came first.
                                                        if(rAddress.getThoroughfare() != null && !address.contentEquals(rAddress.getThoroughfare())){
                                                            address += (address.length() > 0) ? " " : "";
                                                            address+=rAddress.getThoroughfare();
                                                        }
                                                        // address1 is overwritten even when both parts were
                                                        // missing, which leaves it empty.
                                                        address1.setText(address);
                                                        if(rAddress.getLocality() != null) {
                                                            region.setText(rAddress.getLocality());
                                                            // With a sub-admin area, that area becomes the
                                                            // region and the locality moves to address2;
                                                            // otherwise the locality alone fills the region and
                                                            // address2 is left as it was.
                                                            if(rAddress.getSubAdminArea() != null){
                                                                region.setText(rAddress.getSubAdminArea());
                                                                address2.setText(rAddress.getLocality());
                                                            }
                                                        }
                                                        // A postcode the user already typed is kept; the
                                                        // geocoded one fills only an empty field.
                                                        if(rAddress.getPostalCode() != null && postcode.getText().length() < 1) {
                                                            postcode.setText(rAddress.getPostalCode());
                                                        }
                                                        if (rAddress.getCountryCode() != null) {
                                                            country = rAddress.getCountryCode();
                                                        }
                                                    }
                                                }
                                            } catch (IOException e) {
                                                // A geocoder failure only logs; the marker position
                                                // and camera are still updated below.
                                                e.printStackTrace();
                                            }
                                            point = marker.getPosition();
                                            UpdateAddressFragment.this.map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                                        }
                                    });
        geocoder = new Geocoder(getContext(), Locale.getDefault());
        // Runs only once the map exists, because Refresh and showUserMapLocation use map directly.
        Refresh();
    }


    @Override
    public void onResume() {
        // Address types are reloaded from the activity on every resume, before the superclass
        // resumes, so the spinner reflects current settings.
        InitList();
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            try {
                // A NullPointerException from the map view's teardown is logged and ignored so the
                // fragment still finishes onDestroy.
                mapView.onDestroy();
            }catch (NullPointerException e){
                Log.e("Map", "Error while attempting MapView.onDestroy(), ignoring exception", e);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onClick(View view) {
        // Every click, including back, next, QR and contacts, is passed to the activity by view
        // id; this fragment handles none itself.
        switch (view.getId()){
            default:
                mFragmentActivityListener.onButton(view.getId());
                break;
        }
    }

    public void Refresh(){
        // When permission is already held, center may move to the device location before the
        // marker below is placed there; when permission is requested instead, the marker goes at
        // the current center.
        if(checkPermissionsOk()) showUserMapLocation();
        else requestLocationPermission();
        map.addMarker(new MarkerOptions().position(center).draggable(true));
    }

    private void showUserMapLocation(){
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Checked again here because getLastKnownLocation and setMyLocationEnabled need a location
        // permission granted at the moment of the call.
        if (ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
            return;
        }
        if(locationManager != null){
            // The best provider is chosen with enabledOnly false, so it may be disabled; a null
            // last location leaves center unchanged.
            Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
            if(location != null) {
                center = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
        // Turns on the blue dot and the my-location button enabled in onMapReady.
        map.setMyLocationEnabled(true);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 9.0f));
    }


    private boolean checkPermissionsOk(){
        final List<String> permissionsList = new ArrayList<>();
        for (String permission : checkPermissions) {
            //If permission is granted
            if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }
        // True when at least one of the two permissions is granted, not both.
        return !permissionsList.isEmpty();
    }



    /**
     * Asks only for the permissions still missing; if none are, it goes straight to showing the
     * device location.
     */
    private void requestLocationPermission() {
        List<String> permissions = new ArrayList<>();
        //Check which permissions we need
        for (String permission : checkPermissions) {
            //If permission is not granted
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
            }
        }
        if (!permissions.isEmpty()) {
            //Request all permissions. (User only sees the dialog box for ungranted permissions)
            requestPermissions(permissions.toArray(new String[permissions.size()]), MY_PERMISSION_REQUEST_LOCATION);
        }else showUserMapLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_LOCATION:
                for(String permission : checkPermissions) {
                    // The actual permission state is read again rather than grantResults. A
                    // snackbar is shown for each permission still denied, and the user's location
                    // is shown only when one of them is granted, so a denial is not asked again.
                    if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_DENIED) {
                        Snackbar.make(mainLayout, String.format("%1$s permission request was denied.", permission), Snackbar.LENGTH_SHORT).show();
                    }
                }
                if(checkPermissionsOk()) showUserMapLocation();
                break;
        }
    }

    private void InitList(){
        mAddressList.clear();
        // mFragmentActivityListener.getAddressTypes supplies the values; each selected one is
        // later translated with the "AddressType." prefix.
        mAddressList.addAll(mFragmentActivityListener.getAddressTypes());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean CheckReady(){

        // Cleared first so repeated calls, such as after a failed check, do not stack duplicate
        // entries.
        mConfirmation.Inputs.clear();

        // Each failed check shows a toast, focuses the field and returns false, leaving the
        // entries added up to that point in Inputs.
        if(!txNumber.IsValid()){
            Toast.makeText(getContext(),R.string.error_mobile_required,Toast.LENGTH_LONG).show();
            txNumber.requestFocus();
            return false;
        }

        if(customerName != null) {
            mConfirmation.Inputs.add(new ConfirmList("CustomerName",getString(R.string.txt_customer_name),customerName,"", true ));
        }

        mConfirmation.Inputs.add(new ConfirmList("TxRecipient",getString(R.string.txt_mobile_number),txNumber.getText(),txNumber.GetParameterVersion()));

        // The spinner item is the raw address type key; it is sent as the parameter while its
        // translation is shown as the display text.
        String address = (String) mAddressSelect.getSelectedItem();
        if(TextUtils.isEmpty(address)){
            Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
            mAddressSelect.requestFocus();
            return false;
        }
        mConfirmation.Inputs.add(new ConfirmList("TxAddressType", getString(R.string.txt_address_type), mFragmentActivityListener.getTranslation("AddressType." + address), address ));

        if(!address1.IsValid()){
            Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
            address1.requestFocus();
            return false;
        }

        if(houseNumber != null){
            mConfirmation.Inputs.add(new ConfirmList("Housenumber",getString(R.string.txt_house_number),houseNumber,"", true));
        }

        mConfirmation.Inputs.add(new ConfirmList("TxAddress1",getString(R.string.txt_address_1),address1.getText(),address1.GetParameterVersion()));
        mConfirmation.Inputs.add(new ConfirmList("TxAddress2",getString(R.string.txt_address_2),address2.getText(),address2.GetParameterVersion()));

        if(!region.IsValid()){
            Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
            region.requestFocus();
            return false;
        }
        mConfirmation.Inputs.add(new ConfirmList("TxRegion",getString(R.string.txt_city_region),region.getText(),region.GetParameterVersion()));

        if(!postcode.IsValid()){
            Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
            postcode.requestFocus();
            return false;
        }
        mConfirmation.Inputs.add(new ConfirmList("TxPostcode",getString(R.string.txt_postcode),postcode.getText(),postcode.GetParameterVersion()));

        if(country != null) {
            mConfirmation.Inputs.add(new ConfirmList("TxCountryCode",getString(R.string.txt_country),country,"", true));
        }

        if(!customerPin.IsValid()){
            if(customerPin.hasPatternFailed()){
                Toast.makeText(getContext(),R.string.error_invalid_format,Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(getContext(), R.string.error_customer_pin_required, Toast.LENGTH_LONG).show();
            }
            customerPin.requestFocus();
            return false;
        }

        if(point != null){
            // The location and PIN entries use the single-argument ConfirmList and come last in a
            // fixed order; for example a point at -15.4, 28.3 gives "-15.4|28.3", and no drag
            // gives an empty entry.
            mConfirmation.Inputs.add(new ConfirmList(String.format("%s|%s", point.latitude, point.longitude)));
        }else{
            mConfirmation.Inputs.add(new ConfirmList(""));
        }

        mConfirmation.Inputs.add(new ConfirmList(customerPin.getText()));
        // The PIN field is emptied once copied, so going back from confirmation needs it entered
        // again.
        customerPin.setText("");


        return true;
    }

    @Override
    public void CancelContactData() {
    }

    @Override
    public void ReceiveContactData(Contact contact) {
        // A null contact is ignored; otherwise the number and name are replaced and focus moves on
        // to the first address line.
        if(contact != null){
            txNumber.setNumber(contact.getPhone());
            address1.requestFocus();
            customerName = contact.getName();
        }
    }

    @Override
    public void CancelQRData() {

    }

    @Override
    public void ReceiveQRData(String qrData) {
        QRtransaction qrTransaction = QRFormatter.findTransaction(qrData);
        if(qrTransaction != null) {
            // A QR code that describes a transaction is rejected here, since this screen only
            // takes a customer's identity.
            if(qrTransaction.isTransaction()){
                Toast.makeText(getContext(),R.string.error_transactional_qr,Toast.LENGTH_SHORT).show();
                return;
            }
            // The number is replaced only when the QR holds one, but the name is always taken from
            // the QR.
            if(qrTransaction.PrimaryCLI.length() > 0) txNumber.setNumber(qrTransaction.PrimaryCLI);
            customerName = qrTransaction.GetFullName();
        }
    }
}
