/*
 * Background service that takes a URL from its start intent, builds the Facebook sharing-debugger
 * address with that URL as its query, and fetches the page with Jsoup. The request carries a
 * desktop browser user agent and the WebView cookies stored for m.facebook.com. The fetched HTML
 * is only logged. Nothing is sent back to the caller, and exceptions are printed and swallowed.
 */
package talvizo.facebook.messenger.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.jsoup.Jsoup;

import talvizo.facebook.messenger.FacebookLightApplication;
import talvizo.facebook.messenger.custome.Utils;

import java.io.IOException;

public class ScrapeSharingUrlService extends IntentService {
    /**
     * Intent extra key under which callers must put the URL to be scraped.
     */
    public static final String SCRAPE_URL_KEY = "scrape_url_key";

    public ScrapeSharingUrlService() {
        super("ScrapeSharingUrlService");
    }

    /**
     * The name argument is ignored, so the worker thread has the same name as with the no-argument
     * constructor.
     */
    public ScrapeSharingUrlService(String name) {
        super("ScrapeSharingUrlService");
    }

    public static final String DEBUG_HOST = "developers.facebook.com";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (FacebookLightApplication.isDebugging) {
            Log.e("ScrapeSharing", "ScrapeSharingUrlService");
        }
        try {
            final String shareUrl = intent.getStringExtra(SCRAPE_URL_KEY);
            // Sharing debugger page that makes Facebook re-scrape the shared URL
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority(DEBUG_HOST)
                    .appendPath("tools")
                    .appendPath("debug")
                    .appendPath("sharing")
                    .appendQueryParameter("q", shareUrl);
            Log.e("ScrapeSharing", builder.build().toString());
            CookieManager cookieManager = CookieManager.getInstance();
            // Before Lollipop, CookieSyncManager must be created before CookieManager is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(this);
            }
            cookieManager.setAcceptCookie(true);
            String cookie = CookieManager.getInstance().getCookie("https://m.facebook.com");
            try {
                // Runs synchronously on the IntentService worker thread, so the blocking network
                // call stays off the main thread.
                Utils.logLoge("ScrapeSharing", Jsoup.connect(builder.build().toString())
                        .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                        .cookie("https://m.facebook.com", cookie)
                        .get().toString());
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
