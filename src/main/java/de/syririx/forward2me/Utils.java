package de.syririx.forward2me;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.preference.PreferenceManager;

import java.util.Date;

/**
 * Helpers shared by the screens, receivers and the listener. Every setting lives in the default
 * SharedPreferences, where the preference screens store theirs.
 */
public class Utils {

    /** The keys of the switches that forward messenger notifications. */
    static final int[] MESSENGER_SWITCHES = {
            R.string.pref_forward_whatsapp_key, R.string.pref_forward_telegram_key,
            R.string.pref_forward_fbmessenger_key, R.string.pref_forward_facebook_key,
            R.string.pref_forward_instagram_key, R.string.pref_forward_skype_key,
            R.string.pref_forward_twitter_key, R.string.pref_forward_signal_key,
            R.string.pref_forward_wechat_key, R.string.pref_forward_qq_key,
            R.string.pref_forward_discord_key, R.string.pref_forward_viber_key};

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // "normal" follows the logging switch, "notification" the notification logging switch
    public static boolean IsLoggingOn(String tag, Context context) {
        if (tag.equals("normal")) {
            return getSettingSwitch("logging_key", context);
        }
        if (tag.equals("notification")) {
            return getSettingSwitch(context.getString(R.string.pref_notification_logging_key), context);
        }
        return false;
    }

    // Date and time in the device's own formats
    public static String formatDate(Date date, Context context) {
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static void showDialog(Context context, String title, String text) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // The Pro state is stored by InAppBillingActivity from the billing library's purchase results
    public static boolean isPaidVersion(Context context) {
        return getSettingSwitch(context.getString(R.string.pref_IsProVersion_key), context);
    }

    public static void putSettingSwitch(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getSettingSwitch(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putSettingInteger(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static int getSettingInteger(String key, Context context) {
        return prefs(context).getInt(key, 0);
    }

    public static boolean isAnyMessengerSwitchOn(Context context) {
        for (int key : MESSENGER_SWITCHES) {
            if (getSettingSwitch(context.getString(key), context)) return true;
        }
        return false;
    }

    /**
     * Forwarding may be activated when notifications are logged, or when something is forwarded
     * and the mail account, its password and the receiver are set.
     */
    public static boolean AllowActivation(Context context) {
        if (IsLoggingOn("notification", context)) return true;

        boolean forwarding = isAnyMessengerSwitchOn(context)
                || getSettingSwitch(context.getString(R.string.pref_forward_sms_key), context)
                || getSettingSwitch(context.getString(R.string.pref_forward_call_key), context);
        SharedPreferences sp = prefs(context);
        return forwarding
                && !sp.getString(context.getString(R.string.pref_email_account_key), "").equals("")
                && !sp.getString(context.getString(R.string.pref_email_password_key), "").equals("")
                && !sp.getString(context.getString(R.string.pref_email_receiver_key), "").equals("");
    }

    // Used when notification access is gone: no messenger can be forwarded any more
    public static void switchOffAllNotificationDependentForwarding(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int key : MESSENGER_SWITCHES) {
            editor.putBoolean(context.getString(key), false);
        }
        editor.commit();
    }
}
