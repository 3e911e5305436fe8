/*
 * Robolectric checks of the WebViewClient and WebChromeClient that MainActivity installs, driven
 * directly after a signed-in launch. URLs on the app's own host load inside the app with a
 * "Maxiclub-App: Native" header. The reauth path opens SignupActivity, and other hosts go out
 * through ACTION_VIEW. HTTP errors on the loaded page lead to bundled error pages, while errors on
 * other resources are ignored. An SSL error cancels the load and shows a dialog, and a load error
 * shows the offline page. The floating button appears only on promos, and a geolocation prompt is
 * allowed and requests fine location.
 */
package za.co.pelvodor.mcgroups;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.view.Menu;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import za.co.pelvodor.mcgroups.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest extends Harness {
    /**
     * These fields are set by signIn, which every test calls first.
     */
    MainActivity a;
    WebView view;
    WebViewClient client;

    void signIn() throws Exception {
        PreferenceUtils.saveUserCredentials(app, "0821234567", "6001000000042", "s3cret");
        a = launchMain().get();
        assertTrue(Host.idleUntil(() -> Host.web(a).postedUrl != null));
        view = a.findViewById(R.id.webview1);
        client = Host.web(a).getWebViewClient();
    }

    void open(int item) {
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(item));
    }

    /**
     * This is a minimal main-frame GET request. Only its URL matters to the client.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceResponse status(int code) {
        // It has no headers or body, and only the status code is read.
        return new WebResourceResponse("text/html", "utf-8", code, "status " + code, null, null);
    }

    @Test
    public void ownLinksStayInTheAppOthersGoOut() throws Exception {
        signIn();
        String own = "https://app.groupapp.example/mcgroups/statement";
        // Returning true means the client loads the URL itself, with the extra header, instead of
        // letting the WebView load it.
        assertTrue("loaded once, with the header", client.shouldOverrideUrlLoading(view, own));
        assertEquals(own, Host.web(a).getLastLoadedUrl());
        assertEquals("Native", Host.web(a).getLastAdditionalHttpHeaders().get("Maxiclub-App"));

        // The reauth path is caught as well, but it opens sign-up instead of loading anything.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://app.groupapp.example/mcgroups/reauth"));
        assertEquals(SignupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        assertTrue(client.shouldOverrideUrlLoading(view, "https://shop.example.org/offer"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://shop.example.org/offer", out.getDataString());
    }

    @Test
    public void httpErrorsOfPagesTheAppLoadedShowErrorPages() throws Exception {
        signIn();
        open(R.id.nav_inbox);
        client.onReceivedHttpError(view, request(server.url() + "/mcgroups/inbox"), status(404));
        assertEquals("file:///android_asset/error_404.html", Host.web(a).getLastLoadedUrl());
        open(R.id.nav_statement);
        // A 404 for a resource other than the loaded page must leave the statement page as it is.
        client.onReceivedHttpError(view, request(server.url() + "/mcgroups/favicon.ico"), status(404));
        assertEquals(server.url() + "/mcgroups/statement", Host.web(a).getLastLoadedUrl());
        // A 503 on the loaded page gives error_500.html, not the 404 page.
        client.onReceivedHttpError(view, request(server.url() + "/mcgroups/statement"), status(503));
        assertEquals("file:///android_asset/error_500.html", Host.web(a).getLastLoadedUrl());
    }

    @Test
    public void sslAndLoadErrors() throws Exception {
        signIn();
        boolean[] cancelled = {false};
        // Only cancel() is overridden, and the test expects the client to call it instead of
        // proceeding. A null SslError is enough for this client.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals("Oops we have a security certificate issue",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, which is expected to load the offline page.
        client.onReceivedError(view, -2, "host lookup", server.url() + "/mcgroups/inbox");
        assertEquals("file:///android_asset/offline.html", Host.web(a).getLastLoadedUrl());
    }

    @Test
    public void pageFinishedShowsTheFabOnPromosWithOtp() throws Exception {
        signIn();
        View fab = a.findViewById(R.id.fab);
        client.onPageFinished(view, server.url() + "/mcgroups/promos");
        // Visibility changes are posted to the main looper, so the test idles before checking
        // them.
        Host.idleUntil(() -> true);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // When the page finishes, the progress bar becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.awv_progressBar).getVisibility());
        client.onPageFinished(view, server.url() + "/mcgroups/statement");
        Host.idleUntil(() -> true);
        assertNotEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void pageLocationAsksPermissionAndAllowsTheOrigin() throws Exception {
        signIn();
        // This records the callback's origin, allow and retain arguments. The origin is expected
        // to be allowed for this session only, with retain set to false.
        Object[] answer = new Object[3];
        Host.web(a).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.groupapp.example",
                (origin, allow, retain) -> { answer[0] = origin; answer[1] = allow; answer[2] = retain; });
        assertArrayEquals(new Object[]{"https://app.groupapp.example", true, false}, answer);
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        // The grant goes through the activity's own permission result handler, which confirms it
        // with a toast.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Location access granted.", ShadowToast.getTextOfLatestToast());
    }
}
