/*
 * Shows address types, held as plain strings, in a spinner, translating each string into the app's
 * current display language for both the closed view and the drop-down list.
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

import java.util.ArrayList;

public class AddressTypeAdapter extends ArrayAdapter<String> {

    private TranslationsDB _transDB;

    public AddressTypeAdapter(Context context, ArrayList<String> items) {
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
     * A recycled row is reused when given. Each item string becomes a key with the "AddressType."
     * prefix, so an item "X" is looked up as "AddressType.X"; a null item leaves the row's
     * previous text.
     */
    private View initView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_address_type, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.textView);

        String type = getItem(position);
        if (type != null) {
            String key = "AddressType." + type;
            String value = _transDB.getTranslation(key, AppManager.getInstance().DisplayLanguage);
            textView.setText(value);
        }

        return convertView;
    }
}
