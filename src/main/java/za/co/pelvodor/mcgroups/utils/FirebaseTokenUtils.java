/*
 * Fetches the current Firebase Cloud Messaging token asynchronously. On success it registers the
 * token with the server along with this install's persisted unique ID, subscribes to the group
 * topic and reports back through an optional callback. sendTokenToServer repeats only the
 * registration step, for a token the caller already has.
 */
package za.co.pelvodor.mcgroups.utils;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import za.co.pelvodor.mcgroups.McGroupSettings;

public class FirebaseTokenUtils {

    /**
     * At most one method fires per refresh, on failure or on success, and none fires when the
     * callback passed is null.
     */
    public interface TokenCallback {
        void onTokenReceived(String token);
        void onTokenFailed(Exception e);
    }

    public static void refreshFirebaseToken(Context context, TokenCallback callback) {
        String UNIQUE_ID = PreferenceUtils.getUniqueId(context);
        String TOPIC = McGroupSettings.GROUP_TOPIC;

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w("FirebaseTokenUtils", "Fetching FCM registration token failed", task.getException());
                        if (callback != null) {
                            callback.onTokenFailed(task.getException());
                        }
                        // Returning here keeps the failure path from calling getResult on a failed
                        // task, which would throw.
                        return;
                    }

                    String token = task.getResult();
                    McGroupSettings.logIt("refreshFirebaseToken - Got new token: " + token);
                    NetworkUtils.sendRegistrationToServer(token, UNIQUE_ID, context);
                    subscribeToTopic(TOPIC);
                    if (callback != null) {
                        callback.onTokenReceived(token);
                    }
                });
    }

    public static void subscribeToTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void sendTokenToServer(Context context, String token) {
        String uniqueId = PreferenceUtils.getUniqueId(context);
        NetworkUtils.sendRegistrationToServer(token, uniqueId, context);
    }
}
