/*
 * Checks that the app hash is an empty string while the package has no signing certificate, and
 * equals APP_HASH once Harness signs the package with CERTIFICATE.
 */
package za.co.pelvodor.mcgroups;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.pelvodor.mcgroups.utils.AppSignatureUtils;

@RunWith(RobolectricTestRunner.class)
public class AppSignatureTest extends Harness {

    @Test
    public void appHashOfTheSigningCertificate() {
        assertEquals("", AppSignatureUtils.getAppSignature(app));
        giveCertificate();
        assertEquals(APP_HASH, AppSignatureUtils.getAppSignature(app));
    }
}
