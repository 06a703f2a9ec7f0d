/*
 * Shows a chosen chat background in a WebView and saves it when the set button is tapped. onCreate
 * reads the intent extra into one of three fields (filePath, colorValue or backgroundJson), fills
 * one placeholder in an asset HTML page and loads that page with the asset folder as its base URL.
 * The WebViewClient sends every request whose URL starts with the custom file prefix to
 * interceptResponse, which serves either a generated stylesheet or a decoded local image. The set
 * button writes a value under storeKey through AppPreferences, then finishes with RESULT_OK so the
 * calling screen can close as well.
 */
package talvizo.facebook.messenger.activity;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

import talvizo.facebook.messenger.FacebookLightApplication;
import talvizo.facebook.messenger.R;
import talvizo.facebook.messenger.custome.SwiftWebView;
import talvizo.facebook.messenger.custome.Utils;
import talvizo.facebook.messenger.util.AppPreferences;
import talvizo.facebook.messenger.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundPreview extends AppCompatActivity {
    public static final String BACKGROUND_PREVIEW = "background_preview_key";
    public static final String TAG = "BackgroundPreview";
    private Button setButton;
    private SwiftWebView webView;
    private AdView adView;

    private JSONObject backgroundJson;
    private String storeKey;
    private String filePath;
    private String colorValue;

    /**
     * Takes the "small" URL from the wallpaper JSON's "urls" object and rewrites its w, h and fit
     * values so the server returns a crop sized for the preview. On a 1080x1920 screen, w becomes
     * 648 (1080*0.6) and h becomes 1190 (1920*0.62 = 1190.4, truncated). It throws JSONException
     * if either key is missing. The same URL is both shown in the page and saved by the set
     * button.
     */
    private String buildBackgroundUrl() throws JSONException {
        String original = backgroundJson.getJSONObject("urls").getString("small");
        String replaced = Utils.replaceUrlParameter(original, "w", String.valueOf((int) (Utils.getScreenWidth() * 0.6)));
        replaced = Utils.replaceUrlParameter(replaced, "h", String.valueOf((int) (Utils.getScreenHeight() * 0.62)));
        replaced = Utils.replaceUrlParameter(replaced, "fit", "crop");

        Utils.log(TAG, "replaced: " + replaced);

        return replaced;
    }

    /**
     * Returning false leaves the request to the WebView's default loading, so only URLs with the
     * custom file prefix are answered locally.
     */
    private boolean urlShouldBeHandledByWebView(String url) {

        if (url.startsWith(FacebookLightApplication.CUSTOME_FILE_PREFIX)) {

            return true;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_preview);

        final String jsonString = getIntent().getStringExtra(BACKGROUND_PREVIEW);
        storeKey = getIntent().getStringExtra(BackgroundSelectActivity.BACKGROUND_STORE_KEY);

        Utils.log(TAG, "jsonString: " + jsonString);
        Utils.log(TAG, "storeKey: " + storeKey);

        // the extra is "file:<path>", "color:<value>" or a wallpaper JSON object
        if (!Utils.isEmpty(jsonString)) {
            // substring(5) drops "file:" and substring(6) drops "color:", the prefixes
            // BackgroundSelectActivity adds. For example, "file:/sdcard/a.jpg" gives
            // "/sdcard/a.jpg".
            if (jsonString.startsWith("file")) {
                filePath = jsonString.substring(5);
            } else if (jsonString.startsWith("color")) {
                colorValue = jsonString.substring(6);
            } else {

                // Any other non-empty extra is parsed as JSON. If parsing fails, backgroundJson
                // stays null and the page loads with its placeholders unreplaced.
                try {
                    backgroundJson = new JSONObject(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        webView = findViewById(R.id.background_preview_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && FacebookLightApplication.isDebugging) {
            WebView.setWebContentsDebuggingEnabled(FacebookLightApplication.isDebugging);
        }
        // On API 21+ the WebResourceRequest overload is called, and on older releases the String
        // overload. Both use the same check and the same handler, so behaviour matches across
        // releases.
        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Utils.log(TAG, "shouldInterceptRequest: " + request.getUrl().toString());

                if (urlShouldBeHandledByWebView(request.getUrl().toString())) {

                    return interceptResponse(request.getUrl().toString());
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Utils.log(TAG, "shouldInterceptRequest: " + url);

                if (urlShouldBeHandledByWebView(url)) {

                    return interceptResponse(url);
                }
                return super.shouldInterceptRequest(view, url);
            }
        });

        // Only one placeholder is filled, and JSON wins over a file path, which wins over a
        // colour. The file case writes the custom prefix plus the path, so the page requests that
        // URL and interceptResponse answers it from disk.
        String html = StringUtils.readAssetFile("background_preview.html", this);
        try {
            if (backgroundJson != null) {
                html = html.replace("BACKGROUND_URL", buildBackgroundUrl());
            } else {
                if (!Utils.isEmpty(filePath)) {
                    html = html.replace("BACKGROUND_URL", FacebookLightApplication.CUSTOME_FILE_PREFIX + filePath);
                } else if (!Utils.isEmpty(colorValue)) {
                    html = html.replace("MESSAGEGROUP_BG_COLOR", colorValue);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With the asset folder as base URL, relative references in the page, such as the
        // stylesheet, resolve under it and pass through shouldInterceptRequest.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

        setButton = findViewById(R.id.background_preview_set_btn);

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // The stored value depends on the kind of background. A file stores the whole
                    // "file:<path>" extra, a wallpaper stores the resized URL, and a colour stores
                    // the whole "color:<value>" extra. If buildBackgroundUrl throws, the catch
                    // skips setResult and finish, so the screen stays open.
                    if (jsonString.startsWith("file")) {
                        AppPreferences.setBackgroundUrl(storeKey, jsonString);

                    } else {
                        if (backgroundJson != null) {
                            AppPreferences.setBackgroundUrl(storeKey, buildBackgroundUrl());

                        } else {
                            if (colorValue != null) {
                                AppPreferences.setBackgroundUrl(storeKey, jsonString);

                            }
                        }
                    }

                    // BackgroundSelectActivity receives this under request code 1234 and finishes
                    // itself in turn.
                    setResult(RESULT_OK);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        if (FacebookLightApplication.isShowAds) {
            LinearLayout adLayout = findViewById(R.id.adView);
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.background_setting_banner_id));
            adLayout.addView(adView);
            Utils.loadBanner(this, adView);
        }

        // The toast appears one second after setup, whether or not the page has loaded by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.bg_is_loading, Toast.LENGTH_LONG).show();
            }
        }, 1000);

    }

    /**
     * Answers two kinds of URL. A URL containing "background_preview.css" gets the asset
     * stylesheet, with BACKGROUND_URL replaced by the wallpaper's unresized small URL. A URL with
     * the custom file prefix gets the local file, decoded at screen size and re-encoded as JPEG.
     * Returning null lets the WebView fetch the URL itself.
     */
    private WebResourceResponse interceptResponse(String url) {

        if (url.contains("background_preview.css")) {
            String previewCss = StringUtils.readAssetFile("background_preview_css/background_preview.css", this);
            if (Utils.isEmpty(previewCss))
                return null;
            try {
                // If this fails, or the preview is a file or a colour, the placeholder stays in the
                // CSS and the file is still served.
                if (backgroundJson != null) {
                    previewCss = previewCss.replace("BACKGROUND_URL", backgroundJson.getJSONObject("urls").getString("small"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                WebResourceResponse response;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // Header names and values come from two parallel string arrays paired by
                    // index. The loop runs over the values array, so the names array must be at
                    // least as long.
                    String[] headersKey = getResources().getStringArray(R.array.okhttp_response_headers);
                    String[] headersValue = getResources().getStringArray(R.array.css_okhttp_response_values);

                    Map<String, String> headerMap = new HashMap<>();

                    for (int i = 0; i < headersValue.length; i++) {
                        headerMap.put(headersKey[i], headersValue[i]);
                    }

                    // The constructor that takes a status and headers exists only from API 21.
                    // Older releases get the three-argument form, which has no headers.
                    response = new WebResourceResponse(getString(R.string.css_content_type_utf8), getString(R.string.encoding_utf8),
                            200,
                            "OK", headerMap,
                            new ByteArrayInputStream(previewCss.getBytes("UTF-8")));
                } else {
                    response = new WebResourceResponse(getString(R.string.css_content_type_utf8), getString(R.string.encoding_utf8),
                            new ByteArrayInputStream(previewCss.getBytes("UTF-8")));
                }
                return response;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (url.startsWith(FacebookLightApplication.CUSTOME_FILE_PREFIX)) {
            try {
                // The image is decoded from the stored filePath, not from the URL path. Any
                // exception during decoding or compressing is logged and turns into a null
                // response.
                Bitmap previewBitmap = Utils.decodeSampledBitmapFromFile(filePath, Utils.getScreenWidth(), Utils.getScreenHeight());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                previewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                return new WebResourceResponse("image/jpeg", "UTF-8", new ByteArrayInputStream(stream.toByteArray()));
            } catch (Exception ex) {
                Utils.log(TAG, "startsWith(CUSTOME_FILE_PREFIX", ex);

                return null;

            }
        }
        // This is also reached when the stylesheet branch hits an encoding error, since that catch
        // only logs.
        return null;

    }
}
