/*
 * Checks how the features answer from the local GroupServer shapes MainActivity. Settings written
 * into the group's entry hide or show drawer items, rename two of them, set the home path and
 * switch the endpoint, which is also stored. An endpoint the server has no entry for, a 502 reply,
 * an answer missing expected keys and a refused connection each end on the asset error page.
 */
package za.co.pelvodor.mcgroups;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest extends Harness {

    @Test
    public void groupSettingsSetDrawerLabelsHomeAndEndpoint() throws Exception {
        // Each call rewrites the group's entry in the temporary features file before launch, so
        // the first answer already carries the new values.
        feature("inbox", false);
        feature("rewards", false);
        feature("locate", true);
        feature("vgcards", true);
        feature("tickets_label", "Tickets");
        feature("otplabel", "One-time PIN");
        feature("homeurl", "/deck");
        feature("endpoint", "mcgold");
        MainActivity a = launchMain().get();
        Menu m = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        assertTrue(Host.idleUntil(() -> m.findItem(R.id.nav_locate).isVisible()));
        assertFalse(m.findItem(R.id.nav_inbox).isVisible());
        assertFalse(m.findItem(R.id.nav_rewards).isVisible());
        assertTrue(m.findItem(R.id.nav_giftcards).isVisible());
        assertTrue(m.findItem(R.id.nav_statement).isVisible());
        assertEquals("Tickets", m.findItem(R.id.nav_tickets).getTitle().toString());
        assertEquals("One-time PIN", m.findItem(R.id.nav_otp).getTitle().toString());
        // The endpoint named in the answer is saved as app_endpoint.
        assertEquals("mcgold", PreferenceManager.getDefaultSharedPreferences(app).getString("app_endpoint", null));
        a.onNavigationItemSelected(m.findItem(R.id.nav_promo));
        // The promo item opens homeurl under the new endpoint: server.url() + "/mcgold" + "/deck".
        assertEquals(server.url() + "/mcgold/deck", Host.web(a).getLastLoadedUrl());
    }

    @Test
    public void endpointTheServerDoesNotKnowFallsBackToMcgroups() throws Exception {
        // Both the stored endpoint and the current one name a group that the features file does
        // not hold.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_endpoint", "closed").apply();
        McGroupSettings.GROUP_ENDPOINT = "closed";
        MainActivity a = launchMain().get();
        assertTrue(Host.idleUntil(() -> "file:///android_asset/error_500.html".equals(Host.web(a).getLastLoadedUrl())));
        // After the error page, both fall back to mcgroups, so later URLs are built with mcgroups.
        assertEquals("mcgroups", McGroupSettings.GROUP_ENDPOINT);
        assertEquals("mcgroups", PreferenceManager.getDefaultSharedPreferences(app).getString("app_endpoint", null));
    }

    @Test
    public void badGatewayLoadsTheErrorPage() throws Exception {
        // Port 0 lets the system choose a free port; every path answers 502 with the 3-byte body
        // "bad".
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", ex -> {
            ex.sendResponseHeaders(502, 3);
            ex.getResponseBody().write("bad".getBytes());
            ex.close();
        });
        gateway.start();
        // Built without Host.launchMain so that GROUP_URL can point at this server; it is set
        // after create(), the same order that method uses.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        McGroupSettings.GROUP_URL = "http://127.0.0.1:" + gateway.getAddress().getPort();
        MainActivity a = c.start().postCreate(null).resume().get();
        assertTrue(Host.idleUntil(() -> "file:///android_asset/error_500.html".equals(Host.web(a).getLastLoadedUrl())));
        gateway.stop(0);
    }

    @Test
    public void featuresReplyWithoutAKeyOrNoAnswerEndsTheSplashWithTheErrorPage() throws Exception {
        // Replaces the whole file with a group entry holding only inbox, so the answer lacks the
        // other settings.
        Files.writeString(features, "{\"mcgroups\": {\"inbox\": true}}");
        MainActivity a = launchMain().get();
        assertTrue(Host.idleUntil(() -> "file:///android_asset/error_500.html".equals(Host.web(a).getLastLoadedUrl())));

        // Opening and then closing a socket yields a local port with nothing listening, so the
        // features request is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        McGroupSettings.GROUP_URL = "http://127.0.0.1:" + closed.getLocalPort();
        MainActivity b = c.start().postCreate(null).resume().get();
        assertTrue(Host.idleUntil(() -> "file:///android_asset/error_500.html".equals(Host.web(b).getLastLoadedUrl())));
    }
}
