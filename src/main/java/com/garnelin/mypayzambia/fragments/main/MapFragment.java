/*
 * Map screen that shows agent, merchant and teller locations as pins on a Google map. onCreateView
 * creates the MapView only when Play Services are available, and the MapView then calls
 * onMapReady. onMapReady sets up the map, centres it, takes the host's stored points and calls
 * Refresh, which asks the host to reload points and either shows the user's position or asks for
 * location permission. Reloaded points arrive through OnMapPointsLoad, or the stored ones are used
 * through OnRequestFailed; DrawPinsOnMap then replaces the markers and writes the per-category
 * counts on three buttons, and each button toggles visibility for its category.
 */
package com.garnelin.mypayzambia.fragments.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.classes.APIManager;
import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.dialogs.CustomInfoWindow;
import com.garnelin.mypayzambia.fragments.BaseFragment;
import com.garnelin.mypayzambia.helpers.Constants;
import com.garnelin.mypayzambia.interfaces.API;
import com.garnelin.mypayzambia.models.MapPoint;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener, API.OnMapPointsLoadListener, API.OnRequestFailedListener {

    /**
     * The container passed to onCreateView, used as the anchor for the permission Snackbars.
     */
    private ViewGroup mainLayout;
    protected Button agent_but, merchant_but, teller_but;
    /**
     * Request code that onRequestPermissionsResult matches to recognise this fragment's location
     * request.
     */
    private static final int MY_PERMISSION_REQUEST_LOCATION = 10;
    protected GoogleMap map;
    protected MapView mapView;
    /**
     * Holding either permission is enough for checkPermissionsOk, but onRequestPermissionsResult
     * shows the location only when both are granted.
     */
    private String[] checkPermissions = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
    /**
     * Maps a point's type string to the name of its pin drawable, which DrawPinsOnMap resolves to
     * a resource id by name.
     */
    protected HashMap<String,String> pins = new HashMap<String, String>(){{
        put("AGENT","pin_rd_agent");
        put("TELLER","pin_bk_teller");
        put("MERCHANT","pin_bl_merchant");
    }};
    /**
     * Visibility flags by category index, with 0 for agent, 1 for merchant and 2 for teller,
     * matching both the button handlers and the count buttons.
     */
    private Boolean[] showHide = {true,true,true};
    /**
     * Starts at the app's default centre and is replaced by the device's last known location when
     * one exists.
     */
    protected LatLng center = Constants.MAP_CENTER;
    /**
     * The points currently drawn: taken from the host when the map is ready, then replaced by each
     * load or failure callback.
     */
    private List<MapPoint> _mapPoints = new ArrayList<>();
    /**
     * Links each drawn marker to its point, so HideShowMarkers can read each marker's category and
     * DrawPinsOnMap can remove the old markers.
     */
    protected HashMap<Marker,MapPoint> markersAndObjects = new HashMap<>();

    public MapFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // set layout for this fragment
        View v = inflater.inflate(R.layout.main_map, container, false);

        this.mainLayout = container;

        agent_but = v.findViewById(R.id.but_agent);
        agent_but.setOnClickListener(this);

        merchant_but = v.findViewById(R.id.but_merchant);
        merchant_but.setOnClickListener(this);

        teller_but = v.findViewById(R.id.but_teller);
        teller_but.setOnClickListener(this);

        // Initialises the Maps library before any map use, so CameraUpdateFactory and
        // BitmapDescriptorFactory can be used in onMapReady and DrawPinsOnMap.
        MapsInitializer.initialize(getActivity());

        boolean googleApiOk = true;

        // If Play Services are missing, need an update or report any other non-success code, a
        // toast is shown and mapView stays null. Then map stays null too, the lifecycle forwards
        // do nothing and DrawPinsOnMap draws nothing.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        switch(code) {
            case ConnectionResult.SERVICE_MISSING:
                Toast.makeText(getActivity(), "SERVICE MISSING", Toast.LENGTH_SHORT).show();
                googleApiOk = false;
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                Toast.makeText(getActivity(), "UPDATE REQUIRED", Toast.LENGTH_SHORT).show();
                googleApiOk = false;
                break;
            case ConnectionResult.SUCCESS:
                break;
            default:
                Toast.makeText(getActivity(), String.valueOf(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext())), Toast.LENGTH_SHORT).show();
                googleApiOk = false;
        }

        if(googleApiOk) {

            mapView = v.findViewById(R.id.map);
            // The MapView must receive onCreate with the saved state before getMapAsync; the
            // lifecycle overrides below continue this forwarding.
            mapView.onCreate(savedInstanceState);

            if (mapView != null) {
                mapView.getMapAsync(this);
            }
        }

        return v;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(true);

        CustomInfoWindow window = new CustomInfoWindow(getContext());
        map.setInfoWindowAdapter(window);

        // Zoom level 9 is used both here and when the camera moves to the user's location.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(center, 9);

        map.moveCamera(cameraUpdate);

        //get map points list
        this._mapPoints = mFragmentActivityListener.getMapPoints();

        Refresh();

    }

    @Override
    public void onResume() {
        super.onResume();
        if(mapView != null){
            mapView.onResume();
        }
        // Passes false on each resume, while Refresh passes true; the host decides what the flag
        // means.
        this.mFragmentActivityListener.RefreshMapPoints(false);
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
                // A NullPointerException from the MapView's teardown is logged and ignored, so
                // that super.onDestroy still runs.
                mapView.onDestroy();
            } catch (NullPointerException e) {
                Log.e("Map","Error while attempting MapView.onDestroy(), ignoring exception", e);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Replaces the markers of an earlier load with one marker per point, recorded with its point
     * for later show/hide. getCategory must be 0, 1 or 2, or the count lookup throws. Two agent
     * points and one teller point leave Counts at {2, 0, 1}.
     */
    public void DrawPinsOnMap(){

        if(map != null) {

            Integer[] Counts = { 0, 0, 0 };
            Marker m;

            // The markers of an earlier load are removed, so each point is drawn once.
            for (Marker old : this.markersAndObjects.keySet()) old.remove();
            this.markersAndObjects.clear();

            for(int i = 0; i < _mapPoints.size(); i++){

                m = map.addMarker(new MarkerOptions()
                        .position(_mapPoints.get(i).getCoordinate())
                        .title(_mapPoints.get(i).getName())
                        .icon(BitmapDescriptorFactory.fromResource(getResources().getIdentifier(this.pins.get(_mapPoints.get(i).getType()),
                                "drawable", AppManager.getPackageName()))));
                m.setTag(_mapPoints.get(i));
                // The same point is kept both as the marker's tag and as its value in
                // markersAndObjects.
                this.markersAndObjects.put(m,_mapPoints.get(i));

                //count totals
                int count = Counts[_mapPoints.get(i).getCategory()];
                Counts[_mapPoints.get(i).getCategory()] = count + 1;

            }

            //updates the buttons with the nr of pins
            agent_but.setText(getString(R.string.map_counts, Counts[0]));
            merchant_but.setText(getString(R.string.map_counts, Counts[1]));
            teller_but.setText(getString(R.string.map_counts, Counts[2]));

        }

    }

    /**
     * Forces a reload of points through the host, then either centres on the user or starts the
     * permission request, depending on whether any location permission is held.
     */
    public void Refresh(){

        //request map data
        mFragmentActivityListener.RefreshMapPoints(true);

        //check location permission
        if(checkPermissionsOk()){
            this.showUserMapLocation();
        }else {
            this.requestLocationPermission();
        }
    }

    private void showUserMapLocation(){
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        // Only when neither permission is granted does it request them and return, so coarse
        // location alone is enough to continue.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //no permission granted

            this.requestLocationPermission();

            return;
        }

        // Getting the last location from the provider that meets the criteria
        if(locationManager!=null){
            // With false, getBestProvider may also pick a disabled provider; if there is no last
            // fix, center keeps its previous value.
            Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
            if(location!=null){
                center = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }

        // Turns on the my-location layer, whose button was enabled in onMapReady, then animates to
        // center at zoom 9.
        map.setMyLocationEnabled(true);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 9));

    }

    /**
     * True when at least one of the two location permissions is granted.
     */
    private boolean checkPermissionsOk(){
        List<String> listPermissionsGranted = new ArrayList<>();
        for (String p : this.checkPermissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), p) == PackageManager.PERMISSION_GRANTED){
                listPermissionsGranted.add(p);
            }
        }

        return (!listPermissionsGranted.isEmpty());
    }

    private void requestLocationPermission() {
        // Asks only for the permissions not yet granted; if none are missing, it shows the
        // location instead.
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : this.checkPermissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), p) !=
                    PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            this.requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MY_PERMISSION_REQUEST_LOCATION);
        }else{
            this.showUserMapLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_LOCATION: {
                boolean hasAllAccess = true;
                // Checks the permissions' current state rather than grantResults; the first one
                // still missing is named in a Snackbar, the loop stops, and the location is not
                // shown. Other request codes fall through without any action.
                for (String p : this.checkPermissions) {

                    if(ContextCompat.checkSelfPermission(getActivity(), p) != PackageManager.PERMISSION_GRANTED){
                        Snackbar.make(mainLayout,
                                getString(R.string.permissions_location_multi, p),
                                Snackbar.LENGTH_SHORT).show();
                        hasAllAccess = false;
                        break;
                    }
                }

                if(hasAllAccess){
                    this.showUserMapLocation();
                }

                return;
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.but_agent:
                // Each button flips its category flag and shows itself at half opacity while its
                // category is hidden; all markers are then re-checked below.
                this.showHide[0] = !this.showHide[0];
                this.agent_but.setAlpha(this.showHide[0]?1f:0.5f);
                break;
            case R.id.but_merchant:
                this.showHide[1] = !this.showHide[1];
                this.merchant_but.setAlpha(this.showHide[1]?1f:0.5f);
                break;
            case R.id.but_teller:
                this.showHide[2] = !this.showHide[2];
                this.teller_but.setAlpha(this.showHide[2]?1f:0.5f);
                break;
        }

        HideShowMarkers();

    }

    /**
     * Sets each marker's visibility from the flag at its point's category index, using the same 0
     * to 2 range as the counts in DrawPinsOnMap.
     */
    public void HideShowMarkers(){
        Iterator it = this.markersAndObjects.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            Marker m = (Marker) pair.getKey();
            MapPoint mp = (MapPoint)pair.getValue();
            m.setVisible(showHide[mp.getCategory()]);
        }
    }

    //Maps Points call backs
    @Override
    public void OnMapPointsLoad(Long count, ArrayList<MapPoint> list) {
        // Results that arrive after the fragment is detached or being removed, or after the host
        // listener is gone, are dropped, so the map and resources are not touched.
        if(isRemoving() || isDetached() || mFragmentActivityListener == null)
        {
            return; // don't do anything if this Fragment is not fully attached to an Activity
        }
        // The loaded list replaces the stored one, and DrawPinsOnMap removes the markers drawn
        // before.
        this._mapPoints = list;
        //draw points
        this.DrawPinsOnMap();
    }

    @Override
    public void OnRequestFailed(APIManager.RequestType requestType, String message) {
        if(isRemoving() || isDetached() || mFragmentActivityListener == null)
        {
            return; // don't do anything if this Fragment is not fully attached to an Activity
        }
        //get map points list from offline
        this._mapPoints = mFragmentActivityListener.getMapPoints();
        this.DrawPinsOnMap();
    }
}
