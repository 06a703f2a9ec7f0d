package talvizo.facebook.messenger.spyglass.mentions;

import android.net.Uri;

import talvizo.facebook.messenger.FacebookLightApplication;
import talvizo.facebook.messenger.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wallpaper server's search API, whose address is the wallpaper_server_url setting.
 */
public class Client {

    /**
     * One page of wallpapers for a search: objects with urls.small and urls.thumb. Throws when the
     * server can't be reached or answers with an error.
     */
    public static JSONArray searchWallPaper(String category, int page) throws IOException, JSONException {
        String server = FacebookLightApplication.getContext().getString(R.string.wallpaper_server_url);
        Uri uri = Uri.parse(server).buildUpon().appendEncodedPath("search/photos")
                .appendQueryParameter("query", category)
                .appendQueryParameter("page", String.valueOf(page)).build();
        try (InputStream in = new URL(uri.toString()).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("results");
        }
    }
}
