package cn.aldevia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import cn.aldevia.eventbus.EventBusUtils;
import cn.aldevia.hardware.ble.BDEBLEHelper;
import cn.aldevia.hardware.ble.BluetoothHelper;
import cn.aldevia.ui.MainActivity;
import cn.aldevia.xwebkit.XJSInterface;
import cn.aldevia.xwebkit.XWebKit;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as the launcher does and talks to it as the page does: through the bridge object
 * that XWebKit registered as xLinkBLE, reading the javascript: URL each reply is loaded as.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected XWebKit webKit;
    protected XJSInterface page;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webKit = (XWebKit) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = (XJSInterface) shadowOf(webKit).getJavascriptInterface("xLinkBLE");
    }

    /**
     * The singletons outlive the app that Robolectric makes for each test.
     */
    @After
    public void resetSingletons() {
        EventBusUtils.getInstance().removeEventListeners();
        ReflectionHelpers.setStaticField(BDEBLEHelper.class, "bluetoothHelper", null);
        ReflectionHelpers.setStaticField(BluetoothHelper.class, "bluetoothHelper", null);
    }

    /**
     * The javascript: URLs loaded since the last look, in order, once the posted calls have run.
     */
    protected List<String> pageCalls() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowWebView shadowWebView = shadowOf(webKit);
        List<String> calls = new ArrayList<>();
        while (true) {
            String url = shadowWebView.getLastLoadedUrl();
            if (url != null && url.startsWith("javascript:")) {
                calls.add(url);
                ReflectionHelpers.setField(shadowWebView, "lastUrl", null);
            }
            if (looper.isIdle()) {
                return calls;
            }
            looper.runOneTask();
        }
    }

    /**
     * The JSON arguments of each call of the page's function since the last look.
     */
    protected List<Map<String, Object>> calls(String function) {
        String prefix = "javascript:" + function + "(";
        List<Map<String, Object>> found = new ArrayList<>();
        for (String url : pageCalls()) {
            if (url.startsWith(prefix)) {
                found.add(new Gson().<Map<String, Object>>fromJson(url.substring(prefix.length(), url.length() - 1),
                        new TypeToken<Map<String, Object>>() {
                        }.getType()));
            }
        }
        return found;
    }

    /**
     * The JSON argument of the one call of the page's function since the last look.
     */
    protected Map<String, Object> reply(String function) {
        List<Map<String, Object>> found = calls(function);
        assertEquals(function, 1, found.size());
        return found.get(0);
    }
}
