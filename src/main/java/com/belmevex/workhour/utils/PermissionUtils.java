/*
 * Requests the camera permission. The outcome arrives in the activity's onRequestPermissionsResult
 * under REQUEST_CAMERA.
 */
package com.belmevex.workhour.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
    /**
     * The request code that the activity must match when the answer arrives.
     */
    public static final int REQUEST_CAMERA = 101;

    /**
     * Asks for the camera unless it is granted; where the user refused before, the title and
     * message explain why first.
     */
    public static void requestPermissionCamera(final Activity activity, String title, String message) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            return;
        final String[] permissions = {Manifest.permission.CAMERA};
        // This is true only after an earlier refusal. The permission is then requested only if OK
        // is pressed, and dismissing the dialog sends no request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> ActivityCompat.requestPermissions(activity, permissions, REQUEST_CAMERA))
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CAMERA);
        }
    }
}
