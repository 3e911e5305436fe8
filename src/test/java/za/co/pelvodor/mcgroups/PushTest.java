/*
 * Robolectric checks of McFirebaseMessagingService as it runs when Firebase starts the app with no
 * screen open. freshService sets the static McGroupSettings fields to sentinel values before the
 * service is created, then points GROUP_URL at the fake server. A new token is expected to be
 * posted to the server with the stored card and mobile number. A "tokenrenew" data message shows
 * nothing. Notification and data messages are shown as notification id 0. The last case checks
 * that NotificationUtils picks big-picture or big-text style depending on whether a bitmap is
 * given.
 */
package za.co.pelvodor.mcgroups;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import za.co.pelvodor.mcgroups.utils.NotificationUtils;
import za.co.pelvodor.mcgroups.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends Harness {

    /** The service as Firebase starts it in a fresh process: no screen opened, settings at their defaults. */
    McFirebaseMessagingService freshService() {
        // The sentinels must be set before create(). The tests below expect the channel id and
        // title taken from app resources, not these values, so creating the service has to replace
        // them.
        McGroupSettings.GROUP_URL = McGroupSettings.GROUP_TOPIC = McGroupSettings.GROUP_NOTIFICATION_TITLE = "--not-set--";
        McGroupSettings.GROUP_CHANNEL_ID = "--not-set--_channel";
        McFirebaseMessagingService service = Robolectric.buildService(McFirebaseMessagingService.class).create().get();
        // GROUP_URL is set only after create(), so that settings loaded while the service is
        // created cannot point network calls away from the fake server.
        McGroupSettings.GROUP_URL = server.url();
        return service;
    }

    Notification shown() {
        // Id 0 is the id these tests expect every notification to be posted under. The result is
        // null when nothing was shown.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        // Credentials are saved first because the registration is expected to carry the card and
        // mobile number along with the token and device id.
        PreferenceUtils.saveUserCredentials(app, "0821234567", "6001000000042", "s3cret");
        freshService().onNewToken("token-1");
        assertTrue(Host.idleUntil(() -> !server.registrations.isEmpty()));
        assertEquals(Map.of("token", "token-1", "deviceid", PreferenceUtils.getUniqueId(app), "card", "6001000000042",
                "mobile", "0821234567"), server.registrations.get(0));
    }

    @Test
    public void tokenRenewMessageAsksFirebaseForTheTokenAgain() throws Exception {
        freshService().onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("action", "tokenrenew").build());
        // there are no Firebase servers here, so the token request ends in the registration's failure branch
        assertTrue(Host.idleUntil(() -> ShadowLog.getLogsForTag("McFirebaseMsgService").stream()
                .anyMatch(log -> log.msg.equals("McFirebaseMessagingService updateRegistrations failed"))));
        // A token-renew message must post no notification at all.
        assertNull("nothing shown", shown());
    }

    @Test
    public void notificationBeforeAnyScreenUsesTheAppsChannelAndTitle() {
        Bundle payload = new Bundle();
        // These gcm.n keys give the RemoteMessage a notification part with a body and no title, so
        // the title has to come from the app.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.body", "Double points today");
        freshService().onMessageReceived(new RemoteMessage(payload));
        Notification n = shown();
        // The channel id is the default channel name resource plus "_channel", not the
        // "--not-set--_channel" sentinel.
        assertEquals(app.getString(R.string.default_notification_channel_name) + "_channel", n.getChannelId());
        assertEquals(app.getString(R.string.group_notification_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double points today", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void dataMessageShowsItsTitleAndMessage() {
        // A data-only message supplies its own title and message. The message is expected as big
        // text on the mcgroups_channel channel.
        freshService().onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Voucher").addData("message", "R50 off this weekend").build());
        Notification n = shown();
        assertEquals("Voucher", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("R50 off this weekend", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("mcgroups_channel", n.getChannelId());
    }

    @Test
    public void notificationUtilsShowDataNotificationsOnTheAppsChannel() {
        // McGroupSettings is loaded from the app so the channel id and channel name come from its
        // resources rather than from values another case left in the static fields.
        McGroupSettings.loadSettings(app);
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // With a bitmap, the notification uses BigPictureStyle, and showing it creates the
        // mcgroups_channel channel named "McGroups".
        NotificationUtils.showNotification(app, NotificationUtils.buildDataNotification(app, "Deck", "New deck", picture), 0);
        Notification n = shown();
        assertEquals("mcgroups_channel", n.getChannelId());
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("McGroups", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("mcgroups_channel").getName().toString());
        // The same id 0 replaces the first notification, so shown() returns this one. A null
        // picture falls back to BigTextStyle.
        NotificationUtils.showNotification(app, NotificationUtils.buildDataNotification(app, "Deck", "New deck", null), 0);
        assertEquals(Notification.BigTextStyle.class.getName(), shown().extras.getString(Notification.EXTRA_TEMPLATE));
    }
}
