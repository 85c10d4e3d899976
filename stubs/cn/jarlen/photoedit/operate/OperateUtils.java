/* Stand-in for photoedit's OperateUtils (the library is not served): sizes pictures for an OperateView. */
package cn.jarlen.photoedit.operate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class OperateUtils {

    public OperateUtils(Activity activity) {
    }

    /**
     * The bitmap scaled to fit the view's measured size, aspect kept, always as a new bitmap.
     */
    public Bitmap compressionFiller(Bitmap bitmap, View view) {
        float scale = Math.min(view.getMeasuredWidth() / (float) bitmap.getWidth(),
                view.getMeasuredHeight() / (float) bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap filled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(filled).drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return filled;
    }

    /**
     * An item centred at x, y, scaled down where needed to fit inside the view's background.
     * The quadrant is not used: the centre is given.
     */
    public ImageObject getImageObject(Bitmap bitmap, OperateView view, int quadrant, int x, int y) {
        float scale = Math.min(1f, Math.min(view.background.getWidth() / (float) bitmap.getWidth(),
                view.background.getHeight() / (float) bitmap.getHeight()));
        return new ImageObject(bitmap, x, y, scale);
    }
}
