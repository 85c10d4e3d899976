/* Stand-in for PictureSelector's PictureMimeType (the library is not served in a version that fits). */
package com.luck.picture.lib.config;

public final class PictureMimeType {
    public static int ofImage() {
        return 1;
    }
}
