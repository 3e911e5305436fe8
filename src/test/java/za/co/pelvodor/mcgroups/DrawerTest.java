/*
 * Checks the navigation drawer of a MainActivity whose features answer has arrived. Each page item
 * loads its path under the group's endpoint, and a page is fetched fresh the first time and from
 * the cache after that. Scan asks for the camera and shows a toast on denial, and exit finishes
 * the activity.
 */
package za.co.pelvodor.mcgroups;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends Harness {

    /**
     * Turns on the locate and gift card items, then waits until locate is visible, which shows the
     * features answer has been applied.
     */
    MainActivity signedIn() throws Exception {
        feature("locate", true);
        feature("vgcards", true);
        MainActivity a = launchMain().get();
        Menu m = menu(a);
        assertTrue(Host.idleUntil(() -> m.findItem(R.id.nav_locate).isVisible()));
        return a;
    }

    static Menu menu(MainActivity a) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void eachItemLoadsItsPage() throws Exception {
        MainActivity a = signedIn();
        // Each row pairs an item id with the path expected after server.url()/mcgroups, the
        // endpoint Harness sets before each test.
        Object[][] pages = {{R.id.nav_profile, "/memberpage"}, {R.id.nav_promo, "/promos"}, {R.id.nav_otp, "/otp"},
                {R.id.nav_inbox, "/inbox"}, {R.id.nav_statement, "/statement"}, {R.id.nav_tickets, "/tickets"},
                {R.id.nav_rewards, "/rewards"}, {R.id.nav_help, "/helpdesk"}, {R.id.nav_giftcards, "/vgcards"},
                {R.id.nav_more, "/more"}, {R.id.nav_locate, "/locate"}};
        for (Object[] page : pages) {
            // Selects the item through the listener, as a tap would.
            a.onNavigationItemSelected(menu(a).findItem((Integer) page[0]));
            assertEquals(server.url() + "/mcgroups" + page[1], Host.web(a).getLastLoadedUrl());
        }
    }

    @Test
    public void pageComesFromTheNetworkFirstThenFromTheCache() throws Exception {
        MainActivity a = signedIn();
        WebSettings settings = ((WebView) a.findViewById(R.id.webview1)).getSettings();
        a.onNavigationItemSelected(menu(a).findItem(R.id.nav_statement));
        // The first visit to an item bypasses the cache; choosing the same item again allows a
        // cached copy.
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        a.onNavigationItemSelected(menu(a).findItem(R.id.nav_statement));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());
    }

    @Test
    public void scanAsksForTheCameraAndExitFinishes() throws Exception {
        MainActivity a = signedIn();
        a.onNavigationItemSelected(menu(a).findItem(R.id.nav_scan));
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
        // The denial is fed back with the same request code the activity used.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast());
        // Exit finishes the activity instead of loading a page.
        a.onNavigationItemSelected(menu(a).findItem(R.id.nav_exit));
        assertTrue(a.isFinishing());
    }
}
