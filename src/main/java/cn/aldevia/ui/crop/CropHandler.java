package cn.aldevia.ui.crop;

import android.content.Intent;
import android.net.Uri;

/**
 * Receives what CropHelper.handleResult makes of a camera, gallery or crop result.
 */
public interface CropHandler {

    void onPhotoCropped(Uri uri);

    void onCompressed(Uri uri);

    void onCancel();

    void onFailed(String message);

    /**
     * Starts intent for its result under requestCode, which goes back to CropHelper.handleResult.
     */
    void handleIntent(Intent intent, int requestCode);

    CropParams getCropParams();
}
