/*
 * Robolectric checks of MainActivity's options menu, floating button and back handling, each
 * starting from a signed-in launch. Menu items are expected to open the system notification and
 * app-details screens, the privacy and delete-profile pages, or to finish the activity. The
 * floating button opens the OTP page by default, or the QR scanner once "scan" is chosen, and it
 * asks for CAMERA first if that is not yet granted. Back on the promos page asks before leaving.
 * Back on any other page loads promos.
 */
package za.co.pelvodor.mcgroups;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import za.co.pelvodor.mcgroups.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class MenuFabBackTest extends Harness {

    /**
     * Credentials are saved before launch so MainActivity finds them and posts its sign-in. The
     * method returns only once the recording web view has a posted URL, so later URL assertions
     * are not made while the sign-in is still pending.
     */
    MainActivity signedIn() throws Exception {
        PreferenceUtils.saveUserCredentials(app, "0821234567", "6001000000042", "s3cret");
        MainActivity a = launchMain().get();
        assertTrue(Host.idleUntil(() -> Host.web(a).postedUrl != null));
        return a;
    }

    /**
     * The cast holds only while the app builds its dialogs with androidx AlertDialog. A platform
     * dialog would throw ClassCastException here.
     */
    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void optionsMenuOpensSettingsPagesAndExits() throws Exception {
        MainActivity a = signedIn();
        // The notification settings intent must carry the package name in EXTRA_APP_PACKAGE, or
        // the system screen would not know which app to show.
        shadowOf(a).clickMenuItem(R.id.action_notifications);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next.getAction());
        assertEquals(a.getPackageName(), next.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The camera item opens the app-details screen instead, and that screen is addressed by a
        // "package:" URI rather than by an extra.
        shadowOf(a).clickMenuItem(R.id.action_camera);
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:" + a.getPackageName(), next.getDataString());
        shadowOf(a).clickMenuItem(R.id.privacy);
        assertEquals("https://privacy.loyaltyclub.example/", Host.web(a).getLastLoadedUrl());
        shadowOf(a).clickMenuItem(R.id.delete);
        assertEquals(server.url() + "/mcgroups/deleteprofile/", Host.web(a).getLastLoadedUrl());
        shadowOf(a).clickMenuItem(R.id.exit);
        assertTrue(a.isFinishing());
    }

    @Test
    public void fabOpensOtpOrTheScannerAsChosen() throws Exception {
        MainActivity a = signedIn();
        a.findViewById(R.id.fab).performClick();
        assertEquals(server.url() + "/mcgroups/otp", Host.web(a).getLastLoadedUrl());

        // Item 1 of the preference dialog stores "scan" under fab_preference in the default shared
        // preferences, and the floating button reads that choice on its next click.
        shadowOf(a).clickMenuItem(R.id.action_fab_preference);
        AlertDialog dialog = latestDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals("scan", PreferenceManager.getDefaultSharedPreferences(app).getString("fab_preference", null));
        a.findViewById(R.id.fab).performClick();
        // CAMERA is not yet granted, so this click requests the permission instead of starting the
        // scanner.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // The queued started-for-result entry is consumed here so that the
        // getNextStartedActivityForResult call below returns the scanner launch.
        shadowOf(a).getNextStartedActivityForResult();   // the permission request
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.fab).performClick();
        assertEquals(QRScannerBudiyevActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void backOnHomeAsksToLeaveElsewhereGoesHome() throws Exception {
        MainActivity a = signedIn();
        Menu m = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // Promos counts as the home page, so back there shows the exit dialog instead of
        // navigating.
        a.onNavigationItemSelected(m.findItem(R.id.nav_promo));
        Host.finishPage(a);
        a.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog exit = latestDialog();
        // The dismiss happens on the main looper, so the test idles until the dialog is gone
        // before checking that the activity is still running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // Stay
        assertTrue(Host.idleUntil(() -> !exit.isShowing()));
        assertFalse(a.isFinishing());

        a.onNavigationItemSelected(m.findItem(R.id.nav_inbox));
        Host.finishPage(a);
        // Even with web history reported as available, back from a page other than home is
        // expected to load the promos URL.
        Host.web(a).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(server.url() + "/mcgroups/promos", Host.web(a).getLastLoadedUrl());
        Host.finishPage(a);

        // A second back on home builds a new dialog, which assertNotSame proves. Its positive
        // button then finishes the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertNotSame(exit, latestDialog());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Leave
        assertTrue(Host.idleUntil(a::isFinishing));
    }
}
