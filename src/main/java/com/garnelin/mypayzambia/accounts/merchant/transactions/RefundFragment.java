/*
 * Turns the transaction lookup screen into a refund request. It reuses FindTransactionFragment's
 * layout, reference input and validation, and swaps only the command code, heading and icon.
 */
package com.garnelin.mypayzambia.accounts.merchant.transactions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.accounts.shared.FindTransactionFragment;

public class RefundFragment extends FindTransactionFragment {

    @Override
    public void onCreate(Bundle _bundle) {
        super.onCreate(_bundle);
        // Runs after super.onCreate, which set the command from "XC", so this assignment replaces
        // it with the "XR" variant.
        mConfirmation.Currency = currentAccount.Currency;
        mConfirmation.Command = GetAccountTypeText(currentAccount, "XR");
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _bundle) {
        View rootView = super.onCreateView(_inflater, _container, _bundle);

        TextView txtTitle = rootView.findViewById(R.id.title);
        txtTitle.setText(R.string.heading_refund);
        ImageView imgIcon = rootView.findViewById(R.id.icon);
        imgIcon.setImageResource(R.drawable.ic_refund);

        // Read back after setText so the confirmation title matches the refund heading rather than
        // the layout's default text.
        mConfirmation.Title = txtTitle.getText().toString();
        mConfirmation.resourceIcon = R.drawable.ic_refund;

        return rootView;
    }

}
