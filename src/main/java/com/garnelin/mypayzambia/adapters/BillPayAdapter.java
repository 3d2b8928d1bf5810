/*
 * Lists bill-pay products in a spinner, showing each product by the translated label found under
 * its identifier, with the same row for the closed view and the drop-down list.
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
import com.garnelin.mypayzambia.models.Product;

import java.util.ArrayList;

public class BillPayAdapter extends ArrayAdapter<Product> {

    private TranslationsDB _transDB;

    public BillPayAdapter(Context context, ArrayList<Product> items) {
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
     * Reuses recycled rows, inflating the product layout only when none is passed. The label comes
     * from the key "Product." plus the product's identifier in the current display language, not
     * from any name field on the product; a null item leaves the row untouched.
     */
    private View initView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_product_type, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.textView);

        Product product = getItem(position);
        if (product != null) {
            String key = "Product." + product.ProductIdentifier;
            String value = _transDB.getTranslation(key, AppManager.getInstance().DisplayLanguage);
            textView.setText(value);
        }

        return convertView;
    }
}
