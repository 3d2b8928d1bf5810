/*
 * Callback pair for picking a contact: either the chosen Contact is delivered or a cancellation is
 * reported.
 */
package com.garnelin.mypayzambia.interfaces;

import com.garnelin.mypayzambia.models.Contact;

public interface OnContactListener {
    void ReceiveContactData(Contact contact);
    void CancelContactData();
}
