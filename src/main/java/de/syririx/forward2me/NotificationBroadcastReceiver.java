package de.syririx.forward2me;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;

import androidx.preference.PreferenceManager;

import java.util.Date;

import org.tinylog.Logger;

/**
 * Receives every call, SMS and notification that the other receivers and the listener hand on,
 * logs it when notification logging is on, and forwards it by email (and by SMS when that is
 * switched on) when it is meant for forwarding. Nothing happens while forwarding is not activated.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver
{
    // Hands a notification on to this receiver, with the extras that CallBroadcastReceiver uses too
    static void send(Context context, String sender, String content, String forwarder, boolean forForwarding)
    {
        Intent intent = new Intent(context.getPackageName());
        intent.putExtra("Notification Content", content);
        intent.putExtra("Notification Sender", sender);
        intent.putExtra("Notification DateTime", Utils.formatDate(new Date(), context));
        intent.putExtra("Notification Forwarder", forwarder);
        intent.putExtra("Notification forForwarding", forForwarding);
        intent.setComponent(new ComponentName(context, NotificationBroadcastReceiver.class));
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!Utils.getSettingSwitch("swiActivate", context)) {
            return;
        }

        String content = intent.getStringExtra("Notification Content");
        String sender = intent.getStringExtra("Notification Sender");
        String time = intent.getStringExtra("Notification DateTime");
        String forwarder = intent.getStringExtra("Notification Forwarder");

        if (Utils.IsLoggingOn("notification", context))
            try { Logger.tag("notification").info(forwarder + " " + context.getString(R.string.log_notification_from) + " " + sender + ": " + content); }
            catch (Exception e) {}

        if (!intent.getBooleanExtra("Notification forForwarding", false)) {
            return;
        }

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        String receiver = SP.getString(context.getString(R.string.pref_email_receiver_key), "");
        String subject = SP.getString(context.getString(R.string.pref_email_subject_key), context.getString(R.string.pref_email_subject_default));
        new Emailer(context).sendEmail(context, receiver, subject, content, sender, time, "", forwarder);

        if (Utils.getSettingSwitch(context.getString(R.string.pref_forward_by_sms_key), context)) {
            String text = context.getString(R.string.message_from) + " " + sender + "\n" + context.getString(R.string.message_time) + " " + time + "\n\n" + content;
            try {
                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendMultipartTextMessage(SP.getString(context.getString(R.string.pref_forward_by_sms_number_key), ""), null, smsManager.divideMessage(text), null, null);
            }
            catch (Exception e) {
                if (Utils.IsLoggingOn("normal", context))
                    try { Logger.tag("normal").error("Error: {}", e); }
                    catch (Exception e1) {}
            }
        }
    }
}
