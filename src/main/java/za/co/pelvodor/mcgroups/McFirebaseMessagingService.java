/*
 * Receives Firebase Cloud Messaging pushes, shows them as system notifications that open
 * MainActivity, and keeps the device's messaging token registered with the server. onCreate loads
 * McGroupSettings first, because the notification code reads the channel ID and title from its
 * static fields. onMessageReceived logs an analytics view event, then treats a data payload either
 * as a token-renew command or as a titled notification, and separately shows any notification
 * payload as a plain notification. Token work goes to FirebaseTokenUtils, both when the platform
 * issues a new token and when a tokenrenew command arrives.
 */
package za.co.pelvodor.mcgroups;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import za.co.pelvodor.mcgroups.utils.FirebaseTokenUtils;

public class McFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "McFirebaseMsgService";

    /**
     * Set in onCreate, which the service lifecycle runs before any message callback, so
     * onMessageReceived can use it without a null check.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Without this call the notification methods would read the "--not-set--" placeholders for
        // the channel ID and title.
        McGroupSettings.loadSettings(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Handles an incoming message: data payloads and notification payloads.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        McGroupSettings.logIt("From: " + remoteMessage.getFrom());
        Bundle bundle = new Bundle();
        // The message ID becomes the item ID, so each push is logged as one view_item event named
        // "Push Notification".
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, remoteMessage.getMessageId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Push Notification");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        // Data and notification payloads are checked separately, so a message with both, and no
        // "action" key, posts a data notification and then a plain one; both use ID 0, so the
        // plain one replaces the first.
        if (!remoteMessage.getData().isEmpty()) {
            McGroupSettings.logIt("Message data payload: " + remoteMessage.getData());

            // Check for token renewal action
            if (remoteMessage.getData().containsKey("action")) {
                final String action = remoteMessage.getData().get("action");
                if (action.equals("tokenrenew")) {
                    McGroupSettings.logIt("Data message (tokenrenew) received");
                    updateRegistrations();
                }
            } else {
                // Handle general data messages
                sendDataNotification(remoteMessage);
            }
        }

        // Handle notification payload
        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage.getNotification().getBody());
            McGroupSettings.logIt("Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Refresh the Firebase token using the utility class
     */
    public void updateRegistrations() {
        // Both outcomes are only logged; a failed refresh is not retried here.
        FirebaseTokenUtils.refreshFirebaseToken(this, new FirebaseTokenUtils.TokenCallback() {
            @Override
            public void onTokenReceived(String token) {
                McGroupSettings.logIt("McFirebaseMessagingService updateRegistrations completed successfully");
            }

            @Override
            public void onTokenFailed(Exception e) {
                Log.w(TAG, "McFirebaseMessagingService updateRegistrations failed", e);
            }
        });
    }

    /**
     * Called when a new token is issued.
     */
    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
        McGroupSettings.logIt("onNewToken - Got new token: " + token);
    }

    /**
     * Send registration to the server using the utility class
     */
    public void sendRegistrationToServer(String token) {
        // The application context is passed, which outlives this service instance.
        FirebaseTokenUtils.sendTokenToServer(getApplicationContext(), token);
    }

    /**
     * Downloads a bitmap from URL for notifications with images
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        // Any failure, such as a malformed URL, a connection error or a read error, is caught and
        // yields null, and decodeStream also returns null for bytes that are not an image, so
        // callers get either a bitmap or null.
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // The download blocks the calling thread until the whole image has been read.
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Create and show a data notification, with an image if one is given.
     */
    private void sendDataNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From API 31 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // there; request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time
        // and updates it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                        PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = McGroupSettings.GROUP_CHANNEL_ID;
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_mx_notify)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic_launcher_foreground))
                        .setColor(getResources().getColor(R.color.colorAccent))
                        .setContentTitle(remoteMessage.getData().get("title"))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        // Add image if available in data payload
        if (remoteMessage.getData().containsKey("image")) {
            String imageUrl = remoteMessage.getData().get("image");
            // The image is fetched before the notification is built and posted, so a slow download
            // delays the notification.
            Bitmap bigPicture = getBitmapfromUrl(imageUrl);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .setSummaryText(remoteMessage.getData().get("message"))
                    .bigPicture(bigPicture));
        } else {
            // Add big text style if no image
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(remoteMessage.getData().get("message")));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel
        NotificationChannel channel = new NotificationChannel(
                channelId,
                McGroupSettings.GROUP_NOTIFICATION_TITLE,
                NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);

        // Notification ID 0 is shared with sendNotification, so each post replaces whichever of
        // these notifications is still showing.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Create and show a simple notification to the user.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                        PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = McGroupSettings.GROUP_CHANNEL_ID;
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_mx_notify)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic_launcher_foreground))
                        .setColor(getResources().getColor(R.color.gblue))
                        .setContentTitle(McGroupSettings.GROUP_NOTIFICATION_TITLE)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create channel to show notifications.
        NotificationChannel channel = new NotificationChannel(
                channelId,
                McGroupSettings.GROUP_NOTIFICATION_TITLE,
                NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
