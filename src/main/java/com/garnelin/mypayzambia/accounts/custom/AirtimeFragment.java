/*
 * Narrows the bill-payment screen to airtime top-ups: it swaps in its own heading and icon, and
 * overrides the product lookup so only BILLPAY products passing an AIRTIME include filter for the
 * current account type are offered.
 */
package com.garnelin.mypayzambia.accounts.custom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.accounts.shared.PayBillFragment;
import com.garnelin.mypayzambia.models.Product;
import com.garnelin.mypayzambia.models.ProductFilter;

import java.util.ArrayList;

public class AirtimeFragment extends PayBillFragment {
    public AirtimeFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = super.onCreateView(inflater, container, savedInstanceState);

        TextView txtTitle = view.findViewById(R.id.title);
        txtTitle.setText(R.string.heading_airtime);

        ImageView imageIcon = view.findViewById(R.id.icon);
        imageIcon.setImageResource(R.drawable.ic_airtime_topup);

        // Taken from the view after setText, so the confirmation title holds the resolved heading
        // text.
        mConfirmation.Title = txtTitle.getText().toString();
        mConfirmation.resourceIcon = R.drawable.ic_airtime_topup;

        return view;
    }

    @Override
    protected ArrayList<Product> getProductsList() {
        // A fresh filter on every call; only the AIRTIME include is added before the listener
        // applies it to the BILLPAY product list.
        ProductFilter filter = new ProductFilter();
        filter.addInclude( "AIRTIME");

        return mFragmentActivityListener.getBillProductList("BILLPAY", currentAccount.Type, filter);
    }
}
