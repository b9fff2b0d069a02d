package cn.aldevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.util.ReflectionHelpers;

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
     * The last javascript: URL the page got, once the posted calls have run.
     */
    protected String lastJs() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(webKit).getLastLoadedUrl();
    }

    /**
     * The JSON argument of the last call of the page's function.
     */
    protected Map<String, Object> reply(String function) {
        String url = lastJs();
        String prefix = "javascript:" + function + "(";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(")"));
        return new Gson().fromJson(url.substring(prefix.length(), url.length() - 1),
                new TypeToken<Map<String, Object>>() {
                }.getType());
    }
}
