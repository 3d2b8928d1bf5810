/*
 * Contract a host activity fulfils so that fragments can read shared data, start refreshes, run
 * transactions and show new fragments without referring to one another. Data is read through
 * getters, and each Refresh method takes a forceFullRefresh flag.
 */
package com.garnelin.mypayzambia.interfaces;

import androidx.fragment.app.Fragment;

import com.garnelin.mypayzambia.models.Account;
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
import com.garnelin.mypayzambia.models.ValidNumberSettings;

import java.util.ArrayList;

//Interface to communicate with other fragments via main activity
// this way fragments are not tied to one another.

public interface OnFragmentToActivity {
    void setAccount(Account account);
    Account getCurrentAccount();
    void RefreshAccounts(boolean forceFullRefresh);
    void RefreshCustomer(boolean forceFullRefresh);
    ArrayList<Account> getAccountList();
    ArrayList<Account> getAccountListExcluding(Long accountID);
    ArrayList<TransactionHistory> getTransactions(Long accountId, int limit);
    /**
     * Translations and system settings are both looked up by a string key.
     */
    String getTranslation(String Key);
    TransactionHistory getTransaction(long txcid);
    String getSystemSetting(String key);
    Currency getCurrency(String code);
    ArrayList<Currency> getCurrencyList();
    ValidNumberSettings getValidNumberSettings();
    void RefreshSettings(boolean forceFullRefresh);
    void RefreshAllData(boolean forceFullRefresh);
    ArrayList<String> getAddressTypes();
    /**
     * In addition to the full-refresh flag, the transaction refresh can be limited to one account
     * id.
     */
    void RefreshTransactionsList(boolean forceFullRefresh,Long forAccountId);
    void RefreshProductInputList(boolean forceFullRefresh);
    void RefreshProductList(boolean forceFullRefresh);
    void RefreshKYCList(boolean forceFullRefresh);
    void RefreshMapPoints(boolean forceFullRefresh);
    ArrayList<KYCType> getKYCTypeList();
    ProductInput getProductInputByName(String name);
    ArrayList<Product> getBillProductList(String filter, String type, ProductFilter options);
    ArrayList<MapPoint> getMapPoints();
    long getBillProductCount(String input_group,String tx_type);
    /**
     * This is the only method declared to throw, so callers must handle a checked Exception from
     * RunTransaction.
     */
    void RunTransaction(Transaction tx) throws Exception;
    Product getBillProductByName(String name);
    Person getCurrentCustomer();
    ArrayList<Long> getGenderList();
    void deleteMessage(Long id);
    void setMessageRead(Long id, boolean read);
    /**
     * pushFragment hands a new fragment to the activity to show, and onButton forwards a resource
     * id, so navigation is handled in the activity.
     */
    void pushFragment(Fragment f);
    void onButton(int resource_id);
    ArrayList<Message> getMessageList(Long customerId);
}
