package com.peltator.koutu.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Adapts the host, not the app: Robolectric's native Skia keeps ARGB_8888 pixels as B,G,R,A in
 * memory where Android keeps R,G,B,A, the order the cut-out relies on. Pixel buffers are handed
 * over in Android's order; the caller's source buffer is left as it was.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class RgbaBitmapShadow extends ShadowNativeBitmap {
    @RealObject
    private Bitmap bitmap;

    @Implementation
    protected void copyPixelsToBuffer(Buffer dst) {
        int start = dst.position();
        reflector(BitmapReflector.class, bitmap).copyPixelsToBuffer(dst);
        swapRedBlue(dst, start, dst.position());
    }

    @Implementation
    protected void copyPixelsFromBuffer(Buffer src) {
        int start = src.position();
        int end = Math.min(src.limit(), start + bitmap.getByteCount());
        swapRedBlue(src, start, end);
        try {
            reflector(BitmapReflector.class, bitmap).copyPixelsFromBuffer(src);
        } finally {
            swapRedBlue(src, start, end);
        }
    }

    private void swapRedBlue(Buffer buffer, int start, int end) {
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !(buffer instanceof ByteBuffer)) {
            return;
        }
        ByteBuffer bytes = (ByteBuffer) buffer;
        for (int i = start; i + 3 < end; i += 4) {
            byte first = bytes.get(i);
            bytes.put(i, bytes.get(i + 2));
            bytes.put(i + 2, first);
        }
    }

    @ForType(Bitmap.class)
    interface BitmapReflector {
        @Direct
        void copyPixelsToBuffer(Buffer dst);

        @Direct
        void copyPixelsFromBuffer(Buffer src);
    }
}
