/*
 * Home screen for the user's accounts. A spinner and a ViewPager show the same account list, and
 * selecting in one moves the other to the same index; the selected account's currency and balance
 * are drawn in a header. GetAccountInfo pulls the list from the host on start and whenever the
 * host reports accounts loaded, and it refills the spinner and the pager only when the list
 * changed. DisplayAccountInfo formats the balance, shows a zero balance in the host's default
 * currency while the list is empty, and hands the selected account back to the host. Two buttons
 * open the transaction list or the QR screen for the current account.
 */
package com.garnelin.mypayzambia.fragments.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.accounts.agent.AgentFragment;
import com.garnelin.mypayzambia.accounts.customer.CustomerFragment;
import com.garnelin.mypayzambia.accounts.merchant.MerchantFragment;
import com.garnelin.mypayzambia.adapters.AccountAdapterHome;
import com.garnelin.mypayzambia.fragments.BaseFragment;
import com.garnelin.mypayzambia.fragments.subviews.QRCodeFragment;
import com.garnelin.mypayzambia.fragments.subviews.TransactionsListFragment;
import com.garnelin.mypayzambia.interfaces.API;
import com.garnelin.mypayzambia.models.Account;
import com.garnelin.mypayzambia.models.Currency;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, API.OnAccountLoadListener {

    /**
     * Replaced by the host's list in GetAccountInfo whenever the host's list is non-empty and
     * differs from it.
     */
    private ArrayList<Account> mAccountList;
    private TextView noaccount,tvCurrencySymbol,tvCurrencyISO,tvAccountBalance;
    private Spinner mAccountSpin;
    private AccountAdapterHome mAdapter;
    /**
     * The account whose balance is shown and passed to the transaction and QR screens; it stays
     * null until the spinner or GetAccountInfo supplies one.
     */
    private Account currentAccount;
    private AccountViewAdapter tAdapter;
    private ViewPager tPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // set layout for this fragment
        View view = inflater.inflate(R.layout.main_home, container, false);

        mAccountSpin = view.findViewById(R.id.spinner1);
        mAdapter = new AccountAdapterHome(getContext(), mAccountList);
        mAccountSpin.setAdapter(mAdapter);
        mAccountSpin.setOnItemSelectedListener(this);

        tvAccountBalance = view.findViewById(R.id.txt_balance);
        tvCurrencySymbol = view.findViewById(R.id.txt_symbol);
        tvCurrencyISO = view.findViewById(R.id.txt_iso);

        noaccount = view.findViewById(R.id.no_account);

        LinearLayout butTransactions = view.findViewById(R.id.but_transactions);
        butTransactions.setOnClickListener(this);

        LinearLayout butQR = view.findViewById(R.id.but_qr);
        butQR.setOnClickListener(this);

        // Built on the same list as the spinner adapter, so page index i and spinner position i
        // refer to the same account.
        tAdapter = new AccountViewAdapter(getChildFragmentManager(), mAccountList);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tPager = view.findViewById(R.id.accounts_pager);
        tPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Selecting the spinner item fires onItemSelected, which sets the pager to the
                // page already showing, so the two views stay in step without looping.
                mAccountSpin.setSelection(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

        });

        tPager.setAdapter(tAdapter);

    }

    @Override
    public void onStart() {
        super.onStart();

        //Refresh the data back here
        GetAccountInfo();

        // Runs after GetAccountInfo, so it draws the account that GetAccountInfo just picked.
        DisplayAccountInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host is asked to refresh with false. The fragment then redraws right away from the
        // data it already has, without waiting for any reload.
        this.mFragmentActivityListener.RefreshAccounts(false);

        this.DisplayAccountInfo();

    }

    protected void GetAccountInfo(){

        ArrayList<Account> tempList = mFragmentActivityListener.getAccountList();

        // ArrayList.equals compares the lists element by element, so an equal list in the same
        // order counts as unchanged and only the spinner's current selection is read.
        if(tempList.size()==0 || mAccountList.equals(tempList)){
            currentAccount = (Account)mAccountSpin.getSelectedItem();
        }else{
            mAccountList = tempList;
            // An account chosen earlier is kept across reloads; only the first load defaults to
            // the first account.
            if(currentAccount==null) {
                currentAccount = tempList.get(0);
            }
            mAdapter.clear();
            mAdapter.addAll(mAccountList);
            mAdapter.notifyDataSetChanged();

            // The pager is notified as well, so that its page count follows the refilled list.
            tAdapter.notifyDataSetChanged();
        }

        // The no-account notice follows the host's list, not the local one.
        if(tempList.size()==0){
            noaccount.setVisibility(View.VISIBLE);
        }else{
            noaccount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        Bundle args = new Bundle();

        // The account is stored even when null. The bundle is attached only for a non-null
        // account, so in the null case the target fragment gets no arguments.
        args.putParcelable("account_result", currentAccount);

        switch (v.getId()){
            case R.id.but_transactions:
                Fragment cFragment = new TransactionsListFragment();
                if(currentAccount!=null) {
                    //Customer Account
                    cFragment.setArguments(args);
                }
                mFragmentActivityListener.pushFragment(cFragment);
                break;

            case R.id.but_qr:
                Fragment qrFragment = new QRCodeFragment();
                if(currentAccount!=null) {
                    //Customer Account
                    qrFragment.setArguments(args);
                }
                mFragmentActivityListener.pushFragment(qrFragment);
                break;

            default:
                // Clicks on any other view id are forwarded to the host.
                mFragmentActivityListener.onButton(v.getId());
                break;
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is also used as the pager page, so page 2 follows a selection at
        // position 2.
        currentAccount = (Account) parent.getItemAtPosition(position);
        this.DisplayAccountInfo();

        // tPager is null only if a selection arrives before onViewCreated has run.
        if(tPager!=null){
            tPager.setCurrentItem(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void DisplayAccountInfo(){

        if(currentAccount!=null){

            if(!mAccountList.isEmpty()) {

                //Get currency object from list
                Currency vCurrency = this.mFragmentActivityListener.getCurrency(currentAccount.Currency);

                //display to UI
                tvCurrencySymbol.setText(vCurrency.Symbol);
                tvCurrencyISO.setText(vCurrency.IsoCode);
                tvAccountBalance.setText(getResources().getString(R.string.user_balance, vCurrency.FormatCurrency(currentAccount.Balance)));

                //if there is a debit balance change color
                if (currentAccount.Balance < 0) {
                    tvAccountBalance.setTextColor(getResources().getColor(R.color.debit_balance_main));
                } else {
                    tvAccountBalance.setTextColor(getResources().getColor(R.color.white));
                }

            }else{

                // With an empty list, the currency code comes from the host's "DefaultCurrency"
                // setting and the balance is shown as a formatted 0.
                Currency vCurrency = this.mFragmentActivityListener.getCurrency(mFragmentActivityListener.getSystemSetting("DefaultCurrency"));

                //display to UI
                tvCurrencySymbol.setText(vCurrency.Symbol);
                tvCurrencyISO.setText(vCurrency.IsoCode);
                tvAccountBalance.setText(getResources().getString(R.string.user_balance, vCurrency.FormatCurrency(0L)));

            }

            //update main
            this.mFragmentActivityListener.setAccount(currentAccount);
        }

    }

    /**
     * Called when the host finishes loading accounts. count and list are not used; the list is
     * re-read from the host.
     */
    @Override
    public void OnAccountsLoad(Long count, ArrayList<Account> list) {
        // GetAccountInfo runs first, so the account that DisplayAccountInfo draws is taken from
        // the freshly read list.
        this.GetAccountInfo();
        this.DisplayAccountInfo();
    }

    /**
     * Builds one account fragment per list entry, chosen by the account's Type: "MERCHANT" gives a
     * MerchantFragment, "AGENT" an AgentFragment, and any other value a CustomerFragment.
     */
    public static class AccountViewAdapter extends FragmentPagerAdapter {

        private ArrayList<Account> list;

        private AccountViewAdapter(FragmentManager fragmentManager, ArrayList<Account> list) {
            super(fragmentManager);
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Fragment getItem(int pos) {
            Bundle extra = new Bundle();
            Account a = list.get(pos);
            Fragment accountFragment = new CustomerFragment();
            // A null entry gets a CustomerFragment with an empty bundle.
            if (a != null) {
                extra.putParcelable("account_result", a);
                switch (a.Type) {
                    case "MERCHANT":
                        accountFragment = new MerchantFragment();
                        break;
                    case "AGENT":
                        accountFragment = new AgentFragment();
                        break;
                    default:
                        break;

                }
            }

            // Each fragment receives its account under "account_result", the key
            // BaseAccountFragment reads in onCreate.
            accountFragment.setArguments(extra);

            return accountFragment;
        }
    }
}
