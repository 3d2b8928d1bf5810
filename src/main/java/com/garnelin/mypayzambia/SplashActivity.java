/*
 * Serves as the launch screen. It first stores any push message carried in the launch intent, then
 * either forwards at once when the app is already running or loads configuration before moving on.
 * Each Refresh* method checks one local table: it fetches from the server through APIManager when
 * a resync is needed and the device is online, and otherwise passes the cached row count, plus
 * items where available, to the SplashFragment. Server replies arrive in requestListener, which
 * syncs the matching tables and reports to the same fragment. runMainApp chooses the next activity
 * from the stored customer, token and passcode state, then closes this one.
 */
package com.garnelin.mypayzambia;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.garnelin.mypayzambia.classes.APIManager;
import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.data.configuration.AddressTypesDB;
import com.garnelin.mypayzambia.data.configuration.CurrenciesDB;
import com.garnelin.mypayzambia.data.configuration.GenderDB;
import com.garnelin.mypayzambia.data.configuration.KYCdefinitionDB;
import com.garnelin.mypayzambia.data.configuration.MapPointsDB;
import com.garnelin.mypayzambia.data.configuration.ProductInputdefinitionDB;
import com.garnelin.mypayzambia.data.configuration.ProductsDB;
import com.garnelin.mypayzambia.data.configuration.SettingsDB;
import com.garnelin.mypayzambia.data.configuration.TranslationsDB;
import com.garnelin.mypayzambia.data.customer.PushMessageDB;
import com.garnelin.mypayzambia.fragments.subviews.SplashFragment;
import com.garnelin.mypayzambia.helpers.Utils;
import com.garnelin.mypayzambia.models.Message;

