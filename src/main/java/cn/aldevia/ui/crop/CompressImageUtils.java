package cn.aldevia.ui.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CompressImageUtils {
    private static final String TAG = "CompressImageUtils";
    private static final int QUALITY = 80;

    /**
     * Writes the image at src to target, scaled down to fit outputX by outputY, in outputFormat.
     * When src is no image or target cannot be written, nothing is written.
     */
    public static void compressImageFile(CropParams cropParams, Uri src, Uri target) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.e(TAG, "compressImageFile: no image at " + src);
            return;
        }
        float ratio = Math.min(1f, Math.min((float) cropParams.outputX / options.outWidth,
                (float) cropParams.outputY / options.outHeight));
        int width = Math.max(1, Math.round(options.outWidth * ratio));
        int height = Math.max(1, Math.round(options.outHeight * ratio));
        // Decode no larger than needed, then scale to the exact size.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(src.getPath(), options);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        try (OutputStream out = new FileOutputStream(target.getPath())) {
            scaled.compress(Bitmap.CompressFormat.valueOf(cropParams.outputFormat), QUALITY, out);
        } catch (IOException e) {
            Log.e(TAG, "compressImageFile failed: " + target, e);
        }
    }
}
