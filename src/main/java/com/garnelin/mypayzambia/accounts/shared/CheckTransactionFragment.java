/*
 * Builds a commission or fee check request for a date range. The start date defaults to one month
 * before now. CheckReady validates both dates, picks the "CC" or "FC" command from the radio
 * group, replaces the confirmation title with the matching heading and records both dates as
 * inputs. Clicks go to the activity listener by view id.
 */
package com.garnelin.mypayzambia.accounts.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.fragments.BaseTransactionalFragment;
import com.garnelin.mypayzambia.inputs.EditDatePicker;
import com.garnelin.mypayzambia.models.ConfirmList;

import java.util.Calendar;

public class CheckTransactionFragment extends BaseTransactionalFragment implements View.OnClickListener {

    private RadioGroup radioGroup;

    private EditDatePicker txFromDate;
    private EditDatePicker txToDate;

    @Override
    public void onCreate(Bundle _bundle) {
        super.onCreate(_bundle);
        mConfirmation.Currency = currentAccount.Currency;
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _bundle) {
        View rootView = _inflater.inflate(R.layout.tx_fragment_check_transaction, _container, false);

        tvAccountBalance = rootView.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = rootView.findViewById(R.id.txt_amount_symbol);

        TextView txtTitle = rootView.findViewById(R.id.title);

        mConfirmation.Title = txtTitle.getText().toString();
        // This title is provisional: CheckReady overwrites it with the commission or fee heading.
        mConfirmation.resourceIcon = R.drawable.ic_transaction_blue;

        Button button = rootView.findViewById(R.id.btn_back);
        button.setOnClickListener(this);
        button = rootView.findViewById(R.id.tx_next);
        button.setOnClickListener(this);

        // Calendar.add rolls the year back along with the month, so a current date in January
        // gives a start date in December of the previous year.
        Calendar fromDate = Calendar.getInstance();
        fromDate.add(Calendar.MONTH, -1);

        txFromDate = new EditDatePicker(getContext(), rootView.findViewById(R.id.tx_start_date),
                fromDate);
        txFromDate.invokeText();

        txToDate = new EditDatePicker(getContext(), rootView.findViewById(R.id.tx_end_date));
        txToDate.invokeText();

        // No change listener is attached; the checked button is only read inside CheckReady.
        radioGroup =  rootView.findViewById(R.id.tx_type_select);

        return rootView;
    }

    @Override
    public void onClick(View _view) {
        mFragmentActivityListener.onButton(_view.getId());
    }

    @Override
    public boolean CheckReady() {
        // Cleared first so each call rebuilds the two date entries instead of appending to earlier
        // ones.
        mConfirmation.Inputs.clear();

        if (!txFromDate.IsValid()) {
            Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
            txFromDate.requestFocus();

            return false;
        }

        if (!txToDate.IsValid()) {
            Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
            txToDate.requestFocus();

            return false;
        }

        // after is strict, so equal start and end dates pass; a start of the 10th with an end of
        // the 5th fails here.
        if (txFromDate.GetCalendar().after(txToDate.GetCalendar())) {
            Toast.makeText(getContext(), R.string.error_start_date_later_end, Toast.LENGTH_LONG).show();

            return false;
        }

        // Both future checks compare against a fresh Calendar.getInstance taken at the moment of
        // the check.
        if (txFromDate.GetCalendar().after(Calendar.getInstance())) {
            Toast.makeText(getContext(), R.string.error_start_date_future, Toast.LENGTH_LONG).show();

            return false;
        }

        if (txToDate.GetCalendar().after(Calendar.getInstance())) {
            Toast.makeText(getContext(), R.string.error_end_date_future, Toast.LENGTH_LONG).show();

            return false;
        }

        String heading = "";
        // Any checked id other than type_fees, including -1 when nothing is checked, selects the
        // commission check with "CC".
        if (radioGroup.getCheckedRadioButtonId() != R.id.type_fees) {
            heading = getString(R.string.txt_commission_check);
            mConfirmation.Command =  GetAccountTypeText(currentAccount, "CC");
        }
        else {
            heading = getString(R.string.txt_fee_check);
            mConfirmation.Command =  GetAccountTypeText(currentAccount, "FC");
        }

        mConfirmation.Title = heading;

        // The start date entry is always added before the end date entry.
        mConfirmation.Inputs.add(new ConfirmList("TxStartDate", getString(R.string.txt_start_date), txFromDate.getText(), txFromDate.GetParameterVersion()));
        mConfirmation.Inputs.add(new ConfirmList("TxEndDate", getString(R.string.txt_end_date), txToDate.getText(), txToDate.GetParameterVersion()));

        return true;
    }
}
