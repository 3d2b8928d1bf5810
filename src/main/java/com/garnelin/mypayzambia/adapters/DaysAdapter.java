package com.garnelin.mypayzambia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.models.Days;

import java.util.ArrayList;

/**
 * Spinner adapter for Days entries. It shows each entry's text as stored, with no translation
 * lookup.
 */
public class DaysAdapter extends ArrayAdapter<Days> {
    public DaysAdapter(Context context, ArrayList<Days> items) {
        // Id 0 is passed because initView inflates the rows itself.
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

    private View initView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_days_item, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.textView);

        Days days = getItem(position);
        // A null entry leaves the recycled row's text unchanged.
        if (days != null) {
            textView.setText(days.text);
        }

        return convertView;
    }
}
