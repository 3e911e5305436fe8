/*
 * Drives MainActivity's JavaScript bridge directly, as the page would, once launch has registered
 * it as "Android". It covers the app hash answered off the UI thread and then saved, the stored
 * credentials and the push prompt, errors, settings and sign-up. It also covers how the result of
 * the notification permission request is recorded. The bridge calls are checked only after a
 * main-looper pass, so that any work they posted there has run.
 */
package za.co.pelvodor.mcgroups;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import za.co.pelvodor.mcgroups.utils.AppSignatureUtils;
import za.co.pelvodor.mcgroups.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends Harness {
    /**
     * Set by bridge(), so a test must call that before using it.
     */
    MainActivity a;

    /** The page's `Android` object, once MainActivity has navigated. */
    MainActivity.WebAppInterface bridge() throws Exception {
        a = launchMain().get();
        // The interface appears only after MainActivity has navigated, so launching alone is not
        // enough; this waits up to 10 s for it.
        assertTrue(Host.idleUntil(() -> Host.web(a).getJavascriptInterface("Android") != null));
        return (MainActivity.WebAppInterface) Host.web(a).getJavascriptInterface("Android");
    }

    @Test
    public void getAppSignatureAnswersTheHashOnTheBridgeThread() throws Exception {
        giveCertificate();
        MainActivity.WebAppInterface bridge = bridge();
        String[] answer = new String[1];
        // The page calls the bridge on a thread of its own rather than the UI thread, so the call
        // is made from a separate thread and joined before the checks.
        Thread bridgeThread = new Thread(() -> answer[0] = bridge.getAppSignature());
        bridgeThread.start();
        bridgeThread.join();
        assertEquals(AppSignatureUtils.getAppSignature(app), answer[0]);
        assertEquals(APP_HASH, answer[0]);
        // The preference is checked only after one looper pass, so that work posted there has run.
        Host.idleUntil(() -> true);
        assertEquals(APP_HASH, PreferenceManager.getDefaultSharedPreferences(app).getString("app_signature", null));
    }

    @Test
    public void pageStoresCredentialsAndAsksAboutPush() throws Exception {
        MainActivity.WebAppInterface bridge = bridge();
        shadowOf(a).getNextStartedActivity();   // sign-up, no card yet
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Locked closed first, so the unlocked mode checked later can only come from storing the
        // card.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        bridge.updateMobile("0821234567");
        bridge.updatePassword("s3cret");
        // Before a card is stored, the push question has not been asked.
        assertFalse(bridge.hasAskedForPushNotifications());
        // Storing the card is what unlocks the drawer and shows the push dialog checked below.
        bridge.updateCard("6001000000042");
        Host.idleUntil(() -> true);
        assertEquals("0821234567", PreferenceUtils.getMobileNumber(app));
        assertEquals("s3cret", PreferenceUtils.getPassword(app));
        assertEquals("6001000000042", PreferenceUtils.getCardNumber(app));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        AlertDialog push = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("a stored card asks for push", push.isShowing());
        push.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // Not now
        Host.idleUntil(() -> true);
        // Declining still counts as asked, and it leaves the permission ungranted.
        assertTrue(bridge.hasAskedForPushNotifications());
        assertFalse(bridge.isPushNotificationPermissionGranted());

        bridge.showError("Card not found");
        Host.idleUntil(() -> true);
        assertEquals("Card not found", ShadowToast.getTextOfLatestToast());
        // Opens the system's notification settings for the app, which shows up as the action of
        // the next started activity.
        bridge.updateNotificationSettings();
        Host.idleUntil(() -> true);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        bridge.signup();
        Host.idleUntil(() -> true);
        assertEquals(SignupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushPermissionGrantedOrDenied() throws Exception {
        // Stored before launch, so MainActivity starts with a card.
        PreferenceUtils.saveUserCredentials(app, "0821234567", "6001000000042", "s3cret");
        MainActivity.WebAppInterface bridge = bridge();
        bridge.requestPushNotifications();
        Host.idleUntil(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Enable
        Host.idleUntil(() -> true);
        // Enable leads to a runtime request for exactly the notification permission.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked);
        // The same request code is fed back with each result, as the system would do.
        int code = shadowOf(a).getLastRequestedPermission().requestCode;

        a.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // The default given to getBoolean is the opposite of the expected value, so a missing key
        // fails the check, here and for the denial below.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notifications", false));
        assertEquals("Push notifications enabled.", ShadowToast.getTextOfLatestToast());
        a.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notifications", true));
        assertEquals("Push notifications disabled.", ShadowToast.getTextOfLatestToast());
    }
}
