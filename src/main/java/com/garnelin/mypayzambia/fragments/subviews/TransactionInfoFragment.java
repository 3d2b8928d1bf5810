/*
 * Shows the details of a single transaction chosen by its record id. onCreate reads the id from
 * the arguments, and onCreateView binds every view before asking the activity listener for the
 * matching TransactionHistory. DisplayTransactionInfo then fills the views. Translations and
 * currencies are looked up through the same listener, and the only click handler passes the back
 * button's id to that listener.
 */
package com.garnelin.mypayzambia.fragments.subviews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.fragments.BaseAccountFragment;
import com.garnelin.mypayzambia.models.Currency;
import com.garnelin.mypayzambia.models.TransactionHistory;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TransactionInfoFragment  extends BaseAccountFragment implements View.OnClickListener
{
    protected ImageView icon;
    protected TextView transReference;
    protected TextView transParentReference;
    protected TextView transExtReference;
    protected TextView transType;
    protected TextView transStatus;
    protected TextView transID;
    protected TextView transDate;
    protected TextView transFromAmount;
    protected TextView transFromAmountSymbol;
    protected TextView transToAmount;
    protected TextView transToAmountSymbol;
    protected TextView transExchangeRate;
    protected LinearLayout exchangeRate;
    private TransactionHistory tranHist;
    /**
     * Record id taken from the arguments key "transaction_result". It stays 0 when no arguments
     * bundle was supplied.
     */
    private long Record;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle savedBundle = getArguments();
        if (savedBundle != null) {
            // Bundle.getLong returns 0 when the key is missing, so a bundle without the id also
            // leaves Record at 0.
            Record= savedBundle.getLong("transaction_result");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sub_transaction_info, container, false);
        Button btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        // set texts and values
        icon = view.findViewById(R.id.tx_image);
        transReference = view.findViewById(R.id.tx_reference);
        transParentReference = view.findViewById(R.id.tx_parent_reference);
        transExtReference = view.findViewById(R.id.tx_external_reference);
        transStatus = view.findViewById(R.id.tx_status);
        transType = view.findViewById(R.id.tx_type);
        transDate = view.findViewById(R.id.tx_date);
        transID = view.findViewById(R.id.tx_identifier);

        transFromAmount = view.findViewById(R.id.tx_from_amount);
        transFromAmountSymbol = view.findViewById(R.id.tx_from_symbol);

        transToAmount = view.findViewById(R.id.tx_to_amount);
        transToAmountSymbol = view.findViewById(R.id.tx_to_symbol);
        exchangeRate = view.findViewById(R.id.exchange_rate);
        transExchangeRate = view.findViewById(R.id.tx_exchange_rate);

        // The lookup runs after every view field is bound, because DisplayTransactionInfo writes
        // to all of them straight away and would hit unbound fields if called earlier.
        tranHist = mFragmentActivityListener.getTransaction(Record);
        DisplayTransactionInfo();

        return view;
    }
    public void DisplayTransactionInfo(){
        icon.setImageResource(tranHist.getResourceImage());
        transReference.setText(tranHist.getTransactionReference());
        transParentReference.setText(tranHist.getParentTransactionReference());
        transExtReference.setText(tranHist.getExternalTransactionReference());
        // Status and product name are shown through translation keys built from a fixed prefix
        // plus the raw value, so the status value is looked up under "TxStatus." followed by that
        // value.
        transStatus.setText(mFragmentActivityListener.getTranslation("TxStatus."+tranHist.getStatus()));
        transType.setText(tranHist.getType());
        transID.setText(mFragmentActivityListener.getTranslation("Product."+tranHist.getName()));
        // Formats the date as day-month-year with 24-hour time, using the device's default locale.
        transDate.setText(tranHist.getTransactionDate( new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault())));

        // The currency code is resolved to a Currency object, which supplies the symbol and is
        // passed in to format the amount text.
        Currency fromCurry =  mFragmentActivityListener.getCurrency(tranHist.getFromCurrency());

        transFromAmountSymbol.setText(fromCurry.Symbol);
        transFromAmount.setText( tranHist.getFromAmountTxt(fromCurry));
        // contentEquals is case-sensitive, so only the exact direction "DEBIT" gets the debit
        // colour. Every other direction, including "debit", gets colorPrimaryDark.
        if(tranHist.getDirection().contentEquals("DEBIT")){
            transFromAmount.setTextColor( getContext().getResources().getColor(R.color.debit_balance));
        }
        else{
            transFromAmount.setTextColor( getContext().getResources().getColor(R.color.colorPrimaryDark));
        }

        // The "to" side mirrors the "from" side and uses the same direction test, so both amounts
        // always share one colour.
        Currency toCurry =  mFragmentActivityListener.getCurrency(tranHist.getToCurrency());
        transToAmountSymbol.setText(toCurry.Symbol);
        transToAmount.setText(tranHist.getToAmountTxt(toCurry));
        if(tranHist.getDirection().contentEquals("DEBIT")){
            transToAmount.setTextColor( getContext().getResources().getColor(R.color.debit_balance));
        }
        else{
            transToAmount.setTextColor( getContext().getResources().getColor(R.color.colorPrimaryDark));
        }
        // The rate text is always set, but the row holding it is shown only when hasExchangeRate
        // is true. GONE also removes the space the row takes up.
        transExchangeRate.setText( getString(R.string.txt_exchange_rate_display, tranHist.getFromCurrency(), tranHist.getToCurrency(),tranHist.getExchangeRate()));
        if(tranHist.hasExchangeRate()){
            exchangeRate.setVisibility(View.VISIBLE);
        }
        else{
            exchangeRate.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The switch has only a default branch, so every click, including the back button, reaches
        // the listener's onButton with the view id.
        int id = v.getId();
        switch (id){
            default:{
                mFragmentActivityListener.onButton(v.getId());
                break;
            }
        }
    }
}
