/*
 * Builds the customer account's menu of transaction tiles and routes taps on them to the matching
 * transaction screen. onCreateView wires each tile to this fragment as click listener, but some
 * tiles depend on the activity listener: transfers needs at least two accounts, and the pay bill,
 * ATM and banking tiles show only when the listener reports products of that category for the
 * current account type. onClick then creates the chosen screen, attaches the current account as
 * arguments and pushes it through the listener.
 */
package com.garnelin.mypayzambia.accounts.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.accounts.custom.AirtimeFragment;
import com.garnelin.mypayzambia.accounts.custom.PrePaidElectricityFragment;
import com.garnelin.mypayzambia.accounts.shared.ATMFragment;
import com.garnelin.mypayzambia.accounts.shared.BankMoneyFragment;
import com.garnelin.mypayzambia.accounts.shared.BuyGoodsFragment;
import com.garnelin.mypayzambia.accounts.shared.CheckTransactionFragment;
import com.garnelin.mypayzambia.accounts.shared.PayBillFragment;
import com.garnelin.mypayzambia.accounts.shared.SendMoneyFragment;
import com.garnelin.mypayzambia.accounts.shared.TransfersFragment;
import com.garnelin.mypayzambia.accounts.shared.WithdrawFragment;
import com.garnelin.mypayzambia.fragments.BaseAccountFragment;

public class CustomerFragment extends BaseAccountFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.account_customer, container, false);

        RelativeLayout button = view.findViewById(R.id.sendmoney);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.withdraw);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.buygoods);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.transfers);
        // With a single account (size 1 < 2) the tile is only dimmed to 10% opacity and gets no
        // click listener here, so taps on it do nothing; from two accounts on it is made visible
        // and clickable.
        if (mFragmentActivityListener.getAccountList().size() < 2)
            button.setAlpha(0.1f);
        else {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
        }

        button = view.findViewById(R.id.checktransaction);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.paybill);
        // Tiles whose category has zero products are removed with GONE, so they take no space; a
        // count of 1 or more makes them visible and clickable.
        if (mFragmentActivityListener.getBillProductCount("BILLPAY", currentAccount.Type) > 0) {
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        } else
            button.setVisibility(View.GONE);

        button = view.findViewById(R.id.atm);
        if (mFragmentActivityListener.getBillProductCount("ATM", currentAccount.Type) > 0) {
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        } else
            button.setVisibility(View.GONE);

        // Unlike the product-gated tiles around it, this tile is wired unconditionally.
        button = view.findViewById(R.id.international);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.bankmoney);
        if (mFragmentActivityListener.getBillProductCount("BANKING", currentAccount.Type) > 0) {
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        } else
            button.setVisibility(View.GONE);
        button = view.findViewById(R.id.airtime);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.prepaid);
        button.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        Fragment fragment = null;

        // The bundle is built on every tap with the current account under "account_result", but is
        // only used when a screen is created below.
        Bundle bundle = new Bundle();
        bundle.putParcelable("account_result", mFragmentActivityListener.getCurrentAccount());
        switch (view.getId()) {
            case R.id.sendmoney:
                fragment = new SendMoneyFragment();
                break;
            case R.id.withdraw:
                fragment = new WithdrawFragment();
                break;
            case R.id.buygoods:
                fragment = new BuyGoodsFragment();
                break;
            case R.id.transfers:
                fragment = new TransfersFragment();
                break;
            case R.id.checktransaction:
                fragment = new CheckTransactionFragment();
                break;
            case R.id.paybill:
                fragment = new PayBillFragment();
                break;
            case R.id.atm:
                fragment = new ATMFragment();
                break;
            // This tile only shows a toast and leaves fragment null, so nothing is pushed.
            case R.id.international:
                Toast.makeText(getActivity(),"This feature is coming soon",Toast.LENGTH_LONG).show();
                break;
            case  R.id.bankmoney:
                fragment = new BankMoneyFragment();
                break;
            case R.id.airtime:
                fragment = new AirtimeFragment();
                break;
            case R.id.prepaid:
                fragment = new PrePaidElectricityFragment();
                break;
            // Any other id is handed to the activity listener rather than opening a screen here.
            default:
                mFragmentActivityListener.onButton(view.getId());
                break;
        }

        if (fragment != null) {
            // With no current account the new screen gets no arguments at all, rather than a
            // bundle holding null.
            if (mFragmentActivityListener.getCurrentAccount() != null)
                fragment.setArguments(bundle);

            mFragmentActivityListener.pushFragment(fragment);
        }
    }
}
