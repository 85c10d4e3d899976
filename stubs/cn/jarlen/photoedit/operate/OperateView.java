/*
 * Stand-in for photoedit's OperateView (the library is not served): draws its background to its
 * size and its items over it; one finger moves the item it lands on.
 */
package cn.jarlen.photoedit.operate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class OperateView extends View {
    final Bitmap background;
    private final List<ImageObject> items = new ArrayList<>();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint();
    private boolean multiAdd = true;
    /** The item being moved; framed until save() ends the editing. */
    private ImageObject selected;
    private float lastX;
    private float lastY;

    public OperateView(Context context, Bitmap background) {
        super(context);
        this.background = background;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setColor(Color.parseColor("#fa662b"));
    }

    /** false: adding an item replaces the one before. */
    public void setMultiAdd(boolean multiAdd) {
        this.multiAdd = multiAdd;
    }

    public void addItem(ImageObject item) {
        if (!multiAdd) {
            items.clear();
        }
        items.add(item);
        invalidate();
    }

    /** Ends the editing state, so that a capture holds only the picture. */
    public void save() {
        selected = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(background, null, new Rect(0, 0, getWidth(), getHeight()), bitmapPaint);
        for (ImageObject item : items) {
            canvas.drawBitmap(item.bitmap, null, item.bounds(), bitmapPaint);
        }
        if (selected != null) {
            canvas.drawRect(selected.bounds(), framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            selected = null;
            for (ImageObject item : items) {
                if (item.bounds().contains(x, y)) {
                    selected = item;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && selected != null) {
            selected.centerX += x - lastX;
            selected.centerY += y - lastY;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
