/*
 * Holds app-wide settings as static fields that start as placeholders and are filled from string
 * resources by loadSettings, so reads made before that call see the defaults shown here. It also
 * provides logIt, a debug logger gated by the DEBUG constant, and a helper that logs the app
 * signature through it.
 */
package za.co.pelvodor.mcgroups;

import android.content.Context;
import android.util.Log;

public class McGroupSettings {
    /**
     * GROUP_DOMAIN, NOTIFICATIONS, GROUP_ENDPOINT and VERSION are not touched by loadSettings and
     * keep these values.
     */
    static String GROUP_DOMAIN = "groupapp.example";
    static String DEBUG_TAG = "GROUPAPP";
    static boolean NOTIFICATIONS = false;
    /**
     * With DEBUG false, logIt writes nothing, so every logIt message in the app is silent.
     */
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
     * "--not-set--_channel" until loadSettings derives it from the topic read from the resources.
     */
    public static String GROUP_CHANNEL_ID = GROUP_TOPIC + "_channel";

    /**
     * Reads the app settings from the res values; called by every entry point (MainActivity,
     * McFirebaseMessagingService) before it uses them.
     */
    public static void loadSettings(Context context) {
        McGroupSettings.DEBUG_TAG = context.getString(R.string.debug_tag);
        McGroupSettings.GROUP_PROPER_NAME = context.getString(R.string.app_name);
        McGroupSettings.GROUP_NOTIFICATION_TITLE = context.getString(R.string.group_notification_title);
        McGroupSettings.GROUP_TOPIC = context.getString(R.string.default_notification_channel_name);
        // Must be rebuilt here, after GROUP_TOPIC is set; a topic string "alerts", for example,
        // gives the channel ID "alerts_channel".
        McGroupSettings.GROUP_CHANNEL_ID = McGroupSettings.GROUP_TOPIC + "_channel";
        McGroupSettings.GROUP_HOSTNAME = context.getString(R.string.group_hostname);
        McGroupSettings.GROUP_URL = context.getString(R.string.group_url);
        McGroupSettings.USER_AGENT = context.getString(R.string.app_user_agent);
    }

    static void LogAppSignature(Context mContext) {
        AppSignatureHelper appSignature = new AppSignatureHelper(mContext);
        // Only the first signature returned is logged, and only when DEBUG is on.
        logIt ("APP SIGNATURE: " + appSignature.getAppSignatures().get(0));
    }

    public static void logIt(String log) {
        if (DEBUG) Log.d(McGroupSettings.DEBUG_TAG, log);
    }

}
