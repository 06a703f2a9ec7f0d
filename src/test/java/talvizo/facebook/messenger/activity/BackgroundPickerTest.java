/*
 * Drives BackgroundSelectActivity and BackgroundPreview under Robolectric against a wallpaper
 * server expected at a fixed local address, with the main looper paused so each step idles it
 * explicitly. Helpers build the picker for the store key chat_1, wait on real and looper time
 * together, and cut the network through a JVM-wide ProxySelector. They replay the picker's
 * startActivityForResult by building the preview from the recorded intent. set() closes the loop
 * by returning the preview's result to the picker and reading what was saved under chat_1.
 */
package talvizo.facebook.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import talvizo.facebook.messenger.FacebookLightApplication;
import talvizo.facebook.messenger.R;
import talvizo.facebook.messenger.spyglass.mentions.Client;

/**
 * The picker against the stand-in wallpaper server, and the preview it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPickerTest {
    /**
     * Every thumbnail tag and saved wallpaper URL is expected to start with this address.
     */
    static final String SERVER = "http://127.0.0.1:18080/photo/";
    static final String CSS = FacebookLightApplication.CUSTOME_FILE_PREFIX + "background_preview.css";
    /**
     * Public and static because ScrapeSharingUrlServiceTest reads the URIs that networkDown's
     * selector records; networkDown clears the list first.
     */
    public static final List<URI> requested = new ArrayList<>();

    BackgroundSelectActivity picker;

    /**
     * Runs up to 200 rounds of 25 ms real sleep plus 25 ms of looper time, about 5 s of wall time,
     * before the final assert fails. The sleep lets pool threads finish, and the idle runs what
     * they posted.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Sends every connection to a closed port on this machine, as if the network were down. */
    public static ProxySelector networkDown() {
        // The selector is JVM-wide state, so callers must restore the returned one in a finally
        // block, or later tests would stay offline.
        ProxySelector previous = ProxySelector.getDefault();
        requested.clear();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                requested.add(uri);
                // Port 1 on the loopback address is expected to refuse connections, so each
                // connection fails quickly after its URI is recorded.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return previous;
    }

    static ActivityController<BackgroundSelectActivity> buildPicker() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundSelectActivity.class)
                .putExtra(BackgroundSelectActivity.BACKGROUND_STORE_KEY, "chat_1");
        return Robolectric.buildActivity(BackgroundSelectActivity.class, intent);
    }

    RecyclerView startPicker() throws InterruptedException {
        picker = buildPicker().setup().get();
        return loadedGrid();
    }

    RecyclerView loadedGrid() throws InterruptedException {
        View progressBar = picker.findViewById(R.id.background_progress_bar);
        // The progress bar goes away both after a page loads and after a load fails, so this wait
        // also serves the offline test.
        idleUntil(() -> progressBar.getVisibility() == View.GONE);
        return picker.findViewById(R.id.bgGridView);
    }

    /** Opens the preview that the picker asked for, as the system would. */
    BackgroundPreview openPreview() {
        // The picker is expected to have started the preview with request code 1234 and to pass
        // its store key along.
        IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(1234, started.requestCode);
        assertEquals(BackgroundPreview.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("chat_1", started.intent.getStringExtra(BackgroundSelectActivity.BACKGROUND_STORE_KEY));
        return Robolectric.buildActivity(BackgroundPreview.class, started.intent).setup().get();
    }

    BackgroundPreview tapFirstCell(RecyclerView grid) throws InterruptedException {
        // Children exist only once the grid has laid out, which may take further looper time.
        idleUntil(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        return openPreview();
    }

    static String page(BackgroundPreview preview) {
        // Returns the HTML the preview last handed to loadDataWithBaseURL.
        return shadowOf((WebView) preview.findViewById(R.id.background_preview_webview)).getLastLoadDataWithBaseURL().data;
    }

    static WebResourceResponse request(BackgroundPreview preview, String url) {
        WebView webView = preview.findViewById(R.id.background_preview_webview);
        // Asks the WebView's client directly, as the WebView would for a resource that the page
        // references.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
    }

    /** Taps "Set" and hands its RESULT_OK back to the picker; returns what is stored under the key. */
    String set(BackgroundPreview preview) {
        preview.findViewById(R.id.background_preview_set_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // The preview's result is delivered to the picker by hand here, and the picker is expected
        // to finish with RESULT_OK in turn.
        shadowOf(picker).receiveResult(preview.getIntent(), Activity.RESULT_OK, null);
        assertTrue(preview.isFinishing() && picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return PreferenceManager.getDefaultSharedPreferences(preview).getString("chat_1", null);
    }

    @Test
    public void wallpaperGridLoadsFirstPageAndMoreOnScroll() throws Exception {
        // the page is read at once here, but reaches the adapter's list only through the UI thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<BackgroundSelectActivity> controller = buildPicker().create();
        // Restored before start() so that later tasks, thumbnails included, run on real threads
        // again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.background_progress_bar).getVisibility());
        assertEquals(0, ((RecyclerView) controller.get().findViewById(R.id.bgGridView)).getAdapter().getItemCount());
        picker = controller.start().resume().visible().get();
        RecyclerView grid = loadedGrid();
        // A page holds 30 wallpapers.
        assertEquals(30, grid.getAdapter().getItemCount());
        idleUntil(() -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0)).getDrawable() != null);
        assertTrue(((String) grid.getChildAt(0).getTag()).startsWith(SERVER));

        // Bringing the last item into view is expected to request the next page, which appends 30
        // more.
        grid.scrollToPosition(29);
        idleUntil(() -> grid.getAdapter().getItemCount() == 60);
        // the next request asks for page 2
        grid.scrollToPosition(30);
        idleUntil(() -> grid.findViewHolderForAdapterPosition(30) != null);
        // Fetches page 2 directly from the server, so the match relies on the server answering the
        // same way twice.
        assertEquals(Client.searchWallPaper("wallpaper", 2).getJSONObject(0).getJSONObject("urls").getString("thumb"),
                grid.findViewHolderForAdapterPosition(30).itemView.getTag());
    }

    @Test
    public void colourButtonTogglesPaletteAndItsText() throws Exception {
        RecyclerView grid = startPicker();
        TextView colorButton = picker.findViewById(R.id.background_color);
        assertEquals("Colors", colorButton.getText().toString());

        colorButton.performClick();
        assertEquals("Photos", colorButton.getText().toString());
        int paletteSize = picker.getResources().getIntArray(R.array.background_colors).length;
        // In colour mode the count is the palette size, whatever wallpapers were loaded.
        assertEquals(paletteSize, grid.getAdapter().getItemCount());
        // no more wallpapers are loaded while colours are shown
        grid.scrollToPosition(paletteSize - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));

        colorButton.performClick();
        assertEquals("Colors", colorButton.getText().toString());
        // Still 30 after switching back, which shows that the scroll in colour mode fetched no
        // page.
        assertEquals(30, grid.getAdapter().getItemCount());
    }

    @Test
    public void wallpaperPreviewSavesTheSizedUrl() throws Exception {
        BackgroundPreview preview = tapFirstCell(startPicker());
        String html = page(preview);
        // The wallpaper appears in the page's HTML as a CSS background image.
        assertTrue(html, html.contains("background-image: url('" + SERVER));

        WebResourceResponse css = request(preview, CSS);
        assertEquals("text/css", css.getMimeType());
        // The CSS under the app's own prefix is served as text/css and marked no-cache.
        assertEquals("no-cache", css.getResponseHeaders().get("Cache-Control"));
        assertTrue(new String(css.getData().readAllBytes(), "UTF-8").contains("url('" + SERVER));

        String stored = set(preview);
        // The saved value is a wallpaper URL ending in &fit=crop, and it is the same URL the page
        // displays.
        assertTrue(stored, stored.startsWith(SERVER) && stored.endsWith("&fit=crop") && html.contains(stored));
    }

    @Test
    public void colourPreviewSavesTheColour() throws Exception {
        RecyclerView grid = startPicker();
        picker.findViewById(R.id.background_color).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        BackgroundPreview preview = tapFirstCell(grid);
        // The palette's first entry renders as white in the page.
        assertTrue(page(preview).contains("background-color: rgb(255, 255, 255);"));
        // the CSS is served for a colour too, with its placeholder left in it
        assertTrue(new String(request(preview, CSS).getData().readAllBytes(), "UTF-8").contains("BACKGROUND_URL"));

        // A colour is saved as "color:" followed by its CSS form.
        assertEquals("color:rgb(255, 255, 255)", set(preview));
    }

    @Test
    public void galleryPhotoPreviewSavesTheFile() throws Exception {
        picker = buildPicker().setup().get();
        picker.findViewById(R.id.background_from_gallery).performClick();
        IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        // The gallery pick uses request code 12345, separate from the preview's 1234.
        assertEquals(12345, pick.requestCode);

        File photo = File.createTempFile("photo", ".png");
        // Writes a real 64x48 PNG so the preview has a file it can decode.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        BackgroundPreview preview = openPreview();
        // The page references the chosen file through the app's own prefix plus the file path, and
        // a request for that URL is answered with the file's bytes.
        String url = FacebookLightApplication.CUSTOME_FILE_PREFIX + photo.getPath();
        assertTrue(page(preview).contains("url('" + url + "')"));
        assertTrue(request(preview, url).getData().available() > 0);

        // A gallery file is saved as "file:" followed by its path.
        assertEquals("file:" + photo.getPath(), set(preview));
    }

    @Test
    public void failedLoadShowsErrorAndReportButton() throws Exception {
        ProxySelector previous = networkDown();
        try {
            // No wallpapers load while the network is down.
            assertEquals(0, startPicker().getAdapter().getItemCount());
        } finally {
            ProxySelector.setDefault(previous);
        }
        assertEquals(View.VISIBLE, picker.findViewById(R.id.background_error_layout).getVisibility());

        picker.findViewById(R.id.background_report).performClick();
        assertEquals("Thank you for your help!", ShadowToast.getTextOfLatestToast());
        // The report button is expected to thank the user and start a chooser wrapping a
        // message/rfc822 email intent.
        Intent email = shadowOf(picker).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());

        // With activity checking on, starting an activity that nothing resolves throws, and the
        // picker is expected to answer that with a different toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        picker.findViewById(R.id.background_report).performClick();
        assertEquals("No email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bothScreensLoadTheBanner() {
        LinearLayout pickerAd = buildPicker().setup().get().findViewById(R.id.adView);
        // Each screen's ad container holds an AdView whose load has begun.
        assertTrue(((AdView) pickerAd.getChildAt(0)).isLoading());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundPreview.class)
                .putExtra(BackgroundPreview.BACKGROUND_PREVIEW, "color:rgb(0, 0, 0)");
        LinearLayout previewAd = Robolectric.buildActivity(BackgroundPreview.class, intent).setup().get().findViewById(R.id.adView);
        assertTrue(((AdView) previewAd.getChildAt(0)).isLoading());
    }
}
