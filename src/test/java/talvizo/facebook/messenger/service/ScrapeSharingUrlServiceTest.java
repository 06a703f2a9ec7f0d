/*
 * Runs ScrapeSharingUrlService's onHandleIntent directly with a shared URL while
 * BackgroundPickerTest.networkDown records and refuses every connection. It expects the first URI
 * the proxy saw to be the sharing debugger, with the shared URL as its encoded q parameter. It
 * also expects exactly one log line under ScrapeSharing, holding that same URI.
 */
package talvizo.facebook.messenger.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.CookieManager;

import java.net.ProxySelector;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import talvizo.facebook.messenger.activity.BackgroundPickerTest;

/**
 * The re-scrape request goes out for the shared URL, and its failure here is caught.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrapeSharingUrlServiceTest {

    @Test
    public void requestsTheDebuggerForTheSharedUrl() {
        String debugger = "https://developers.facebook.com/tools/debug/sharing?q=https%3A%2F%2Fexample.com%2Fpost%3Fid%3D1";
        // A login cookie is set before the service runs.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1");
        Intent intent = new Intent().putExtra(ScrapeSharingUrlService.SCRAPE_URL_KEY, "https://example.com/post?id=1");
        // The request never leaves the machine, but its URI is recorded before the connection
        // fails.
        ProxySelector previous = BackgroundPickerTest.networkDown();
        try {
            Robolectric.buildIntentService(ScrapeSharingUrlService.class, intent).create().get().onHandleIntent(intent);
        } finally {
            ProxySelector.setDefault(previous);
        }
        assertEquals(debugger, BackgroundPickerTest.requested.get(0).toString());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ScrapeSharing");
        assertEquals(debugger, logs.get(0).msg);
        assertEquals(1, logs.size());
    }
}
