/*
 * Builds a form that either registers a new customer or updates an existing one, checks it, and
 * fills the shared confirmation object with the entered values and a command. onCreateView wraps
 * each field in an input helper, wires the spinners and the register/update radio group, and shows
 * the PIN row only for updates. onResume and OnKYCListLoad refill the KYC-type and gender lists in
 * place from the activity listener. CheckReady needs the views to exist; it rebuilds the
 * confirmation inputs in a fixed order and stops at the first bad field with a toast and focus. QR
 * and contact callbacks prefill the number and names.
 */
package com.garnelin.mypayzambia.accounts.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.adapters.GenderTypeAdapter;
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
import java.util.Calendar;

public class ModifyCustomerFragment extends BaseTransactionalFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, API.OnKYCLoadListener, OnQRCodeListener, OnContactListener {
    private ArrayList<KYCType> mKYCList;
    private ArrayList<Long> mGenderList;
    private KYCAdapter mAdapter;
    private GenderTypeAdapter mGenderAdapter;

    private LinearLayout mCustomerPin;
    private LinearLayout mKYCExpiry;
    private Spinner mKYCSelect;
    private Spinner mGenderSelect;

    private RadioGroup radioGroup;

    private EditMobileInput txNumber;
    private EditStandardInput firstName;
    private EditStandardInput lastName;
    private EditStandardInput customerPin;
    private EditStandardInput kycValue;
    private EditDatePicker KYCexpiryDate;
    private EditDatePicker dateOfBirth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The confirmation currency comes from the current account; nothing on this screen changes
        // it later.
        mConfirmation.Currency = currentAccount.Currency;
        // These list instances are created once and handed to the adapters in onCreateView.
        // InitList refills them in place, so the adapters keep seeing the same objects.
        mKYCList = new ArrayList<>();
        mGenderList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tx_fragment_customer_modify, container, false);

        tvAccountBalance = rootView.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = rootView.findViewById(R.id.txt_amount_symbol);

        Button button = rootView.findViewById(R.id.btn_back);
        button.setOnClickListener(this);
        button = rootView.findViewById(R.id.tx_next);
        button.setOnClickListener(this);

        TextView textView = rootView.findViewById(R.id.title);
        // The layout's title text is only the starting value; CheckReady overwrites it with the
        // register or update title.
        mConfirmation.Title = textView.getText().toString();

        mConfirmation.resourceIcon = R.drawable.ic_login;

        mCustomerPin = rootView.findViewById(R.id.customer_pin);
        mKYCExpiry = rootView.findViewById(R.id.kyc_expiry);

        textView = rootView.findViewById(R.id.tx_idd);
        // The dialing-prefix label is formatted from the "CountryCode" system setting.
        textView.setText(getString(R.string.phone_country_codes, mFragmentActivityListener.getSystemSetting("CountryCode")));

        txNumber = new EditMobileInput(getContext(), rootView.findViewById(R.id.tx_reference), mFragmentActivityListener.getValidNumberSettings());
        // Names may contain only ASCII letters, apostrophe, space and hyphen. "O'Neil-Smith"
        // passes, while "Anna2" or any accented letter fails the pattern.
        firstName = new EditStandardInput(getContext(), rootView.findViewById(R.id.tx_firstname), "^[A-Za-z' -]+$");
        lastName = new EditStandardInput(getContext(), rootView.findViewById(R.id.tx_lastname), "^[A-Za-z' -]+$");
        // No pattern is set here; onItemSelected sets the regex of the chosen KYC type.
        kycValue = new EditStandardInput(getContext(), rootView.findViewById(R.id.tx_kyc_value));
        // The customer PIN may contain digits only, at least one.
        customerPin = new EditStandardInput(getContext(), rootView.findViewById(R.id.tx_customer_pin), "^[0-9]+$");

        // The birth-date picker is given a calendar set sixteen years before the current moment.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR,-16);
        dateOfBirth = new EditDatePicker(getContext(), rootView.findViewById(R.id.tx_date_of_birth), cal);
        dateOfBirth.setShowYearFirst(true);
        KYCexpiryDate = new EditDatePicker(getContext(), rootView.findViewById(R.id.tx_expiry_date));
        KYCexpiryDate.setShowYearFirst(true);

        LinearLayout layout = rootView.findViewById(R.id.btn_qr_code);
        layout.setOnClickListener(this);

        layout = rootView.findViewById(R.id.btn_contact_list);
        layout.setOnClickListener(this);

        mKYCSelect = rootView.findViewById(R.id.spinner_kyc);
        mAdapter = new KYCAdapter(getContext(), mKYCList);
        mKYCSelect.setAdapter(mAdapter);
        mKYCSelect.setOnItemSelectedListener(this);

        mGenderSelect = rootView.findViewById(R.id.spinner_gender_type);
        mGenderAdapter = new GenderTypeAdapter(getContext(), mGenderList);
        mGenderSelect.setAdapter(mGenderAdapter);

        radioGroup = rootView.findViewById(R.id.tx_type_select);
        radioGroup.setOnCheckedChangeListener(this);
        // Applies the radio button that starts out checked, so the PIN row matches it before the
        // user changes anything.
        HandleTypeSelect(radioGroup.getCheckedRadioButtonId());

        return rootView;
    }

    @Override
    public void onResume() {
        // The lists are refilled on every resume, before the base class resumes, so data loaded
        // while the screen was away shows up.
        InitList();
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
            case R.id.tx_next:
            case R.id.btn_qr_code:
            case R.id.btn_contact_list:
                break;
        }
        // Every click on this screen is passed to the activity listener by view id, including
        // back, next, QR and contacts; the switch above does not change that.
        mFragmentActivityListener.onButton(view.getId());
    }

    @Override
    public boolean CheckReady() {
        // Cleared first so repeated calls do not pile up entries. The entries are added in this
        // order: mobile, first name, last name, gender, date of birth, KYC type, KYC value, expiry
        // or blank, then the PIN for updates.
        mConfirmation.Inputs.clear();

        if (!txNumber.IsValid()) {
            Toast.makeText(getContext(), R.string.error_mobile_required, Toast.LENGTH_LONG).show();
            txNumber.requestFocus();
            return false;
        }
        mConfirmation.Inputs.add(new ConfirmList("TxMobileNumber", getString(R.string.txt_mobile_number), txNumber.getText(), txNumber.GetParameterVersion()));

        if (!firstName.IsValid()) {
            if (firstName.hasPatternFailed()) {
                Toast.makeText(getContext(), R.string.error_invalid_format, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
            }
            firstName.requestFocus();
            return false;
        }
        mConfirmation.Inputs.add(new ConfirmList("TxFirstname", getString(R.string.txt_first_name), firstName.getText(), firstName.GetParameterVersion()));

        if (!lastName.IsValid()) {
            if (lastName.hasPatternFailed()) {
                Toast.makeText(getContext(), R.string.error_invalid_format, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
            }
            lastName.requestFocus();
            return false;
        }
        mConfirmation.Inputs.add(new ConfirmList("TxLastName", getString(R.string.txt_last_name), lastName.getText(), lastName.GetParameterVersion()));

        // This only checks that a birth date is present. Its entry is added after the gender check
        // and the future-date check below.
        if (!dateOfBirth.IsValid()) {
            Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
            dateOfBirth.requestFocus();
            return false;
        }

        // Gender items are Long ids; a value below 1 counts as not chosen, and performClick opens
        // the dropdown so the user can pick one.
        Long gender = (Long)mGenderSelect.getSelectedItem();
        if (gender < 1) {
            Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
            mGenderSelect.requestFocus();
            mGenderSelect.performClick();
            return false;
        }
        // The display text is the translation of "Gender." plus the id, for example "Gender.2" for
        // id 2, and the raw id is the parameter value.
        mConfirmation.Inputs.add(new ConfirmList("TxGender", getString(R.string.txt_gender), mFragmentActivityListener.getTranslation("Gender." + gender), "" + gender));

        Calendar today = Calendar.getInstance();
        // A birth date later than the current moment is rejected, even though the field itself is
        // filled.
        if (dateOfBirth.GetCalendar().after(today)) {
            Toast.makeText(getContext(), R.string.error_dob_future, Toast.LENGTH_LONG).show();
            return false;
        }
        mConfirmation.Inputs.add(new ConfirmList("TxDOB", getString(R.string.txt_date_of_birth), dateOfBirth.getText(), dateOfBirth.GetParameterVersion()));

        KYCType kycType = (KYCType)mKYCSelect.getSelectedItem();
        // An ID below 1 counts as no KYC type chosen.
        if (kycType.ID < 1) {
            Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
            mKYCSelect.requestFocus();
            mKYCSelect.performClick();
            return false;
        }
        // The displayed name is translated from "KYCDefinition." plus the type's RawName, and the
        // type ID is sent as the value.
        mConfirmation.Inputs.add(new ConfirmList("TxKYC", getString(R.string.txt_kyc_type), mFragmentActivityListener.getTranslation("KYCDefinition." + kycType.RawName), "" + kycType.ID));

        if (!kycValue.IsValid()) {
            if (kycValue.hasPatternFailed()) {
                // The message includes the selected type's regex so the user can see the expected
                // format.
                Toast.makeText(getContext(), getString(R.string.error_kyc_value_invalid_format, kycType.RegEx), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
            }
            kycValue.requestFocus();
            return false;
        }
        mConfirmation.Inputs.add(new ConfirmList("TxKYCValue", getString(R.string.txt_kyc_value), kycValue.getText(), kycValue.GetParameterVersion()));

        // This uses the same Expires flag that onItemSelected uses to show or hide the expiry row.
        if (kycType.Expires) {
            if (!KYCexpiryDate.IsValid()) {
                Toast.makeText(getContext(), R.string.error_kyc_expiry_required, Toast.LENGTH_LONG).show();
                KYCexpiryDate.requestFocus();
                return false;
            }
            mConfirmation.Inputs.add(new ConfirmList("TxKYCExpiry", getString(R.string.txt_kyc_expiry), KYCexpiryDate.getText(), KYCexpiryDate.GetParameterVersion()));
        } else {
            // When the KYC type has no expiry, a blank entry takes its slot, so the PIN entry that
            // follows sits at the same position either way.
            mConfirmation.Inputs.add(new ConfirmList(""));
        }

        // Any state other than the register button being checked, including no button checked, is
        // handled as an update that requires the PIN.
        if (radioGroup.getCheckedRadioButtonId() != R.id.type_register) {
            mConfirmation.Title = getString(R.string.txt_update_customer);
            if (!customerPin.IsValid()) {
                if (customerPin.hasPatternFailed()) {
                    Toast.makeText(getContext(), R.string.error_invalid_format, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.error_customer_pin_required, Toast.LENGTH_LONG).show();
                }
                customerPin.requestFocus();
                return false;
            }
            // The PIN is stored through the one-argument ConfirmList form. The field is then
            // emptied, so a later call needs it typed again.
            mConfirmation.Inputs.add(new ConfirmList(customerPin.getText()));
            mConfirmation.Command = GetAccountTypeText(currentAccount, "UC");
            customerPin.setText("");
            return true;
        }

        mConfirmation.Title = getString(R.string.txt_register_customer);
        // Registration uses the "RC" code with the current account; the update path above uses
        // "UC".
        mConfirmation.Command = GetAccountTypeText(currentAccount, "RC");
        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        HandleTypeSelect(checkedId);
    }

    private void HandleTypeSelect(int selectedId) {
        // The PIN row is visible for any choice other than register. Focus then moves back to the
        // mobile number in both cases.
        if (selectedId != R.id.type_register) {
            mCustomerPin.setVisibility(View.VISIBLE);
        } else {
            mCustomerPin.setVisibility(View.GONE);
        }
        txNumber.requestFocus();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Each KYC choice sets the value field's hint and validation regex, and shows the expiry
        // row only for types that expire.
        KYCType kycType = (KYCType) adapterView.getItemAtPosition(position);
        kycValue.setHint(getString(R.string.hint_regex, kycType.RegEx));
        kycValue.setRegEx(kycType.RegEx);

        if (kycType.Expires) {
            mKYCExpiry.setVisibility(View.VISIBLE);
        } else {
            mKYCExpiry.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Called from onResume and OnKYCListLoad; both lists are cleared and refilled from the
     * activity listener, then their adapters are notified.
     */
    private void InitList() {
        mKYCList.clear();
        mKYCList.addAll(mFragmentActivityListener.getKYCTypeList());
        mAdapter.notifyDataSetChanged();
        mGenderList.clear();
        mGenderList.addAll(mFragmentActivityListener.getGenderList());
        mGenderAdapter.notifyDataSetChanged();
    }

    @Override
    public void OnKYCListLoad(Long count, ArrayList<KYCType> data) {
        // The refresh is skipped when the fragment is being removed or detached, or has no
        // activity listener.
        if (!isRemoving() && !isDetached() && mFragmentActivityListener != null) {
            InitList();
        }
    }

    @Override
    public void ReceiveQRData(String QRData) {
        // A null result means the QR data was not recognised, and it is ignored without a message.
        // Transaction QR codes are rejected with a toast.
        QRtransaction tx = QRFormatter.findTransaction(QRData);
        if (tx != null) {
            if (tx.isTransaction()) {
                Toast.makeText(getContext(), R.string.error_transactional_qr, Toast.LENGTH_SHORT).show();
                return;
            }
            // An empty PrimaryCLI leaves the typed number unchanged, while both names are always
            // overwritten.
            if (tx.PrimaryCLI.length() > 0) {
                txNumber.setNumber(tx.PrimaryCLI);
            }
            firstName.setText(tx.Firstname);
            lastName.setText(tx.Lastname);
        }
    }

    @Override
    public void CancelQRData() {

    }

    @Override
    public void ReceiveContactData(Contact contact) {
        // A contact fills in the number and both names, then puts the cursor at the end of the
        // last name.
        if (contact != null) {
            txNumber.setNumber(contact.getPhone());
            firstName.setText(contact.first_name);
            lastName.setText(contact.last_name);
            lastName.requestFocus();
            lastName.setSelection(contact.last_name.length());
        }
    }

    @Override
    public void CancelContactData() {

    }
}
