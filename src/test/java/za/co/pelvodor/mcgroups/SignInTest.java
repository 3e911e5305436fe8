/*
 * Robolectric checks of the sign-in that MainActivity posts to the server's authenticate endpoint
 * for the current version. The first case decodes the posted form body field by field and compares
 * it with the stored credentials, the device id and the app hash. The second case expects a pause
 * and resume to post again only once the fake server's "reauth" feature is on. It also expects no
 * new Volley NetworkDispatcher threads across resumes.
 */
package za.co.pelvodor.mcgroups;

import static org.junit.Assert.*;

import com.android.volley.NetworkDispatcher;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import za.co.pelvodor.mcgroups.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Harness {

    @Test
    public void storedCardIsPostedToAuthenticate() throws Exception {
        giveCertificate();
        // The password holds '&', '+' and '=', so the body must percent-encode it. Left raw,
        // splitting "s3&c+r=t" on '&' would give a field "c+r=t", and '+' would decode to a space.
        PreferenceUtils.saveUserCredentials(app, "0821234567", "6001000000042", "s3&c+r=t");
        MainActivity a = launchMain().get();
        assertTrue(Host.idleUntil(() -> Host.web(a).postedUrl != null));
        assertEquals(server.url() + "/mcgroups/api/authenticate/" + McGroupSettings.VERSION, Host.web(a).postedUrl);
        Map<String, String> form = new HashMap<>();   // as the server reads an x-www-form-urlencoded body
        for (String field : Host.web(a).postedData.split("&")) {
            // The limit of 2 keeps any '=' in a value inside that value.
            String[] pair = field.split("=", 2);
            form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
        }
        assertEquals(Map.of("card", "6001000000042", "password", "s3&c+r=t", "mobile", "0821234567",
                "deviceid", PreferenceUtils.getUniqueId(app), "appsignature", APP_HASH), form);
    }

    @Test
    public void resumeSignsInAgainOnlyWhenTheServerAsks() throws Exception {
        PreferenceUtils.saveUserCredentials(app, "0821234567", "6001000000042", "s3cret");
        ActivityController<MainActivity> c = launchMain();
        Host.RecordingWebView web = Host.web(c.get());
        assertTrue(Host.idleUntil(() -> web.postedUrl != null));
        // postedUrl is cleared so that any later non-null value can only come from a new sign-in
        // post.
        web.postedUrl = null;
        Set<Thread> dispatchers = volleyDispatchers();
        c.pause().resume();
        // The result is ignored on purpose: this wait is expected to time out with nothing posted.
        Host.idleUntil(() -> web.postedUrl != null);
        assertNull("within the session no new sign-in", web.postedUrl);
        feature("reauth", true);
        c.pause().resume();
        assertTrue(Host.idleUntil(() -> web.postedUrl != null));
        // containsAll passes only when every dispatcher now running already existed before the
        // resumes, which means the request queue was not recreated.
        assertTrue("resumes reuse the request queue", dispatchers.containsAll(volleyDispatchers()));
    }

    static Set<Thread> volleyDispatchers() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Volley's NetworkDispatcher is a Thread subclass, so filtering all live threads by type
        // finds the request queue's workers.
        threads.removeIf(t -> !(t instanceof NetworkDispatcher));
        return threads;
    }
}
