// Stand-in for the awesomeqr library (com.github.sumimakito.awesomeqr), written for this project
// from the app's callers: the result of AwesomeQrRenderer.render.
package com.github.sumimakito.awesomeqr;

import android.graphics.Bitmap;

public class RenderResult {

    private final Bitmap bitmap;

    public RenderResult(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
