/* Stand-in for the permissions library's callback (the library is not served). */
package com.xslczx.permissions;

import java.util.List;

public interface OnPermissionCallbacks {
    /** allGranted is false when only the given part of the asked permissions was granted. */
    void onPermissionGranted(List<String> permissions, boolean allGranted);

    /** doNotAskAgain: Android will no longer ask the user for one of them. */
    void onPermissionDenied(List<String> permissions, boolean doNotAskAgain);
}
