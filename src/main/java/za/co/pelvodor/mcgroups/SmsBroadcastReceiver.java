package za.co.pelvodor.mcgroups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS that the SMS retriever (started by the page's Android.getAppSignature()) matched
 * and hands its 5-digit OTP to the page.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
    private static final Pattern OTP = Pattern.compile("(?<!\\d)(\\d{5})(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
        Bundle extras = intent.getExtras();
        Status status = extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
            // Timeout: the retriever gave up waiting for the SMS
            return;
        }
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
        Matcher otp = OTP.matcher(message == null ? "" : message);
        if (otp.find()) {
            McGroupSettings.logIt("OTP read from SMS");
            MainActivity.sendOTP(otp.group(1));
        }
    }
}
