/*
 * Holds app-wide mutable statics and thin helpers: the server base address, which tests overwrite
 * before the sign-up screens post to it; the message texts the screens show for server results; a
 * permission check that delegates to TheSignUp; matching of permission results against the stored
 * request code; and wrappers over the default SharedPreferences.
 */
package future.quantumpaper.nphy12gx201.papergenerator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Shared settings and helpers for every screen: the server address, the permission request, the
 * device details sent with requests, the default SharedPreferences (which Const.checkLogin reads)
 * and the messages shown for the server's answers.
 */
public class Pref {

    /** Base address of the app's server. It points at this machine unless it is set otherwise. */
    public static String qpApiUrl = "http://localhost:8080";
    public static String imei = "";

    /**
     * The same array object as TheSignUp.PERMISSIONS, taken when this class loads, not a copy.
     */
    public static String[] PERMISSIONS = TheSignUp.PERMISSIONS;
    /** Set by the screen that asks, so PermissionResult accepts only the answer to its request. */
    public static int PERMISSION_REQUEST_CODE = 0;

    public static String updateAppMsg = "A new version of the app is available. Please update the app to continue.";
    public static String otpSendMsg = "OTP sent to your mobile number.";
    public static String otpLimitMsg = "OTP limit reached for this number. Please try again later.";
    public static String signUpSuccessful = "Sign up successful.";
    public static String otpNotMatched = "OTP not matched. Please enter the OTP sent to your number.";

    public static String help_title = "Application Help";
    public static String help_url = "file:///android_asset/help.html";

    public static boolean hasPermissionsNext(Context context, String... permissions) {
        return TheSignUp.hasPermissions(context, permissions);
    }

    /** True only for the stored request code with every permission granted. */
    public static boolean PermissionResult(int requestCode, int[] grantResults) {
        // An empty grantResults, which Android passes when a request is cancelled, counts as
        // refused; for example, with the stored code 900, (900, {DENIED, GRANTED}) fails on the
        // first element and (600, {GRANTED, GRANTED}) fails here on the code.
        if (requestCode != PERMISSION_REQUEST_CODE || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static String getString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getString right after sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void setInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getDeviceName() {
        // Joins the two build fields with a single space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidVersionName(Context context) {
        return Build.VERSION.RELEASE;
    }
}
