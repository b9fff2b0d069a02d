/*
 * Checks what a started app does around the page: which URL the web view loads, how links are
 * routed, that the bundled database is in place and can be copied again, and what the simple
 * bridge calls getXSystemInfo, showToast, setNotification and closeWindows do, along with the back
 * key. Each test reads the app's state through Robolectric shadows and the page's javascript:
 * calls gathered by AppTestCase.
 */
package cn.aldevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.aldevia.tools.database.DatabaseHelper;
import cn.aldevia.ui.MainActivity;
import cn.aldevia.xwebkit.BuildConfig;
import cn.aldevia.xwebkit.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

public class StartTest extends AppTestCase {

    @Test
    public void startLoadsThePage() {
        String url = shadowOf(webKit).getLastLoadedUrl();
        System.out.println("page loaded from " + url);
        // The first load is the configured weburl.
        assertEquals(BuildConfig.weburl, url);
        // The bundled database was copied before DatabaseHelper opened it, so it created none.
        assertTrue(WebKitApp.getApp().checkDataBase());
        assertTrue(ShadowLog.getLogsForTag("onCreate").isEmpty());
    }

    @Test
    public void linksInThePagesFolderLoadHereAndOthersInTheBrowser() {
        WebViewClient client = shadowOf(webKit).getWebViewClient();
        // A page beside index.html in the same folder.
        String next = BuildConfig.weburl.replace("index.html", "next.html");
        // Both links are taken over, so true means the web view does not load them by itself.
        assertTrue(client.shouldOverrideUrlLoading(webKit, next));
        assertEquals(next, shadowOf(webKit).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(webKit, "https://example.com/"));
        // An outside link leaves the web view on the last page and goes to another app as a VIEW
        // intent.
        assertEquals(next, shadowOf(webKit).getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/", browser.getDataString());
    }

    @Test
    public void aMissingDatabaseIsCopiedFromTheBundledOne() {
        WebKitApp app = WebKitApp.getApp();
        // Deleting the copied file makes checkDataBase report it missing.
        assertTrue(app.getDatabasePath("data_base").delete());
        assertFalse(app.checkDataBase());
        app.copyDataBase();
        // Opened read-only so the check does not change the copied file.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(app.getDatabasePath("data_base").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals(DatabaseHelper.DB_VERSION, database.getVersion());
        assertEquals(0, DatabaseUtils.queryNumEntries(database, "classtable"));
        database.close();
    }

    @Test
    public void systemInfoTellsLanguageBluetoothAndVersion() {
        page.getXSystemInfo("onInfo");
        // data is a nested JSON object, so Gson gives it back as a Map.
        Map<String, Object> data = (Map<String, Object>) reply("onInfo").get("data");
        assertEquals("on", data.get("blueStatus"));
        assertEquals("1.0", data.get("appVersion"));
        assertEquals(activity.getResources().getConfiguration().locale.toString(), data.get("localLanguage"));

        // blueStatus follows the adapter at the time of each call.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        page.getXSystemInfo("onInfo");
        assertEquals("off", ((Map<String, Object>) reply("onInfo").get("data")).get("blueStatus"));
    }

    @Test
    public void showToastShowsTheText() {
        page.showToast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setNotificationPostsTheTextUnderTheAppName() {
        page.setNotification("{\"text\":\"time to weigh\"}");

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification uses its own layout, so its RemoteViews are inflated to read the two
        // text views.
        View view = notification.contentView.apply(activity, null);
        assertEquals("Nutrition", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("time to weigh", ((TextView) view.findViewById(R.id.notification_mac)).getText().toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void closeWindowsFinishesTheActivity() {
        page.closeWindows();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyReachesThePage() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back reaches the page as a single onGoBack call and the activity stays open.
        assertEquals(Collections.singletonList("javascript:onGoBack()"), pageCalls());
        assertFalse(activity.isFinishing());
    }
}
