package cn.aldevia.ui.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One pick: the file it is written to and the crop and compress settings CropHelper reads.
 */
public class CropParams {
    public static final int DEFAULT_OUTPUT = 300;

    public Uri uri;
    public String type = "image/*";
    public String outputFormat = Bitmap.CompressFormat.JPEG.toString();
    public boolean scale = true;
    public boolean returnData = false;
    public boolean noFaceDetection = true;
    public boolean scaleUpIfNeeded = true;
    public boolean enable = false;
    public boolean compress = false;
    public int aspectX = 1;
    public int aspectY = 1;
    public int outputX = DEFAULT_OUTPUT;
    public int outputY = DEFAULT_OUTPUT;
    public Context context;

    public CropParams(Context context) {
        this.context = context;
        uri = CropHelper.generateUri(context, null);
    }

    /**
     * The name of the compressed copy; null lets CropHelper name it by the time.
     */
    public String getFileName() {
        return null;
    }
}
