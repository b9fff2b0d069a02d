/*
 * Plays the camera, gallery and crop apps around the page's showPhotoPicker call and checks what
 * the page receives in onPhotoPickerResult. Each test has the page ask for a picture, takes the
 * activity started for result, writes an image where the app asked for it and hands a result back
 * through receiveResult, so the app's result handling runs as it would after a real app. A small
 * content provider answers at the media authority so that camera intents with a file output can be
 * started. Native graphics mode makes Bitmap encoding and decoding produce real image files and
 * sizes.
 */
package cn.aldevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import cn.aldevia.ui.crop.CropHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * The page's photo picker; the tests play the camera, gallery and crop apps.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerTest extends AppTestCase {

    /**
     * The phone's media provider, as far as a camera intent needs it: Android hands a file://
     * output to its scan and gives the camera the Uri it answers, here the file's own.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; returning true reports the provider as started.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // query, getType, insert, delete and update do nothing and answer null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void installMediaProvider() {
        // Registered under MediaStore.AUTHORITY before each test, so each camera intent in these
        // tests finds it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * The page asks for a photo; the app it starts is handed back.
     */
    private ShadowActivity.IntentForResult showPhotoPicker(String arg, String action, int requestCode) {
        page.showPhotoPicker(arg, "onShow");
        // The picker call itself answers 200 at once; the picture arrives later in
        // onPhotoPickerResult.
        assertEquals(200.0, reply("onShow").get("status"));
        // Each started intent is handed out once, so consecutive calls see the camera and then the
        // crop app.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private static File writeImage(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour fill; PNG ignores the quality of 100, so the file holds exactly width by
        // height pixels.
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static File output(ShadowActivity.IntentForResult started) {
        // The app names where it wants the picture in EXTRA_OUTPUT as a file Uri, and the test
        // writes to that path.
        return new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    private Map<String, Object> photoResult() {
        return reply("onPhotoPickerResult");
    }

    /**
     * The camera app writes a width by height image to its output and returns.
     */
    private ShadowActivity.IntentForResult takePhoto(String arg, int width, int height) throws IOException {
        ShadowActivity.IntentForResult camera = showPhotoPicker(arg, MediaStore.ACTION_IMAGE_CAPTURE, CropHelper.REQUEST_CAMERA);
        writeImage(output(camera), width, height);
        // No data intent: a camera writes to the output it was given rather than returning the
        // image.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return camera;
    }

    @Test
    public void galleryPickIsCopiedUnderTheCropFolder() throws IOException {
        ShadowActivity.IntentForResult started = showPhotoPicker("{\"type\":\"album\"}", Intent.ACTION_GET_CONTENT, CropHelper.REQUEST_PICK);
        File picked = writeImage(new File(activity.getCacheDir(), "picked.png"), 40, 30);
        // The gallery answers with the picked file's Uri as data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Map<String, Object> result = photoResult();
        assertEquals(200.0, result.get("status"));
        File delivered = new File(Uri.parse((String) result.get("data")).getPath());
        // The delivered file is the output the app chose before starting the gallery, not the
        // picked file itself.
        assertEquals(output(started), delivered);
        assertEquals(CropHelper.CROP_CACHE_FOLDER, delivered.getParentFile().getName());
        // The copy matches the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(delivered.toPath()));
    }

    @Test
    public void cameraShotIsDelivered() throws IOException {
        ShadowActivity.IntentForResult started = takePhoto("{\"type\":\"camera\"}", 40, 30);
        // Without crop or compress, the camera's output file is delivered as a file Uri string.
        assertEquals(Uri.fromFile(output(started)).toString(), photoResult().get("data"));
    }

    @Test
    public void withCropTheCropAppRunsBeforeDelivery() throws IOException {
        ShadowActivity.IntentForResult camera = takePhoto("{\"type\":\"camera\",\"crop\":true}", 40, 30);
        // After the camera returns nothing reaches the page yet, because the crop app has been
        // started first.
        assertTrue(pageCalls().isEmpty());

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(CropHelper.REQUEST_CROP, crop.requestCode);
        // The crop app is pointed at the camera's own file rather than a new one.
        assertEquals(output(camera), output(crop));
        // The crop app writes its own 20 by 20 image over that same file.
        writeImage(output(crop), 20, 20);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);

        assertEquals(Uri.fromFile(output(crop)).toString(), photoResult().get("data"));
        // Clearing the cache deletes the crop folder's files.
        assertTrue(CropHelper.clearCacheDir(activity));
        assertFalse(output(crop).exists());
    }

    @Test
    public void withCompressANewSmallerImageIsDelivered() throws IOException {
        // A 1200 by 600 shot, large enough to be shrunk.
        ShadowActivity.IntentForResult started = takePhoto("{\"type\":\"camera\",\"compress\":true}", 1200, 600);

        File delivered = new File(Uri.parse((String) photoResult().get("data")).getPath());
        assertNotEquals(output(started), delivered);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(delivered.getPath(), options);
        // The new image is a quarter of the shot in each direction, 1200 / 4 = 300 and 600 / 4 =
        // 150, and is JPEG although the shot was PNG.
        assertEquals(300, options.outWidth);
        assertEquals(150, options.outHeight);
        assertEquals("image/jpeg", options.outMimeType);
        // The camera's file is kept beside the compressed copy.
        assertTrue(output(started).exists());
    }

    @Test
    public void cancelAndEmptyPicksReachThePageAsErrors() {
        ShadowActivity.IntentForResult started = showPhotoPicker("{\"type\":\"album\"}", Intent.ACTION_GET_CONTENT, CropHelper.REQUEST_PICK);
        // A cancelled pick gives status 400 with msg error.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        Map<String, Object> cancelled = photoResult();
        assertEquals(400.0, cancelled.get("status"));
        assertEquals("error", cancelled.get("msg"));

        started = showPhotoPicker("{\"type\":\"album\"}", Intent.ACTION_GET_CONTENT, CropHelper.REQUEST_PICK);
        // An OK result whose Intent carries no data Uri is an error too, with its own message.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        Map<String, Object> empty = photoResult();
        assertEquals(400.0, empty.get("status"));
        assertTrue(String.valueOf(empty.get("msg")).startsWith("Returned data is null"));
    }
}
