/*
 * Provides a screen for looking up a transaction by reference. It sets the "XC" command and the
 * account currency at creation, and wires Back, Next and QR clicks to the activity listener. In
 * CheckReady it adds the reference as the only confirmation input. RefundFragment extends it and
 * overrides only the command, heading and icon.
 */
package com.garnelin.mypayzambia.accounts.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.fragments.BaseTransactionalFragment;
import com.garnelin.mypayzambia.inputs.EditStandardInput;
import com.garnelin.mypayzambia.interfaces.OnQRCodeListener;
import com.garnelin.mypayzambia.models.ConfirmList;

public class FindTransactionFragment extends BaseTransactionalFragment implements View.OnClickListener, OnQRCodeListener {

    /**
     * Protected so subclasses such as RefundFragment can use the same reference field.
     */
    protected EditStandardInput txRef;

    @Override
    public void onCreate(Bundle _bundle) {
        super.onCreate(_bundle);
        mConfirmation.Currency = currentAccount.Currency;
        // A subclass that calls super.onCreate and then sets Command again replaces this value.
        mConfirmation.Command =  GetAccountTypeText(currentAccount, "XC");
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _bundle) {
        View rootView = _inflater.inflate(R.layout.tx_fragment_lookup_transaction, _container, false);

        tvAccountBalance = rootView.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = rootView.findViewById(R.id.txt_amount_symbol);

        TextView txtTitle = rootView.findViewById(R.id.title);

        mConfirmation.Title = txtTitle.getText().toString();
        mConfirmation.resourceIcon = R.drawable.ic_find_transaction_blue;

        Button button = rootView.findViewById(R.id.btn_back);
        button.setOnClickListener(this);
        button = rootView.findViewById(R.id.tx_next);
        button.setOnClickListener(this);

        LinearLayout btnQR = rootView.findViewById(R.id.btn_qr_code);
        btnQR.setOnClickListener(this);

        // The pattern matches one or more ASCII letters or digits only, so AB12 matches, while
        // AB-12 or an empty string does not.
        txRef = new EditStandardInput(getContext(), rootView.findViewById(R.id.tx_reference), "^[A-Za-z0-9]+$");

        return rootView;
    }

    @Override
    public void onClick(View _view) {
        mFragmentActivityListener.onButton(_view.getId());
    }

    @Override
    public boolean CheckReady() {
        // Cleared so each Next press yields exactly one TxTransactionReference entry, or none when
        // the reference is invalid.
        mConfirmation.Inputs.clear();

        if (!txRef.IsValid()) {
            Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
            txRef.requestFocus();

            return false;
        }

        mConfirmation.Inputs.add(new ConfirmList("TxTransactionReference", getString(R.string.txt_transaction_check), txRef.getText(), txRef.GetParameterVersion()));

        return true;
    }

    @Override
    public void CancelQRData() {

    }

    @Override
    public void ReceiveQRData(String _qrData) {

    }
}
