/*
 * Lets the user pick one phone contact and returns it to the calling activity as a result.
 * onCreate reads the account and the local-numbers flag from the launching intent, then sets up
 * the list, the search box and pull-to-refresh. It loads contacts at once if READ_CONTACTS is
 * held; otherwise it asks for the permission and onRequestPermissionsResult loads them after a
 * grant. LoadContacts keeps one row per contact ID and hands the list to the adapter, whose filter
 * follows the search text. A tapped row is returned under "contact_result" with RESULT_OK, and the
 * header shows the passed account's balance in its currency.
 */
package com.garnelin.mypayzambia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.mypayzambia.adapters.ContactFilter;
import com.garnelin.mypayzambia.adapters.ContactListAdapter;
import com.garnelin.mypayzambia.data.configuration.CurrenciesDB;
import com.garnelin.mypayzambia.data.configuration.SettingsDB;
import com.garnelin.mypayzambia.models.Account;
import com.garnelin.mypayzambia.models.Contact;
import com.garnelin.mypayzambia.models.Currency;
import com.garnelin.mypayzambia.validators.GeneralValidator;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, android.widget.AdapterView.OnItemClickListener {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult;
     * callbacks carrying any other code fall through the switch and are ignored.
     */
    private static final int MY_PERMISSION_REQUEST_CONTACTS = 20;

    private SwipeRefreshLayout  mSwipeRefresh;
    private ContactListAdapter adapter;
    private View mProgressView;
    private ViewGroup mainLayout;
    /**
     * Starts as true and is replaced by the "contact_local" extra when extras exist; LoadContacts
     * hands it to SettingsDB to build the extra number condition.
     */
    private boolean LocalNumbersOnly = true;

    protected CurrenciesDB _CurrenciesDB;
    protected SettingsDB _SettingsDB;
    protected TextView tvAccountBalance;
    protected TextView tvCurrencySymbol;
    protected ListView contactListView;
    protected Account currentAccount;
    protected EditText editsearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        mainLayout = findViewById(R.id.main_layout);

        Bundle extras = getIntent().getExtras();
        // Without extras currentAccount stays null, and DisplayAccountInfo then leaves the balance
        // header untouched.
        if (extras != null){
            currentAccount = extras.getParcelable("account_result");
            if(currentAccount!=null){
                Log.v("account_result","ref:"+currentAccount.AccountReference);
            }else{
                // A missing "account_result" is replaced by an empty Account, so the header is
                // still filled, from that account's default values.
                currentAccount = new Account();
            }

            LocalNumbersOnly = extras.getBoolean("contact_local", true);
        }

        _SettingsDB = new SettingsDB(getApplicationContext(), null);
        _CurrenciesDB = new CurrenciesDB(getApplicationContext(), null);
        mProgressView = findViewById(R.id.load_progress);
        contactListView = findViewById(R.id.list);
        findViewById(R.id.btn_back).setOnClickListener(this);
        tvAccountBalance = findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = findViewById(R.id.txt_amount_symbol);

        mSwipeRefresh = findViewById(R.id.swipe_refresh);

        // A pull reloads the whole list; the spinner stays on until LoadContacts calls
        // setRefreshing(false) at its end.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LoadContacts();
            }
        });
        adapter = new ContactListAdapter(this,R.layout.dropdown_contacts_item);
        contactListView.setAdapter(adapter);
        contactListView.setOnItemClickListener(this);
        // The filter is attached here, before the search watcher below can call
        // adapter.getFilter().
        adapter.addFilter(new ContactFilter());

        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            // onCreate already runs on the UI thread, so runOnUiThread runs LoadContacts
            // immediately rather than queueing it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadContacts();
                }
            });
        } else {
            requestContactsPermission();
        }



        editsearch = findViewById(R.id.edit_search);

        editsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after){

            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count){

            }

            @Override
            public void afterTextChanged (Editable s){
                // The text is lower-cased in the default locale on every edit, so typing "John"
                // filters with "john"; clearing the box filters with an empty string.
                String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
                adapter.getFilter().filter(text);
            }
        });

        // Runs whether or not contacts were loaded, so the balance shows even while the permission
        // prompt is pending.
        DisplayAccountInfo();
    }

    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void requestContactsPermission() {
        // When a rationale is due, the request waits until the user taps OK on a snackbar that
        // stays up; otherwise a short notice is shown and the request is made straight away.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_CONTACTS)) {
            Snackbar.make(mainLayout, R.string.permissions_contacts_prompt,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.btn_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(ContactsActivity.this, new String[]{Manifest.permission.READ_CONTACTS},
                            MY_PERMISSION_REQUEST_CONTACTS);
                }
            }).show();
        } else {
            Snackbar.make(mainLayout, R.string.permissions_contacts_not_avail,
                    Snackbar.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                    MY_PERMISSION_REQUEST_CONTACTS);

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {


        switch (requestCode) {
            case MY_PERMISSION_REQUEST_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Snackbar.make(mainLayout, R.string.permissions_contacts_granted,
                            Snackbar.LENGTH_SHORT).show();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadContacts();
                        }
                    });

                } else {
                    Snackbar.make(mainLayout, R.string.permissions_contacts_denied,
                            Snackbar.LENGTH_SHORT).show();
                }
                return;
            }
        }

    }

    @SuppressLint("Range")
    private void LoadContacts() {
        ArrayList<Contact> list = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        showProgress(true);
        ContentResolver cr = getContentResolver();
        // The returned fragment is appended verbatim after "HAS_PHONE_NUMBER=1 ", so for valid SQL
        // it must be empty or begin with its own operator such as AND.
        String likeQuery = _SettingsDB.getPhoneLikeQuery(LocalNumbersOnly, ContactsContract.CommonDataKinds.Phone.NUMBER);
        // Keeps only rows with a non-empty display name, in a visible group, whose contact has a
        // number; ordering by DISPLAY_NAME ascending means the list reaches the adapter already
        // sorted.
        String query = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "<>'' AND " + ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + "=1 AND " +ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1 " + likeQuery;
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.CONTACT_ID}, query, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

        if (cursor != null) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).trim();
                int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                // A contact with several numbers yields one row per number; only the first row
                // seen for each CONTACT_ID is kept, so later numbers of the same person are
                // dropped.
                if(!ids.contains(Integer.valueOf(id))) {
                    Contact item = new Contact();
                    item.id=id;
                    item.name=name;
                    // Splits at the last space: "Mary Ann Phiri" gives first_name "Mary Ann" and
                    // last_name "Phiri". The index must exceed 1, so single-word names and names
                    // like "A B" (space at index 1) leave both parts unset.
                    int lastIndex = name.lastIndexOf(" ");
                    if(lastIndex>1){
                        item.first_name = name.substring(0,lastIndex).trim();
                        item.last_name = name.substring(lastIndex).trim();
                    }

                    item.phone=GeneralValidator.RemoveNonNumber(phone);
                    ids.add(id);
                    list.add(item);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        // The adapter gets the new list, then both the progress view and the swipe spinner are
        // cleared, which ends a refresh started by a pull.
        adapter.update(list);

        showProgress(false);
        mSwipeRefresh.setRefreshing(false);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Contact result = (Contact) adapter.getItem(position);
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        // The caller reads the chosen Contact from the result intent under "contact_result".
        bundle.putParcelable("contact_result",result);
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }

    public void onBackPressed()
    {
        // getCallingActivity is null unless the screen was started for a result; in that case the
        // press is ignored and the screen stays open.
        if (getCallingActivity() != null) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void onClick(View v) {

        // The on-screen back button goes through onBackPressed, so it follows the same rule.
        if (v.getId() == R.id.btn_back){
            onBackPressed();
        }
    }

    public void DisplayAccountInfo() {
        if (currentAccount != null) {
            // The currency is looked up by the account's currency code, and both the symbol and
            // the formatted balance are passed through the R.string.user_balance format.
            Currency currency = _CurrenciesDB.getCurrency(currentAccount.Currency);
            tvCurrencySymbol.setText(getResources().getString(R.string.user_balance, currency.Symbol));
            tvAccountBalance.setText(getResources().getString(R.string.user_balance, currency.FormatCurrency(currentAccount.Balance)));

            // A negative balance such as -5 is drawn in the debit colour; zero or positive uses
            // the dark primary colour.
            if (currentAccount.Balance < 0)
                tvAccountBalance.setTextColor(getResources().getColor(R.color.debit_balance));
            else
                tvAccountBalance.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }
}
