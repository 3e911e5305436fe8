package za.co.pelvodor.mcgroups;

import android.content.Context;
import android.util.Log;

public class McGroupSettings {
    static String GROUP_DOMAIN = "groupapp.example";
    static String DEBUG_TAG = "GROUPAPP";
    static boolean NOTIFICATIONS = false;
    private final static boolean DEBUG = false;

    static String GROUP_HOSTNAME = "--not-set--";
    public static String GROUP_URL = "--not-set--";
    public static String GROUP_ENDPOINT = "mcgroups";

    public static String USER_AGENT = "--not-set--";

    public static String VERSION = "2025.2";

    public static String GROUP_TOPIC = "--not-set--";
    public static String GROUP_PROPER_NAME = "--not-set--";
    public static String GROUP_NOTIFICATION_TITLE = "--not-set--";
    /**
     * This is evaluated once at class load from the initial GROUP_TOPIC, giving
     * "--not-set--_channel". Reassigning GROUP_TOPIC later does not change it.
     */
    public static String GROUP_CHANNEL_ID = GROUP_TOPIC + "_channel";

    static void LogAppSignature(Context mContext) {
        AppSignatureHelper appSignature = new AppSignatureHelper(mContext);
        logIt ("APP SIGNATURE: " + appSignature.getAppSignatures().get(0));
    }

    public static void logIt(String log) {
        // DEBUG is a compile-time false, so nothing is logged, though callers still build their
        // message strings.
        if (DEBUG) Log.d(McGroupSettings.DEBUG_TAG, log);
    }

}
