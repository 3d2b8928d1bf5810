/*
 * Runs the signed-in customer's main screen: a bottom tab bar of four root fragments kept by
 * FragNavController, a set of local database helpers, and the callback object that APIManager
 * calls when server requests finish. Each Refresh method either hands cached rows straight to the
 * current fragment or starts a server request. The matching operator callback then syncs the
 * response into its DB and passes the DB's view of it to the current fragment, if that fragment
 * implements the relevant API listener interface. Fragments reach the activity through
 * OnFragmentToActivity for lookups and button actions. Results from the scanner, contacts, camera
 * and gallery screens return here by request code and go to the visible fragment, while the
 * customer ID from the launching intent keys the customer-side queries.
 */
package com.garnelin.mypayzambia;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.mypayzambia.classes.APIManager;
import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.classes.FragNavController;
import com.garnelin.mypayzambia.classes.FragmentHistory;
import com.garnelin.mypayzambia.data.configuration.AddressTypesDB;
import com.garnelin.mypayzambia.data.configuration.CurrenciesDB;
import com.garnelin.mypayzambia.data.configuration.GenderDB;
import com.garnelin.mypayzambia.data.configuration.KYCdefinitionDB;
import com.garnelin.mypayzambia.data.configuration.MapPointsDB;
import com.garnelin.mypayzambia.data.configuration.ProductInputdefinitionDB;
import com.garnelin.mypayzambia.data.configuration.ProductsDB;
import com.garnelin.mypayzambia.data.configuration.SettingsDB;
import com.garnelin.mypayzambia.data.configuration.TranslationsDB;
import com.garnelin.mypayzambia.data.customer.AccountsDB;
import com.garnelin.mypayzambia.data.customer.CustomerInfoDB;
import com.garnelin.mypayzambia.data.customer.PushMessageDB;
import com.garnelin.mypayzambia.data.customer.TransactionsDB;
import com.garnelin.mypayzambia.fragments.BaseTransactionalFragment;
import com.garnelin.mypayzambia.fragments.main.HomeFragment;
import com.garnelin.mypayzambia.fragments.main.MapFragment;
import com.garnelin.mypayzambia.fragments.main.MessagesFragment;
import com.garnelin.mypayzambia.fragments.main.SettingsFragment;
import com.garnelin.mypayzambia.fragments.subviews.TransactionsListFragment;
import com.garnelin.mypayzambia.helpers.Constants;
import com.garnelin.mypayzambia.helpers.FileOperationsHelper;
import com.garnelin.mypayzambia.helpers.Utils;
import com.garnelin.mypayzambia.interfaces.API;
import com.garnelin.mypayzambia.interfaces.OnContactListener;
import com.garnelin.mypayzambia.interfaces.OnFragmentToActivity;
import com.garnelin.mypayzambia.interfaces.OnGalleryCodeListener;
import com.garnelin.mypayzambia.interfaces.OnPhotoTakenListener;
import com.garnelin.mypayzambia.interfaces.OnPushReceivedListener;
import com.garnelin.mypayzambia.interfaces.OnQRCodeListener;
import com.garnelin.mypayzambia.models.Account;
import com.garnelin.mypayzambia.models.Contact;
import com.garnelin.mypayzambia.models.Currency;
import com.garnelin.mypayzambia.models.KYCType;
import com.garnelin.mypayzambia.models.MapPoint;
import com.garnelin.mypayzambia.models.Message;
import com.garnelin.mypayzambia.models.Person;
import com.garnelin.mypayzambia.models.Product;
import com.garnelin.mypayzambia.models.ProductFilter;
import com.garnelin.mypayzambia.models.ProductInput;
import com.garnelin.mypayzambia.models.Transaction;
import com.garnelin.mypayzambia.models.TransactionHistory;
import com.garnelin.mypayzambia.models.TxComplete;
import com.garnelin.mypayzambia.models.ValidNumberSettings;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements FragNavController.TransactionListener, FragNavController.RootFragmentListener, OnFragmentToActivity {
    private static final String TAG = "MainActivity";
    /**
     * Set from the customer_id extra in onCreate and passed as the key to the account,
     * customer-info, transaction-list and unread-message queries and to the customer API calls.
     */
    private Long CustomerID;
    /**
     * Built in onCreate with one fragment stack per tab; getCurrentFrag on it is how each callback
     * below finds the fragment to notify.
     */
    private FragNavController mNavController;
    /**
     * Created and registered in onResume and unregistered in onPause, so a new receiver object
     * exists for each resumed period.
     */
    private BroadcastReceiver mMyBroadcastReceiver;
    /**
     * Only changed through setAccount, which ignores null; handed to the scanner and contacts
     * screens and to the transaction list fragment as "account_result".
     */
    private Account currentAccount;

    /**
     * Request codes for the gallery picker and camera capture; onActivityResult switches on them
     * together with SCANNER_REQUEST_CODE and CONTACTS_REQUEST_CODE, so all four values must stay
     * distinct.
     */
    private static final int STATIC_GALLERY_REQ = 490;
    private static final int STATIC_CAMERA_REQ = 1337;
    /**
     * Anchor view for the camera permission snackbars.
     */
    private ViewGroup mainLayout;

    /**
     * Marks only the tab at currentTab as selected on its custom view, which flips the selector
     * drawable from the black to the blue icon. Back navigation needs this because switchTab only
     * changes the fragment stack and never selects a TabLayout tab.
     */
    private void updateTabSelection(int currentTab) {
        for (int i = 0; i < TABS.length; i++) {
            TabLayout.Tab tab = bottomTabLayout.getTabAt(i);
            if (tab != null && tab.getCustomView() != null) {
                tab.getCustomView().setSelected(currentTab == i);
            }
        }
    }

    TabLayout bottomTabLayout;

    /**
     * Its length sets both the number of tabs built in initTab and the number of root fragments
     * requested from getRootFragment, so the order must match the cases there and the two icon
     * arrays.
     */
    String[] TABS = {"Home", "Messages", "Map", "Settings"};

    /**
     * Indexed by tab position in getTabView; each array needs one entry per TABS element or that
     * lookup runs past the end.
     */
    private int[] mTabIconsNormal = {R.drawable.menu_home_black, R.drawable.menu_msg_black, R.drawable.menu_map_black, R.drawable.menu_setting_black};
    private int[] mTabIconsSelected = {R.drawable.menu_home_blue, R.drawable.menu_msg_blue, R.drawable.menu_map_blue, R.drawable.menu_setting_blue};
    private final static int SCANNER_REQUEST_CODE = 0;
    private final static int CONTACTS_REQUEST_CODE = 10;

    /**
     * Stack of tab positions, pushed on each tab selection and popped by onBackPressed to step
     * back through the tabs visited.
     */
    private FragmentHistory fragmentHistory;
    /**
     * Index 0 guards the accounts request and index 1 the customer-info request; each is set true
     * when its request starts and cleared in the success callback or in onRequestFailed, so a
     * Refresh call made meanwhile does nothing.
     */
    private Boolean[] loading = {false, false};

    /**
     * Content URI of the camera output file, set in DoCameraPopup and again from the stored path
     * when the camera returns.
     */
    protected Uri imagedata;
    /**
     * Opened in onCreate with this activity as context; the configuration tables are filled from
     * server lists, while the customer tables hold rows keyed by customer.
     */
    protected PushMessageDB _msgDB;
    protected SettingsDB _SettingsDB;
    protected CustomerInfoDB _CustomerDB;
    protected AccountsDB _AccountsDB;
    protected TranslationsDB _LanguageDB;
    protected MapPointsDB _MapDB;
    protected CurrenciesDB _CurrenciesDB;
    protected GenderDB _GenderDB;
    protected AddressTypesDB _AddressTypesDB;
    protected KYCdefinitionDB _KYC_DB;
    protected ProductInputdefinitionDB _ProductInputs_DB;
    protected ProductsDB _ProductDB;
    protected TransactionsDB _TransactionsDB;

    /**
     * Registered with the APIManager singleton in onCreate and again in onActivityResult; every
     * callback runs the same way: store the data, then notify the current fragment if it listens
     * for that data.
     */
    private APIManager.RequestDone operator = new APIManager.RequestDone() {

        // Only logs and shows the message; no fragment is told and the loading flags are left as
        // they are.
        public void onErrorResponseReturned(APIManager.RequestType requestType, APIManager.RequestError error) {
            Log.w(TAG, "ERROR OUT" + error.code);
            Log.w(TAG, "ERROR OUT" + error.message);
            Utils.showMessageBox(getApplicationContext(), error.message);
        }

        @Override
        public void onLoadSettings(JSONObject obj, String raw) {
            // The settings table takes the whole object, then each sub-array goes to its own
            // table. getJSONArray throws when a key is absent, so the remaining tables are
            // skipped: if "GenderISO" were missing, currencies would sync but gender, address
            // types, KYC and product inputs would not. Because the catch does not return, the
            // fragment is still notified below.
            _SettingsDB.SyncFromJSON(obj);
            //If we have good data and everything synced up - we can print this list out.
            try {
                //We can update all of the values.

                _CurrenciesDB.SyncFromJSON(obj.getJSONArray("CurrencyInfo"));
                _GenderDB.SyncFromJSON(obj.getJSONArray("GenderISO"));
                _AddressTypesDB.SyncFromJSON(obj.getJSONArray("AddressTypes"));
                _KYC_DB.SyncFromJSON(obj.getJSONArray("KYCInfo"));
                _ProductInputs_DB.SyncFromJSON(obj.getJSONArray("ProductInputs"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.i("Check", _SettingsDB.getSetting("CountryCode"));

            //send message to system if someone is looking.
            Fragment f1 = mNavController.getCurrentFrag();
            // Sends the settings row count and the currency list together, the same pair
            // RefreshSettings sends from the cache, so a fragment handles both paths with one
            // listener.
            if (f1 != null && f1 instanceof API.OnSettingsLoadListener) {
                ((API.OnSettingsLoadListener) f1).OnSettingsLoad(_SettingsDB.getRowCount());
                ((API.OnSettingsLoadListener) f1).OnCurrencyLoad(_CurrenciesDB.getRowCount(),
                        _CurrenciesDB.getCurrencyList());
            }
        }

        // Reads the count back from the DB rather than from the JSON, so the fragment sees what
        // was stored, as on the cached path in RefreshTranslationsList.
        public void onLanguageList(JSONArray obj, String raw) {
            //If we have good data and everything synced up - we can print this list out.
            _LanguageDB.SyncFromJSON(obj);
            Fragment f1 = mNavController.getCurrentFrag();
            if (f1 != null && f1 instanceof API.OnTranslationsLoadListener) {
                ((API.OnTranslationsLoadListener) f1).OnTranslationsLoad(_LanguageDB.getRowCount());
            }

        }

        // Delivers all stored map points after the sync, the same call RefreshMapPoints makes when
        // the cache is used.
        public void onMapPoints(JSONArray obj, String raw) {
            //If we have good data and everything synced up - we can print this list out.
            _MapDB.SyncFromJSON(obj);
            Fragment f1 = mNavController.getCurrentFrag();
            if (f1 != null && f1 instanceof API.OnMapPointsLoadListener) {
                ((API.OnMapPointsLoadListener) f1).OnMapPointsLoad(_MapDB.getRowCount(), _MapDB.getAllItems());
            }

        }

        // KYC rows are also synced from "KYCInfo" in onLoadSettings; this callback handles the
        // separate KYC list request made by RefreshKYCList.
        public void onKYCList(JSONArray obj, String raw) {
            //If we have good data and everything synced up - we can print this list out.
            _KYC_DB.SyncFromJSON(obj);

            Fragment f1 = mNavController.getCurrentFrag();
            if (f1 != null && f1 instanceof API.OnKYCLoadListener) {
                ((API.OnKYCLoadListener) f1).OnKYCListLoad(_KYC_DB.getRowCount(), _KYC_DB.getAllItems());
            }
        }

        // The fragment gets the full stored product list and its row count, matching the cached
        // branch of RefreshProductList.
        public void onProductList(JSONArray obj, String raw) {
            //If we have good data and everything synced up - we can print this list out.
            _ProductDB.SyncFromJSON(obj);

            Fragment f1 = mNavController.getCurrentFrag();
            if (f1 != null && f1 instanceof API.OnProductLoadListener) {
                ((API.OnProductLoadListener) f1).OnProductListLoad(_ProductDB.getRowCount(), _ProductDB.getAllItems());
            }
        }

        // Product inputs are likewise synced from "ProductInputs" in onLoadSettings; this handles
        // the request made by RefreshProductInputList.
        public void onProductInputList(JSONArray obj, String raw) {
            //If we have good data and everything synced up - we can print this list out.
            _ProductInputs_DB.SyncFromJSON(obj);
            Fragment f1 = mNavController.getCurrentFrag();
            if (f1 != null && f1 instanceof API.OnProductInputLoadListener) {
                ((API.OnProductInputLoadListener) f1).OnProductInputListLoad(_ProductInputs_DB.getRowCount(), _ProductInputs_DB.getAllItems());
            }
        }

        public void onGetAccounts(JSONArray obj, String raw) {
            // Cleared before anything else so a later RefreshAccounts can start a new request even
            // if the rest of this callback fails.
            loading[0] = false;
            //If we have good data and everything synced up - we can print this list out.

            _AccountsDB.BuildFromJSON(obj);
            Account a = _AccountsDB.getAccount(CustomerID, 159L);

            Log.i("Check", String.valueOf(a.AccountReference));
            Fragment f1 = mNavController.getCurrentFrag();
            // Count and list are both filtered by CustomerID, the same query RefreshAccounts uses
            // for cached data.
            if (f1 != null && f1 instanceof API.OnAccountLoadListener) {
                ((API.OnAccountLoadListener) f1).OnAccountsLoad(_AccountsDB.getRowCount(CustomerID), _AccountsDB.getAccountList(CustomerID));
            }

        }

        public void onUserInfo(JSONObject obj, String raw) {
            // Cleared first for the same reason as loading[0] in onGetAccounts, letting
            // RefreshCustomer request again.
            loading[1] = false;
            //If we have good data and everything synced up - we can print this list out.
            _CustomerDB.BuildFromJSON(obj);
            Fragment p1 = mNavController.getCurrentFrag();
            if (p1 != null && p1 instanceof API.OnCustomerLoadListener) {
                ((API.OnCustomerLoadListener) p1).OnCustomerLoad(_CustomerDB.getCustomerInfo(CustomerID));
            }
        }

        // The fragment receives every stored transaction of the customer, not only the account
        // that was requested in RefreshTransactionsList.
        public void onTransactionListing(JSONArray obj, String raw) {
            //If we have good data and everything synced up - we can print this list out.
            _TransactionsDB.BuildFromJSON(obj);
            Fragment f1 = mNavController.getCurrentFrag();
            if (f1 != null && f1 instanceof API.OnTransactionsLoadListener) {
                ((API.OnTransactionsLoadListener) f1).OnTransactionsLoad(_TransactionsDB.getRowCount(CustomerID), _TransactionsDB.getTransactionsList(CustomerID));
            }
        }

        public void onRegistered(String response) {
            Log.w(TAG, "Registered on server "+response);
            // RegisterDeviceFCM checks this flag, so once set, registration is repeated only when
            // the token changes.
            AppManager.setRegistered(true);
        }

        // Builds a TxComplete from the status, the optional initialTransactionID and only the
        // first entry of "messages"; later entries are ignored. A missing "status" or "messages"
        // throws JSONException, and then neither the account refresh nor the fragment notice
        // happens.
        public void onTransactionComplete(JSONObject obj, String raw) {
            //first get the transaction data
            try {
                TxComplete tx = new TxComplete();
                tx.Status = obj.getString("status");
                if (obj.has("initialTransactionID") && !obj.isNull("initialTransactionID")) {
                    tx.TransactionReference = obj.getString("initialTransactionID");
                }

                JSONArray msgs = obj.getJSONArray("messages");

                // The pattern expects a four-digit year, month and day, then 24-hour hours,
                // minutes and seconds, separated by dashes, a space and colons.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                if (msgs.length() > 0) {
                    tx.Content = msgs.getJSONObject(0).getString("text");
                    String sendDate = msgs.getJSONObject(0).getString("sendDate");
                    // The all-zero date is skipped so TxTime stays unset; a value that fails to
                    // parse also leaves it unset, but the fragment is still notified.
                    if (!sendDate.contentEquals("0000-00-00 00:00:00")) {
                        try {
                            tx.TxTime = format.parse(sendDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    if (msgs.getJSONObject(0).has("to") && !msgs.getJSONObject(0).isNull("to")) {
                        tx.ToNumber = msgs.getJSONObject(0).getString("to");
                    }
                }

                //go and refresh the data.
                RefreshAccounts(true);

                //Send notice to current screen.
                Fragment f1 = mNavController.getCurrentFrag();
                if (f1 != null && f1 instanceof API.OnRunTransactionListener) {
                    ((API.OnRunTransactionListener) f1).OnTransactionSuccess(tx);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Parses the response exactly like onTransactionComplete but does not refresh accounts,
        // and reports through OnTransactionFailure instead.
        public void onTransactionFailure(JSONObject obj, String raw) {
            //first get the transaction data
            try {
                TxComplete tx = new TxComplete();
                tx.Status = obj.getString("status");
                if (obj.has("initialTransactionID") && !obj.isNull("initialTransactionID")) {
                    tx.TransactionReference = obj.getString("initialTransactionID");
                }
                JSONArray msgs = obj.getJSONArray("messages");

                if (msgs.length() > 0) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    tx.Content = msgs.getJSONObject(0).getString("text");
                    String sendDate = msgs.getJSONObject(0).getString("sendDate");
                    if (!sendDate.contentEquals("0000-00-00 00:00:00")) {
                        try {
                            tx.TxTime = format.parse(sendDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    if (msgs.getJSONObject(0).has("to") && !msgs.getJSONObject(0).isNull("to")) {
                        tx.ToNumber = msgs.getJSONObject(0).getString("to");
                    }
                }

                //Send notice to current screen.
                Fragment f1 = mNavController.getCurrentFrag();
                if (f1 != null && f1 instanceof API.OnRunTransactionListener) {
                    ((API.OnRunTransactionListener) f1).OnTransactionFailure(tx);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void onTokenExpired(APIManager.RequestType process) {
            // Shows the notice before LogOut, which clears the tokens and finishes this activity.
            Utils.showMessageBox(getApplicationContext(), getString(R.string.error_session_expired_login_again));

            LogOut();
        }

        // The message is rewritten in order: a connect timeout gets the timeout text, and any
        // HttpResponseException gets the generic bad-request text. A 401 additionally shows the
        // session notice and logs out; the method then carries on, clearing flags and notifying
        // the fragment.
        public void onRequestFailed(APIManager.RequestType process, int statusCode, String message, Throwable e) {
            //Process the error and send it to screen
            if (e instanceof ConnectTimeoutException) {
                message = getString(R.string.error_request_timeout);
            }

            if (e instanceof HttpResponseException) {
                //force this so that it does not return a dumb error
                message = getString(R.string.error_request_bad_request);
            }

            if (e instanceof HttpResponseException && statusCode == 401) {
                Utils.showMessageBox(getApplicationContext(), getString(R.string.error_session_expired));
                LogOut();
            }

            Fragment f1 = mNavController.getCurrentFrag();

            // Only the flag of the failed request type is cleared so its Refresh method can retry;
            // other request types use no flag.
            switch (process) {
                case CUSTOMER_ACCOUNTS:
                    loading[0] = false;
                    break;
                case CUSTOMER_INFO:
                    loading[1] = false;
                    break;
            }
            if (f1 != null && f1 instanceof API.OnRequestFailedListener) {
                ((API.OnRequestFailedListener) f1).OnRequestFailed(process, message);
            }

        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The DB helpers below must exist before the Refresh calls in onResume and before any
        // fragment asks for data.
        setContentView(R.layout.activity_main);
        mainLayout = findViewById(R.id.main_layout);

        _msgDB = new PushMessageDB(this, null);
        _SettingsDB = new SettingsDB(this, null);
        _AddressTypesDB = new AddressTypesDB(this, null);
        _GenderDB = new GenderDB(this, null);
        _CurrenciesDB = new CurrenciesDB(this, null);
        _KYC_DB = new KYCdefinitionDB(this, null);
        _ProductDB = new ProductsDB(this, null);
        _MapDB = new MapPointsDB(this, null);
        _LanguageDB = new TranslationsDB(this, null);
        _ProductInputs_DB = new ProductInputdefinitionDB(this, null);

        //Financial records
        _AccountsDB = new AccountsDB(this, null);
        _CustomerDB = new CustomerInfoDB(this, null);
        _TransactionsDB = new TransactionsDB(this, null);

        // Bundle.getLong gives 0 when "customer_id" is absent, which the check below treats as no
        // customer and sends back to login.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            CustomerID = extras.getLong("customer_id");
            Log.d("MainActivity", "Customer ID:" + CustomerID);
            //check if we have a value or not before moving one

            if (CustomerID == null || CustomerID < 1) {
                //send user back to login.
                LogOut();
            }
        }

        // Makes this activity's operator receive the results of the requests started below and in
        // onResume.
        APIManager.getInstance().setOperator(operator);

        bottomTabLayout = findViewById(R.id.bottom_tab_layout);

        // TabLayout selects the first tab added; since the listener is attached only later, that
        // selection neither pushes history nor switches the stack, so switchTab(0) shows Home
        // explicitly.
        initTab();
        fragmentHistory = new FragmentHistory();

        // Passing savedInstanceState lets the controller restore its stacks after recreation,
        // pairing with onSaveInstanceState; rootFragmentListener with TABS.length makes it ask
        // getRootFragment for indices 0 to 3.
        mNavController = FragNavController
                .newBuilder(savedInstanceState, getSupportFragmentManager(), R.id.content_frame)
                .transactionListener(this)
                .rootFragmentListener(this, TABS.length)
                .build();

        switchTab(0);

        bottomTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The position is pushed before switching so onBackPressed can return to the
                // earlier tab.
                fragmentHistory.push(tab.getPosition());
                switchTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the current tab empties its stack back to the root fragment, then
                // shows that root.
                mNavController.clearStack();
                switchTab(tab.getPosition());
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tab stacks so the builder in onCreate can restore them.
        if (mNavController != null) {
            mNavController.onSaveInstanceState(outState);
        }
    }

    /**
     * Fetches the Firebase instance token asynchronously and registers it with the server only
     * when it differs from the one saved under "FBM_token" or the app is not yet registered. The
     * new token is saved before the server call, so if registration does not complete, the tokens
     * match next time but the registered flag is still false and the call is repeated.
     */
    public void RegisterDeviceFCM() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // A failed lookup is logged and nothing is saved or sent, so the next
                        // onResume tries again.
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        if (task.getResult() != null) {
                            String tok = task.getResult().getToken();

                            //see if something was changed or something needs registering.  (AppManager)
                            String oldTok = AppManager.LoadPreference("FBM_token", "");
                            //if you don't need to register the device - dont.
                            if (!oldTok.contentEquals(tok) || !AppManager.isRegistered()) {
                                AppManager.SaveToPreferences("FBM_token", tok);

                                APIManager.getInstance().registerOnServer(getApplicationContext(), CustomerID, tok, true);
                            }
                        }
                    }
                });

    }

    /**
     * Changes only the fragment stack shown; the tab bar's selected state is untouched.
     */
    private void switchTab(int position) {
        mNavController.switchTab(position);
    }

    /**
     * Adds one tab per TABS entry, each with the custom view from getTabView.
     */
    private void initTab() {
        if (bottomTabLayout != null) {
            for (int i = 0; i < TABS.length; i++) {
                bottomTabLayout.addTab(bottomTabLayout.newTab());
                TabLayout.Tab tab = bottomTabLayout.getTabAt(i);
                if (tab != null)
                    tab.setCustomView(getTabView(i));
            }
        }
    }

    /**
     * The messages tab is index 1; a count of 3 shows "3" in the badge, while 0 hides the badge
     * entirely rather than showing zero.
     */
    private void RefreshTabs(Long newMsgCount) {
        TabLayout.Tab messagesTab = bottomTabLayout.getTabAt(1);
        if (messagesTab != null && messagesTab.getCustomView() != null) {
            TextView tx = messagesTab.getCustomView().findViewById(R.id.message_count);
            if (tx != null) {
                if (newMsgCount > 0) {
                    tx.setText("" + newMsgCount);
                    tx.setVisibility(View.VISIBLE);
                } else {
                    tx.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Position 1 uses the messages layout, which holds the message_count badge read by
     * RefreshTabs; the others use the plain layout. The icon is a selector, so a tab's selected
     * state picks the blue or black drawable.
     */
    private View getTabView(int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.tab_item_bottom, null);
        if(position == 1){
            view = LayoutInflater.from(this).inflate(R.layout.tab_item_messages, null);
        }
        ImageView icon = view.findViewById(R.id.tab_icon);
        icon.setImageDrawable(Utils.setDrawableSelector(this, mTabIconsNormal[position], mTabIconsSelected[position]));
        return view;
    }

    @Override
    public void onResume() {
        // Runs on each return to this screen: token check, a non-forced refresh that uses cache
        // unless data is stale, the push receiver, then the unread badge.
        super.onResume();
        //first let us go register the device with the correct listener
        RegisterDeviceFCM();

        RefreshAllData(false);

        //set a broadcastreceiver to receive push message data
        RegisterBroadCastReceiver();

        UpdateMessageBadge();
    }

    private void UpdateMessageBadge(){
        // Unread count for the current customer, shown or hidden on the messages tab.
        RefreshTabs(_msgDB.getUnreadCount(CustomerID));
    }

    private void RegisterBroadCastReceiver() {
        // On each push broadcast the badge is recounted, and the current fragment is told only if
        // it is visible and listens for pushes.
        mMyBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UpdateMessageBadge();

                Fragment f1 = mNavController.getCurrentFrag();
                if (f1 != null && f1.isVisible() && f1 instanceof OnPushReceivedListener) {
                    ((OnPushReceivedListener) f1).PushMessageReceived();
                }

                //check where we are and send data to the screen that needs it.
            }
        };
        try {
            // Local broadcasts stay inside the app; the receiver is removed again in onPause.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMyBroadcastReceiver, new IntentFilter(Constants.BROADCAST_MESSAGE));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        APIManager.TokenHasExpired(this);
        // Pairs with the registration in onResume, so no push updates arrive while paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMyBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back first pops inside the current tab; at a tab root it steps through the tab history;
        // only with empty history does the activity close.
        boolean shouldClose = true;
        if (!mNavController.isRootFragment()) {
            mNavController.popFragment();
            shouldClose = false;
        } else {
            if (fragmentHistory.isEmpty()) {
                shouldClose = true;
            } else {

                if (fragmentHistory.getStackSize() > 1) {

                    int position = fragmentHistory.popPrevious();

                    switchTab(position);

                    updateTabSelection(position);

                } else {

                    // With one history entry, for example after a single switch to Map, back goes
                    // to Home and empties the history, so the next back at Home's root closes the
                    // activity.
                    switchTab(0);

                    updateTabSelection(0);

                    fragmentHistory.emptyStack();
                }
                shouldClose = false;
            }
        }
        if (shouldClose) {
            super.onBackPressed();
        }


    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On touch down outside the focused text field's on-screen rectangle, focus is cleared and
        // the keyboard hidden; raw coordinates are used because the visible rect is in screen
        // terms too.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        IBinder wt = v.getWindowToken();
                        if (wt != null) {
                            imm.hideSoftInputFromWindow(wt, 0);
                        }
                    }

                }
            }
        }
        // The event is always passed on, so the touch still reaches the view under the finger.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Resets the stored customer ID and tokens, then opens the full LoginActivity when the
     * "str_x_1234" preference is empty and ShortLoginActivity otherwise; finish removes this
     * activity so back cannot return to it.
     */
    public void LogOut() {
        AppManager.getInstance().CustomerID = 0l;
        APIManager.ClearTokens(this);

        Intent intent;

        if (AppManager.LoadPreference("str_x_1234", "").isEmpty()) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            intent = new Intent(this, ShortLoginActivity.class);
        }

        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        finish();
    }

    @Override
    public void pushFragment(Fragment fragment) {
        if (mNavController != null) {
            // The fragment goes on top of the current tab's stack only.
            mNavController.pushFragment(fragment);
        }
    }

    @Override
    public void RefreshAllData(boolean forceRefresh) {
        // Status
        RefreshSettings(forceRefresh);
        // Translations
        RefreshTranslationsList(forceRefresh);
        // Map Points
        RefreshMapPoints(forceRefresh);
        // Products
        RefreshProductList(forceRefresh);
        // KYC Data
        RefreshKYCList(forceRefresh);
        // Product Inputs
        RefreshProductInputList(forceRefresh);

        RefreshCustomer(forceRefresh);
        RefreshAccounts(forceRefresh);

    }

    @Override
    public Currency getCurrency(String isoCode) {
        return _CurrenciesDB.getCurrency(isoCode);
    }

    @Override
    public String getSystemSetting(String name) {
        return _SettingsDB.getSetting(name);
    }

    @Override
    public ArrayList<Currency> getCurrencyList() {
        return _CurrenciesDB.getCurrencyList();
    }

    @Override
    public ArrayList<KYCType> getKYCTypeList() {
        return _KYC_DB.getAllItems();
    }

    @Override
    public ProductInput getProductInputByName(String input) {
        return _ProductInputs_DB.getItemByName(input);
    }

    @Override
    public ArrayList<Product> getBillProductList(String searchTerm, String product_cat, ProductFilter filter) {
        return _ProductDB.getAllItemsByType(searchTerm, product_cat, filter);
    }

    @Override
    public Product getBillProductByName(String product) {
        return _ProductDB.getProduct(product);
    }

    @Override
    public long getBillProductCount(String searchTerm, String product_cat) {
        return _ProductDB.getProductCountByType(searchTerm, product_cat);
    }

    @Override
    public ArrayList<Message> getMessageList(Long lastID) {
        return _msgDB.getMessageList(CustomerID, lastID);
    }

    @Override
    public void deleteMessage(Long ID) {
        _msgDB.deleteMessage(ID);
        UpdateMessageBadge();
    }

    @Override
    public void setMessageRead(Long ID, boolean isRead) {
        _msgDB.markRead(ID, isRead);
        UpdateMessageBadge();
    }

    @Override
    public ArrayList<Account> getAccountList() {
        return _AccountsDB.getAccountList(CustomerID);
    }

    @Override
    public ArrayList<Account> getAccountListExcluding(Long excludeFrom) {
        return _AccountsDB.getAccountListExceptFor(CustomerID, excludeFrom);
    }

    @Override
    public ArrayList<Long> getGenderList() {
        return _GenderDB.getList();
    }

    @Override
    public ArrayList<String> getAddressTypes() {
        return _AddressTypesDB.getList();
    }

    @Override
    public ArrayList<MapPoint> getMapPoints() {
        return _MapDB.getAllItems();
    }

    @Override
    public ArrayList<TransactionHistory> getTransactions(Long accountID, int groupTo) {
        return _TransactionsDB.getTransactionsListByAccount(CustomerID, accountID, groupTo);
    }

    @Override
    public Person getCurrentCustomer() {
        return _CustomerDB.getCustomerInfo(CustomerID);
    }

    @Override
    public Account getCurrentAccount() {
        // Re-reads the account from the DB by ID, so callers get the latest synced row rather than
        // the object passed to setAccount.
        return _AccountsDB.getAccount(CustomerID, currentAccount.AccountID);
    }

    @Override
    public String getTranslation(String key) {
        // The lookup uses AppManager's DisplayLanguage.
        return _LanguageDB.getTranslation(key, AppManager.getInstance().DisplayLanguage);
    }

    @Override
    public ValidNumberSettings getValidNumberSettings() {
        return _SettingsDB.getValidNumberSettings();
    }

    @Override
    public TransactionHistory getTransaction(long Id) {
        return _TransactionsDB.getTransaction(Id);
    }

    /**
     * Settings and currencies share one request, so a resync of either fetches both; the response
     * lands in onLoadSettings.
     */
    @Override
    public void RefreshSettings(boolean force) {

        // System status and currency data
        if ((!_SettingsDB.NeedsResync() && !_CurrenciesDB.NeedsResync() && !force)
                || !Utils.isNetworkOnline(this)) {
            //tell whatever fragment is in the list.
            Fragment f1 = mNavController.getCurrentFrag();

            if (f1 != null && f1 instanceof API.OnSettingsLoadListener) {
                ((API.OnSettingsLoadListener) f1).OnSettingsLoad(_SettingsDB.getRowCount());
                ((API.OnSettingsLoadListener) f1).OnCurrencyLoad(_CurrenciesDB.getRowCount(),
                        _CurrenciesDB.getCurrencyList());
            }
        } else {
            //get Settings data from server and save to DB
            APIManager.getInstance().getSystemConfiguration(this);
        }
    }

    /**
     * Same rule as RefreshSettings: offline always means cached translations; otherwise a stale
     * table or force starts a request answered in onLanguageList.
     */
    public void RefreshTranslationsList(boolean force) {
        if ((!_LanguageDB.NeedsResync() && !force) || !Utils.isNetworkOnline(this)) {
            Fragment f1 = mNavController.getCurrentFrag();
            //send message to system if someone is looking.
            if (f1 != null && f1 instanceof API.OnTranslationsLoadListener) {
                ((API.OnTranslationsLoadListener) f1).OnTranslationsLoad(_LanguageDB.getRowCount());
            }
        } else {
            //get Translations data from server and save to DB
            APIManager.getInstance().getTranslationList(this);
        }
    }

    @Override
    public void RefreshMapPoints(boolean force) {

        // Offline or fresh and unforced gives the stored points; otherwise onMapPoints delivers
        // them after the request.
        if ((!_MapDB.NeedsResync() && !force) || !Utils.isNetworkOnline(this)) {
            //tell whatever fragment is in the list.
            Fragment f1 = mNavController.getCurrentFrag();
            if (f1 != null && f1 instanceof API.OnMapPointsLoadListener) {
                ((API.OnMapPointsLoadListener) f1).OnMapPointsLoad(_MapDB.getRowCount(), _MapDB.getAllItems());
            }
        } else {
            //get MapPoints data from server and save to DB
            APIManager.getInstance().getMapPoints(this);
        }
    }

    @Override
    public void RefreshProductList(boolean force) {
        // Same cache-or-request rule, with the result arriving in onProductList.
        if ((!_ProductDB.NeedsResync() && !force) || !Utils.isNetworkOnline(this)) {
            Fragment f1 = mNavController.getCurrentFrag();
            if (f1 != null && f1 instanceof API.OnProductLoadListener) {
                ((API.OnProductLoadListener) f1).OnProductListLoad(_ProductDB.getRowCount(), _ProductDB.getAllItems());
            }
        } else {

            APIManager.getInstance().getProductList(this);
        }
    }

    @Override
    public void RefreshKYCList(boolean force) {
        // Same rule, answered by onKYCList.
        if ((!_KYC_DB.NeedsResync() && !force) || !Utils.isNetworkOnline(this)) {
            Fragment f1 = mNavController.getCurrentFrag();
            if (f1 != null && f1 instanceof API.OnKYCLoadListener) {
                ((API.OnKYCLoadListener) f1).OnKYCListLoad(_KYC_DB.getRowCount(), _KYC_DB.getAllItems());
            }
        } else {
            APIManager.getInstance().getKYCList(this);
        }
    }

    @Override
    public void RefreshProductInputList(boolean force) {
        // Same rule, answered by onProductInputList.
        if ((!_ProductInputs_DB.NeedsResync() && !force) || !Utils.isNetworkOnline(this)) {
            Fragment f1 = mNavController.getCurrentFrag();
            if (f1 != null && f1 instanceof API.OnProductInputLoadListener) {
                ((API.OnProductInputLoadListener) f1).OnProductInputListLoad(_ProductInputs_DB.getRowCount(), _ProductInputs_DB.getAllItems());
            }
        } else {
            APIManager.getInstance().getProductInputList(this);
        }
    }

    @Override
    public void RefreshAccounts(boolean force) {
        // Send back the data if possible
        if (!loading[0]) {
            if ((!_AccountsDB.NeedsResync(CustomerID) && !force)) {
                Fragment f2 = mNavController.getCurrentFrag();
                if (f2 != null && f2 instanceof API.OnAccountLoadListener) {
                    ((API.OnAccountLoadListener) f2).OnAccountsLoad(_AccountsDB.getRowCount(CustomerID), _AccountsDB.getAccountList(CustomerID));
                }
            } else {
                if (Utils.isNetworkOnline(this)) {
                    //download data
                    loading[0] = true;
                    // The flag is raised only when the request is actually sent.
                    APIManager.getInstance().getCustomerAccounts(this, CustomerID);

                }

            }
        }
    }

    @Override
    public void RefreshCustomer(boolean force) {
        // Follows RefreshAccounts: pending request means no action, fresh data goes straight to
        // the fragment, stale data is fetched only when online.
        if (!loading[1]) {
            //Send back the data if needed.
            if ((!_CustomerDB.NeedsResync(CustomerID) && !force)) {
                Fragment f2 = mNavController.getCurrentFrag();
                if (f2 != null && f2 instanceof API.OnCustomerLoadListener) {
                    ((API.OnCustomerLoadListener) f2).OnCustomerLoad(_CustomerDB.getCustomerInfo(CustomerID));
                }
            } else {
                //go and get Person Data
                if (Utils.isNetworkOnline(this)) {
                    loading[1] = true;

                    APIManager.getInstance().getCustomerInfo(this, CustomerID);
                }

            }
        }
    }

    @Override
    public void RefreshTransactionsList(boolean force, Long AccountID) {
        // Online, the request goes out only if this account's rows need resync or force is set;
        // fresh unforced data sends nothing to the fragment. Offline, the fragment gets all the
        // customer's stored transactions.
        if (Utils.isNetworkOnline(this)) {
            if (_TransactionsDB.NeedsResync(CustomerID, AccountID) || force) {
                //send off the request to the server.
                APIManager.getInstance().getTransactionInfo(this, CustomerID, AccountID, 180);
            }
        } else {
            //send back the data.

            //send message to system if someone is looking.
            Fragment f2 = mNavController.getCurrentFrag();
            if (f2 != null && f2 instanceof API.OnTransactionsLoadListener) {
                ((API.OnTransactionsLoadListener) f2).OnTransactionsLoad(_TransactionsDB.getRowCount(CustomerID),
                        _TransactionsDB.getTransactionsList(CustomerID));
            }
        }
    }

    public Fragment getRootFragment(int index) {
        // Indices follow TABS order; any other index throws, so the controller must never ask
        // beyond TABS.length.
        switch (index) {
            case 0:
                return new HomeFragment();
            case 1:
                return new MessagesFragment();
            case 2:
                return new MapFragment();
            case 3:
                return new SettingsFragment();
        }
        throw new IllegalStateException("Need to send an index that we know");
    }

    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
    }

    @Override
    public void onTabTransaction(Fragment fragment, int index) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        //reattach the correct listener to run our REQUEST
        APIManager.getInstance().setOperator(operator);
        //This is done to get the data if its the scanner.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SCANNER_REQUEST_CODE:
                    String collected = intent.getStringExtra("scan_result");
                    // An empty scan result is dropped without notifying the fragment.
                    if (!collected.equals("")) {
                        //we have QR data which we now send off back to the correct listener
                        Fragment f1 = mNavController.getCurrentFrag();
                        if (f1 != null && f1.isVisible() && f1 instanceof OnQRCodeListener) {
                            ((OnQRCodeListener) f1).ReceiveQRData(collected);
                        }
                    }
                    break;
                case CONTACTS_REQUEST_CODE:
                    Log.i("MainActivity", "contact chosen");
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // The contact is passed on even when null, once the extras exist.
                        Contact contactData = extras.getParcelable("contact_result");
                        if (contactData != null) {
                            Log.i("contact_result", "ref:" + contactData.getPhone());
                        }

                        //Send the data to any requesting fragment.

                        Fragment f1 = mNavController.getCurrentFrag();
                        if (f1 != null && f1.isVisible() && f1 instanceof OnContactListener) {
                            ((OnContactListener) f1).ReceiveContactData(contactData);
                        }

                    }
                    break;

                case STATIC_CAMERA_REQ:
                    //Here we need to check if the file exists and send a notice to the correct fragment if it does.
                    String img_path = AppManager.LoadPreference("photo_here", "");
                    if (img_path.length() > 0) {
                        // Create a File from this path
                        File res = new File(img_path);
                        // The authority string must match the FileProvider declared for the app,
                        // or getUriForFile throws.
                        imagedata = FileProvider.getUriForFile(getApplicationContext(), "com.garnelin.mypayzambia", res);

                        // Asks the media scanner to index the new file so it appears in galleries.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imagedata));
                    }
                    Fragment f1 = mNavController.getCurrentFrag();
                    if (f1 != null && f1.isVisible() && f1 instanceof OnPhotoTakenListener) {
                        ((OnPhotoTakenListener) f1).PhotoTaken(imagedata, img_path);
                    }
                    break;

                case STATIC_GALLERY_REQ:
                    Uri uri = intent.getData();
                    if (uri != null) {
                        // The helper turns the picked content URI into a file path; both are
                        // passed to the fragment.
                        String path = FileOperationsHelper.getPath(uri, getApplicationContext());
                        Log.v("Picture URL", path);
                        Fragment f2 = mNavController.getCurrentFrag();
                        if (f2 != null && f2.isVisible() && f2 instanceof OnGalleryCodeListener) {
                            ((OnGalleryCodeListener) f2).ChosenImage(uri, path);
                        }
                    }
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            //here we can send a message to the relevant fragment that follows.
            switch (requestCode) {
                case SCANNER_REQUEST_CODE:
                    Fragment f1 = mNavController.getCurrentFrag();
                    if (f1 != null && f1.isVisible() && f1 instanceof OnQRCodeListener) {
                        ((OnQRCodeListener) f1).CancelQRData();
                    }
                    break;

                case CONTACTS_REQUEST_CODE:
                    Fragment f2 = mNavController.getCurrentFrag();
                    if (f2 != null && f2.isVisible() && f2 instanceof OnContactListener) {
                        ((OnContactListener) f2).CancelContactData();
                    }
                    break;

                case STATIC_GALLERY_REQ:
                    //Fragment did not pick but the code is still needed to return to that screen.
                    Fragment f3 = mNavController.getCurrentFrag();
                    if (f3 != null && f3.isVisible() && f3 instanceof OnGalleryCodeListener) {
                        ((OnGalleryCodeListener) f3).CancelImage();
                    }
                    break;

                case STATIC_CAMERA_REQ:
                    Fragment f4 = mNavController.getCurrentFrag();
                    if (f4 != null && f4.isVisible() && f4 instanceof OnPhotoTakenListener) {
                        ((OnPhotoTakenListener) f4).CancelPhoto();
                    }
                    break;
            }

        }
    }

    @Override
    public void setAccount(Account a) {

        // A null account leaves the previous selection in place.
        if (a != null) {
            currentAccount = a;
        }
    }

    public void RunTransaction(Transaction tx) throws Exception {
        // Validate runs first and may throw; offline requests then fail with "No Internet", and
        // online ones report through onTransactionComplete or onTransactionFailure.
        tx.Validate();

        //process the validation
        if (Utils.isNetworkOnline(this)) {
            //send the data off if we are online.
            APIManager.getInstance().runFinancialTransaction(this, tx);
        } else {
            //throw a notice to the user.
            throw new Exception("No Internet");
        }
    }

    @Override
    public void onButton(int id) {
        switch (id) {
            case R.id.btn_back:
                onBackPressed();
                break;

            case R.id.btn_qr_code:
                // The current account is attached when set so the scanner opens with it; the
                // result returns under SCANNER_REQUEST_CODE.
                Intent intent = new Intent(this, ScannerActivity.class);
                if (currentAccount != null) {
                    Bundle b = new Bundle();
                    b.putParcelable("account_result", currentAccount);
                    intent.putExtras(b);
                }

                startActivityForResult(intent, SCANNER_REQUEST_CODE);
                break;

            case R.id.tx_next:

            Fragment f1 = mNavController.getCurrentFrag();
                // Only a visible transactional fragment receives the confirmation call, with false
                // as its argument.
                if (f1 != null && f1.isVisible() && f1 instanceof BaseTransactionalFragment) {
                    ((BaseTransactionalFragment) f1).ProcessConfirmation(false);
                }
                break;

            case R.id.btn_contact_list:
                Intent intent_contact = new Intent(this, ContactsActivity.class);
                if (currentAccount != null) {
                    Bundle b = new Bundle();
                    b.putParcelable("account_result", currentAccount);
                    intent_contact.putExtras(b);
                }
                startActivityForResult(intent_contact, CONTACTS_REQUEST_CODE);

                break;

            case R.id.btn_logout:
                LogOut();
                break;

            case R.id.btn_resync:
                RefreshAllData(true);
                break;

            // The preference is removed before LogOut because LogOut reads it to choose the login
            // screen, so the user lands on the full LoginActivity; the customer's stored messages,
            // transactions, info and accounts are deleted as well.
            case R.id.btn_forget:
                //delete the part of the code that is used for shortlogin
                AppManager.RemovePreference("str_x_1234");

                //delete all the rows associated with this user
                _msgDB.deleteFromCustomerID(CustomerID);
                _TransactionsDB.deleteFromCustomerID(CustomerID);
                _CustomerDB.deleteFromCustomerID(CustomerID);
                _AccountsDB.deleteFromCustomerID(CustomerID);

                //log out
                LogOut();
                break;
            case R.id.btn_pick_picture:
                //Create the intent and choose the folder we need.
                String foldername = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + Constants.APP_NAME + "/";

                // Picks from the internal images content URI filtered to image types; the folder
                // path travels as the "PATH" extra and the result returns under
                // STATIC_GALLERY_REQ.
                android.content.Intent galleryPickerIntent = new android.content.Intent(
                        android.content.Intent.ACTION_PICK,
                        MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                galleryPickerIntent.setType("image/*");

                galleryPickerIntent.putExtra("PATH", foldername);

                startActivityForResult(galleryPickerIntent, STATIC_GALLERY_REQ);
                break;

            case R.id.btn_take_photo:
                // With camera permission the capture starts at once; otherwise permission is
                // requested and onRequestPermissionsResult starts the camera on grant.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    DoCameraPopup();
                } else {
                    requestCameraPermissions();
                }

                break;

            case R.id.view_do_another_payment:
                // Drops the top two fragments of the current tab to reach the screen before the
                // finished transaction.
                mNavController.popFragments(2);
                break;

            case R.id.view_transaction_try_again:
                // Drops only the top fragment so the previous transaction screen is shown again.
                mNavController.popFragments(1);
                break;

            case R.id.view_added_transaction_history:
                Bundle txArgs = new Bundle();
                txArgs.putParcelable("account_result", currentAccount);
                Fragment txList = new TransactionsListFragment();
                // Arguments are set only when an account is chosen; otherwise the list fragment
                // starts without them.
                if (currentAccount != null) txList.setArguments(txArgs);
                pushFragment(txList);
                break;
        }
    }


    private void DoCameraPopup() {
        //set the uri and call the camera.
        // Declare our output
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The output file comes from the helper and is wrapped as a content URI through the same
        // FileProvider authority used when the result returns.
        imagedata = FileProvider.getUriForFile(getApplicationContext(), "com.garnelin.mypayzambia", FileOperationsHelper.getOutputMediaFile(FileOperationsHelper.MEDIA_TYPE_IMAGE, Constants.APP_NAME));
        // EXTRA_OUTPUT makes the camera write the full image into that file; the result arrives
        // under STATIC_CAMERA_REQ.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imagedata);

        //let the camera app access the output file
        intent.setFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(intent, STATIC_CAMERA_REQ);
    }

    /**
     * Code matched in onRequestPermissionsResult to recognise the camera request.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 1300;

    private void requestCameraPermissions() {
        // When a rationale is due, an indefinite snackbar waits for OK before requesting;
        // otherwise a short notice is shown and the request is made straight away.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {

            Snackbar.make(mainLayout, R.string.permissions_camera_prompt, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.btn_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    MY_PERMISSIONS_REQUEST_CAMERA);

                        }
                    })
                    .show();

        } else {
            // Camera permission has not been granted yet. Request it directly.
            Snackbar.make(mainLayout, R.string.permissions_camera_not_avail,Snackbar.LENGTH_SHORT).show();

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                // Request for camera permission.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted. Start the camera and take the photo
                    Snackbar.make(mainLayout, R.string.permissions_camera_granted,Snackbar.LENGTH_SHORT).show();
                    DoCameraPopup();
                } else {
                    // Permission request was denied.
                    Snackbar.make(mainLayout, R.string.permissions_camera_denied,Snackbar.LENGTH_SHORT).show();
                }
                break;
        }


    }


}