import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * These configuration tables are opened only on a launch where the app is not yet running, so
     * they stay null when onCreate forwards early.
     */
    private SettingsDB _SettingsDB;
    private AddressTypesDB _AddressTypesDB;
    private GenderDB _GenderDB;
    private CurrenciesDB _CurrenciesDB;
    /**
     * The translations table reports only a row count to the splash and never an item list.
     */
    private TranslationsDB _LanguageDB;
    private ProductsDB _ProductDB;
    private KYCdefinitionDB _KYC_DB;
    private MapPointsDB _MapDB;
    private ProductInputdefinitionDB _ProductInputs_DB;

    /**
     * Opened on every launch, before the running check, so push messages are saved even when the
     * splash forwards at once.
     */
    protected PushMessageDB _msgDB = null;

    protected SplashFragment splash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        _msgDB = new PushMessageDB(this, null);

        //Stores a push message delivered through the launch intent
        Bundle bundle = getIntent().getExtras();
        // A launch counts as a push delivery only when the intent carries the message id extra.
        if (bundle != null && bundle.containsKey("google.message_id")) {
            String msgID = bundle.getString("google.message_id");
            String accountID = bundle.getString("accountID");
            String customerID = bundle.getString("customerID");

            // All three ids must be present, but title and body may be null.
            if (msgID != null && accountID != null && customerID != null) {
                try {
                    Message msg = new Message();

                    // Ids are trimmed before parsing, so " 42 " becomes 42. A non-numeric value
                    // throws NumberFormatException, and the message is logged and dropped.
                    msg.AccountID = Long.parseLong(accountID.trim());
                    msg.CustomerID = Long.parseLong(customerID.trim());
                    msg.Title = bundle.getString("title");
                    msg.Body = bundle.getString("body");
                    // Bundle.getLong returns 0 when the sent-time extra is missing.
                    msg.MsgTime = bundle.getLong("google.sent_time");
                    msg.MsgID = msgID;

                    _msgDB.addMessage(msg);
                } catch (NumberFormatException e) {
                    Log.w("SplashActivity", "Ignoring push message with malformed IDs");
                }
            }
        }

        // runMainApp calls finish() here inside onCreate, so the framework goes straight to
        // onDestroy and skips onStart. Refresh therefore never runs against the unopened tables.
        if( AppManager.isRunningAlready() ) {
            runMainApp();
            return;
        }

        // Marks the app as running so that later launches take the shortcut above.
        AppManager.setRunning();

        _SettingsDB = new SettingsDB(this, null);
        _AddressTypesDB = new AddressTypesDB(this, null);
        _GenderDB = new GenderDB(this, null);
        _CurrenciesDB = new CurrenciesDB(this, null);
        _KYC_DB = new KYCdefinitionDB(this, null);
        _ProductInputs_DB = new ProductInputdefinitionDB(this, null);

        _LanguageDB = new TranslationsDB(this, null);
        _ProductDB = new ProductsDB(this, null);
        _MapDB = new MapPointsDB(this, null);

        // The listener must be registered before onStart issues the first fetches, or their
        // replies would not reach requestListener.
        APIManager.getInstance().setOperator(requestListener);

        //Create splash screen instance and add to view
        splash = new SplashFragment();

        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        fTransaction.add(R.id.frameLayout, splash);
        fTransaction.commit();
    }

    protected void onStart() {
        super.onStart();

        // Refresh runs on every start, so returning to this activity checks all six tables again.
        Refresh();
    }

    /**
     * Each of the six refreshes is passed false, so the network is used only where a table itself
     * reports that it needs a resync.
     */
    public void Refresh(){
        RefreshSettings(false);
        RefreshTranslationsList(false);
        RefreshKYCList(false);
        RefreshProductList(false);
        RefreshMapPoints(false);
        RefreshProductInputsList(false);

        // The timer starts once every request has been sent or answered from the cache. Replies
        // for requests still in flight can arrive after this.
        if( splash != null )
            splash.startTimer();
    }

    public void RefreshSettings(boolean forceNetworkUpdate){

        // forceNetworkUpdate bypasses the table's own resync check. When offline, only an error
        // box is shown, and the splash gets no settings or currency callback from this method.
        if( _SettingsDB.NeedsResync() || forceNetworkUpdate ) {
            if (Utils.isNetworkOnline(this))
                APIManager.getInstance().getSystemConfiguration(this);
            else
                Utils.showMessageBox(this, getResources().getString(R.string.error_internet_needed));
        }
        else{
            // Settings and currencies are reported together, matching how onLoadSettings reports
            // them after a sync.
            if( splash != null ) {
                splash.OnSettingsLoad(_SettingsDB.getRowCount());
                splash.OnCurrencyLoad(_CurrenciesDB.getRowCount(), _CurrenciesDB.getCurrencyList());
            }
        }
    }

    public void RefreshMapPoints(boolean forceNetworkUpdate){

        // Unlike settings, being offline falls back to the cached rows here. The splash still
        // receives a count, which may be zero, instead of waiting for a reply.
        if( _MapDB.NeedsResync() || forceNetworkUpdate ) {
            if (Utils.isNetworkOnline(this))
                APIManager.getInstance().getMapPoints(this);
            else if( splash != null )
                splash.OnMapPointsLoad(_MapDB.getRowCount(),_MapDB.getAllItems());
        }
        else {
            if( splash != null )
                splash.OnMapPointsLoad(_MapDB.getRowCount(),_MapDB.getAllItems());
        }
    }

    public void RefreshProductList(boolean forceNetworkUpdate) {

        // Uses the same cache-or-fetch pattern as RefreshMapPoints.
        if( _ProductDB.NeedsResync() || forceNetworkUpdate ) {
            if (Utils.isNetworkOnline(this))
                APIManager.getInstance().getProductList(this);
            else if( splash != null )
                splash.OnProductListLoad(_ProductDB.getRowCount(),_ProductDB.getAllItems());
        }
        else {
            if( splash != null )
                splash.OnProductListLoad(_ProductDB.getRowCount(),_ProductDB.getAllItems());
        }
    }

    public void RefreshKYCList(boolean forceNetworkUpdate) {

        // Uses the same cache-or-fetch pattern as RefreshMapPoints.
        if( _KYC_DB.NeedsResync() || forceNetworkUpdate ) {
            if (Utils.isNetworkOnline(this))
                APIManager.getInstance().getKYCList(this);
            else if( splash != null )
                splash.OnKYCListLoad(_KYC_DB.getRowCount(),_KYC_DB.getAllItems());
        }
        else {
            if( splash != null )
                splash.OnKYCListLoad(_KYC_DB.getRowCount(),_KYC_DB.getAllItems());
        }
    }

    public void RefreshProductInputsList(boolean forceNetworkUpdate) {

        // Uses the same cache-or-fetch pattern as RefreshMapPoints.
        if( _ProductInputs_DB.NeedsResync() || forceNetworkUpdate ) {
            if (Utils.isNetworkOnline(this))
                APIManager.getInstance().getProductInputList(this);
            else if( splash != null )
                splash.OnProductInputListLoad(_ProductInputs_DB.getRowCount(),_ProductInputs_DB.getAllItems());
        }
        else  {
            if( splash != null )
                splash.OnProductInputListLoad(_ProductInputs_DB.getRowCount(),_ProductInputs_DB.getAllItems());
        }
    }

    public void RefreshTranslationsList(boolean forceNetworkUpdate) {

        // Uses the same cache-or-fetch pattern, except that only the row count is passed on.
        if( _LanguageDB.NeedsResync() || forceNetworkUpdate ) {
            if (Utils.isNetworkOnline(this))
                APIManager.getInstance().getTranslationList(this);
            else {
                if (splash != null )
                    splash.OnTranslationsLoad(_LanguageDB.getRowCount());
            }
        }
        else if( splash != null )
            splash.OnTranslationsLoad(_LanguageDB.getRowCount());
    }

    private APIManager.RequestDone requestListener = new APIManager.RequestDone(){

        @Override
        public void onErrorResponseReturned(APIManager.RequestType type, APIManager.RequestError error) {
            Utils.showMessageBox(getApplicationContext(), error.message);
        }

        @Override
        public void onLoadSettings(JSONObject response, String raw) {

            // The settings object is synced before its nested arrays are read, so settings are
            // kept even if an array below is missing.
            _SettingsDB.SyncFromJSON(response);

            try{
                // The arrays are read in order, and the first missing key throws and skips the
                // rest. For example, if "AddressTypes" is absent, currencies and genders are
                // synced but address types, KYC and product inputs are not.
                JSONArray list = response.getJSONArray("CurrencyInfo");
                _CurrenciesDB.SyncFromJSON(list);

                list = response.getJSONArray("GenderISO");
                _GenderDB.SyncFromJSON(list);

                list = response.getJSONArray("AddressTypes");
                _AddressTypesDB.SyncFromJSON(list);

                list = response.getJSONArray("KYCInfo");
                _KYC_DB.SyncFromJSON(list);

                list = response.getJSONArray("ProductInputs");
                _ProductInputs_DB.SyncFromJSON(list);
            }
            catch(JSONException e){
                e.printStackTrace();
            }

            // The splash is notified even after a JSONException, using whatever row counts the
            // tables then hold.
            if ( splash != null ) {
                splash.OnSettingsLoad(_SettingsDB.getRowCount());
                splash.OnCurrencyLoad(_CurrenciesDB.getRowCount(),_CurrenciesDB.getCurrencyList());
            }
        }

        @Override
        public void onKYCList(JSONArray response, String raw) {

            // Each list reply replaces its table's contents through SyncFromJSON before the fresh
            // count and items are passed on.
            _KYC_DB.SyncFromJSON(response);
            if( splash != null )
                splash.OnKYCListLoad(_KYC_DB.getRowCount(),_KYC_DB.getAllItems());
        }

        @Override
        public void onProductList(JSONArray response, String raw) {

            _ProductDB.SyncFromJSON(response);
            if( splash != null  )
                splash.OnProductListLoad(_ProductDB.getRowCount(),_ProductDB.getAllItems());
        }

        @Override
        public void onMapPoints(JSONArray response, String raw) {

            _MapDB.SyncFromJSON(response);
            if( splash != null  )
                splash.OnMapPointsLoad(_MapDB.getRowCount(),_MapDB.getAllItems());
        }

        @Override
        public void onLanguageList(JSONArray response, String raw) {

            _LanguageDB.SyncFromJSON(response);
            if( splash != null  )
                splash.OnTranslationsLoad(_LanguageDB.getRowCount());
        }

        @Override
        public void onProductInputList(JSONArray response, String raw) {

            _ProductInputs_DB.SyncFromJSON(response);
            if( splash != null  )
                splash.OnProductInputListLoad(_ProductInputs_DB.getRowCount(),_ProductInputs_DB.getAllItems());
        }

        @Override
        public void onRequestFailed(APIManager.RequestType req, int statusCode, String errorMessage, Throwable throwable) {

            // A connect timeout or HTTP error status replaces the message with a local string. Any
            // other failure keeps the errorMessage supplied by the caller.
            if( throwable instanceof ConnectTimeoutException ){
                errorMessage = getString(R.string.error_request_timeout);
            }
            if( throwable instanceof HttpResponseException ){
                errorMessage = getString(R.string.error_request_bad_request);
            }

            Log.i("FAILED", ""+req);

            // A count of 0 with a null list tells the splash that this load failed. Request types
            // not listed here only get the message box.
            switch(req){
                case SYSTEM_CONFIG:
                    splash.OnSettingsLoad(0L);
                    break;
                case LANGUAGE_LIST:
                    splash.OnTranslationsLoad(0L);
                    break;
                case KYC_LIST:
                    splash.OnKYCListLoad(0L,null);
                    break;
                case PRODUCT_LIST:
                    splash.OnProductListLoad(0L,null);
                    break;
                case MAP_POINTS:
                    splash.OnMapPointsLoad(0L,null);
                    break;
                case PRODUCT_INPUT_LIST:
                    splash.OnProductInputListLoad(0L,null);
                    break;
            }
            Utils.showMessageBox(getApplicationContext(), errorMessage);
        }
    };

    public void ExecuteChange(){

        runMainApp();
    }

    public void runMainApp(){

        Intent intent;
        // A customer id of 1 or more, together with an unexpired token, counts as a live session
        // and goes straight to MainActivity carrying that id.
        long customerID = AppManager.getInstance().CustomerID;
        // Defaults to an empty string when nothing is stored, which sends the user to the full
        // login screen.
        String passcode = AppManager.LoadPreference("str_x_1234", "");

        if( customerID >= 1 && !APIManager.TokenHasExpired(getApplicationContext()) ){

            intent = new Intent(this, MainActivity.class);

            Bundle bundle = new Bundle();
            bundle.putLong("customer_id", customerID);

            intent.putExtras(bundle);
        }
        else if( passcode.isEmpty() )
            intent = new Intent(this, LoginActivity.class);
        else
            intent = new Intent(this, ShortLoginActivity.class);

        startActivity(intent);
        // The fade transition must be set right after startActivity to apply to this switch.
        overridePendingTransition(R.anim.fadein,R.anim.fadeout);
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish();
    }
}
