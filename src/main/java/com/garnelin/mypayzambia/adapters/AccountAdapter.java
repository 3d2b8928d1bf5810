/*
 * Supplies rows for a list or spinner of accounts, drawing the same row layout for both the closed
 * view and the drop-down entries. Each row shows the account reference and the account type, and
 * the type's label is read from the translation store in the app-wide display language.
 */
package com.garnelin.mypayzambia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.data.configuration.TranslationsDB;
import com.garnelin.mypayzambia.models.Account;

import java.util.ArrayList;

public class AccountAdapter extends ArrayAdapter<Account> {

    /**
     * Translation lookup opened once per adapter and reused for every row it draws.
     */
    private TranslationsDB _transDB;

    public AccountAdapter(Context context, ArrayList<Account> items) {
        super(context, 0, items);

        _transDB = new TranslationsDB(context, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    /**
     * Reuses a recycled row when one is passed in and inflates the layout only otherwise; a null
     * item leaves the row's old text in place. The type key is built by prefixing the type, so a
     * Type of X is looked up as "AccountType.X".
     */
    private View initView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_account_item, parent, false);
        }

        TextView txtName = convertView.findViewById(R.id.account_ref);
        TextView txtType = convertView.findViewById(R.id.account_type);

        Account account = getItem(position);
        if (account != null) {
            txtName.setText(account.AccountReference);

            String key = "AccountType." + account.Type;
            String type = _transDB.getTranslation(key, AppManager.getInstance().DisplayLanguage);
            txtType.setText(type);
        }

        return convertView;
    }
}
