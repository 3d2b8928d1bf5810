/*
 * Reuses the PayBillFragment bill-payment screen for bank-money products; only the heading, icon
 * and product list differ from the base screen.
 */
package com.garnelin.mypayzambia.accounts.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.models.Product;
import com.garnelin.mypayzambia.models.ProductFilter;

import java.util.ArrayList;

public class BankMoneyFragment extends PayBillFragment {
    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _bundle) {
        View rootView = super.onCreateView(_inflater, _container, _bundle);

        TextView txtTitle = rootView.findViewById(R.id.title);
        txtTitle.setText(R.string.heading_bank_money);
        ImageView imgIcon = rootView.findViewById(R.id.icon);
        imgIcon.setImageResource(R.drawable.ic_bank_money);

        // Copied from the TextView after setText, so the confirmation screen shows the bank-money
        // heading with the matching icon.
        mConfirmation.Title = txtTitle.getText().toString();
        mConfirmation.resourceIcon = R.drawable.ic_bank_money;

        return rootView;
    }

    @Override
    protected ArrayList<Product> getProductsList() {
        // Requests bill products in the "BANKING" group for the current account type from the
        // activity listener, with a fresh ProductFilter.
        return mFragmentActivityListener.getBillProductList("BANKING", currentAccount.Type, new ProductFilter());
    }

}
