/*
 * Provides a WebView that hosts the app's pages and relays native events to their JavaScript.
 * Every constructor runs init, which enables scripting and storage, exposes an XJSInterface,
 * installs the custom clients and registers one listener on the shared event bus. That listener
 * sends each Bluetooth, picker and state event to a handler. The handler builds a map and calls
 * runJsFunc, which serializes the arguments and runs a named page function through a javascript:
 * URL. The back action is forwarded to the page the same way, and destroy unregisters the
 * listener.
 */
package cn.aldevia.xwebkit;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.aldevia.bean.BleDevice;
import cn.aldevia.eventbus.BLEDeviceEvent;
import cn.aldevia.eventbus.Event;
import cn.aldevia.eventbus.EventBusUtils;
import cn.aldevia.eventbus.EventListener;
import cn.aldevia.eventbus.StringEvent;
import cn.aldevia.tools.XLog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class XWebKit extends WebView {
    private Context mContext;

    public XWebKit(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public XWebKit(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.mContext = context;
        init();
    }

    public XWebKit(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.mContext = context;
        init();
    }

    private void init() {
        XJSInterface xjsi = new XJSInterface(this);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, before going to the
        // network.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // Page scripts reach the native bridge under the global name xLinkBLE.
        addJavascriptInterface(xjsi, "xLinkBLE");

        setWebViewClient(new XWebViewClient(this));
        setWebChromeClient(new XWebChromeClient(this));
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // One listener object is registered for all six event types. performed tells them apart by
        // their type string, and destroy removes the listener again.
        EventBusUtils.getInstance().addEventListener(BLEDeviceEvent.ON_SCAN, eventListener);
        EventBusUtils.getInstance().addEventListener(StringEvent.ON_BLE_STATUS_CHANGED, eventListener);
        EventBusUtils.getInstance().addEventListener(BLEDeviceEvent.ON_RECV_DATA, eventListener);
        EventBusUtils.getInstance().addEventListener(StringEvent.ON_SHOWPHOTOPICKER_RESULT, eventListener);
        EventBusUtils.getInstance().addEventListener(StringEvent.ON_SHOWPICKER_RESULT, eventListener);
        EventBusUtils.getInstance().addEventListener(BLEDeviceEvent.STATUS_CHANGED, eventListener);
    }

    /**
     * Strings and maps go through toJsLiteral, and null becomes the quoted string 'null' rather
     * than JS null. Anything else uses toString, so numbers appear bare. For example,
     * runJsFunc("f", "a", 2, null) yields f("a",2,'null'), and a call with no arguments yields
     * f().
     */
    public void runJsFunc(final String func, Object... parms) {
        String param = "";
        for (Object parm : parms) {
            if (parm == null) {
                param = param + "'null',";
            } else if (parm instanceof String) {
                param = param + toJsLiteral(parm) + ",";
            } else if (parm instanceof Map) {
                String json = toJsLiteral(parm);
                param = param + json + ",";
            } else {
                param = param + parm.toString() + ",";
            }
        }
        // Drop the trailing comma
        final String parmdata = param.isEmpty() ? param : param.substring(0, param.length() - 1);
        // post queues loadUrl on the view's UI thread, so callers on other threads can use this
        // method. The log line below therefore runs before the script does.
        this.post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:" + func + "(" + parmdata + ")");
            }
        });
        XLog.debug("runJsFunc:%s(%s)", func, parmdata);
    }

    private static String toJsLiteral(Object value) {
        // JSON is a valid JavaScript literal; '%' is written as an escape so the
        // javascript: URL cannot percent-decode it into other characters
        return new Gson().toJson(value).replace("%", "\\u0025");
    }

    /**
     * Dispatch takes two steps. The type string picks a case number, then that case casts the
     * event to BLEDeviceEvent or StringEvent, so each type constant must match its event class.
     * Unlisted types keep -1 and are ignored.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void performed(Event event) {
            int eventCase = -1;
            String type = event.getType();
            switch (type) {
                case BLEDeviceEvent.ON_SCAN:
                    eventCase = 0;
                    break;
                case BLEDeviceEvent.ON_RECV_DATA:
                    eventCase = 1;
                    break;

                case StringEvent.ON_BLE_STATUS_CHANGED:
                    eventCase = 2;
                    break;
                case StringEvent.ON_SHOWPHOTOPICKER_RESULT:
                    eventCase = 3;
                    break;
                case StringEvent.ON_SHOWPICKER_RESULT:
                    eventCase = 4;
                    break;
                case BLEDeviceEvent.STATUS_CHANGED:
                    eventCase = 5;
                    break;
            }
            switch (eventCase) {
                case 0: {
                    BLEDeviceEvent bleDeviceEvent = (BLEDeviceEvent) event;
                    BleDevice device = bleDeviceEvent.getArgs();
                    onScanXDeviceResult(device);
                }
                break;
                case 1: {
                    BLEDeviceEvent bleDeviceEvent = (BLEDeviceEvent) event;
                    BleDevice device = bleDeviceEvent.getArgs();
                    onRecvXDeviceData(device);
                }
                break;
                case 2: {
                    StringEvent stringEvent = (StringEvent) event;
                    String state = stringEvent.getArgs();
                    onXBluetoothStateChange(state);
                }
                break;
                case 3: {
                    StringEvent stringEvent = (StringEvent) event;
                    String json = stringEvent.getArgs();
                    onPhotoPickerResult(json);
                }
                break;
                case 4: {
                    StringEvent stringEvent = (StringEvent) event;
                    String json = stringEvent.getArgs();
                    onPickerResult(json);
                }
                break;
                case 5: {
                    BLEDeviceEvent bleDeviceEvent = (BLEDeviceEvent) event;
                    BleDevice device = bleDeviceEvent.getArgs();
                    onXDeviceStateChange(device);
                }
            }
        }
    };

    /**
     * Unregisters the listener added in init. Without this step, later events would still call
     * runJsFunc on this destroyed view.
     */
    public void destroy() {
        super.destroy();
        EventBusUtils.getInstance().removeEventListener(eventListener);
    }

    /**
     * The address fills both deviceid and mac. isbind is always the string "false", not a boolean.
     */
    private void onScanXDeviceResult(BleDevice device) {
        Map<String, Object> data = new HashMap<>();
        data.put("isbind", "false");
        data.put("deviceid", device.getDevice().getAddress());
        data.put("name", device.getDevice().getName());
        data.put("mac", device.getDevice().getAddress());
        data.put("data", device.getData());
        runJsFunc("onScanXDeviceResult", data);
    }

    /**
     * The id comes from getDeviceId, and name is added only when a platform device is attached, so
     * the page's object may lack name.
     */
    private void onRecvXDeviceData(BleDevice device) {
        Map<String, Object> data = new HashMap<>();
        data.put("deviceid", device.getDeviceId());
        if (device.getDevice() != null) {
            data.put("name", device.getDevice().getName());
        }
        data.put("mac", device.getDeviceId());
        data.put("data", device.getData());
        runJsFunc("onRecvXDeviceData", data);
    }

    /**
     * Does not go back in history. It asks the page to run its onGoBack() handler, which leaves
     * navigation to the page script.
     */
    @Override
    public void goBack() {
        String func = "onGoBack";
        this.post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:" + func + "()");
            }
        });
        XLog.debug("runJsFunc:%s()", func);
    }

    private void onXDeviceStateChange(BleDevice device) {
        Map<String, Object> data = new HashMap<>();
        data.put("deviceid", device.getDeviceId());
        data.put("state", device.getState());
        runJsFunc("onXDeviceStateChange", data);
    }

    /**
     * The JSON is parsed to a map and then serialized again by runJsFunc. Gson reads untyped
     * numbers as Double, so {"index":3} reaches the page as {"index":3.0}. A null or empty string
     * parses to null and is sent as 'null'.
     */
    private void onPickerResult(String json) {
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> map = new Gson().fromJson(json,type);
        runJsFunc("onPickerResult", map);
    }

    /**
     * Same round trip as onPickerResult, for the photo picker's result.
     */
    private void onPhotoPickerResult(String json) {
        Type type = new TypeToken<Map<String, Object>>(){}.getType();
        Map<String, Object> map = new Gson().fromJson(json, type);
        runJsFunc("onPhotoPickerResult", map);
    }

    /**
     * Wraps the state string as {"state": state} for the page.
     */
    private void onXBluetoothStateChange(String state) {
        Map<String, Object> data = new HashMap<>();
        data.put("state", state);
        runJsFunc("onXBluetoothStateChange", data);
    }

}
