// Stand-in for the awesomeqr library (com.github.sumimakito.awesomeqr), written for this project
// from the app's callers: the picture drawn in the middle of a code.
package com.github.sumimakito.awesomeqr.option.logo;

import android.graphics.Bitmap;

public class Logo {

    private Bitmap bitmap;
    private int borderRadius = 0;
    private int borderWidth = 0;
    private float scale = 0.2f;

    public Bitmap getBitmap() { return bitmap; }
    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }

    /** Corner radius in pixels of the light frame behind the logo. */
    public int getBorderRadius() { return borderRadius; }
    public void setBorderRadius(int borderRadius) { this.borderRadius = borderRadius; }

    /** Width in pixels of the light frame around the logo. */
    public int getBorderWidth() { return borderWidth; }
    public void setBorderWidth(int borderWidth) { this.borderWidth = borderWidth; }

    /** Logo side as a share of the code's side. */
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
}
