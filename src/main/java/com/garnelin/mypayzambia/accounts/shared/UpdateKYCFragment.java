/*
 * Collects a customer's mobile number, a KYC type with its value, an optional expiry date and the
 * customer PIN, and turns them into confirmation inputs for a KYC update command. The KYC types
 * come from the hosting activity: InitList copies them into mKYCList, the list the spinner adapter
 * shows, on each resume and again when the activity reports a load. Choosing a type sets the
 * pattern the value must match and whether the expiry row is shown. The mobile number and customer
 * name can be filled from a non-transaction QR code or a picked contact. Button clicks go to the
 * activity, which calls CheckReady to build mConfirmation.
 */
package com.garnelin.mypayzambia.accounts.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.adapters.KYCAdapter;
import com.garnelin.mypayzambia.fragments.BaseTransactionalFragment;
import com.garnelin.mypayzambia.helpers.QRFormatter;
import com.garnelin.mypayzambia.inputs.EditDatePicker;
import com.garnelin.mypayzambia.inputs.EditMobileInput;
import com.garnelin.mypayzambia.inputs.EditStandardInput;
import com.garnelin.mypayzambia.interfaces.API;
import com.garnelin.mypayzambia.interfaces.OnContactListener;
import com.garnelin.mypayzambia.interfaces.OnQRCodeListener;
import com.garnelin.mypayzambia.models.ConfirmList;
import com.garnelin.mypayzambia.models.Contact;
import com.garnelin.mypayzambia.models.KYCType;
import com.garnelin.mypayzambia.models.QRtransaction;

import java.util.ArrayList;

public class UpdateKYCFragment extends BaseTransactionalFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, API.OnKYCLoadListener, OnQRCodeListener, OnContactListener {

    private Spinner mKYCSelect;
    private KYCAdapter mAdapter;
    /**
     * Backing list for mAdapter; it is refilled in place rather than replaced, so the adapter
     * keeps seeing the same list object.
     */
    private ArrayList<KYCType> mKYCList;

