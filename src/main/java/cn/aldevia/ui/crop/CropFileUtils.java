/*
 * Helpers for the crop flow: they turn a Uri into a filesystem path and copy one file to another.
 * Failures are logged and returned as null or false, never thrown.
 */
package cn.aldevia.ui.crop;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropFileUtils {
    private static final String TAG = "CropFileUtils";

    /**
     * The file behind uri: a file Uri's path, or the file the content resolver names for a
     * content Uri; null when there is none.
     */
    public static String getSmartFilePath(Context context, Uri uri) {
        // A file Uri already carries its path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Any other Uri is asked for its DATA column; a null cursor, no rows, or a missing column
        // (IllegalArgumentException, caught here) all give null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "getSmartFilePath failed: " + uri, e);
        }
        return null;
    }

    /**
     * True when the file at srcPath was copied to dstPath.
     */
    public static boolean copyFile(String srcPath, String dstPath) {
        if (srcPath == null || dstPath == null) {
            return false;
        }
        // Anything already at dstPath is overwritten.
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the file, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile failed: " + srcPath + " -> " + dstPath, e);
            return false;
        }
    }
}
