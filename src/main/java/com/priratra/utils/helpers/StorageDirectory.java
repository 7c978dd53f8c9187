package com.priratra.utils.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class StorageDirectory {

    /**
     * Get Directory used for Save,capture,get parking place Image
     * @param activity Activity
     * @return Directory of parking place
     */
    public static File getParkingPlaceDir(Activity activity) {
        return getOrCreateDir(activity, "ParkSpot" + "/ParkingPlace");
    }

    public static File getParkingFile(Activity activity,String fileName) {
        // Resolving the file also creates the parking place directory as a side effect.
        return new File(getParkingPlaceDir(activity), fileName);
    }

    /**
     * Get Directory based on the android version
     * @param context Context
     * @param dirName name of stored local data
     * @return File Directory of choosed tag
     */
    private static File getOrCreateDir(Context context, String dirName) {
        File file;
        // On API 24 and above this uses app-private internal storage. Below that it uses the
        // shared external storage root, which needs storage permission to write on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            file = new File(context.getFilesDir(), dirName);
        else
            file = new File(Environment.getExternalStorageDirectory(), dirName);
        if (!file.exists()) {
            // The result of mkdirs is ignored, so the path is returned even if creation fails.
            // Callers see that failure only when they write.
            file.mkdirs();
        }
        return file;
    }

}
