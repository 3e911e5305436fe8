/*
 * Thin static wrappers over AppSignatureHelper: one returns the full list it reports, the other
 * only the first entry.
 */
package za.co.pelvodor.mcgroups.utils;

import android.content.Context;

import java.util.ArrayList;

import za.co.pelvodor.mcgroups.AppSignatureHelper;

public class AppSignatureUtils {

    public static String getAppSignature(Context context) {
        AppSignatureHelper helper = new AppSignatureHelper(context);
        ArrayList<String> signatures = helper.getAppSignatures();
        // An empty list gives an empty string, not null.
        return !signatures.isEmpty() ? signatures.get(0) : "";
    }

    public static ArrayList<String> getAppSignatures(Context context) {
        return new AppSignatureHelper(context).getAppSignatures();
    }
}
