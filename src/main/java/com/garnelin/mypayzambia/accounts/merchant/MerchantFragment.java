/*
 * Builds the merchant account's menu of transaction tiles and opens the matching screen when one
 * is tapped. Tiles for selling, refunds, lookups, withdrawals and buying goods are wired
 * unconditionally; transfers depends on having at least two accounts, and the banking and pay bill
 * tiles on the activity listener reporting products for the current account type. onClick creates
 * the screen, attaches the current account (plus payment settings when selling) and pushes it
 * through the listener.
 */
package com.garnelin.mypayzambia.accounts.merchant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.accounts.merchant.transactions.RefundFragment;
import com.garnelin.mypayzambia.accounts.shared.BankMoneyFragment;
import com.garnelin.mypayzambia.accounts.shared.BuyGoodsFragment;
import com.garnelin.mypayzambia.accounts.shared.CheckTransactionFragment;
import com.garnelin.mypayzambia.accounts.shared.FindTransactionFragment;
import com.garnelin.mypayzambia.accounts.shared.PayBillFragment;
import com.garnelin.mypayzambia.accounts.shared.QRPayFragment;
import com.garnelin.mypayzambia.accounts.shared.TransfersFragment;
import com.garnelin.mypayzambia.accounts.shared.WithdrawFragment;
import com.garnelin.mypayzambia.fragments.BaseAccountFragment;

public class MerchantFragment extends BaseAccountFragment implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.account_merchant, container, false);

        RelativeLayout button = view.findViewById(R.id.sellgoods);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.refund);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.checktransaction);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.transfers);
        // Here a single account hides the tile with INVISIBLE, which keeps its space in the
        // layout, whereas the customer menu only dims it.
        if (mFragmentActivityListener.getAccountList().size() < 2)
            button.setVisibility(View.INVISIBLE);
        else {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
        }

        button = view.findViewById(R.id.find_transaction);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.bankmoney);
        // A product count of zero removes the tile with GONE; any positive count shows it and
        // makes it clickable.
        if (mFragmentActivityListener.getBillProductCount("BANKING", currentAccount.Type) > 0) {
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        } else
            button.setVisibility(View.GONE);

        button = view.findViewById(R.id.withdraw);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.buygoods);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.paybill);
        if (mFragmentActivityListener.getBillProductCount("BILLPAY", currentAccount.Type) > 0) {
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        } else
            button.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onClick(View view) {
        Fragment fragment = null;

        // Every tap builds the bundle with the current account under "account_result", even when
        // no screen results.
        Bundle bundle = new Bundle();
        bundle.putParcelable("account_result", mFragmentActivityListener.getCurrentAccount());

        switch (view.getId()) {
            case R.id.sellgoods:
                // Selling reuses the QR payment screen, configured through the bundle with command
                // set "PM" and the sell-goods heading and icon.
                bundle.putString("command_set","PM");

                bundle.putString("pay_title",getString(R.string.heading_sell_goods));
                bundle.putInt("pay_icon",R.drawable.ic_sell_goods);

               fragment = new QRPayFragment();
                break;
            case R.id.refund:
                fragment = new RefundFragment();
                break;
            case R.id.checktransaction:
                fragment = new CheckTransactionFragment();
                break;
            case R.id.transfers:
                fragment = new TransfersFragment();
                break;
            case R.id.find_transaction:
                fragment = new FindTransactionFragment();
                break;
            case  R.id.bankmoney:
                fragment = new BankMoneyFragment();
                break;
            case R.id.withdraw:
                fragment = new WithdrawFragment();
                break;
            case R.id.buygoods:
                fragment = new BuyGoodsFragment();
                break;
            case R.id.paybill:
                fragment = new PayBillFragment();
                break;
            // Unmatched ids go to the activity listener's onButton instead of opening a screen.
            default:
                mFragmentActivityListener.onButton(view.getId());
                break;
        }

        if (fragment != null) {
            // Arguments are attached only when a current account exists, so without one the QR
            // screen also receives none of its command set, title and icon extras.
            if (mFragmentActivityListener.getCurrentAccount() != null)
                fragment.setArguments(bundle);

            mFragmentActivityListener.pushFragment(fragment);
        }
    }
}
