package com.raltelin.oplus;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The image of an image pager page, zoomed by pinching from its fitted size up to the maximum
 * zoom. While zoomed it is drawn through its own matrix; back at the fitted size it takes its
 * layout's scale type again. Taps and long presses still reach their listeners.
 */
public class TouchImageView extends ImageView {

    private final ScaleGestureDetector scaleDetector;
    private final Matrix matrix = new Matrix();
    private ScaleType fittedScaleType;
    private float maxZoom = 1;
    private float zoom = 1;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(1, Math.min(zoom * detector.getScaleFactor(), maxZoom));
                if (newZoom == 1) {
                    if (zoom != 1) {
                        setScaleType(fittedScaleType);
                    }
                } else {
                    if (zoom == 1) {
                        // Start from the matrix that fits the image into the view.
                        fittedScaleType = getScaleType();
                        matrix.set(getImageMatrix());
                        setScaleType(ScaleType.MATRIX);
                    }
                    matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
                    setImageMatrix(matrix);
                }
                zoom = newZoom;
                return true;
            }
        });
    }

    /** The largest zoom, as a multiple of the fitted size. */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
