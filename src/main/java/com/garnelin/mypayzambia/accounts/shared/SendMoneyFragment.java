/*
 * Collects a recipient mobile number and an amount and turns them into confirmation rows for a
 * send-money command. The number can be typed, filled from a scanned QR code or taken from a
 * picked contact; the last two also remember a name and the number it came with. CheckReady checks
 * the number and then the amount, and adds the name row only while the typed number still matches
 * the remembered one. All clicks, including next, scan and contact list, go to the host's listener
 * by view id.
 */
package com.garnelin.mypayzambia.accounts.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.fragments.BaseTransactionalFragment;
import com.garnelin.mypayzambia.helpers.QRFormatter;
import com.garnelin.mypayzambia.inputs.EditMobileInput;
import com.garnelin.mypayzambia.inputs.EditMoneyInput;
import com.garnelin.mypayzambia.interfaces.OnContactListener;
import com.garnelin.mypayzambia.interfaces.OnQRCodeListener;
import com.garnelin.mypayzambia.models.ConfirmList;
import com.garnelin.mypayzambia.models.Contact;
import com.garnelin.mypayzambia.models.QRtransaction;

public class SendMoneyFragment extends BaseTransactionalFragment implements View.OnClickListener, OnQRCodeListener, OnContactListener {
    private EditMobileInput txNumber;
    private EditMoneyInput txAmount;
    /**
     * Name remembered from the last scan or contact pick; it is not cleared by later typing.
     */
    private String customerName;
    /**
     * Field text captured right after the scan or pick set it; null when the QR carried no number.
     */
    private String customerNumber;

    public SendMoneyFragment() {
        //required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every confirmation built here uses this fixed command and the account's currency.
        mConfirmation.Command = "CPC";
        mConfirmation.Currency = currentAccount.Currency;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tx_fragment_send_money, container, false);

        tvAccountBalance = view.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = view.findViewById(R.id.txt_amount_symbol);

        Button back = view.findViewById(R.id.btn_back);
        back.setOnClickListener(this);
        Button next = view.findViewById(R.id.tx_next);
        next.setOnClickListener(this);

        TextView title = view.findViewById(R.id.title);
        // The confirmation title is whatever text the layout's title view holds.
        mConfirmation.Title = title.getText().toString();
        mConfirmation.resourceIcon = R.drawable.ic_send_money;

        EditText numberField = view.findViewById(R.id.tx_reference);
        // Number rules come from the host's settings.
        txNumber = new EditMobileInput(getContext(), numberField, mFragmentActivityListener.getValidNumberSettings());

        TextView tx_symbol = view.findViewById(R.id.tx_symbol);
        tx_symbol.setText(vCurrency.Symbol);

        // Enforce rules for input to match currency presets
        EditText amountField = view.findViewById(R.id.tx_amount);
        txAmount = new EditMoneyInput(getContext(), amountField, vCurrency);

        TextView tx_idd = view.findViewById(R.id.tx_idd);
        // The country dialling prefix shown beside the number comes from the "CountryCode" system
        // setting.
        tx_idd.setText(getString(R.string.phone_country_codes, mFragmentActivityListener.getSystemSetting("CountryCode")));

        LinearLayout btn_scan = view.findViewById(R.id.btn_qr_code);
        btn_scan.setOnClickListener(this);

        LinearLayout btnGetContactList = view.findViewById(R.id.btn_contact_list);
        btnGetContactList.setOnClickListener(this);

        return view;
    }

    //Overridden from parent
    public boolean CheckReady() {
        // The number is checked before the amount, so only the first failure is reported and
        // focused.
        if (!txNumber.IsValid()) {
            Toast.makeText(getContext(), R.string.error_mobile_required,
                    Toast.LENGTH_LONG).show();
            txNumber.requestFocus();
            return false;
        }

        if (!txAmount.IsValid()) {
            Toast.makeText(getContext(), R.string.error_money_bad,
                    Toast.LENGTH_LONG).show();
            txAmount.requestFocus();
            return false;
        }

        // Old rows are cleared only after both checks pass, so a failed check leaves the previous
        // rows in place.
        mConfirmation.Inputs.clear();

        // A name row is added only once a QR scan or contact pick has set customerName, and only
        // while the number is still the one that came with the name.
        if(customerName != null && txNumber.getText().equals(customerNumber)){
            // The name row is display-only: an empty parameter value and the true flag, unlike the
            // recipient and amount rows below.
            mConfirmation.Inputs.add(new ConfirmList("CustomerName", getString(R.string.tx_name), customerName, "", true));
        }

        // The row shows the typed number and sends its parameter version.
        mConfirmation.Inputs.add(new ConfirmList("TxRecipient", getString(R.string.tx_recipient), txNumber.getText(), txNumber.GetParameterVersion()));
        mConfirmation.Inputs.add(new ConfirmList("TxAmount", getString(R.string.tx_amount), txAmount.GetFormattedAmount(), txAmount.GetParameterVersion()));

        return true;
    }

    public void onClick(View view) {
        // With no local case, every click goes to the host.
        switch (view.getId()) {
            default: {
                mFragmentActivityListener.onButton(view.getId());
            }
        }
    }

    @Override
    public void CancelQRData() {
        //nothing extra to do
    }

    @Override
    public void ReceiveQRData(String data) {
        // Data that QRFormatter can't match is ignored silently.
        QRtransaction tx = QRFormatter.findTransaction(data);
        if(tx==null) return;

        // A QR that is itself a transaction is rejected here with a short toast, and no field
        // changes.
        if(tx.isTransaction()){
            Toast.makeText(getContext(), R.string.error_transactional_qr,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty number leaves the typed number in place, and the name is then not shown for it.
        if (tx.PrimaryCLI.length() > 0) txNumber.setNumber(tx.PrimaryCLI);
        customerName = tx.GetFullName();
        // Taken from the field after setNumber, so the later comparison uses the field's own
        // formatting; any edit to the number then drops the name row.
        customerNumber = tx.PrimaryCLI.length() > 0 ? txNumber.getText() : null;

        txAmount.requestFocus();
    }

    @Override
    public void ReceiveContactData(Contact contact) {
        // A null contact changes nothing, and any earlier name is kept.
        if (contact != null) {
            txNumber.setNumber(contact.getPhone());
            txAmount.requestFocus();
            customerName = contact.getName();
            customerNumber = txNumber.getText();
        }
    }

    @Override
    public void CancelContactData() {
        //Nothing extra to do
    }
}
