/*
 * Stand-in for the permissions library's PermissionChecker (the library is not served). It asks
 * Android through a headless support fragment, which receives the answer itself.
 */
package com.xslczx.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionChecker {
    private final FragmentActivity activity;
    private boolean constant;
    private String[] permissions = new String[0];
    private OnPermissionCallbacks callbacks;

    private PermissionChecker(FragmentActivity activity) {
        this.activity = activity;
    }

    public static PermissionChecker with(FragmentActivity activity) {
        return new PermissionChecker(activity);
    }

    /** Asks again while a denied permission can still be asked. */
    public PermissionChecker constantRequest() {
        constant = true;
        return this;
    }

    public PermissionChecker permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request(OnPermissionCallbacks callbacks) {
        this.callbacks = callbacks;
        List<String> denied = denied();
        if (denied.isEmpty()) {
            callbacks.onPermissionGranted(Arrays.asList(permissions), true);
        } else {
            ask(denied);
        }
    }

    /** Opens the app's page in the system settings. */
    public static void gotoPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private List<String> denied() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private boolean canAskAgain(List<String> denied) {
        for (String permission : denied) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    private void ask(List<String> denied) {
        RequestFragment fragment = new RequestFragment();
        fragment.checker = this;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        fragment.requestPermissions(denied.toArray(new String[0]), 1);
    }

    /** An empty answer means Android cancelled the request; it is not asked again then. */
    void onAnswer(int[] grantResults) {
        List<String> denied = denied();
        if (denied.isEmpty()) {
            callbacks.onPermissionGranted(Arrays.asList(permissions), true);
        } else if (constant && grantResults.length > 0 && canAskAgain(denied)) {
            ask(denied);
        } else if (denied.size() < permissions.length) {
            List<String> granted = new ArrayList<>(Arrays.asList(permissions));
            granted.removeAll(denied);
            callbacks.onPermissionGranted(granted, false);
        } else {
            callbacks.onPermissionDenied(denied, !canAskAgain(denied));
        }
    }

    public static class RequestFragment extends Fragment {
        PermissionChecker checker;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (checker != null) {
                checker.onAnswer(grantResults);
            }
        }
    }
}
