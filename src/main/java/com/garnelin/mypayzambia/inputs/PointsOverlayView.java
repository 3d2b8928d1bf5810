/*
 * Overlay view that draws a filled yellow circle of radius 10 at each point passed to setPoints.
 * Setting new points invalidates the view, which makes draw run again.
 */
package com.garnelin.mypayzambia.inputs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class PointsOverlayView extends View {

    private Paint paint;
    PointF[] points;

    public PointsOverlayView(Context context) {
        super(context);
        init();
    }

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PointsOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setPoints(PointF[] points) {
        // The array is kept by reference, so later changes to its contents appear on the next
        // redraw.
        this.points = points;
        invalidate();
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        // A null array draws nothing. The coordinates are used as given, in this view's own pixel
        // space, with no scaling.
        if (points != null) {
            for (PointF point : points) {
                canvas.drawCircle(point.x, point.y, 10, paint);
            }
        }
    }
}
