/*
 * Builds the agent account menu and routes each tile tap to a screen. onCreateView binds the click
 * listener and shows or hides tiles based on the inherited activity listener: the number of
 * accounts and the bill product counts for the current account type. onClick maps the tapped view
 * id to a new fragment, attaches the current account as an argument, and asks the listener to push
 * it. Ids without a mapping are passed back to the listener's onButton.
 */
package com.garnelin.mypayzambia.accounts.agent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.accounts.agent.transactions.DepositFragment;
import com.garnelin.mypayzambia.accounts.agent.transactions.PayAgentFragment;
import com.garnelin.mypayzambia.accounts.shared.BankMoneyFragment;
import com.garnelin.mypayzambia.accounts.shared.BuyGoodsFragment;
import com.garnelin.mypayzambia.accounts.shared.CheckTransactionFragment;
import com.garnelin.mypayzambia.accounts.shared.FindTransactionFragment;
import com.garnelin.mypayzambia.accounts.shared.ModifyCustomerFragment;
import com.garnelin.mypayzambia.accounts.shared.PayBillFragment;
import com.garnelin.mypayzambia.accounts.shared.QRPayFragment;
import com.garnelin.mypayzambia.accounts.shared.TransfersFragment;
import com.garnelin.mypayzambia.accounts.shared.UpdateAddressFragment;
import com.garnelin.mypayzambia.accounts.shared.UpdateKYCFragment;
import com.garnelin.mypayzambia.fragments.BaseAccountFragment;

public class AgentFragment extends BaseAccountFragment implements View.OnClickListener{

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.account_agent, container, false);

        RelativeLayout item = view.findViewById(R.id.cashout);
        item.setOnClickListener(this);

        item = view.findViewById(R.id.deposit);
        item.setOnClickListener(this);

        item = view.findViewById(R.id.checktransaction);
        item.setOnClickListener(this);

        item = view.findViewById(R.id.modify_customer);
        item.setOnClickListener(this);

        item = view.findViewById(R.id.update_kyc);
        item.setOnClickListener(this);

        item = view.findViewById(R.id.update_address);
        item.setOnClickListener(this);

        // With fewer than two accounts (for example, exactly one), transfers is hidden but keeps
        // its space and gets no click listener. With two or more it is shown and clickable.
        item = view.findViewById(R.id.transfers);
        if( mFragmentActivityListener.getAccountList().size() < 2 )
            item.setVisibility(View.INVISIBLE);
        else {
            item.setVisibility(View.VISIBLE);
            item.setOnClickListener(this);
        }

        item = view.findViewById(R.id.find_transaction);
        item.setOnClickListener(this);

        // Banking and bill-pay tiles appear only when the listener reports at least one product of
        // that category for the current account type. Otherwise they are removed from the layout
        // with GONE.
        item = view.findViewById(R.id.bankmoney);
        if( mFragmentActivityListener.getBillProductCount("BANKING", currentAccount.Type) > 0 ) {
            item.setVisibility(View.VISIBLE);
            item.setOnClickListener(this);
        }
        else
            item.setVisibility(View.GONE);

        item = view.findViewById(R.id.withdraw);
        item.setOnClickListener(this);

        item = view.findViewById(R.id.buygoods);
        item.setOnClickListener(this);

        item = view.findViewById(R.id.paybill);
        if( mFragmentActivityListener.getBillProductCount("BILLPAY", currentAccount.Type) > 0 ) {
            item.setOnClickListener(this);
            item.setVisibility(View.VISIBLE);
        }
        else
            item.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onClick(View view) {

        // The bundle is filled before the switch so that each branch shares the account extra.
        // Cash-out adds its own keys on top.
        Bundle extras = new Bundle();
        extras.putParcelable("account_result", mFragmentActivityListener.getCurrentAccount());

        Fragment fragment = null;

        switch(view.getId()) {

            case R.id.bankmoney: {

                fragment = new BankMoneyFragment();
                break;
            }
            case R.id.buygoods: {
                fragment = new BuyGoodsFragment();
                break;
            }
            // The cash-out tile reuses QRPayFragment, configured through the command set "PA" plus
            // a title and icon, instead of having a dedicated screen.
            case R.id.cashout: {  //QR PAY
                extras.putString("command_set", "PA");
                extras.putString("pay_title", getString(R.string.heading_cash_out));
                extras.putInt("pay_icon", R.drawable.ic_wallet_blue);

                fragment = new QRPayFragment();
                break;
            }
            case R.id.checktransaction: {
                fragment = new CheckTransactionFragment();
                break;
            }
            case R.id.deposit: {
                fragment = new DepositFragment();
                break;
            }
            case R.id.find_transaction: {
                fragment = new FindTransactionFragment();
                break;
            }
            case R.id.modify_customer: {
                fragment = new ModifyCustomerFragment();
                break;
            }
            case R.id.paybill: {
                fragment = new PayBillFragment();

                break;
            }
            case R.id.transfers: {
                fragment = new TransfersFragment();

                break;
            }
            case R.id.update_address: {
                fragment = new UpdateAddressFragment();
                break;
            }
            case R.id.update_kyc: {
                fragment = new UpdateKYCFragment();
                break;
            }
            case R.id.withdraw: {
                fragment = new PayAgentFragment();
                break;
            }
            // Taps on ids not handled here are forwarded to the activity, and no fragment is
            // pushed.
            default : {
                mFragmentActivityListener.onButton(view.getId());
                break;
            }
        }

        if( fragment != null ) {

            // Arguments are attached only when a current account exists. Without one, the fragment
            // is still pushed but receives no extras at all, including the cash-out keys.
            if (mFragmentActivityListener.getCurrentAccount() != null)
                fragment.setArguments(extras);

            mFragmentActivityListener.pushFragment(fragment);
        }
    }
}
