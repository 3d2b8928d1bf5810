/*
 * Filters a contact list by a search string for ListAdapter, matching names without regard to case
 * and phone numbers as plain text, then hands the matches back to the adapter.
 */
package com.garnelin.mypayzambia.adapters;

import com.garnelin.mypayzambia.models.Contact;

import java.util.ArrayList;

public class ContactFilter extends ListFilter<Contact> {

    @Override
    protected FilterResults performFiltering(CharSequence s) {
        FilterResults filterResults = new FilterResults();
        ArrayList<Contact> filteredList = new ArrayList<>();
        // The search is lowercased once so each name can be compared after lowercasing it too; the
        // phone number is compared against the same lowercased text. The source list must already
        // have been set through setData.
        final String search = s.toString().toLowerCase();

        if (s.length() > 0) {
            for (int i = 0; i < _origData.size(); i++) {
                Contact contact = _origData.get(i);
                String name = contact.getName();

                String phone = contact.getPhone();
                if (name.toLowerCase().contains(search) || phone.contains(search))
                    filteredList.add(contact);
            }
        } else {
            // An empty search returns the source list itself, not a copy.
            filteredList = (ArrayList<Contact>)_origData;
        }

        filterResults.count = filteredList.size();
        filterResults.values = filteredList;

        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence s, FilterResults filterResults) {
        // Runs after filtering and replaces the adapter's shown data with the result list.
        adapter.updateFromFilter((ArrayList<Contact>)filterResults.values);
    }
}
