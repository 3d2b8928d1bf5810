/*
 * Callback pair for a QR scan: the scanned data is delivered as a string, or a cancellation is
 * reported.
 */
package com.garnelin.mypayzambia.interfaces;

public interface OnQRCodeListener {
    void ReceiveQRData(String qrData);
    void CancelQRData();
}
