/*
 * Handles Firebase instance ID token refreshes by saving the new token in app preferences, then
 * queuing work on LiteServerConnectionService with the update action and the token.
 */
package talvizo.facebook.messenger.jobservice;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import talvizo.facebook.messenger.util.AppPreferences;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Intent extra key that carries the refreshed token to LiteServerConnectionService.
     */
    public static final String FIREBASE_TOKEN = "firebase_token_key";

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        AppPreferences.setFirebaseToken(token);
        Intent intent = new Intent(this, LiteServerConnectionService.class);
        intent.setAction("update_firebase_action");
        intent.putExtra(FIREBASE_TOKEN, token);
        LiteServerConnectionService.enqueueWork(getApplicationContext(),intent);
    }

}
