/*
 * Robolectric checks of SignupActivity's two-step sign-up against the fake server. The first Next
 * sends an OTP SMS to the typed mobile number and reveals the OTP layout. The second Next checks
 * the five typed digits, stores the card, password and mobile number, and returns to MainActivity
 * with CLEAR_TOP. The OTP is read back from the last message in the server outbox. The second case
 * expects toasts and no stored card for an empty mobile number, a short OTP or a wrong OTP.
 */
package za.co.pelvodor.mcgroups;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import za.co.pelvodor.mcgroups.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest extends Harness {
    /**
     * These are the OTP boxes in the order the digits go into them.
     */
    static final int[] DIGITS = {R.id.otpDigit1, R.id.otpDigit2, R.id.otpDigit3, R.id.otpDigit4, R.id.otpDigit5};

    static void type(SignupActivity s, int id, String text) {
        ((EditText) s.findViewById(id)).setText(text);
    }

    static void typeOtp(SignupActivity s, String otp) {
        // Each box gets one character, and boxes past the OTP's length are cleared. For example,
        // "482" fills boxes 1 to 3 and leaves boxes 4 and 5 empty.
        for (int i = 0; i < DIGITS.length; i++) type(s, DIGITS[i], i < otp.length() ? otp.substring(i, i + 1) : "");
    }

    String sentOtp() {
        // The OTP is the first run of five digits in the most recent outbox message.
        Matcher m = Pattern.compile("\\d{5}").matcher(server.outbox.get(server.outbox.size() - 1).text());
        assertTrue(m.find());
        return m.group();
    }

    @Test
    public void otpFromTheServerGivesACardThatSignsIn() throws Exception {
        MainActivity a = launchMain().get();
        // No credentials are stored, so MainActivity is expected to start SignupActivity.
        assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent signup = shadowOf(a).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());

        SignupActivity s = Robolectric.buildActivity(SignupActivity.class, signup).setup().get();
        type(s, R.id.editTextMobile, "0821234567");
        s.findViewById(R.id.buttonNext).performClick();
        assertTrue(Host.idleUntil(() -> s.findViewById(R.id.layoutOTP).getVisibility() == View.VISIBLE));
        typeOtp(s, sentOtp());
        s.findViewById(R.id.buttonNext).performClick();
        assertTrue(Host.idleUntil(s::isFinishing));

        assertEquals(server.members.get("0821234567").card(), PreferenceUtils.getCardNumber(app));
        assertEquals(server.members.get("0821234567").password(), PreferenceUtils.getPassword(app));
        assertEquals("0821234567", PreferenceUtils.getMobileNumber(app));
        Intent back = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // A fresh launch must find the stored card and post a sign-in whose body starts with that
        // card.
        MainActivity again = launchMain().get();
        assertTrue(Host.idleUntil(() -> Host.web(again).postedUrl != null));
        assertTrue(Host.web(again).postedUrl.endsWith("/api/authenticate/" + McGroupSettings.VERSION));
        assertTrue(Host.web(again).postedData.startsWith("card=" + PreferenceUtils.getCardNumber(app) + "&"));
    }

    @Test
    public void emptyMobileIncompleteOrWrongOtpAreRefused() throws Exception {
        SignupActivity s = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // GROUP_URL is pointed at the fake server here because SignupActivity is built without
        // MainActivity starting first.
        McGroupSettings.GROUP_URL = server.url();
        s.findViewById(R.id.buttonNext).performClick();
        assertEquals("Please enter your mobile number", ShadowToast.getTextOfLatestToast());
        // The sleep and idle give any stray request time to reach the server before the test
        // asserts the outbox is empty.
        Thread.sleep(200);
        Host.idleUntil(() -> true);
        assertTrue("nothing sent", server.outbox.isEmpty());

        type(s, R.id.editTextMobile, "0821234567");
        s.findViewById(R.id.buttonNext).performClick();
        assertTrue(Host.idleUntil(() -> s.findViewById(R.id.layoutOTP).getVisibility() == View.VISIBLE));
        String otp = sentOtp();
        typeOtp(s, otp.substring(0, 3));
        s.findViewById(R.id.buttonNext).performClick();
        assertEquals("Please enter the 5-digit OTP", ShadowToast.getTextOfLatestToast());

        // Only the first digit changes: 9 becomes 0 and any other digit goes up by one. For
        // example, "48213" becomes "58213" and "93105" becomes "03105", so the result is always a
        // wrong five-digit OTP.
        typeOtp(s, otp.charAt(0) == '9' ? "0" + otp.substring(1) : (char) (otp.charAt(0) + 1) + otp.substring(1));
        s.findViewById(R.id.buttonNext).performClick();
        // A rejected OTP must store no card and leave the activity open for another try.
        assertTrue(Host.idleUntil(() -> "The OTP is not valid for 0821234567".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(PreferenceUtils.getCardNumber(app));
        assertFalse(s.isFinishing());

        s.findViewById(R.id.buttonCancel).performClick();
        assertTrue(s.isFinishing());
    }
}
