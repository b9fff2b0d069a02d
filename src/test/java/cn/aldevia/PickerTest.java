/*
 * Opens the page's wheel picker with two columns, hours 07 to 09 and minutes 00 and 30, preset to
 * 08 and 00, and works it as a user would. The before step finds the popup on the app and the
 * layout holding one WheelView per column; the tests drag or tap and then read the onPickerResult
 * call, whose indexes come back from Gson as Doubles.
 */
package cn.aldevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aldevia.ui.wheel.MultiStringWheel;
import cn.aldevia.ui.wheel.WheelView;
import cn.aldevia.xwebkit.R;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class PickerTest extends AppTestCase {
    private MultiStringWheel wheel;
    private LinearLayout wheels;

    @Before
    public void showPicker() {
        page.showPicker("{\"type\":\"Wake up\",\"datas\":[[\"07\",\"08\",\"09\"],[\"00\",\"30\"]],\"currentItems\":[1,0]}", "onShow");
        assertEquals(200.0, reply("onShow").get("status"));
        // The picker shows as a popup on the app, so the latest popup window is the wheel.
        wheel = (MultiStringWheel) shadowOf(WebKitApp.getApp()).getLatestPopupWindow();
        wheels = (LinearLayout) wheel.getContentView().findViewById(R.id.ll_wheelview);
    }

    private TextView text(int id) {
        return (TextView) wheel.getContentView().findViewById(id);
    }

    /**
     * A finger drags the wheel up by rows and a bit.
     */
    private static void dragUp(View wheelView, float rows, float rowHeight) {
        long now = SystemClock.uptimeMillis();
        // The touch starts at the bottom edge and moves up by rows times the row height, with all
        // three events at the same instant.
        float y = wheelView.getHeight();
        wheelView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheelView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y - rows * rowHeight, 0));
        wheelView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y - rows * rowHeight, 0));
    }

    @Test
    public void doneReportsThePresetItems() {
        assertTrue(wheel.isShowing());
        assertEquals("Wake up", text(R.id.tv_title).getText().toString());
        assertEquals(2, wheels.getChildCount());

        text(R.id.tv_done).performClick();
        Map<String, Object> result = reply("onPickerResult");
        assertEquals(200.0, result.get("status"));
        assertEquals(Arrays.asList("08", "00"), result.get("data"));
        assertEquals(Arrays.asList(1.0, 0.0), result.get("indexs"));
        // Done closes the popup after reporting.
        assertFalse(wheel.isShowing());
    }

    @Test
    public void dragsMoveByWholeRowsAndWrapPastTheEnd() {
        WheelView hours = (WheelView) wheels.getChildAt(0);
        WheelView minutes = (WheelView) wheels.getChildAt(1);
        // A fifth of the wheel's height is taken as one row.
        float rowHeight = (float) hours.getHeight() / 5;
        // Minutes move 1.5 rows from index 0 and land on 1, so the half row is dropped.
        dragUp(minutes, 1.5f, rowHeight);
        // From the second of three items, two rows on wrap to the first.
        dragUp(hours, 2.2f, rowHeight);

        // Done now reports hours at index 0, since 1 + 2 = 3 wraps over three items, and minutes
        // at 1.
        text(R.id.tv_done).performClick();
        Map<String, Object> result = reply("onPickerResult");
        assertEquals(Arrays.asList("07", "30"), result.get("data"));
        assertEquals(Arrays.asList(0.0, 1.0), result.get("indexs"));
    }

    @Test
    public void cancelReportsTheError() {
        text(R.id.tv_cancel).performClick();
        Map<String, Object> result = reply("onPickerResult");
        assertEquals(400.0, result.get("status"));
        assertEquals("error", result.get("msg"));
    }

    @Test
    public void setActionNameNeedsBothLabels() {
        wheel.setActionName("OK", "Back");
        assertEquals("OK", text(R.id.tv_done).getText().toString());
        assertEquals("Back", text(R.id.tv_cancel).getText().toString());
        // An empty second label makes setActionName change nothing, so done keeps the OK from the
        // call before.
        wheel.setActionName("Save", "");
        assertEquals("OK", text(R.id.tv_done).getText().toString());
    }
}
