/*
 * Callback pair for taking a photo: the photo arrives as a Uri with a path, or a cancellation is
 * reported.
 */
package com.garnelin.mypayzambia.interfaces;

import android.net.Uri;

public interface OnPhotoTakenListener {
    void PhotoTaken(Uri uri, String path);
    void CancelPhoto();
}
