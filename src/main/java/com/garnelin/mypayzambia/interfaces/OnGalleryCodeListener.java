/*
 * Callback pair for picking an image: the chosen image arrives as a Uri with a path, or a
 * cancellation is reported.
 */
package com.garnelin.mypayzambia.interfaces;

import android.net.Uri;

public interface OnGalleryCodeListener {
    void ChosenImage(Uri uri, String path);
    void CancelImage();
}
