/*
 * Checks a single runtime permission chosen by a request code and asks for it when it is missing,
 * sometimes after a rationale dialog. The boolean result only says whether the permission is
 * already held. A grant given in answer arrives later through the activity's permission result
 * callback under the same request code.
 */
package com.priratra.utils.system;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    /**
     * Codes 121 to 124 and 126 each map to one permission; any other code, including 125, returns
     * false without checking or requesting anything.
     */
    public static boolean requestPermission(final Context context, int requestId) {
        boolean permissionGranted = false;
        if (requestId == 121) {
            // Fine location permission
            permissionGranted = checkAndRequestPermission(context, "Network permission is necessary for Providing Better User Experience.", Manifest.permission.ACCESS_FINE_LOCATION, 121);
        } else if (requestId == 122){
            // External storage permission
            permissionGranted = checkAndRequestPermission(context, "External storage permission is necessary without it you Cannot Access Images from Gallery Or Other File Manager", Manifest.permission.WRITE_EXTERNAL_STORAGE, 122);

        } else if (requestId == 123){
            // Receive SMS permission
            permissionGranted = checkAndRequestPermission(context, "Permission is necessary for Automatically OTP Verification.", Manifest.permission.RECEIVE_SMS, 123);

        } else if (requestId == 124){
            // Read SMS permission
            permissionGranted = checkAndRequestPermission(context, "Permission is necessary for Automatically OTP Verification.", Manifest.permission.READ_SMS, 124);

        } else if (requestId == 126){
            // Camera permission
            permissionGranted = checkAndRequestPermission(context, "CAMERA permission is necessary for capturing Images.", Manifest.permission.CAMERA, 126);
        }
        return permissionGranted;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static boolean checkAndRequestPermission(final Context context, String msg, final String permission, final int requestCode) {
        boolean permissionGranted = false;
        // Before Android 6.0 permissions are granted at install time, so the method reports true
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Casts the context to Activity, so callers must pass an activity; this is true
                // when the user has already denied the permission once.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Cancelling or dismissing the rationale dialog requests nothing, and the
                    // method has already returned false.
                    builder.setCancelable(true);
                    builder.setTitle("Permission necessary");
                    builder.setMessage(msg);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the request only after the user accepts the explanation.
                            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

                else {
                    // Shows the system prompt directly; the method still returns false because the
                    // answer comes asynchronously.
                    ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
                }
            }

            else {
                permissionGranted = true;

            }
        }
        else{
            permissionGranted=true;
        }
        return permissionGranted;
    }

}
