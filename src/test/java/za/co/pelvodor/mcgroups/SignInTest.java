package za.co.pelvodor.mcgroups;

import static org.junit.Assert.*;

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
        PreferenceUtils.saveUserCredentials(app, "0821234567", "6001000000042", "s3cret");
        MainActivity a = launchMain().get();
        assertTrue(Host.idleUntil(() -> Host.web(a).postedUrl != null));
        assertEquals(server.url() + "/mcgroups/api/authenticate/" + McGroupSettings.VERSION, Host.web(a).postedUrl);
        assertEquals("card=6001000000042&password=s3cret&mobile=0821234567&deviceid=" + PreferenceUtils.getUniqueId(app)
                + "&appsignature=" + APP_HASH, Host.web(a).postedData);
    }

    @Test
    public void resumeSignsInAgainOnlyWhenTheServerAsks() throws Exception {
        PreferenceUtils.saveUserCredentials(app, "0821234567", "6001000000042", "s3cret");
        ActivityController<MainActivity> c = launchMain();
        Host.RecordingWebView web = Host.web(c.get());
        assertTrue(Host.idleUntil(() -> web.postedUrl != null));
        web.postedUrl = null;
        c.pause().resume();
        Host.idleUntil(() -> web.postedUrl != null);
        assertNull("within the session no new sign-in", web.postedUrl);
        feature("reauth", true);
        c.pause().resume();
        assertTrue(Host.idleUntil(() -> web.postedUrl != null));
    }
}
