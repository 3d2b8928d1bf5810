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
import com.garnelin.mypayzambia.models.KYCType;

import java.util.ArrayList;

/**
 * Spinner of KYC types. Each row shows the translation of "KYCDefinition." plus the type's RawName
 * in the display language.
 */
public class KYCAdapter extends ArrayAdapter<KYCType> {

    private TranslationsDB _transDB;

    public KYCAdapter(Context context, ArrayList<KYCType> items) {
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
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_kyc_item, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.textView);

        KYCType kycType = getItem(position);
        if (kycType != null) {
            // The key is built from RawName, so every RawName value needs a matching translation
            // entry.
            String key = "KYCDefinition." + kycType.RawName;
            String value = _transDB.getTranslation(key, AppManager.getInstance().DisplayLanguage);
            textView.setText(value);
        }

        return convertView;
    }
}
