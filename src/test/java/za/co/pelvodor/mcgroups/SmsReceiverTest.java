/*
 * A Robolectric check that an OTP SMS delivered through SMS Retriever reaches the web page. A
 * sign-up sends the SMS, and retrieved() builds the SMS_RETRIEVED broadcast that Play services
 * would send. A TIMEOUT broadcast must run no JavaScript. A SUCCESS broadcast carrying the SMS
 * must call autoOTP with its five-digit code.
 */
package za.co.pelvodor.mcgroups;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest extends Harness {

    /**
     * The broadcast is addressed to the app package and carries a Status plus the message text.
     * The text may be null, as it is for a timeout.
     */
    static Intent retrieved(int status, String sms) {
        return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage("za.co.pelvodor.mcgroups")
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status)).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms);
    }

    @Test
    public void otpOfTheRetrievedSmsReachesThePage() throws Exception {
        giveCertificate();
        MainActivity a = launchMain().get();
        SignupActivity s = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) s.findViewById(R.id.editTextMobile)).setText("0821234567");
        s.findViewById(R.id.buttonNext).performClick();
        assertTrue(Host.idleUntil(() -> !server.outbox.isEmpty()));
        String sms = server.outbox.get(0).text();
        // SMS Retriever passes a message on to the app only when it contains the app's hash, so
        // the SMS must end with APP_HASH.
        assertTrue("the SMS ends in the app hash", sms.endsWith(APP_HASH));

        app.sendBroadcast(retrieved(CommonStatusCodes.TIMEOUT, null));
        Host.idleUntil(() -> true);
        assertNull(Host.web(a).getLastEvaluatedJavascript());

        app.sendBroadcast(retrieved(CommonStatusCodes.SUCCESS, sms));
        Matcher otp = Pattern.compile("\\d{5}").matcher(sms);
        assertTrue(otp.find());
        // The page is expected to receive the first five-digit run of the SMS as a quoted string
        // argument to autoOTP.
        assertTrue(Host.idleUntil(() -> ("autoOTP(\"" + otp.group() + "\");").equals(Host.web(a).getLastEvaluatedJavascript())));
    }
}
