package za.co.pelvodor.mcgroups.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class PreferenceUtils {

    /**
     * Retrieves the unique ID from SharedPreferences.
     * If no unique ID exists, generates a new one and stores it.
     *
     * @param context The application context.
     * @return The unique ID string.
     */
    public static String getUniqueId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String id = preferences.getString("uniqueID", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            setUniqueId(context, id);
        }
        return id;
    }

    /**
     * Stores the given unique ID in SharedPreferences.
     *
     * @param context      The application context.
     * @param uniqueId     The unique ID string to store.
     */
    public static void setUniqueId(Context context, String uniqueId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("uniqueID", uniqueId);
        editor.apply();
    }

    /**
     * Retrieves the card number from SharedPreferences.
     *
     * @param context The application context.
     * @return The card number string, or null if not set.
     */
    public static String getCardNumber(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("card_number", null);
    }

    /**
     * Retrieves the card number from SharedPreferences.
     * @param context      The application context.
     * @param defaultValue The default value to return if no card number is set.
     * @return The card number string, or defaultValue if not set.
     */
    public static String getCardNumberWithDefault(Context context, String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("card_number", defaultValue);
    }

    /**
     * Stores the given card number in SharedPreferences.
     *
     * @param context     The application context.
     * @param cardNumber The card number string to store.
     */
    public static void setCardNumber(Context context, String cardNumber) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("card_number", cardNumber);
        editor.apply();
    }

    /**
     * Retrieves the mobile number from SharedPreferences.
     * @param context The application context.
     * @return The mobile number string, or null if not set.
     */
    public static String getMobileNumber(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("mobile", null);
    }

    /**
     * Retrieves the mobile number from SharedPreferences.
     * @param context      The application context.
     * @param defaultValue The default value to return if no mobile number is set.
     * @return The mobile number string, or defaultValue if not set.
     */
    public static String getMobileNumberWithDefault(Context context, String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("mobile", defaultValue);
    }

    /**
     * Stores the given mobile number in SharedPreferences.
     *
     * @param context     The application context.
     * @param mobileNumber The mobile number string to store.
     */
    public static void setMobileNumber(Context context, String mobileNumber) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mobile", mobileNumber);
        editor.apply();
    }

    /**
     * Retrieves the password from SharedPreferences.
     * @param context The application context.
     * @return The password string, or null if not set.
     */
    public static String getPassword(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("password", null);
    }

    /**
     * Stores the given password in SharedPreferences.
     *
     * @param context   The application context.
     * @param password  The password string to store.
     */
    public static void setPassword(Context context, String password) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("password", password);
        editor.apply();
    }

    /**
     * Retrieves the email from SharedPreferences.
     * @param context The application context.
     * @return The email string, or null if not set.
     */
    public static String getEmail(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("email", null);
    }

    /**
     * Retrieves the email from SharedPreferences.
     * @param context      The application context.
     * @param defaultValue The default value to return if no email is set.
     * @return The email string, or defaultValue if not set.
     */
    public static String getEmailWithDefault(Context context, String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("email", defaultValue);
    }

    /**
     * Stores the given email in SharedPreferences.
     *
     * @param context   The application context.
     * @param email     The email string to store.
     */
    public static void setEmail(Context context, String email) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("email", email);
        editor.apply();
    }

    /**
     * Convenience method to update multiple user credentials at once.
     * Null values are skipped.
     *
     * @param context The application context.
     * @param mobile The mobile number to store.
     * @param cardNumber The card number to store.
     * @param password The password to store.
     */
    public static void saveUserCredentials(Context context, String mobile, String cardNumber, String password) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (mobile != null) editor.putString("mobile", mobile);
        if (cardNumber != null) editor.putString("card_number", cardNumber);
        if (password != null) editor.putString("password", password);
        editor.apply();
    }
}
