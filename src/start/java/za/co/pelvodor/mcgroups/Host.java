package za.co.pelvodor.mcgroups;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import za.co.pelvodor.mcgroups.groupserver.GroupServer;

/**
 * The host's part when the app runs under Robolectric (used by the start and the tests): the group-server
 * stand-in, MainActivity started as the launcher does, loopers run, and the WebView's part that Robolectric's
 * WebView does not play (a post is recorded, a page finish is reported).
 */
public class Host {

    /** Robolectric's WebView, which also records what it was posted last (registered in robolectric.properties). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public String postedUrl;
        public String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData);
        }

        @Implementation
        protected void loadUrl(String url) {
            loadUrl(url, java.util.Collections.emptyMap());
        }

        @Implementation
        protected void loadUrl(String url, java.util.Map<String, String> headers) {
            postedUrl = postedData = null;
            super.loadUrl(url, headers);
        }
    }

    public static GroupServer startServer() throws Exception {
        return new GroupServer(Paths.get("stubs/groupserver/features.json")).start();
    }

    /**
     * Starts MainActivity as the launcher does, its GROUP_URL pointed at the stand-in once onCreate has read it.
     * Its window is not drawn: the splash holds drawing until a page finishes, and a held draw never ends here.
     */
    public static ActivityController<MainActivity> launchMain(GroupServer server) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).create();
        McGroupSettings.GROUP_URL = server.url();
        return c.start().postCreate(null).resume();
    }

    public static RecordingWebView web(MainActivity a) {
        return Shadow.extract(a.findViewById(R.id.webview1));
    }

    /** The URL that the WebView was given last, loaded or posted. */
    public static String lastUrl(MainActivity a) {
        RecordingWebView web = web(a);
        return web.postedUrl != null ? web.postedUrl : web.getLastLoadedUrl();
    }

    /** What the real WebView does once the page it was given has loaded. */
    public static void finishPage(MainActivity a) {
        WebView view = a.findViewById(R.id.webview1);
        web(a).getWebViewClient().onPageFinished(view, lastUrl(a));
    }

    /** Runs main-looper tasks until cond holds (Volley and runOnUiThread deliver there), at most 10 s. */
    public static boolean idleUntil(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }
}
