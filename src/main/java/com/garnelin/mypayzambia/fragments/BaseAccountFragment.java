/*
 * Base for fragments that show one account. onCreate reads the account from the "account_result"
 * argument and resolves its currency through the host listener. DisplayAccountInfo writes the
 * currency symbol and the formatted balance into two TextViews, then passes the account back to
 * the host. Subclasses must assign tvCurrencySymbol and tvAccountBalance before DisplayAccountInfo
 * runs, because it writes to them directly.
 */
package com.garnelin.mypayzambia.fragments;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.models.Account;
import com.garnelin.mypayzambia.models.Currency;

public abstract class BaseAccountFragment extends BaseFragment {

    protected TextView tvCurrencySymbol;
    protected TextView tvAccountBalance;
    protected Currency vCurrency;
    protected Account currentAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();

        if (b != null) {
            // A bundle that carries no parcel under this key gives null, which is replaced below
            // with a blank Account so the currency lookup has an object to read.
            this.currentAccount = b.getParcelable("account_result");
            if (currentAccount != null) {
                Log.i("account_result", "ref:" + currentAccount.AccountReference);
            } else {
                //if null create a dummy blank account
                currentAccount = new Account();
            }
        }

        //Get Currency object
        this.vCurrency = this.mFragmentActivityListener.getCurrency(currentAccount.Currency);
    }

    /**
     * Looks the currency up again on each call, so a currency changed on the account after
     * onCreate is still shown correctly.
     */
    public void DisplayAccountInfo(){

        if(currentAccount!=null){
            //Get currency object from list
            this.vCurrency = this.mFragmentActivityListener.getCurrency(currentAccount.Currency);

            //display to UI
            tvCurrencySymbol.setText(getResources().getString(R.string.user_balance, vCurrency.Symbol));
            tvAccountBalance.setText(getResources().getString(R.string.user_balance, vCurrency.FormatCurrency(currentAccount.Balance)));

            //if there is a debit balance change color
            if(currentAccount.Balance<0) {
                tvAccountBalance.setTextColor(getResources().getColor(R.color.debit_balance));
            }else {
                tvAccountBalance.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            }

            //update main
            this.mFragmentActivityListener.setAccount(currentAccount);
        }

    }

}
