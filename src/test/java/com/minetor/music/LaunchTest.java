/*
 * Launches the app, then checks two things: the page URL carries the restored tab, and the
 * service's state names the same source. It then switches to radio and restarts, which closes and
 * relaunches the app, so the tab and the source must both come back from what was saved.
 */
package com.minetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import car.HeadUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launch: the launcher opens the page on the restored tab and the service's state reaches it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void pageOpensOnRestoredTabAndGetsState() throws Exception {
        HeadUnit car = new HeadUnit(System.out);
        car.launch();
        assertEquals("file:///android_asset/index.html#usb", car.webView().getLastLoadedUrl());
        assertEquals("usb", new JSONObject(car.state()).getString("source"));
        car.line("source {\"source\":\"radio\"}");
        car.line("restart");
        assertTrue(car.webView().getLastLoadedUrl().endsWith("#radio"));
        assertEquals("radio", new JSONObject(car.state()).getString("source"));
    }
}
