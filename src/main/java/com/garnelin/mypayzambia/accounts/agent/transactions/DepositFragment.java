/*
 * Reuses the send-money screen for agent deposits: after the parent's setup and layout run, it
 * writes its own command and the account's currency into the inherited confirmation, then a
 * deposit heading and icon.
 */
package com.garnelin.mypayzambia.accounts.agent.transactions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.accounts.shared.SendMoneyFragment;

public class DepositFragment extends SendMoneyFragment {
    public DepositFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after the parent's onCreate, so these values override anything the parent set on
        // the confirmation.
        mConfirmation.Command = "APC";
        mConfirmation.Currency = currentAccount.Currency;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = super.onCreateView(inflater, container, savedInstanceState);

        TextView txtTitle = view.findViewById(R.id.title);
        txtTitle.setText(R.string.heading_deposit);

        ImageView imageIcon = view.findViewById(R.id.icon);
        imageIcon.setImageResource(R.drawable.ic_send_money);

        // Read back from the view after setText, so the confirmation title is the resolved heading
        // text.
        mConfirmation.Title = txtTitle.getText().toString();
        mConfirmation.resourceIcon = R.drawable.ic_send_money;

        return view;
    }

}
