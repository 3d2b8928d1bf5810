/*
 * Collects a merchant payment either from typed fields or from a scanned QR code, and fills the
 * shared mConfirmation with a command, currency and list of inputs. Typed entry goes through
 * CheckReady, which checks the merchant reference, an optional till reference and the amount in
 * that order, and picks the "PM" or "PMT" command from the selected radio button. A transactional
 * QR code builds the confirmation itself and calls ProcessConfirmation without going through
 * CheckReady. Clicks, including the QR button, are passed to the activity listener by view id.
 */
package com.garnelin.mypayzambia.accounts.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.fragments.BaseTransactionalFragment;
import com.garnelin.mypayzambia.helpers.QRFormatter;
import com.garnelin.mypayzambia.inputs.EditMoneyInput;
import com.garnelin.mypayzambia.inputs.EditReferenceInput;
import com.garnelin.mypayzambia.inputs.EditStandardInput;
import com.garnelin.mypayzambia.interfaces.OnQRCodeListener;
import com.garnelin.mypayzambia.models.ConfirmList;
import com.garnelin.mypayzambia.models.Currency;
import com.garnelin.mypayzambia.models.QRtransaction;

public class BuyGoodsFragment extends BaseTransactionalFragment implements View.OnClickListener, OnQRCodeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Till reference field; it is only read when the till radio button is checked.
     */
    private EditStandardInput txTillReference;
    private EditReferenceInput txReference;
    private EditMoneyInput txAmount;

    /**
     * Container for the till field, shown or hidden by HandleTypeSelect.
     */
    private LinearLayout tillLayout;

    private RadioGroup radioGroup;

    @Override
    public void onCreate(Bundle _bundle) {
        super.onCreate(_bundle);
        // Default currency for typed payments; a transactional QR code later replaces it with the
        // code's own currency.
        mConfirmation.Currency = currentAccount.Currency;
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _bundle) {
        View rootView = _inflater.inflate(R.layout.tx_fragment_buy_goods, _container, false);

        tvAccountBalance = rootView.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = rootView.findViewById(R.id.txt_amount_symbol);

        TextView txtTitle = rootView.findViewById(R.id.title);

        // The title text here comes straight from the layout, since this screen does not set it in
        // code.
        mConfirmation.Title = txtTitle.getText().toString();
        mConfirmation.resourceIcon = R.drawable.ic_buy_goods;

        Button button = rootView.findViewById(R.id.btn_back);
        button.setOnClickListener(this);
        button = rootView.findViewById(R.id.tx_next);
        button.setOnClickListener(this);

        LinearLayout btnQR = rootView.findViewById(R.id.btn_qr_code);
        btnQR.setOnClickListener(this);

        txReference = new EditReferenceInput(getContext(), rootView.findViewById(R.id.tx_reference));

        txTillReference = new EditStandardInput(getContext(), rootView.findViewById(R.id.tx_till_ref));

        TextView txtSymbol = rootView.findViewById(R.id.tx_symbol);
        txtSymbol.setText(vCurrency.Symbol);

        txAmount = new EditMoneyInput(getContext(), rootView.findViewById(R.id.tx_amount), vCurrency);

        tillLayout = rootView.findViewById(R.id.tx_till_reference);

        radioGroup =  rootView.findViewById(R.id.tx_type_select);
        radioGroup.setOnCheckedChangeListener(this);
        // The listener fires only on later changes, so this call sets the till field's visibility
        // for whichever button the layout starts with checked.
        HandleTypeSelect(radioGroup.getCheckedRadioButtonId());

        return rootView;
    }

    @Override
    public void onClick(View _view) {
        mFragmentActivityListener.onButton(_view.getId());
    }

    @Override
    public void ReceiveQRData(String _qrData) {
        QRtransaction qrTransaction;

        qrTransaction = QRFormatter.findTransaction(_qrData);

        // A null result from QRFormatter leaves the screen unchanged and shows no message.
        if (qrTransaction != null) {
            // Check for a transaction
            if (!qrTransaction.isTransaction()) {
                // A non-transactional code is only used to fill the merchant reference. An empty
                // reference gives the transactional-expected error, and a non-MERCHANT account
                // gives the invalid-account error. Every case returns here.
                if (qrTransaction.AccountReference.isEmpty() == false) {
                    if (qrTransaction.AccountType.contentEquals("MERCHANT") == true) {
                        txReference.setText(qrTransaction.AccountReference);
                    } else {
                        Toast.makeText(getContext(), R.string.error_account_invalid, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else
                    Toast.makeText(getContext(), R.string.error_transactional_qr_expected, Toast.LENGTH_SHORT).show();

                return;
            }

            // Transactional codes must be unexpired and carry the "PM" command; for example, a
            // code with TxCommand "PMT" is rejected with the mismatch message.
            if (qrTransaction.hasExpired() == true) {
                Toast.makeText(getContext(), R.string.error_transactional_qr_expired, Toast.LENGTH_SHORT).show();
                return;
            }

            if (qrTransaction.TxCommand.contentEquals("PM") == false) {
                Toast.makeText(getContext(), R.string.error_transactional_qr_mismatch, Toast.LENGTH_SHORT).show();
                return;
            }

            mConfirmation.Command =  GetAccountTypeText(currentAccount, qrTransaction.TxCommand);
            mConfirmation.Currency = qrTransaction.TxCurrency;

            // Cleared so inputs left by an earlier CheckReady call are not mixed into the QR
            // payment; no till reference is added on this path.
            mConfirmation.Inputs.clear();
            mConfirmation.Inputs.add(new ConfirmList("TxAccountReference", getString(R.string.tx_acc_reference), qrTransaction.AccountReference, qrTransaction.AccountReference));

            Currency currency = mFragmentActivityListener.getCurrency(qrTransaction.TxCurrency);
            // Displays the amount formatted in the QR code's currency with its symbol, while the
            // parameter value is the raw TxAmount turned into a string.
            mConfirmation.Inputs.add(new ConfirmList("TxAmount", getString(R.string.tx_amount), getString(R.string.user_balance_symbol, currency.Symbol, currency.FormatCurrency(qrTransaction.TxAmount)), "" + qrTransaction.TxAmount));

            ProcessConfirmation(true);
        }

    }

    @Override
    public void CancelQRData() {

    }

    @Override
    public boolean CheckReady() {
        // Cleared first so repeated presses of Next do not pile up duplicate entries. A failed
        // check returns false with the entries added so far still in place.
        mConfirmation.Inputs.clear();

        if (!txReference.IsValid()) {
            Toast.makeText(getContext(), R.string.error_account_invalid, Toast.LENGTH_LONG).show();
            txReference.requestFocus();

            return false;
        }

        mConfirmation.Inputs.add(new ConfirmList("TxAccountReference", getString(R.string.tx_acc_reference), txReference.getText(), txReference.GetParameterVersion()));

        // Any selection other than the till button, including none (-1), pays with "PM" and skips
        // the till field.
        if (radioGroup.getCheckedRadioButtonId() != R.id.type_till) {
            mConfirmation.Command =  GetAccountTypeText(currentAccount, "PM");
        }
        else {
            if (!txTillReference.IsValid()) {
                Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
                txTillReference.requestFocus();

                return false;
            }

            mConfirmation.Inputs.add(new ConfirmList("TxTillReference", getString(R.string.txt_till_reference), txTillReference.getText(), txTillReference.GetParameterVersion()));

            // With till chosen and all fields valid, the inputs are TxAccountReference,
            // TxTillReference and TxAmount, and the command comes from "PMT".
            mConfirmation.Command =  GetAccountTypeText(currentAccount, "PMT");
        }

        if (!txAmount.IsValid()) {
            Toast.makeText(getContext(), R.string.error_money_bad, Toast.LENGTH_LONG).show();
            txAmount.requestFocus();

            return false;
        }

        mConfirmation.Inputs.add(new ConfirmList("TxAmount", getString(R.string.tx_amount), txAmount.GetFormattedAmount(), txAmount.GetParameterVersion()));

        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        HandleTypeSelect(checkedId);
    }

    /**
     * Hides the till field for every id except type_till, so the -1 from an empty group also hides
     * it.
     */
    private void HandleTypeSelect(int _selected) {
        if (_selected != R.id.type_till) {
            tillLayout.setVisibility(View.GONE);
        }
        else
            tillLayout.setVisibility(View.VISIBLE);
    }
}
