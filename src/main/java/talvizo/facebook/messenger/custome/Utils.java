/*
 * Static helpers shared across the app: logging that debug calls skip unless
 * FacebookLightApplication.isDebugging is set, sizes from the system display metrics, a colour in
 * CSS form, query rewriting, memory-saving bitmap decoding, parallel AsyncTask launch and banner
 * loading. None of them keeps state of its own.
 */
package talvizo.facebook.messenger.custome;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import talvizo.facebook.messenger.FacebookLightApplication;

public class Utils {

    /**
     * Silent while isDebugging keeps its initial value of false. logLoge is the variant that
     * always logs.
     */
    public static void log(String tag, String msg) {
        if (FacebookLightApplication.isDebugging) {
            Log.d(tag, msg);
        }
    }

    public static void log(String tag, String msg, Throwable throwable) {
        if (FacebookLightApplication.isDebugging) {
            Log.d(tag, msg, throwable);
        }
    }

    public static void logLoge(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    /**
     * Uses the system resources' density, not the app's own configuration. At density 2.75, dp(16)
     * gives 44.
     */
    public static int dp(int value) {
        return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * A colour as CSS takes it, such as "rgb(255, 205, 210)".
     */
    public static String intColor2rbg(int color) {
        // Alpha is dropped, so a half-transparent colour comes out fully opaque in CSS.
        return "rgb(" + Color.red(color) + ", " + Color.green(color) + ", " + Color.blue(color) + ")";
    }

    /**
     * The url with the query parameter key set to value, replaced where it stands or added.
     */
    public static String replaceUrlParameter(String url, String key, String value) {
        Uri uri = Uri.parse(url);
        // The query is cleared and rebuilt name by name, keeping the original order.
        // getQueryParameter returns only a name's first value, so repeated parameters collapse
        // into one. For ?w=400&fit=crop with key w and value 1080, the result is ?w=1080&fit=crop.
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            builder.appendQueryParameter(name, name.equals(key) ? value : uri.getQueryParameter(name));
        }
        // An absent key is appended after every existing parameter.
        if (!uri.getQueryParameterNames().contains(key)) {
            builder.appendQueryParameter(key, value);
        }
        return builder.build().toString();
    }

    /**
     * Decodes the file at the largest power-of-two reduction that still covers width x height.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = 1;
        // Doubles the sample size while halving again would still cover both targets. A 4000x3000
        // file wanted at 900x700 goes to 2 (2000x1500), then 4 (1000x750), and stops because 500
        // is under 900, so it decodes at 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static void executeAsyncTask(AsyncTask task) {
        // The thread pool runs tasks side by side, whereas plain execute() would queue them one
        // after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void loadBanner(Context context, AdView adView) {
        log("Utils", "loadBanner in " + context.getClass().getSimpleName());
        adView.loadAd(new AdRequest.Builder().build());
    }
}
