/*
 * Drives an image capture-or-pick flow that writes into a file Uri held by CropParams, optionally
 * crops it with a system crop activity, and reports back through a CropHandler. Callers launch the
 * intent from buildCameraIntent or buildGalleryIntent for a result. They then pass each activity
 * result to handleResult, which may launch a crop request whose own result comes back the same
 * way. Working files live in a bodyfat folder under the app's external pictures directory;
 * generateUri creates that folder and clearCacheDir empties it.
 */
package cn.aldevia.ui.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class CropHelper {
    /**
     * Request codes sent with the launched intents; handleResult tells the three kinds of result
     * apart only by these values.
     */
    public static final int REQUEST_CROP = 127;
    public static final int REQUEST_CAMERA = 128;
    public static final int REQUEST_PICK = 129;
	public static final String CROP_CACHE_FOLDER = "bodyfat";
    
    public static final String TAG = "CropHelper";

    /**
     * @param fileName Nullable. Default: image-{currentTimeMills}.png
     * @return Uri
     */
    public static Uri generateUri(final Context context, String fileName) {
        // mkdir creates only this last folder level; a failure or exception is just logged and the
        // Uri is built anyway.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + CROP_CACHE_FOLDER);
        if (!file.exists()) {
            try {
                final boolean result = file.mkdir();
                Log.d(TAG, "generateUri " + file + " result: " + (result ? "succeeded" : "failed"));
            } catch (Exception e) {
                Log.e(TAG, "generateUri failed: " + file, e);
            }
        }
        // A null or empty name becomes a timestamped one, e.g. image-12345.png when the clock
        // reads 12345 ms, so two calls in the same millisecond get the same name.
        if (fileName == null
                || TextUtils.equals(fileName, "")) {
            fileName = String.format(Locale.getDefault(), "image-%d.png", System.currentTimeMillis());
        }
        // The result is a file Uri whose last path segment is the file name.
        return Uri.fromFile(file).buildUpon().appendPath(fileName).build();
    }

    /**
     * File.length() returns 0 for a missing file, so this is false both when nothing was written
     * and when an empty file exists.
     */
    public static boolean isPhotoReallyCropped(Uri uri) {
        final String path = uri.getPath();
        final File file = new File(path);
        return file.length() > 0;
    }

    /**
     * Receives the results of all three requests; a null handler drops the result, and result
     * codes other than cancelled or OK produce no callback at all.
     */
    public static void handleResult(final CropHandler handler, int requestCode, int resultCode, final Intent data) {
        if (handler == null) {
            return;
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            handler.onCancel();
        } else if (resultCode == Activity.RESULT_OK) {
            final CropParams cropParams = handler.getCropParams();
            if (cropParams == null) {
                handler.onFailed("CropHandler's params MUST NOT be null!");
                return;
            }
            switch (requestCode) {
                // The camera already wrote the photo into cropParams.uri through EXTRA_OUTPUT, so
                // it goes straight to the crop-or-finish step below.
                case REQUEST_CAMERA:
                    break;
                case REQUEST_CROP:
                case REQUEST_PICK:
                    // A non-empty file at cropParams.uri means the other app wrote its output
                    // there, so the result is delivered at once and no further crop is requested.
                    if (isPhotoReallyCropped(cropParams.uri)) {
                        Log.d(TAG, "Photo cropped!");
                        onPhotoCropped(handler, cropParams);
                        return;
                    } else {
                        final Context context = handler.getCropParams().context;
                        if (context != null) {
                            Uri dataUri;
                            // Otherwise the image only came back as a Uri in the intent; it is
                            // copied into cropParams.uri so the later steps can read it as a local
                            // file.
                            if (data != null && data.getData() != null) {
                                dataUri = data.getData();
                            } else {
                                handler.onFailed("Returned data is null " + data);
                                return;
                            }
                            final String smartFilePath = CropFileUtils.getSmartFilePath(context, dataUri);
                            final boolean copyResult = CropFileUtils.copyFile(smartFilePath, cropParams.uri.getPath());
                            if (!copyResult) {
                                handler.onFailed("Copy file to cached folder failed");
                                return;
                            }
                        } else {
                            handler.onFailed("CropHandler's context MUST NOT be null!");
                            return;
                        }
                    }
                    break;
                default:
                    // Unknown request codes are ignored without any handler callback.
                    return;
            }
            // With cropping enabled the local file is sent to the crop activity, whose result
            // re-enters handleResult as REQUEST_CROP.
            if (cropParams.enable) {
                handler.handleIntent(buildCropFromUriIntent(cropParams), REQUEST_CROP);
            } else {
                Log.d(TAG, "Photo cropped!");
                onPhotoCropped(handler, cropParams);
            }
        }
    }

    /**
     * With compress set the source file stays as it is, a new file named by getFileName (or
     * timestamped) receives the compressed copy, and that new Uri is what the handler gets.
     */
    private static void onPhotoCropped(final CropHandler handler, final CropParams cropParams) {
        if (cropParams.compress) {//压缩
            final Uri src = cropParams.uri;
            final Uri target = generateUri(cropParams.context, cropParams.getFileName());
            CompressImageUtils.compressImageFile(cropParams, src, target);
            handler.onCompressed(target);
        } else {
            handler.onPhotoCropped(cropParams.uri);
        }
    }

    /**
     * With enable set the picker itself is asked to crop using the same extras as the crop intent;
     * otherwise it only returns the chosen image, which handleResult then copies into
     * cropParams.uri.
     */
    public static Intent buildGalleryIntent(final CropParams cropParams) {
        if (cropParams.enable) {
            return buildCropIntent(Intent.ACTION_GET_CONTENT, cropParams);
        } else {
            return new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .putExtra(MediaStore.EXTRA_OUTPUT, cropParams.uri);
        }
    }

    public static Intent buildCameraIntent(final CropParams cropParams) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cropParams.uri);
    }

    private static Intent buildCropFromUriIntent(final CropParams cropParams) {
        return buildCropIntent("com.android.camera.action.CROP", cropParams);
    }

    /**
     * The same Uri is both the input data and EXTRA_OUTPUT, so the cropped image replaces the file
     * it was read from.
     */
    private static Intent buildCropIntent(String action, final CropParams cropParams) {
        return new Intent(action)
                .setDataAndType(cropParams.uri, cropParams.type)
                .putExtra("crop", "true")
                .putExtra("scale", cropParams.scale)
                .putExtra("aspectX", cropParams.aspectX)
                .putExtra("aspectY", cropParams.aspectY)
                .putExtra("outputX", cropParams.outputX)
                .putExtra("outputY", cropParams.outputY)
                .putExtra("return-data", cropParams.returnData)//如果定义，将返回缩略图，适用于创建大图标。否则，将返回null。
                .putExtra("outputFormat", cropParams.outputFormat)
                .putExtra("noFaceDetection", cropParams.noFaceDetection)//是否识别面部
                .putExtra("scaleUpIfNeeded", cropParams.scaleUpIfNeeded)//是否允许放大
                .putExtra(MediaStore.EXTRA_OUTPUT, cropParams.uri);//与data配置一个即可
    }

    /**
     * clear cache directory
     *
     * @return true if succeeded
     */
    public static boolean clearCacheDir(final Context context) {
        // Deletes each entry directly inside the folder and returns true once the folder exists
        // and can be listed, even if some deletions failed; a missing folder gives false.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + CROP_CACHE_FOLDER);
        if (file.exists() && file.listFiles() != null) {
            for (File f : file.listFiles()) {
                final boolean result = f.delete();
                Log.d(TAG, "Delete " + f.getAbsolutePath() + (result ? " succeeded" : " failed"));
            }
            return true;
        }
        return false;
    }

    /**
     * 删除缓存的crop file
     */
    public static boolean clearCachedCropFile(Uri imageUri) {
        // Returns the result of the delete; false for a null Uri or a file that is not there.
        if (imageUri == null) {
            return false;
        }
        File file = new File(imageUri.getPath());
        if (file.exists()) {
            final boolean result = file.delete();
            Log.d(TAG, "Delete " + file.getAbsolutePath() + (result ? " succeeded" : " failed"));
            return result;
        }
        return false;
    }
}
