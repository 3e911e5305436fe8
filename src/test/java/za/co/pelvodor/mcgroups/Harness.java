package za.co.pelvodor.mcgroups;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import za.co.pelvodor.mcgroups.groupserver.GroupServer;

/** The group-server stand-in and the host's part (Firebase's provider, loopers) around each test. */
public abstract class Harness {
    protected GroupServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        server = new GroupServer(Paths.get("stubs/groupserver/features.json")).start();
        app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);   // what FirebaseInitProvider does when the system starts the process
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Starts MainActivity as the launcher does, its GROUP_URL pointed at the stand-in once onCreate has read it. */
    protected ActivityController<MainActivity> launchMain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).create();
        McGroupSettings.GROUP_URL = server.url();
        return c.start().postCreate(null).resume().visible();
    }

    protected static ShadowWebView web(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview1));
    }

    /** Runs main-looper tasks until cond holds (Volley and runOnUiThread deliver there), at most 10 s. */
    protected static boolean idleUntil(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }
}
