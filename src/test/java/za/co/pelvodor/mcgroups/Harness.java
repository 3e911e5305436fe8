package za.co.pelvodor.mcgroups;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import za.co.pelvodor.mcgroups.groupserver.GroupServer;

/** The group-server stand-in (on a copy of its settings) and the host's part around each test. */
public abstract class Harness {
    /** the app hash of CERTIFICATE: printf 'za.co.pelvodor.mcgroups cafebabe0123456789abcdef' | sha256sum, 9 bytes, base64 */
    static final String CERTIFICATE = "cafebabe0123456789abcdef", APP_HASH = "/cZdTwoUMbc";
    protected GroupServer server;
    protected Application app;
    protected Path features;

    @Before
    public void startHost() throws Exception {
        features = Files.createTempFile("features", ".json");
        Files.copy(Paths.get("stubs/groupserver/features.json"), features, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new GroupServer(features).start();
        app = RuntimeEnvironment.getApplication();
        for (FirebaseApp previous : FirebaseApp.getApps(app)) previous.delete();   // a new process each test
        FirebaseApp.initializeApp(app);   // what FirebaseInitProvider does when the system starts the process
        McGroupSettings.GROUP_ENDPOINT = "mcgroups";
    }

    @After
    public void stopHost() throws Exception {
        server.stop();
        Files.delete(features);
    }

    protected ActivityController<MainActivity> launchMain() {
        return Host.launchMain(server);
    }

    /** Changes one setting of the group "mcgroups" in the stand-in's settings file. */
    protected void feature(String key, Object value) throws Exception {
        JsonObject all = JsonParser.parseString(Files.readString(features)).getAsJsonObject();
        all.getAsJsonObject("mcgroups").add(key, new Gson().toJsonTree(value));
        Files.writeString(features, all.toString());
    }

    /** Signs the app's package with CERTIFICATE. */
    protected void giveCertificate() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(CERTIFICATE)};
    }
}
