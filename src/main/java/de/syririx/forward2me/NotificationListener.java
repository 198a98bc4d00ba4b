package de.syririx.forward2me;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;

/**
 * Hands every posted notification on to NotificationBroadcastReceiver: a messenger's for
 * forwarding while its switch is on, all others for the notification log only.
 */
public class NotificationListener extends NotificationListenerService
{
    // The messengers' packages and names, in the order of Utils.MESSENGER_SWITCHES
    private static final String[] PACKAGES = {"com.whatsapp", "org.telegram.messenger", "com.facebook.orca",
            "com.facebook.katana", "com.instagram.android", "com.skype.raider", "com.twitter.android",
            "org.thoughtcrime.securesms", "com.tencent.mm", "com.tencent.mobileqq", "com.discord", "com.viber.voip"};
    private static final String[] NAMES = {"WhatsApp", "Telegram", "FB Messenger", "Facebook", "Instagram",
            "Skype", "Twitter", "Signal", "WeChat", "QQ", "Discord", "Viber"};

    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        String packageName = sbn.getPackageName();
        if (packageName.equals(getPackageName())) {
            return;
        }

        Bundle extras = sbn.getNotification().extras;
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);

        String forwarder = packageName;
        boolean forForwarding = false;
        int messenger = Arrays.asList(PACKAGES).indexOf(packageName);
        if (messenger >= 0) {
            forwarder = NAMES[messenger];
            forForwarding = Utils.getSettingSwitch(getString(Utils.MESSENGER_SWITCHES[messenger]), this);
        }

        NotificationBroadcastReceiver.send(this, title == null ? "" : title.toString(), text == null ? "" : text.toString(), forwarder, forForwarding);
    }
}
