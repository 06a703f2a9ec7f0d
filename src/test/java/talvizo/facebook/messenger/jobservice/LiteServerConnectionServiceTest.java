/*
 * Starts MyFirebaseInstanceIDService with the token-refresh action and expects the current token
 * in the default preferences and a pending JobScheduler job for LiteServerConnectionService. It
 * then runs the work by hand, calling onHandleWork with the same action and token instead of
 * letting the scheduler run it. Finally it reads the server's /firebase_token back over GET and
 * expects the token in the reply.
 */
package talvizo.facebook.messenger.jobservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talvizo.facebook.messenger.R;
import talvizo.facebook.messenger.util.AppPreferences;

/**
 * A token refresh is stored, queued, and the queued work sends it to the app server.
 */
@RunWith(RobolectricTestRunner.class)
public class LiteServerConnectionServiceTest {

    @Test
    public void refreshedTokenIsStoredQueuedAndSent() throws Exception {
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        // The token is read back from Firebase rather than fixed in the test.
        String token = FirebaseInstanceId.getInstance().getToken();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString(AppPreferences.FIREBASE_TOKEN, null));
        // Only the first pending job is checked.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(LiteServerConnectionService.class.getName(), job.getService().getClassName());

        Intent work = new Intent("update_firebase_action").putExtra(MyFirebaseInstanceIDService.FIREBASE_TOKEN, token);
        Robolectric.buildService(LiteServerConnectionService.class).create().get().onHandleWork(work);
        // Relies on the app server answering a GET on the same path with a body that includes the
        // tokens posted to it.
        try (InputStream in = new URL(app.getString(R.string.app_server_url) + "/firebase_token").openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains(token));
        }
    }
}
