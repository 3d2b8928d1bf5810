/*
 * Map view that takes the touch stream from its parent while a finger is down, so a scrolling
 * container holding the map does not steal its drag gestures. The lock is released when the finger
 * lifts, and every event still passes through MapView's own dispatch.
 */
package com.garnelin.mypayzambia.inputs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

public class AppMapView extends MapView {
    public AppMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getAction() keeps the pointer-index bits, so a second finger going down or up matches
        // neither case and leaves the lock as it is.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Disallow the parent to intercept touch events.
                System.out.println("locked");
                this.getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
                // Allow the parent to intercept touch events.
                System.out.println("unlocked");
                this.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        // Handle MapView's touch events.
        return super.dispatchTouchEvent(ev);
    }
}