    private EditMobileInput txNumber;
    private EditStandardInput kycValue;
    private EditDatePicker KYCexpiryDate;
    private EditStandardInput customerPin;
    private LinearLayout mKYCExpiry;
    /**
     * Set only by a scanned QR code or a picked contact, never by typing; CheckReady adds it to
     * the confirmation when it is non-null.
     */
    private String customerName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set the currency
        mConfirmation.Currency = currentAccount.Currency;
        // Created before onCreateView so the adapter built there can share it.
        mKYCList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tx_fragment_customer_kyc, container, false);

        //Set all the fields to this layout.
        tvAccountBalance = rootView.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = rootView.findViewById(R.id.txt_amount_symbol);

        //Add Button Click Listeners
        Button button_back = rootView.findViewById(R.id.btn_back);
        button_back.setOnClickListener(this);

        Button button_next = rootView.findViewById(R.id.tx_next);
        button_next.setOnClickListener(this);

        TextView txtTitle = rootView.findViewById(R.id.title);
        mConfirmation.Title = txtTitle.getText().toString();
        mConfirmation.resourceIcon = R.drawable.ic_gallery_pick_blue;

        TextView txtPhoneCode = rootView.findViewById(R.id.tx_idd);
        String phoneCode = mFragmentActivityListener.getSystemSetting("CountryCode");
        txtPhoneCode.setText(getString(R.string.phone_country_codes, phoneCode));

        txNumber = new EditMobileInput(getContext(), rootView.findViewById(R.id.tx_reference), mFragmentActivityListener.getValidNumberSettings());

        kycValue = new EditStandardInput(getContext(), rootView.findViewById(R.id.tx_kyc_value));
        // The PIN field accepts digits only, for example "4821" passes and "48a1" fails the
        // pattern.
        customerPin = new EditStandardInput(getContext(), rootView.findViewById(R.id.tx_customer_pin), "^[0-9]+$");

        mKYCExpiry = rootView.findViewById(R.id.kyc_expiry);
        KYCexpiryDate = new EditDatePicker(getContext(), rootView.findViewById(R.id.tx_expiry_date));
        // The value field gets no pattern here; onItemSelected supplies it from the chosen KYC
        // type.
        KYCexpiryDate.setShowYearFirst(true);

        LinearLayout btnQR = rootView.findViewById(R.id.btn_qr_code);
        btnQR.setOnClickListener(this);

        LinearLayout btnContact = rootView.findViewById(R.id.btn_contact_list);
        btnContact.setOnClickListener(this);

        mKYCSelect = rootView.findViewById(R.id.spinner_kyc);
        mAdapter = new KYCAdapter(getContext(), mKYCList);
        mKYCSelect.setAdapter(mAdapter);
        mKYCSelect.setOnItemSelectedListener(this);

        return rootView;

    }

    @Override
    public void onResume() {

        // Reloads the KYC types on each resume, so a list the activity changed while this screen
        // was hidden shows up.
        InitList();

        super.onResume();

    }

    @Override
    public void onClick(View v) {
        //Inform the calling activity.
        mFragmentActivityListener.onButton(v.getId());
    }

    @Override
    public boolean CheckReady() {

        // Inputs are rebuilt from scratch on each check, so a failed earlier attempt leaves no
        // stale entries.
        mConfirmation.Inputs.clear();

        if (!txNumber.IsValid()) {
            Toast.makeText(getContext(), R.string.error_mobile_required, Toast.LENGTH_LONG).show();
            txNumber.requestFocus();
            return false;
        } else if(customerName!=null){
            // The name is only added when the mobile number is valid, and it goes before the
            // recipient entry.
            mConfirmation.Inputs.add( new ConfirmList("CustomerName", getString(R.string.txt_customer_name), customerName, "", true));
        }

        mConfirmation.Inputs.add( new ConfirmList("TxRecipient", getString(R.string.txt_mobile_number), txNumber.getText(), txNumber.GetParameterVersion()));

        KYCType k = (KYCType) mKYCSelect.getSelectedItem();

        // An ID below 1 is treated as no real type chosen and blocks the check.
        if (k.ID < 1) {
            Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
            mKYCSelect.requestFocus();
            return false;
        } else {
            // The shown type name is looked up as a translation key built from the raw name, while
            // the ID is what is sent as the parameter.
            String kycTypeName = mFragmentActivityListener.getTranslation("KYCDefinition." + k.RawName);
            mConfirmation.Inputs.add( new ConfirmList("TxKYC", getString(R.string.txt_kyc_type), kycTypeName, k.ID+""));
        }

        //Now check the KYCValue field
        if(!kycValue.IsValid()){
            // A pattern failure names the type's expected format in the message; anything else is
            // reported as an empty required field.
            if(kycValue.hasPatternFailed())
                Toast.makeText(getContext(), getString(R.string.error_kyc_value_invalid_format, k.RegEx), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();

            kycValue.requestFocus();
            return false;
        }else{
            mConfirmation.Inputs.add( new ConfirmList("TxKYCValue", getString(R.string.txt_kyc_value), kycValue.getText(), kycValue.GetParameterVersion()));
        }

        //Expiry date
        if(k.Expires){
            //Must have an expiry date
            if(!KYCexpiryDate.IsValid()){
                Toast.makeText(getContext(), R.string.error_kyc_expiry_required, Toast.LENGTH_LONG).show();
                KYCexpiryDate.requestFocus();
                return false;
            } else {
                mConfirmation.Inputs.add( new ConfirmList("TxKYCExpiry", getString(R.string.txt_kyc_expiry), KYCexpiryDate.getText(), KYCexpiryDate.GetParameterVersion()));
            }
        } else {
            // For a type that does not expire, a one-argument entry still fills the expiry's
            // place, so the PIN entry comes after it either way.
            mConfirmation.Inputs.add( new ConfirmList(""));
        }

        //And finally the pin
        if(!customerPin.IsValid()){
            if(customerPin.hasPatternFailed())
                Toast.makeText(getContext(), R.string.error_invalid_format, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getContext(), R.string.error_customer_pin_required, Toast.LENGTH_LONG).show();

            customerPin.requestFocus();
            return false;
        } else {
            String pin = customerPin.getText();
            // The PIN is added through the one-argument form rather than as a labelled, displayed
            // entry.
            mConfirmation.Inputs.add( new ConfirmList(pin));
        }

        // The command is set only once every field has passed.
        mConfirmation.Command = GetAccountTypeText(currentAccount, "UKC") ;
        // The PIN has already been copied into the inputs, so the field is cleared once the check
        // succeeds.
        customerPin.setText("");

        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        KYCType k = (KYCType) adapterView.getItemAtPosition(position);
        // The hint shows the selected type's pattern, and the same pattern becomes the rule the
        // value must match in CheckReady.
        kycValue.setHint(getString(R.string.hint_regex, k.RegEx));
        kycValue.setRegEx(k.RegEx);
        if(k.Expires)
            mKYCExpiry.setVisibility(View.VISIBLE);
        else
            mKYCExpiry.setVisibility(View.GONE);

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    private void InitList() {

        mKYCList.clear();
        mKYCList.addAll(mFragmentActivityListener.getKYCTypeList());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void OnKYCListLoad(Long count, ArrayList<KYCType> list) {
        // The count and list passed in are not used; the list is re-read from the activity, and
        // only while the fragment is still attached and has its listener.
        if(!isRemoving() && !isDetached() && mFragmentActivityListener != null) {
            InitList();
        }
    }

    @Override
    public void CancelQRData() { }

    @Override
    public void ReceiveQRData(String data){
        QRtransaction qrt = QRFormatter.findTransaction(data);
        if(qrt != null){
            // Only a non-transaction code, such as a customer's own code, is used here.
            if(!qrt.isTransaction()){
                //Set the mobile number
                if(qrt.PrimaryCLI.length() > 0)
                    txNumber.setNumber(qrt.PrimaryCLI);
                // The name is taken even when the code holds no number.
                customerName = qrt.GetFullName();
            } else {
                //Transaction QR codes are not accepted here
                Toast.makeText(getContext(), R.string.error_transactional_qr, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void CancelContactData() { }

    @Override
    public void ReceiveContactData(Contact contactData) {
        if(contactData !=null) {
            txNumber.setNumber(contactData.getPhone());
            customerName = contactData.getName();
        }
    }

}
