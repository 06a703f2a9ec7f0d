package talvizo.facebook.messenger;

import android.app.Application;
import android.content.Context;

public class FacebookLightApplication extends Application {
    public static boolean isDebugging = false;
    public static boolean isShowAds = true;
    // URLs under this prefix are answered by the app itself (see BackgroundPreview.interceptResponse)
    public static final String CUSTOME_FILE_PREFIX = "https://custome.file/";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
