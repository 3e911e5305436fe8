/*
 * Robolectric checks of how MainActivity first comes up. The first case expects a support toolbar,
 * a DrawerLayout, a floating button that is not visible and a visible progress bar. It also checks
 * that the McGroupSettings constants match the app's own name, channel id and user-agent string.
 * The second case removes the active network before launch and expects the bundled offline page,
 * then expects a drawer item to load its server page anyway.
 */
package za.co.pelvodor.mcgroups;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Harness {

    @Test
    public void startShowsToolbarDrawerHiddenFabAndProgress() {
        MainActivity a = launchMain().get();
        assertNotNull(((AppCompatActivity) a).getSupportActionBar());
        assertTrue(a.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.awv_progressBar).getVisibility());
        assertEquals("McGroups", McGroupSettings.GROUP_PROPER_NAME);
        assertEquals("mcgroups_channel", McGroupSettings.GROUP_CHANNEL_ID);
        assertEquals(a.getString(R.string.app_user_agent), McGroupSettings.USER_AGENT);
    }

    @Test
    public void startWithoutNetworkLoadsOfflinePage() {
        // The active network is cleared before launchMain, because MainActivity reads connectivity
        // while it starts; clearing it afterwards would not lead to the offline page.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity a = launchMain().get();
        assertEquals("file:///android_asset/offline.html", Host.web(a).getLastLoadedUrl());
        // With no network, selecting the promo item is still expected to load the promos URL on
        // server.url(), not a second offline page.
        a.onNavigationItemSelected(DrawerTest.menu(a).findItem(R.id.nav_promo));
        assertEquals(server.url() + "/mcgroups/promos", Host.web(a).getLastLoadedUrl());
    }
}
