// Stand-in for the qrcodereaderview library (com.dlazaro66.qrcodereaderview), written for this
// project from ScannerActivity: there is no camera here, so this is a plain view that keeps the
// listener. A scan reaches the app as the camera's would, through the listener's onQRCodeRead.
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class QRCodeReaderView extends FrameLayout {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    private OnQRCodeReadListener listener;

    public QRCodeReaderView(Context context) {
        super(context);
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    public void setAutofocusInterval(long interval) {
    }

    public void setBackCamera() {
    }

    public void setTorchEnabled(boolean enabled) {
    }

    public void setQRDecodingEnabled(boolean enabled) {
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }
}
