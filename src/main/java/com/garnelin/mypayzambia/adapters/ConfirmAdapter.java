/*
 * Renders a list of label-and-value pairs, each taken as-is from a ConfirmList item, using one row
 * layout for both normal and drop-down views; nothing is translated here.
 */
package com.garnelin.mypayzambia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.models.ConfirmList;

import java.util.ArrayList;

public class ConfirmAdapter extends ArrayAdapter<ConfirmList> {
    public ConfirmAdapter(Context context, ArrayList<ConfirmList> items) {
        super(context, 0, items);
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
     * Inflates a row only when no recycled view is given, then writes the item's display text and
     * value into the two text views; a null item leaves whatever the reused row already held.
     */
    private View initView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_confirm_item, parent, false);
        }

        TextView txtName = convertView.findViewById(R.id.txt_display_name);
        TextView txtValue = convertView.findViewById(R.id.tx_value);

        ConfirmList item = getItem(position);
        if (item != null) {
            txtName.setText(item.DisplayText);
            txtValue.setText(item.DisplayValue);
        }

        return convertView;
    }
}
