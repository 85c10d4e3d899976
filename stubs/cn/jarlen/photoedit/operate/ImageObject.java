/* Stand-in for photoedit's ImageObject (the library is not served): a picture placed on an OperateView. */
package cn.jarlen.photoedit.operate;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class ImageObject {
    final Bitmap bitmap;
    float centerX;
    float centerY;
    private final float scale;

    ImageObject(Bitmap bitmap, float centerX, float centerY, float scale) {
        this.bitmap = bitmap;
        this.centerX = centerX;
        this.centerY = centerY;
        this.scale = scale;
    }

    /** This stand-in has no delete control, so there is nothing to allow or forbid. */
    public void setAllowDelete(boolean allowDelete) {
    }

    RectF bounds() {
        float halfWidth = bitmap.getWidth() * scale / 2;
        float halfHeight = bitmap.getHeight() * scale / 2;
        return new RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
    }
}
