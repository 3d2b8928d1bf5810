/*
 * Groups the app's data-load callback contracts inside one enclosing interface. Each listener
 * receives one of three things: a loaded list, a single object, or a transaction outcome. Failures
 * of any request arrive separately through OnRequestFailedListener, tagged with the
 * APIManager.RequestType.
 */
package com.garnelin.mypayzambia.interfaces;

import com.garnelin.mypayzambia.classes.APIManager;
import com.garnelin.mypayzambia.models.Account;
import com.garnelin.mypayzambia.models.Currency;
import com.garnelin.mypayzambia.models.KYCType;
import com.garnelin.mypayzambia.models.MapPoint;
import com.garnelin.mypayzambia.models.Person;
import com.garnelin.mypayzambia.models.Product;
import com.garnelin.mypayzambia.models.ProductInput;
import com.garnelin.mypayzambia.models.TransactionHistory;
import com.garnelin.mypayzambia.models.TxComplete;

import java.util.ArrayList;

/**
 * Listener contracts for data loads and requests. Most load callbacks get the row count along with
 * the loaded list.
 */
public interface API {

    /**
     * Loading settings reports twice, once with only a count and once with the currency list.
     */
    interface OnSettingsLoadListener {
        void OnSettingsLoad(Long count);
        void OnCurrencyLoad(Long count,ArrayList<Currency> oList);
    }

    interface OnTranslationsLoadListener {
        void OnTranslationsLoad(Long count);
    }

    interface OnProductLoadListener {
        void OnProductListLoad(Long count,ArrayList<Product> oList);
    }
    interface OnKYCLoadListener {
        void OnKYCListLoad(Long count,ArrayList<KYCType> oList);
    }
    interface OnProductInputLoadListener {
        void OnProductInputListLoad(Long count, ArrayList<ProductInput> oList);
    }

    interface OnAccountLoadListener {
        void OnAccountsLoad(Long count, ArrayList<Account> oList);
    }

    interface OnMapPointsLoadListener {
        void OnMapPointsLoad(Long count, ArrayList<MapPoint> oList);
    }

    interface OnCustomerLoadListener {
        void OnCustomerLoad(Person person);
    }

    interface OnTransactionsLoadListener {
        void OnTransactionsLoad(Long count, ArrayList<TransactionHistory> transactions);
    }

    /**
     * Both outcomes carry a TxComplete, so a failed transaction still returns its result object
     * and not just an error string.
     */
    interface OnRunTransactionListener {
        void OnTransactionSuccess(TxComplete txc);
        void OnTransactionFailure(TxComplete txc);
    }


    /**
     * The request type lets a single listener tell which call failed.
     */
    interface OnRequestFailedListener {
        void OnRequestFailed(APIManager.RequestType mode, String error);
    }

}
