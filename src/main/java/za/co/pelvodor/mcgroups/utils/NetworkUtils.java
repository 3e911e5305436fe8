/*
 * Provides two static network helpers: a connectivity check, and a fire-and-forget post that
 * registers the push token. The registration goes to GROUP_URL/GROUP_ENDPOINT/api/register/VERSION
 * together with the device id and the stored card and mobile. Its result is only logged, so no
 * caller learns of success or failure.
 */
package za.co.pelvodor.mcgroups.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import za.co.pelvodor.mcgroups.McGroupSettings;

public class NetworkUtils {

    /**
     * True when the system reports an active, connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like no network.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Registers this device's push token with the group's server, with the stored card and mobile
     * so that the server can tie the device to the member.
     */
    public static void sendRegistrationToServer(String token, String uniqueId, Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("deviceid", uniqueId);
            // Stored values default to an empty string, so a device that has not signed up yet
            // still registers its token, with a blank card and mobile.
            json.put("card", PreferenceUtils.getCardNumberWithDefault(context, ""));
            json.put("mobile", PreferenceUtils.getMobileNumberWithDefault(context, ""));
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
            Request request = new Request.Builder()
                    .url(McGroupSettings.GROUP_URL + "/" + McGroupSettings.GROUP_ENDPOINT + "/api/register/" + McGroupSettings.VERSION)
                    .header("User-Agent", McGroupSettings.USER_AGENT)
                    .post(body)
                    .build();
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    McGroupSettings.logIt("sendRegistrationToServer failed: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    McGroupSettings.logIt("sendRegistrationToServer: HTTP " + response.code());
                    // The body is never read, so closing the response is what releases its
                    // connection.
                    response.close();
                }
            });
        } catch (Exception e) {
            // Covers failures while building the JSON or the request; they are logged and not
            // rethrown.
            McGroupSettings.logIt("sendRegistrationToServer failed: " + e.getMessage());
        }
    }
}
