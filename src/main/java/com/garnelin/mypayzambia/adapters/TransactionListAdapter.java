/*
 * Shows a transaction history list. Each row holds a translated product name, a date, a currency
 * symbol, an amount, a reference and an icon. Currency details come from the currency store by the
 * transaction's target currency, and the amount is tinted by the transaction's direction.
 */
package com.garnelin.mypayzambia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.data.configuration.CurrenciesDB;
import com.garnelin.mypayzambia.data.configuration.TranslationsDB;
import com.garnelin.mypayzambia.models.Currency;
import com.garnelin.mypayzambia.models.TransactionHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class TransactionListAdapter extends ArrayAdapter<TransactionHistory> {

    /**
     * Currency and translation stores are opened once per adapter and reused for every row.
     */
    private CurrenciesDB _currDB;
    private TranslationsDB _transDB;
    /**
     * Formats dates as day-month-year with 24-hour time in UTC, independent of the device's time
     * zone.
     */
    private SimpleDateFormat sdf;

    public TransactionListAdapter(Context context, ArrayList<TransactionHistory> trHistory) {
        super(context, R.layout.dropdown_transaction_item, trHistory);

        _currDB = new CurrenciesDB(context, null);
        _transDB = new TranslationsDB(context, null);

        sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_transaction_item, parent, false);
        }

        TransactionHistory data = getItem(position);
        if (data != null) {

            // Views are looked up on every call; each is null-checked before use so a layout
            // without one of them still works.
            ViewHolder holder = new ViewHolder();

            holder.txtName = convertView.findViewById(R.id.tx_description);
            holder.txtRef = convertView.findViewById(R.id.tx_reference);
            holder.txtSymbol = convertView.findViewById(R.id.tx_symbol);
            holder.txtDate = convertView.findViewById(R.id.tx_date);
            holder.txtAmount = convertView.findViewById(R.id.tx_amount);
            holder.icon = convertView.findViewById(R.id.tx_icon);

            if (holder.txtName != null) {
                // The shown name is the translation of "Product." plus the transaction's name, so
                // a name of X is looked up as "Product.X" in the current display language.
                String key = "Product." + data.getName();
                String translation = _transDB.getTranslation(key, AppManager.getInstance().DisplayLanguage);
                holder.txtName.setText(translation);
            }

            if (holder.txtDate != null)
                holder.txtDate.setText(data.getTransactionDate(sdf));

            // The currency is fetched by the transaction's target currency and supplies both the
            // symbol and the formatting of the amount.
            Currency currency = _currDB.getCurrency(data.getToCurrency());

            if (holder.txtSymbol != null)
                holder.txtSymbol.setText(currency.Symbol);

            if (holder.txtAmount != null) {
                holder.txtAmount.setText(data.getToAmountTxt(currency));

                // Only a direction that is exactly "DEBIT" gets the debit colour; any other value,
                // including a different case, gets the primary dark colour. Setting the colour in
                // both branches stops a reused row from keeping the previous row's colour.
                if (data.getDirection().contentEquals("DEBIT"))
                    holder.txtAmount.setTextColor(getContext().getResources().getColor(R.color.debit_balance));
                else
                    holder.txtAmount.setTextColor(getContext().getResources().getColor(R.color.colorPrimaryDark));
            }

            if (holder.txtRef != null)
                holder.txtRef.setText(data.getTransactionReference());

            // The image resource id is chosen by the transaction itself.
            if (holder.icon != null)
                holder.icon.setImageResource(data.getResourceImage());
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView txtName;
        TextView txtRef;
        TextView txtSymbol;
        TextView txtDate;
        TextView txtAmount;

        ImageView icon;
    }
}
