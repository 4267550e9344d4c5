/*
 * Shows an image that the user can pan with one finger and pinch-zoom, all by editing one Matrix
 * used as the image matrix. Once the view has a non-zero size, fitImage scales the drawable to
 * fit, centres it, stores the fitted size in origWidth and origHeight and resets saveScale to 1.
 * Touches feed the ScaleGestureDetector, which changes saveScale within minScale and maxScale,
 * while moves in DRAG mode translate the matrix. After either change, fixTrans shifts content
 * larger than the view back so it covers the view, and keeps smaller content inside the view.
 */
package com.milalia.gondesselaludihati.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {

    /**
     * mode becomes DRAG on the first finger down, ZOOM when a pinch begins, and NONE when any
     * finger lifts; only DRAG lets moves pan the image.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private final Matrix matrix = new Matrix();
    private final float[] m = new float[9];
    private final PointF last = new PointF();

    private int mode = NONE;
    private float minScale = 1f;
    private float maxScale = 3f;
    /**
     * This is the zoom relative to the fitted size, not the matrix scale itself: with a fit scale
     * of 0.5 and saveScale 2, the matrix scales by 1.
     */
    private float saveScale = 1f;

    private int viewWidth, viewHeight;
    private float origWidth, origHeight;

    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees each event before the switch, so onScaleBegin can set ZOOM.
                // After a second finger lifts, mode is NONE, and the remaining finger does not pan
                // until a new ACTION_DOWN.
                scaleDetector.onTouchEvent(event);
                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        last.set(curr);
                        mode = DRAG;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            // Along an axis where the zoomed image fits inside the view, the delta
                            // is dropped, so only an overflowing axis can be dragged.
                            float deltaX = getFixDragTrans(curr.x - last.x, viewWidth, origWidth * saveScale);
                            float deltaY = getFixDragTrans(curr.y - last.y, viewHeight, origHeight * saveScale);
                            matrix.postTranslate(deltaX, deltaY);
                            fixTrans();
                            last.set(curr.x, curr.y);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        break;
                }

                setImageMatrix(matrix);
                invalidate();
                return true;
            }
        });
    }

    public void setMaxZoom(float x) {
        maxScale = x;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float origScale = saveScale;
            saveScale *= scaleFactor;
            // The step is clamped so the total lands exactly on the limit: saveScale 2.8 with
            // factor 1.2 gives 3.36, so saveScale becomes 3 and the factor becomes 3/2.8, about
            // 1.071.
            if (saveScale > maxScale) {
                saveScale = maxScale;
                scaleFactor = maxScale / origScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                scaleFactor = minScale / origScale;
            }

            // While the zoomed image fits the view in width or in height, it scales about the view
            // centre; only when it overflows both ways does it follow the fingers' focus.
            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
                matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2f, viewHeight / 2f);
            else
                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());

            fixTrans();
            return true;
        }
    }

    private void fixTrans() {
        matrix.getValues(m);
        float transX = m[Matrix.MTRANS_X];
        float transY = m[Matrix.MTRANS_Y];

        float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
        float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);

        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    /**
     * Returns the shift to add, not the new position. For a view of 1000 and content of 1500, the
     * allowed translation is -500..0, so a translation of 40 gives -40 and -600 gives 100; content
     * of 600 may sit anywhere in 0..400.
     */
    private float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    private float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int oldWidth = viewWidth;
        int oldHeight = viewHeight;
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Keeps the user's zoom when the size is unchanged and saveScale is not 1, and does
        // nothing while either size is 0; any other measure refits the image.
        if ((oldWidth == viewWidth && oldHeight == viewHeight && saveScale != 1) || viewWidth == 0 || viewHeight == 0)
            return;

        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (viewWidth > 0 && viewHeight > 0) {
            fitImage();
        }
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return;

        int bmWidth = drawable.getIntrinsicWidth();
        int bmHeight = drawable.getIntrinsicHeight();

        // The fit scale is the smaller ratio. A 1080x1920 view and a 2000x1000 bitmap give
        // min(0.54, 1.92) = 0.54, which makes a 1080x540 image shifted down by (1920 - 540) / 2 =
        // 690, so origWidth is 1080 and origHeight is 540.
        float scale = Math.min((float) viewWidth / (float) bmWidth, (float) viewHeight / (float) bmHeight);
        matrix.setScale(scale, scale);
        saveScale = 1f;

        float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight);
        float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);
        matrix.postTranslate(redundantXSpace / 2f, redundantYSpace / 2f);

        origWidth = viewWidth - redundantXSpace;
        origHeight = viewHeight - redundantYSpace;
        setImageMatrix(matrix);
    }
}
