package com.garnelin.mypayzambia.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ImageHelper {

    /**
     * Loads the image file at path, turns it upright as its EXIF orientation says (camera photos)
     * and scales it by scale. Throws when the file can't be read as an image.
     */
    public static Bitmap bitmapRotate(String path, double scale) throws IOException {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) throw new IOException("Cannot read image " + path);

        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
        }
        matrix.postScale((float) scale, (float) scale);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
