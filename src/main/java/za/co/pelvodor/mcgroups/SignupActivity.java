/*
 * Runs a two-step sign-up on one screen. The first press of Next posts the trimmed mobile number,
 * the device id and the app hash to the server's requestotp call, and an ok answer reveals the
 * five OTP boxes. A second press joins the digits and posts them to verifyotp. An ok verify answer
 * supplies the card and password, which are saved with the mobile before MainActivity is brought
 * forward and this screen finishes. Both calls go through post(), which keeps the progress bar
 * shown until an answer or a failure arrives.
 */
package za.co.pelvodor.mcgroups;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import za.co.pelvodor.mcgroups.utils.AppSignatureUtils;
import za.co.pelvodor.mcgroups.utils.PreferenceUtils;

/**
 * Sign-up by mobile number and OTP: the group's server sends an OTP to the number, and the
 * verified OTP gives the member's card and password, which are stored for MainActivity to sign in.
 */
public class SignupActivity extends AppCompatActivity {
    private EditText editTextMobile;
    private LinearLayout layoutOTP;
    private EditText[] otpDigits;
    private ProgressBar progressBar;
    /**
     * Kept from requestOtp rather than reread from the box in verifyOtp, so the verify call
     * carries the number the OTP was requested for.
     */
    private String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        editTextMobile = findViewById(R.id.editTextMobile);
        layoutOTP = findViewById(R.id.layoutOTP);
        progressBar = findViewById(R.id.progressBar);
        // The order of this array is the order the digits are joined in verifyOtp, so digit 1 must
        // come first.
        otpDigits = new EditText[]{findViewById(R.id.otpDigit1), findViewById(R.id.otpDigit2),
                findViewById(R.id.otpDigit3), findViewById(R.id.otpDigit4), findViewById(R.id.otpDigit5)};
        Button buttonNext = findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(view -> {
            // The visibility of the OTP boxes is the only step marker: while they are hidden, the
            // OTP has not been requested yet.
            if (layoutOTP.getVisibility() == View.VISIBLE) {
                verifyOtp();
            } else {
                requestOtp();
            }
        });
        Button buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(view -> finish());
    }

    private void requestOtp() {
        mobile = editTextMobile.getText().toString().trim();
        if (mobile.isEmpty()) {
            Toast.makeText(this, "Please enter your mobile number", Toast.LENGTH_SHORT).show();
            return;
        }
        // Names and values alternate, as post() expects.
        post("requestotp", new String[]{"mobile", mobile, "deviceid", PreferenceUtils.getUniqueId(this),
                "appsignature", AppSignatureUtils.getAppSignature(this)}, response -> {
            layoutOTP.setVisibility(View.VISIBLE);
            otpDigits[0].requestFocus();
        });
    }

    private void verifyOtp() {
        StringBuilder otp = new StringBuilder();
        for (EditText digit : otpDigits) {
            otp.append(digit.getText().toString().trim());
        }
        // Each box is trimmed and the boxes are joined, so five single digits give for example
        // "12345"; one empty box gives four characters, which is rejected here without a call.
        if (!otp.toString().matches("\\d{5}")) {
            Toast.makeText(this, "Please enter the 5-digit OTP", Toast.LENGTH_SHORT).show();
            return;
        }
        post("verifyotp", new String[]{"mobile", mobile, "otp", otp.toString(),
                "deviceid", PreferenceUtils.getUniqueId(this)}, response -> {
            // getString throws if the answer lacks card or password; post() catches that and shows
            // "Please try again", so nothing is saved.
            PreferenceUtils.saveUserCredentials(this, mobile, response.getString("card"), response.getString("password"));
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP reuses a MainActivity already in the task and closes the activities above
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Lets the success handlers call JSON getters that throw; post() turns any such exception into
     * an error toast.
     */
    private interface OnOk {
        void run(JSONObject response) throws Exception;
    }

    /**
     * Posts the fields as JSON to the group's server call; a "status":"ok" answer goes to onOk on the
     * UI thread, any other answer or failure shows its message.
     */
    private void post(String call, String[] fields, OnOk onOk) {
        progressBar.setVisibility(View.VISIBLE);
        try {
            JSONObject json = new JSONObject();
            // fields holds name and value pairs, so its length must be even; {"mobile", "x"}
            // becomes {"mobile":"x"}.
            for (int i = 0; i < fields.length; i += 2) {
                json.put(fields[i], fields[i + 1]);
            }
            // With endpoint mcgroups and call verifyotp, the URL is
            // GROUP_URL/mcgroups/api/verifyotp/VERSION.
            Request request = new Request.Builder()
                    .url(McGroupSettings.GROUP_URL + "/" + McGroupSettings.GROUP_ENDPOINT + "/api/" + call + "/" + McGroupSettings.VERSION)
                    .header("User-Agent", McGroupSettings.USER_AGENT)
                    .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                    .build();
            // enqueue runs the call on OkHttp's own threads, so both callbacks switch back to the
            // UI thread before touching views.
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> showError("Please check network connectivity"));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here, off the UI thread, because reading it is network I/O;
                    // only the finished string crosses to the UI thread.
                    String body = response.body().string();
                    runOnUiThread(() -> {
                        try {
                            JSONObject answer = new JSONObject(body);
                            // A missing status reads as an empty string and counts as a failure; a
                            // body that is not JSON, such as an HTML error page, throws and ends
                            // in "Please try again".
                            if (!"ok".equals(answer.optString("status"))) {
                                showError(answer.optString("message", "Please try again"));
                                return;
                            }
                            // Success hides the bar here; every failure path hides it in
                            // showError.
                            progressBar.setVisibility(View.GONE);
                            onOk.run(answer);
                        } catch (Exception e) {
                            showError("Please try again");
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Reached if the JSON or the request cannot be built, for instance from an odd-length
            // fields array or a malformed URL.
            showError("Please try again");
        }
    }

    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
