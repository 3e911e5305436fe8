/*
 * Builds and posts notifications that open MainActivity when tapped. buildBasicNotification sets
 * the icons, colour, default sound, title and body on the group channel. buildDataNotification
 * adds an expanded style on top of that. showNotification creates the group channel with high
 * importance before posting.
 */
package za.co.pelvodor.mcgroups.utils;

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

import androidx.core.app.NotificationCompat;

import za.co.pelvodor.mcgroups.MainActivity;
import za.co.pelvodor.mcgroups.McGroupSettings;
import za.co.pelvodor.mcgroups.R;

public class NotificationUtils {

    public static PendingIntent createPendingIntent(Context context, Class<?> targetActivity) {
        Intent intent = new Intent(context, targetActivity);
        // CLEAR_TOP: if MainActivity is already in the task, the activities above it are cleared
        // instead of another copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int flags;
        // From Android 12 (API 31, S) every PendingIntent must declare its mutability, so
        // FLAG_IMMUTABLE is added there. UPDATE_CURRENT keeps an existing matching PendingIntent
        // but replaces its extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // With request code 0 and the same target, every call resolves to the same PendingIntent,
        // updated in place rather than created anew.
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    public static NotificationCompat.Builder buildBasicNotification(Context context, String title, String body) {
        String channelId = McGroupSettings.GROUP_CHANNEL_ID;
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        PendingIntent pendingIntent = createPendingIntent(context, MainActivity.class);

        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_mx_notify)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_foreground))
                .setColor(context.getResources().getColor(R.color.gblue))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);
    }

    public static NotificationCompat.Builder buildDataNotification(Context context, String title, String body, Bitmap imageBitmap) {

        NotificationCompat.Builder builder = buildBasicNotification(context, title, body);

        // With an image, the expanded view shows the picture and repeats the body as its summary.
        // Without one, BigTextStyle lets a long body show in full when expanded.
        if (imageBitmap != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .setSummaryText(body)
                    .bigPicture(imageBitmap));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }

        return builder;
    }

    public static void createNotificationChannel(Context context, String channelId, String channelName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
    }

    public static void showNotification(Context context, NotificationCompat.Builder builder, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = McGroupSettings.GROUP_CHANNEL_ID;
        String channelName = McGroupSettings.GROUP_NOTIFICATION_TITLE;
        // The channel must exist before notify, or the system drops the notification. Creating it
        // on every post covers first use.
        createNotificationChannel(context, channelId, channelName);

        notificationManager.notify(notificationId, builder.build());
    }
}
