/*
 * Hosts the web page in an XWebKit loaded from the build's configured URL. One listener is
 * registered for the close, back-key, wheel-picker and photo-picker event types. Events are moved
 * onto the UI thread and then dispatched by type. The back key is turned into an event and the
 * page history is walked, so back never finishes the activity by itself. Picker outcomes go back
 * to the page as JSON in StringEvents of the matching *_RESULT type. Photo picking passes through
 * CropHelper, which reports through the CropHandler methods here.
 */
package cn.aldevia.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.aldevia.Constant.ConstantCode;
import cn.aldevia.eventbus.Event;
import cn.aldevia.eventbus.EventBusUtils;
import cn.aldevia.eventbus.EventListener;
import cn.aldevia.eventbus.KeyDownEvent;
import cn.aldevia.eventbus.StringEvent;
import cn.aldevia.ui.crop.CropHandler;
import cn.aldevia.ui.crop.CropHelper;
import cn.aldevia.ui.crop.CropParams;
import cn.aldevia.ui.wheel.MultiStringWheel;
import cn.aldevia.xwebkit.BuildConfig;
import cn.aldevia.xwebkit.XJSInterface;
import cn.aldevia.xwebkit.XWebKit;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the page in an XWebKit and serves what the page asks of the screen over the event bus:
 * closing, the back key, the wheel picker and the photo picker.
 */
public class MainActivity extends Activity implements CropHandler {
    private XWebKit xWebKit;
    /**
     * Replaced on every photo pick; CropHelper reads it through getCropParams while handling each
     * result of that pick.
     */
    private CropParams cropParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        xWebKit = new XWebKit(this);
        setContentView(xWebKit);
        xWebKit.loadUrl(BuildConfig.weburl);

        EventBusUtils.getInstance().addEventListener(StringEvent.ON_CLOSEWINDOWS, eventListener);
        // One listener serves all four types; onDestroy removes it.
        EventBusUtils.getInstance().addEventListener(KeyDownEvent.KEYCODE_BACK, eventListener);
        EventBusUtils.getInstance().addEventListener(StringEvent.ON_SHOWPICKER, eventListener);
        EventBusUtils.getInstance().addEventListener(StringEvent.ON_SHOWPHOTOPICKER, eventListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key is consumed and handed to the bus, so the default back behaviour that
            // finishes the activity never runs.
            EventBusUtils.getInstance().dispatchEvent(KeyDownEvent.newInstance(this, KeyDownEvent.KEYCODE_BACK, event));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private EventListener eventListener = new EventListener() {
        @Override
        public void performed(final Event event) {
            // The page's calls arrive on the bridge's thread; the screen changes on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onEvent(event);
                }
            });
        }
    };

    private void onEvent(Event event) {
        switch (event.getType()) {
            case StringEvent.ON_CLOSEWINDOWS:
                finish();
                break;
            case KeyDownEvent.KEYCODE_BACK:
                xWebKit.goBack();
                break;
            case StringEvent.ON_SHOWPICKER:
                // Events of the two picker types must be StringEvent instances, or the cast throws
                // ClassCastException.
                showPicker(((StringEvent) event).getArgs());
                break;
            case StringEvent.ON_SHOWPHOTOPICKER:
                showPhotoPicker(((StringEvent) event).getArgs());
                break;
            default:
                break;
        }
    }

    /**
     * arg: {"type": title, "datas": [[strings of a wheel], ...], "currentItems": [index of each wheel]}.
     */
    private void showPicker(String arg) {
        // Gson reads untyped JSON numbers as Double and arrays as lists, which is why currentItems
        // is read as List<Double>.
        Map<String, Object> map = new Gson().fromJson(arg, new TypeToken<Map<String, Object>>() {
        }.getType());
        List<List<String>> datas = (List<List<String>>) map.get("datas");
        List<Double> currentItems = (List<Double>) map.get("currentItems");
        MultiStringWheel wheel = new MultiStringWheel(this, (String) map.get("type"), datas, currentItems);
        wheel.setOnSelectListener(new MultiStringWheel.OnSelectListener() {
            @Override
            public void onDone(List<String> str, List<Integer> indexs) {
                // A success map gets the chosen strings under JS_DATA and their positions under
                // "indexs".
                Map<String, Object> result = XJSInterface.getResultMap(true);
                result.put(ConstantCode.JS_DATA, str);
                result.put("indexs", indexs);
                dispatchResult(StringEvent.ON_SHOWPICKER_RESULT, result);
            }

            @Override
            public void onCancel() {
                dispatchResult(StringEvent.ON_SHOWPICKER_RESULT, XJSInterface.getResultMap(false));
            }
        });
        wheel.show(xWebKit);
    }

    /**
     * arg: {"type": "camera" or another word for the gallery, "crop": boolean, "compress": boolean}.
     */
    private void showPhotoPicker(String arg) {
        Map<String, Object> map = new Gson().fromJson(arg, new TypeToken<Map<String, Object>>() {
        }.getType());
        cropParams = new CropParams(this);
        // A missing or non-boolean value counts as false.
        cropParams.enable = Boolean.TRUE.equals(map.get("crop"));
        cropParams.compress = Boolean.TRUE.equals(map.get("compress"));
        // Only the exact string "camera" opens the camera; any other value, or none, opens the
        // gallery.
        if ("camera".equals(map.get("type"))) {
            startActivityForResult(CropHelper.buildCameraIntent(cropParams), CropHelper.REQUEST_CAMERA);
        } else {
            startActivityForResult(CropHelper.buildGalleryIntent(cropParams), CropHelper.REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to CropHelper, which calls back through onPhotoCropped, onCompressed,
        // onCancel or onFailed.
        CropHelper.handleResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        Map<String, Object> result = XJSInterface.getResultMap(true);
        result.put(ConstantCode.JS_DATA, uri.toString());
        dispatchResult(StringEvent.ON_SHOWPHOTOPICKER_RESULT, result);
    }

    @Override
    public void onCompressed(Uri uri) {
        // A compressed image is reported to the page the same way as a cropped one.
        onPhotoCropped(uri);
    }

    @Override
    public void onCancel() {
        dispatchResult(StringEvent.ON_SHOWPHOTOPICKER_RESULT, XJSInterface.getResultMap(false));
    }

    @Override
    public void onFailed(String message) {
        Map<String, Object> result = XJSInterface.getResultMap(false);
        result.put(ConstantCode.JS_MSG, message);
        dispatchResult(StringEvent.ON_SHOWPHOTOPICKER_RESULT, result);
    }

    @Override
    public void handleIntent(Intent intent, int requestCode) {
        // CropHelper's follow-up intents start here so that their results return through
        // onActivityResult.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public CropParams getCropParams() {
        return cropParams;
    }

    private void dispatchResult(String type, Map<String, Object> result) {
        // The result map is serialised to a JSON string before it is dispatched.
        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, type, new Gson().toJson(result)));
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the view is destroyed, so no new page event reaches this
        // activity after it.
        EventBusUtils.getInstance().removeEventListener(eventListener);
        xWebKit.destroy();
        super.onDestroy();
    }
}
