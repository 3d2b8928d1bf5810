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

/**
 * The items are numeric gender ids. Each one is shown as the translation of "Gender." plus the id,
 * so 1 looks up "Gender.1".
 */
public class GenderTypeAdapter extends ArrayAdapter<Long> {

    private TranslationsDB _transDB;

    public GenderTypeAdapter(Context context, ArrayList<Long> items) {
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

    private View initView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_gender_type, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.textView);

        Long genderId = getItem(position);
        // The items are boxed Longs, so a null entry is possible and skips setting the text.
        if (genderId != null) {
            String key = "Gender." + genderId;
            String value = _transDB.getTranslation(key, AppManager.getInstance().DisplayLanguage);
            textView.setText(value);
        }

        return convertView;
    }
}
