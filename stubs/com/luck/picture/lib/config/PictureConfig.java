/* Stand-in for PictureSelector's PictureConfig (the library is not served in a version that fits). */
package com.luck.picture.lib.config;

public final class PictureConfig {
    public static final int SINGLE = 1;
    public static final int CHOOSE_REQUEST = 188;
}
