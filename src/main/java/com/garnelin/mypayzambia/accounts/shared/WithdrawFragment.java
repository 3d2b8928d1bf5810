/*
 * Takes an agent reference and an amount and builds the confirmation for a withdrawal, using the
 * account's currency and the command derived from "PA". CheckReady validates both fields in order
 * and records them as confirmation inputs. A scanned transaction QR code with command "PA" that
 * has not expired skips the form: it replaces the inputs and currency from the code and goes
 * straight to confirmation. A non-transaction code only fills the reference, and only for an agent
 * account.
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
import com.garnelin.mypayzambia.helpers.QRFormatter;
import com.garnelin.mypayzambia.inputs.EditMoneyInput;
import com.garnelin.mypayzambia.inputs.EditReferenceInput;
import com.garnelin.mypayzambia.interfaces.OnQRCodeListener;
import com.garnelin.mypayzambia.models.ConfirmList;
import com.garnelin.mypayzambia.models.Currency;
import com.garnelin.mypayzambia.models.QRtransaction;

public class WithdrawFragment extends BaseTransactionalFragment implements View.OnClickListener, OnQRCodeListener {

    private EditReferenceInput txReference;
    private EditMoneyInput txAmount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set the currency
        mConfirmation.Currency = currentAccount.Currency;
        //Set the command
        mConfirmation.Command = this.GetAccountTypeText(currentAccount, "PA");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tx_fragment_withdraw, container, false);

        //Set all the fields to this layout.
        tvAccountBalance = rootView.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = rootView.findViewById(R.id.txt_amount_symbol);

        //Add Button Click Listeners
        TextView txtTitle = rootView.findViewById(R.id.title);
        mConfirmation.Title = txtTitle.getText().toString();
        mConfirmation.resourceIcon = R.drawable.ic_withdraw;

        Button button_back = rootView.findViewById(R.id.btn_back);
        button_back.setOnClickListener(this);

        Button button_next = rootView.findViewById(R.id.tx_next);
        button_next.setOnClickListener(this);

        LinearLayout btnQR = rootView.findViewById(R.id.btn_qr_code);
        btnQR.setOnClickListener(this);

        txReference = new EditReferenceInput(getContext(), rootView.findViewById(R.id.tx_reference));

        TextView currencySymbol = rootView.findViewById(R.id.tx_symbol);
        currencySymbol.setText(vCurrency.Symbol);

        // The amount field is built with the same currency whose symbol is shown beside it.
        txAmount = new EditMoneyInput(getContext(), rootView.findViewById(R.id.tx_amount), vCurrency);

        return rootView;

    }

    @Override
    public void onClick(View v) {
        //Inform the calling activity.
        mFragmentActivityListener.onButton(v.getId());
    }

    @Override
    public void CancelQRData(){}

    @Override
    public void ReceiveQRData(String data){
        QRtransaction qrt = QRFormatter.findTransaction(data);
        if(qrt != null){
            if(qrt.isTransaction()){
                //Check the expiry date
                if(qrt.hasExpired()) {
                    Toast.makeText(getContext(), R.string.error_transactional_qr_expired, Toast.LENGTH_SHORT).show();
                } else {
                    // Only a code whose command is exactly "PA" is accepted; a code for any other
                    // command is rejected even if it has not expired.
                    if(!qrt.TxCommand.contentEquals("PA")){
                        Toast.makeText(getContext(), R.string.error_transactional_qr_mismatch, Toast.LENGTH_SHORT).show();
                    } else {
                        mConfirmation.Command = this.GetAccountTypeText(currentAccount, qrt.TxCommand);
                        // The currency is taken from the code and may differ from the account
                        // currency set in onCreate.
                        mConfirmation.Currency = qrt.TxCurrency;
                        mConfirmation.Inputs.clear();
                        mConfirmation.Inputs.add( new ConfirmList("TxAccountReference", getString(R.string.tx_acc_reference), qrt.AccountReference, qrt.AccountReference));
                        //Currency & amount
                        Currency txCurrency = mFragmentActivityListener.getCurrency(qrt.TxCurrency);
                        // The displayed value is the currency symbol with the formatted amount,
                        // while the parameter is the raw amount turned into a string.
                        mConfirmation.Inputs.add(new ConfirmList("TxAmount", getString(R.string.tx_amount), getString(R.string.user_balance_symbol, txCurrency.Symbol, txCurrency.FormatCurrency(qrt.TxAmount)), qrt.TxAmount+""));

                        // Goes straight to confirmation with inputs built from the code, without
                        // calling CheckReady or reading the form fields.
                        ProcessConfirmation(true);
                    }
                }
            } else {
                //Not a transaction QR Code: only the agent reference is taken from it
                if(!qrt.AccountReference.isEmpty()){
                    // The reference is copied only when the code's account type is "AGENT"; any
                    // other account type is refused.
                    if(qrt.AccountType.contentEquals("AGENT"))
                        txReference.setText(qrt.AccountReference);
                    else
                        Toast.makeText(getContext(), R.string.error_account_invalid, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getContext(), R.string.error_transactional_qr_expected, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean CheckReady(){

        // Starts from an empty list so that inputs left by an earlier attempt or by a QR code are
        // dropped.
        mConfirmation.Inputs.clear();

        // The reference is checked before the amount, so only the first invalid field gets the
        // message and focus.
        if(!txReference.IsValid()) {
            Toast.makeText(getContext(), R.string.error_account_invalid, Toast.LENGTH_LONG).show();
            txReference.requestFocus();
            return false;
        } else {
            mConfirmation.Inputs.add( new ConfirmList("TxAccountReference", getString(R.string.tx_acc_reference), txReference.getText(), txReference.GetParameterVersion()));
        }

        if (!txAmount.IsValid()) {
            Toast.makeText(getContext(), R.string.error_money_bad, Toast.LENGTH_LONG).show();
            txAmount.requestFocus();
            return false;
        } else {
            // The formatted amount is what is displayed, and the parameter version is what is
            // sent.
            mConfirmation.Inputs.add( new ConfirmList("TxAmount", getString(R.string.tx_amount), txAmount.GetFormattedAmount(), txAmount.GetParameterVersion()));
        }

        return true;
    }

}
