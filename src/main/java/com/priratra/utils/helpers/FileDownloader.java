/*
 * Saves a bitmap to a file at full quality. It reports success as a boolean and logs an I/O
 * failure instead of throwing it.
 */
package com.priratra.utils.helpers;

import android.graphics.Bitmap;

import com.priratra.utils.system.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDownloader {

    /**
     * Writes the bitmap to the file, as PNG for a ".png" name and JPEG otherwise.
     * @return true when the file was written
     */
    public static boolean download(Bitmap bitmap, File file) {
        if (bitmap == null)
            return false;
        // Only a lowercase ".png" suffix picks PNG, so "a.PNG" or "a.webp" is written as JPEG.
        Bitmap.CompressFormat format = file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            ToastUtils.logDebug(e.getMessage());
            return false;
        }
    }
}
