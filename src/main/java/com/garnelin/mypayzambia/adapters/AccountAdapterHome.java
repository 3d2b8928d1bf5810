/*
 * Supplies account rows with two looks. The closed spinner shows a fuller card with the reference,
 * a formatted type line and the primary CLI, while the drop-down entries use the plain
 * reference-and-type row. Both paths translate the type through the same "AccountType." key in the
 * app's current display language.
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

public class AccountAdapterHome extends ArrayAdapter<Account> {

    private TranslationsDB _transDB;

    public AccountAdapterHome(Context context, ArrayList<Account> items) {
        super(context, 0, items);

        _transDB = new TranslationsDB(context, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return dropView(position, convertView, parent);
    }

    /**
     * Builds the closed-view row from the home layout, inflating only when no recycled view is
     * given; a null item leaves the row's previous text.
     */
    private View initView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_account_home, parent, false);
        }

        TextView txtName = convertView.findViewById(R.id.account_ref);
        TextView txtType = convertView.findViewById(R.id.account_type);
        TextView txtCLI = convertView.findViewById(R.id.account_cli);

        Account account = getItem(position);
        if (account != null) {
            txtName.setText(account.AccountReference);

            String key = "AccountType." + account.Type;
            String type = _transDB.getTranslation(key, AppManager.getInstance().DisplayLanguage);

            // The translated type is passed as the argument of the account_type string resource,
            // so the surrounding wording comes from resources and only the type itself comes from
            // the translation store.
            String format = getContext().getResources().getString(R.string.account_type, type);
            txtType.setText(format);

            txtCLI.setText(account.PrimaryCLI);
        }

        return convertView;
    }

    /**
     * Drop-down rows use the plain account layout rather than the home layout used by getView, and
     * show the translated type without the resource wording; a null item leaves the recycled row
     * unchanged.
     */
    private View dropView(int position, View convertView, ViewGroup parent) {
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
