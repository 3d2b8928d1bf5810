/*
 * Moves money from the current account to another of the user's accounts, either the whole balance
 * or an amount typed by the user. The target list is filled from the host's account list, leaving
 * out the current account; it is refilled on every resume and whenever accounts load while the
 * fragment is attached. The spinner's selection sets the target account, and the radio group
 * decides whether the amount field is shown. CheckReady uses both to build the confirmation rows,
 * the title and a command made from the type codes of both accounts.
 */
package com.garnelin.mypayzambia.accounts.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.adapters.AccountAdapter;
import com.garnelin.mypayzambia.fragments.BaseTransactionalFragment;
import com.garnelin.mypayzambia.inputs.EditMoneyInput;
import com.garnelin.mypayzambia.interfaces.API;
import com.garnelin.mypayzambia.models.Account;
import com.garnelin.mypayzambia.models.ConfirmList;

import java.util.ArrayList;

public class TransfersFragment extends BaseTransactionalFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, API.OnAccountLoadListener, RadioGroup.OnCheckedChangeListener {

    private EditMoneyInput txAmount;
    /**
     * The adapter is built over this same list, which is only changed in place, so
     * notifyDataSetChanged is enough to refresh the spinner.
     */
    private ArrayList<Account> mAccountList;
    /**
     * Stays null until the spinner reports a selection, and CheckReady refuses to go on while it
     * is null.
     */
    private Account transferAccount;
    private RadioGroup radioGroup;
    private LinearLayout mAmountLayout;
    private AccountAdapter mAdapter;

    public TransfersFragment() {
        //required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfirmation.Currency = currentAccount.Currency;
        mAccountList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tx_fragment_transfers, container, false);

        tvAccountBalance = view.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = view.findViewById(R.id.txt_amount_symbol);

        Button back = view.findViewById(R.id.btn_back);
        back.setOnClickListener(this);
        Button next = view.findViewById(R.id.tx_next);
        next.setOnClickListener(this);

        TextView title = view.findViewById(R.id.title);
        // This layout title is replaced in CheckReady by the full or partial transfer title.
        mConfirmation.Title = title.getText().toString();
        mConfirmation.resourceIcon = R.drawable.ic_transfers;

        mAmountLayout = view.findViewById(R.id.transfer_amount);

        TextView tx_symbol = view.findViewById(R.id.tx_symbol);
        tx_symbol.setText(vCurrency.Symbol);

        EditText amountField = view.findViewById(R.id.tx_amount);
        txAmount = new EditMoneyInput(getContext(), amountField, vCurrency);

        radioGroup = view.findViewById(R.id.tx_type_select);
        radioGroup.setOnCheckedChangeListener(this);
        // The listener fires only on later changes, so the amount field's visibility is set here
        // to match the initial check.
        HandleTypeSelect(radioGroup.getCheckedRadioButtonId());

        Spinner spAccount = view.findViewById(R.id.spinner_account);
        mAdapter = new AccountAdapter(getContext(), mAccountList);

        spAccount.setAdapter(mAdapter);

        spAccount.setOnItemSelectedListener(this);

        return view;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            default: {
                mFragmentActivityListener.onButton(view.getId());
            }
        }
    }

    @Override
    public void onResume() {
        // The list is refilled before the base resume runs, on every return to this screen.
        InitList();
        super.onResume();
    }


    //Overridden from parent
    public boolean CheckReady() {
        // Rows are cleared before any check, so a failed check leaves no rows behind.
        mConfirmation.Inputs.clear();

        if(transferAccount==null) {
            Toast.makeText(getContext(), R.string.error_to_account_required,
                    Toast.LENGTH_LONG).show();
            return false;
        }

        // Any state but the partial button, including no check at all, counts as a full-balance
        // transfer.
        if (radioGroup.getCheckedRadioButtonId() != R.id.type_partial) {
            //Transferring all
            mConfirmation.Title = getResources().getString(R.string.tx_transfer_balance);
            // The current account row is display-only; only the target account row carries a
            // parameter, and no amount row is added.
            mConfirmation.Inputs.add(new ConfirmList("TxAccountReferenceTo", getResources().getString(R.string.tx_acc_reference_from), currentAccount.AccountReference, "", true));
            mConfirmation.Inputs.add(new ConfirmList("TxAccountReferenceFrom", getResources().getString(R.string.tx_acc_reference_to), transferAccount.AccountReference, transferAccount.AccountReference));
            // The command joins the current account's type text for "TB" with the target's code;
            // for a "CUSTOMER" target it ends in "P".
            mConfirmation.Command = GetAccountTypeText(currentAccount, "TB") + GetOutTypeText();
            return true;
        } else {
            //Transferring a partial sum of money
            if (!txAmount.IsValid()) {
                Toast.makeText(getContext(), R.string.error_money_bad, Toast.LENGTH_LONG).show();
                txAmount.requestFocus();
                return false;
            }

            mConfirmation.Title = getResources().getString(R.string.tx_transfer_partial);
            mConfirmation.Inputs.add(new ConfirmList("TxAccountReferenceTo", getResources().getString(R.string.tx_acc_reference_from), currentAccount.AccountReference, "", true));
            mConfirmation.Inputs.add(new ConfirmList("TxAccountReferenceFrom", getResources().getString(R.string.tx_acc_reference_to), transferAccount.AccountReference, transferAccount.AccountReference));
            mConfirmation.Inputs.add(new ConfirmList("TxAmount", getResources().getString(R.string.tx_amount), txAmount.GetFormattedAmount(), txAmount.GetParameterVersion()));
            // Same rows as a full transfer plus the amount, with "TA" in place of "TB".
            mConfirmation.Command = GetAccountTypeText(currentAccount, "TA") + GetOutTypeText();
            return true;
        }
    }

    public void onCheckedChanged(RadioGroup group, int checkedId) {
        HandleTypeSelect(checkedId);
    }

    private void HandleTypeSelect(int checkedId) {
        if (checkedId != R.id.type_partial) {
            mAmountLayout.setVisibility(View.GONE);
        } else {
            mAmountLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {
        // The spinner's items are the Account objects of mAccountList.
        transferAccount = (Account) parent.getItemAtPosition(position);
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Nothing to do
    }

    protected String GetOutTypeText() {
        // A "CUSTOMER" target gives "P"; any other type uses the target's own type text with an
        // empty prefix.
        switch (transferAccount.Type) {
            case "CUSTOMER":
                return "P";
            default:
                return GetAccountTypeText(transferAccount, "");
        }
    }

    private void InitList() {
        mAccountList.clear();
        // The host's list without the current account, so an account can't be picked as its own
        // target.
        mAccountList.addAll(mFragmentActivityListener.getAccountListExcluding(currentAccount.AccountID));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void OnAccountsLoad(Long count, ArrayList<Account> accounts) {
        // The list is refilled from the host, not from the accounts passed in, and only while the
        // fragment is attached and has a listener.
        if (!isRemoving() && !isDetached() && mFragmentActivityListener != null) {
            InitList();
        }
    }
}
