package za.co.pelvodor.mcgroups;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Works out the app hash that the SMS Retriever API matches at the end of an OTP SMS:
 * SHA-256 over "package-name certificate", first 9 bytes, Base64, first 11 characters.
 */
public class AppSignatureHelper extends ContextWrapper {
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    public AppSignatureHelper(Context context) {
        super(context);
    }

    /**
     * The app hash for each signing certificate of this package; empty when it has none.
     */
    public ArrayList<String> getAppSignatures() {
        ArrayList<String> appCodes = new ArrayList<>();
        try {
            String packageName = getPackageName();
            Signature[] signatures = getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null) {
                return appCodes;
            }
            for (Signature signature : signatures) {
                String appInfo = packageName + " " + signature.toCharsString();
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                byte[] hash = Arrays.copyOfRange(messageDigest.digest(appInfo.getBytes(StandardCharsets.UTF_8)), 0, NUM_HASHED_BYTES);
                String base64Hash = Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP);
                appCodes.add(base64Hash.substring(0, NUM_BASE64_CHAR));
            }
        } catch (Exception e) {
            McGroupSettings.logIt("Unable to compute the app signature: " + e.getMessage());
        }
        return appCodes;
    }
}
