package talvizo.facebook.messenger.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class StringUtils {

    /**
     * The whole text of an asset, or null when it can't be read.
     */
    public static String readAssetFile(String name, Context context) {
        try (InputStream in = context.getAssets().open(name)) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
