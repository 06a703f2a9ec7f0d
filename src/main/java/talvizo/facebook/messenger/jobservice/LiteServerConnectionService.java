/*
 * A JobIntentService that runs queued intents on a worker thread. The one action it acts on posts
 * the Firebase token to the app server as a form field. Errors are only logged, so a failed post
 * is not retried.
 */
package talvizo.facebook.messenger.jobservice;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import talvizo.facebook.messenger.R;
import talvizo.facebook.messenger.custome.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the app's server (the app_server_url setting) off the main thread.
 */
public class LiteServerConnectionService extends JobIntentService {
    public static final String TAG = "LiteServerConnection";
    static final int JOB_ID = 1001;

    public static void enqueueWork(Context context, Intent work) {
        // Every enqueue for this class must use the same JOB_ID, so the ID is fixed here.
        enqueueWork(context, LiteServerConnectionService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents with any other action are dropped without notice.
        if ("update_firebase_action".equals(intent.getAction())) {
            updateFirebaseToken(intent.getStringExtra(MyFirebaseInstanceIDService.FIREBASE_TOKEN));
        }
    }

    private void updateFirebaseToken(String token) {
        try {
            URL url = new URL(getString(R.string.app_server_url) + "/firebase_token");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // String.valueOf turns a missing token extra into the text "null", and that text
                // is what gets sent.
                out.write(("token=" + URLEncoder.encode(String.valueOf(token), "UTF-8")).getBytes("UTF-8"));
            }
            // Reading the response code sends the request and waits for the answer; the response
            // body is never read.
            Utils.log(TAG, "update_firebase_action: " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            Utils.log(TAG, "update_firebase_action", e);
        }
    }
}
