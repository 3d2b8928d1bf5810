/*
 * Single callback signalling that a push message arrived, with no payload passed.
 */
package com.garnelin.mypayzambia.interfaces;

public interface OnPushReceivedListener {
    void PushMessageReceived();
}
