package com.peltator.koutu.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its image fitted and centred, under an outer matrix that a two-finger pinch zooms and
 * pans. With a drag listener set, one finger reports a drag in view coordinates.
 */
public class PinchImageView extends ImageView {

    public interface OuterMatrixChangedListener {
        void onOuterMatrixChanged(PinchImageView pinchImageView);
    }

    public interface DragChangedListener {
        void onDragStart(float x, float y);

        void onDragMoved(float lastX, float lastY, float x, float y);

        void onDragEnd();

        void onDragCancelled();
    }

    private final Matrix mOuterMatrix = new Matrix();
    private final List<OuterMatrixChangedListener> mOuterMatrixListeners = new ArrayList<>();
    private DragChangedListener mDragListener;

    private boolean mDragging;
    private float mLastX;
    private float mLastY;
    /**
     * Distance and midpoint of the two fingers at the last pinch step; 0 until a pinch starts.
     */
    private float mLastSpan;
    private float mLastMidX;
    private float mLastMidY;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
    }

    public DragChangedListener getDragListener() {
        return mDragListener;
    }

    public void setDragListener(DragChangedListener dragListener) {
        mDragListener = dragListener;
    }

    public void addOuterMatrixChangedListener(OuterMatrixChangedListener listener) {
        mOuterMatrixListeners.add(listener);
    }

    /**
     * Fills matrix with the whole image-to-view matrix: the fit into the view, then the outer
     * matrix.
     */
    public Matrix getCurrentImageMatrix(Matrix matrix) {
        matrix.reset();
        Drawable drawable = getDrawable();
        if (drawable != null && getWidth() > 0 && getHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        matrix.postConcat(mOuterMatrix);
        return matrix;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateImageMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    private void updateImageMatrix() {
        // The ImageView constructor sets its drawable before this class's fields exist.
        if (mOuterMatrix != null) {
            setImageMatrix(getCurrentImageMatrix(new Matrix()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                mDragging = mDragListener != null;
                if (mDragging) {
                    mDragListener.onDragStart(mLastX, mLastY);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                cancelDrag();
                mLastSpan = 0;
                pinch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    pinch(event);
                } else if (mDragging && mDragListener != null) {
                    mDragListener.onDragMoved(mLastX, mLastY, event.getX(), event.getY());
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The fingers left start a new pinch step; one finger left does nothing.
                mLastSpan = 0;
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging && mDragListener != null) {
                    mDragListener.onDragEnd();
                }
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
        }
        return true;
    }

    private void cancelDrag() {
        if (mDragging && mDragListener != null) {
            mDragListener.onDragCancelled();
        }
        mDragging = false;
    }

    /**
     * Scales around the fingers' midpoint by the change of their distance, and moves with it.
     */
    private void pinch(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        float span = (float) Math.hypot(dx, dy);
        float midX = (event.getX(0) + event.getX(1)) / 2;
        float midY = (event.getY(0) + event.getY(1)) / 2;
        if (mLastSpan > 0 && span > 0) {
            mOuterMatrix.postTranslate(midX - mLastMidX, midY - mLastMidY);
            mOuterMatrix.postScale(span / mLastSpan, span / mLastSpan, midX, midY);
            updateImageMatrix();
            for (OuterMatrixChangedListener listener : mOuterMatrixListeners) {
                listener.onOuterMatrixChanged(this);
            }
        }
        mLastSpan = span;
        mLastMidX = midX;
        mLastMidY = midY;
    }

    public static class MathUtils {
        /**
         * Maps a point through the inverse of matrix, e.g. from view back into image coordinates.
         */
        public static float[] inverseMatrixPoint(float[] point, Matrix matrix) {
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            float[] result = new float[2];
            inverse.mapPoints(result, point);
            return result;
        }

        /**
         * Sets result to the scale and translation that map from onto to.
         */
        public static void calculateRectTranslateMatrix(RectF from, RectF to, Matrix result) {
            result.reset();
            result.postTranslate(-from.left, -from.top);
            result.postScale(to.width() / from.width(), to.height() / from.height());
            result.postTranslate(to.left, to.top);
        }
    }
}
