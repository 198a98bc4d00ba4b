package de.syririx.forward2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.android.internal.telephony.ISms;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.tinylog.configuration.Configuration;

// Calls, SMS and notifications reach a real SMTP server (GreenMail on this machine, behind a
// relay that offers STARTTLS)
@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {

    private GreenMail greenMail;
    private StartTlsRelay relay;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        greenMail.start();
        greenMail.setUser("me@example.com", "me@example.com", "secret");
        relay = new StartTlsRelay(0, greenMail.getSmtp().getPort());
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putString(context.getString(R.string.pref_email_smtp_host_key), "127.0.0.1")
                .putString(context.getString(R.string.pref_email_smtp_port_key), String.valueOf(relay.port()))
                .putString(context.getString(R.string.pref_email_account_key), "me@example.com")
                .putString(context.getString(R.string.pref_email_password_key), "secret")
                .putString(context.getString(R.string.pref_email_receiver_key), "you@example.com")
                .putString(context.getString(R.string.pref_email_subject_key), "New forward")
                .putBoolean("logging_key", true)
                .putBoolean("swiActivate", true)
                .commit();
    }

    @After
    public void tearDown() throws Exception {
        relay.close();
        greenMail.stop();
    }

    private void switchOn(int key) {
        Utils.putSettingSwitch(context.getString(key), true, context);
        MainActivity.SetStatusOfListenersOrReceiversHandleChanges(context);
    }

    private void ring(String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void post(String packageName, String title, String text) {
        Notification notification = new Notification.Builder(context, "chat")
                .setContentTitle(title).setContentText(text).build();
        Robolectric.setupService(NotificationListener.class).onNotificationPosted(new StatusBarNotification(
                packageName, packageName, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The body of the one mail that arrived
    private String onlyMailBody() throws Exception {
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        return GreenMailUtil.getBody(mails[0]);
    }

    private static String log() throws Exception {
        return new String(Files.readAllBytes(Paths.get(Configuration.get("writer.file"))), StandardCharsets.UTF_8);
    }

    @Test
    public void ringingCallIsMailedWithTheNumberAndSubject() throws Exception {
        switchOn(R.string.pref_forward_call_key);
        ring("+4917012345");

        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("New forward", mails[0].getSubject());
        assertTrue(GreenMailUtil.getBody(mails[0]).contains("+4917012345"));
        assertTrue(log().contains("Call from +4917012345 forwarded to you@example.com"));
    }

    @Test
    public void numberlessRingingIsHeldBackOnceThenMailedAsPrivateCaller() throws Exception {
        switchOn(R.string.pref_forward_call_key);
        ring(null);
        assertEquals(0, greenMail.getReceivedMessages().length);
        ring(null);
        assertTrue(onlyMailBody().contains("Private caller"));
    }

    @Test
    public void receivedSmsIsMailedWithItsText() throws Exception {
        switchOn(R.string.pref_forward_sms_key);
        // A GSM SMS-DELIVER from +31641600986 that reads "How are you?"
        byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{pdu});
        intent.putExtra("format", "3gpp");
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        String body = onlyMailBody();
        assertTrue(body.contains("+31641600986"));
        assertTrue(body.contains("How are you?"));
    }

    @Test
    public void messengerNotificationIsMailedOnlyWhileItsSwitchIsOn() throws Exception {
        Utils.putSettingSwitch(context.getString(R.string.pref_notification_logging_key), true, context);
        post("com.whatsapp", "Anna", "Lunch at noon?");
        assertEquals(0, greenMail.getReceivedMessages().length);
        assertTrue(log().contains("WhatsApp from Anna: Lunch at noon?"));

        switchOn(R.string.pref_forward_whatsapp_key);
        post("com.whatsapp", "Anna", "Lunch at one?");
        String body = onlyMailBody();
        assertTrue(body.contains("Anna"));
        assertTrue(body.contains("Lunch at one?"));
    }

    @Test
    public void gmailProviderSendsThroughGmailsServer() throws Exception {
        // smtp.gmail.com is this machine here (src/test/resources/hosts)
        GreenMail gmail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        gmail.start();
        gmail.setUser("me@example.com", "me@example.com", "secret");
        try (StartTlsRelay gmailRelay = new StartTlsRelay(587, gmail.getSmtp().getPort())) {
            prefs.edit().putString(context.getString(R.string.pref_email_provider_key), context.getString(R.string.pref_email_provider_GMail)).commit();
            switchOn(R.string.pref_forward_call_key);
            ring("+4917012345");

            assertEquals(0, greenMail.getReceivedMessages().length);
            MimeMessage[] mails = gmail.getReceivedMessages();
            assertEquals(1, mails.length);
            assertTrue(GreenMailUtil.getBody(mails[0]).contains("+4917012345"));
            // A body and any attachment are parts of one mail, not alternatives
            assertTrue(mails[0].getContentType().startsWith("multipart/mixed"));
            assertTrue(gmailRelay.allClosed());
        } finally {
            gmail.stop();
        }
    }

    @Test
    public void nothingIsSentWhileForwardingIsNotActivated() {
        Utils.putSettingSwitch("swiActivate", false, context);
        switchOn(R.string.pref_forward_call_key);
        ring("+4917012345");
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void serverWithoutStartTlsGetsNothing() throws Exception {
        prefs.edit().putString(context.getString(R.string.pref_email_smtp_port_key), String.valueOf(greenMail.getSmtp().getPort())).commit();
        switchOn(R.string.pref_forward_call_key);
        ring("+4917012345");
        assertEquals(0, greenMail.getReceivedMessages().length);
        assertTrue(log().contains("STARTTLS"));

        // Gmail's path too, where smtp.gmail.com (this machine) offers no STARTTLS
        GreenMail gmail = new GreenMail(new ServerSetup(587, "127.0.0.1", "smtp"));
        gmail.start();
        gmail.setUser("me@example.com", "me@example.com", "secret");
        try {
            prefs.edit().putString(context.getString(R.string.pref_email_provider_key), context.getString(R.string.pref_email_provider_GMail)).commit();
            switchOn(R.string.pref_forward_whatsapp_key);
            post("com.whatsapp", "Anna", "Lunch at noon?");
            assertEquals(0, gmail.getReceivedMessages().length);
        } finally {
            gmail.stop();
        }
    }

    @Test
    public void wrongPasswordSendsNothingAndLogsTheError() throws Exception {
        prefs.edit().putString(context.getString(R.string.pref_email_password_key), "wrong").commit();
        switchOn(R.string.pref_forward_call_key);
        ring("+4917012345");
        assertEquals(0, greenMail.getReceivedMessages().length);
        assertTrue(log().contains("AuthenticationFailedException"));
    }

    @Test
    public void forwardBySmsSendsTheTextToTheSetNumber() {
        // The phone's SMS service, which SmsManager.divideMessage asks about the encoding
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        prefs.edit().putBoolean(context.getString(R.string.pref_forward_by_sms_key), true)
                .putString(context.getString(R.string.pref_forward_by_sms_number_key), "+491511111").commit();
        switchOn(R.string.pref_forward_call_key);
        ring("+4917012345");

        assertEquals(1, greenMail.getReceivedMessages().length);
        assertEquals("+491511111", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts()).contains("+4917012345"));
    }

    @Test
    public void noBodySubjectLeavesTheNotificationTextOut() throws Exception {
        prefs.edit().putString(context.getString(R.string.pref_email_subject_key), context.getString(R.string.message_no_body_filter)).commit();
        switchOn(R.string.pref_forward_whatsapp_key);
        post("com.whatsapp", "Anna", "Lunch at noon?");
        String body = onlyMailBody();
        assertTrue(body.contains("Anna"));
        assertFalse(body.contains("Lunch"));
    }

    @Test
    public void componentsFollowTheSwitches() {
        PackageManager pm = context.getPackageManager();
        ComponentName call = new ComponentName(context, CallBroadcastReceiver.class);
        ComponentName sms = new ComponentName(context, SmsBroadcastReceiver.class);
        ComponentName listener = new ComponentName(context, NotificationListener.class);

        switchOn(R.string.pref_forward_call_key);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(call));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(sms));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(listener));

        Utils.putSettingSwitch(context.getString(R.string.pref_forward_call_key), false, context);
        switchOn(R.string.pref_forward_sms_key);
        switchOn(R.string.pref_forward_viber_key);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(call));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(sms));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(listener));
    }

    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
