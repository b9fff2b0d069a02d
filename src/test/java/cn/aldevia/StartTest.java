package cn.aldevia;

import static org.junit.Assert.assertEquals;

import cn.aldevia.xwebkit.BuildConfig;

import org.junit.Test;

public class StartTest extends AppTestCase {

    @Test
    public void startLoadsThePage() {
        String url = org.robolectric.Shadows.shadowOf(webKit).getLastLoadedUrl();
        System.out.println("page loaded from " + url);
        assertEquals(BuildConfig.weburl, url);
    }
}
