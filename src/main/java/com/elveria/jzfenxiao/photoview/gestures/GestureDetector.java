/*
 * Touch-event consumer contract: takes MotionEvents, reports scaling and holds one gesture
 * listener.
 */
package com.elveria.jzfenxiao.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);

}
