/*
 * Shows messages in a list. Each row has the body, a date formatted in UTC, and an avatar whose
 * visibility marks whether the message has been read.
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
import com.garnelin.mypayzambia.models.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class MessagesListAdapter extends ArrayAdapter<Message> {

    /**
     * One formatter per adapter, with the pattern day-month-year and 24-hour time, set to UTC so
     * that rows show the same time whatever the device's time zone.
     */
    private SimpleDateFormat sdf;

    public MessagesListAdapter(Context context, ArrayList<Message> items) {
        super(context, 0, items);

        sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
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
     * Reuses a recycled row when one is given. The date text is produced by the message itself
     * using the shared formatter.
     */
    private View initView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_list_message, parent, false);
        }

        TextView txtSubject = convertView.findViewById(R.id.msg_body);
        TextView txtDate = convertView.findViewById(R.id.msg_date);
        ImageView ivAvatar = convertView.findViewById(R.id.avatar);

        Message item = getItem(position);
        if (item != null) {
            txtSubject.setText(item.Body);
            txtDate.setText(item.getMessageDate(sdf));

            // Both branches set visibility because rows are reused: a read message hides the
            // avatar and an unread one shows it, so a recycled row never keeps the state of the
            // message it showed before.
            if (item.GetRead())
                ivAvatar.setVisibility(View.GONE);
            else
                ivAvatar.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
