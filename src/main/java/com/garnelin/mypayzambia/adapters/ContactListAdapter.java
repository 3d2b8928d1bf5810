/*
 * Draws contacts for a ListAdapter-based list. Each row shows the contact's name, a short form of
 * the name and the phone number, keeps its text views in the row's tag, and reports each drawn
 * position to the adapter's listeners.
 */
package com.garnelin.mypayzambia.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.helpers.Utils;
import com.garnelin.mypayzambia.models.Contact;

public class ContactListAdapter extends ListAdapter<Contact> {

    public ContactListAdapter(Activity activity, int lv) {
        super(activity, lv);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null)
            convertView = _inflater.inflate(_LayoutView, null);

        Contact contact = (Contact)getItem(position);

        ViewHolder holder = new ViewHolder();

        // The first time a row is drawn its views are looked up and stored as the tag; later
        // reuses read them back from the tag. Each text view is null-checked because the layout is
        // chosen by the caller and may not contain it.
        if (convertView.getTag() == null) {
            holder.txtName = convertView.findViewById(R.id.txt_name);
            holder.txtPhone = convertView.findViewById(R.id.txt_phone);
            holder.shortName = convertView.findViewById(R.id.txt_short_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder.txtName != null)
            holder.txtName.setText(contact.getName());

        if (holder.shortName != null)
            holder.shortName.setText(Utils.getShortName(contact.getName()));

        if (holder.txtPhone != null)
            holder.txtPhone.setText(contact.getPhone());

        // The row's view id is set to the contact's own ID.
        convertView.setId(_data.get(position).getID());

        // Tells every listener that this position has just been drawn.
        Update(position);
        return convertView;
    }

    private static class ViewHolder {
        TextView txtName;
        TextView txtPhone;
        TextView shortName;
    }
}
