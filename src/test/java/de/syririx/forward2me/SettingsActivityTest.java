/*
 * Robolectric tests of the settings activity, its root preference screen and the Forwarding and
 * Email sub-screens. open() builds a fresh activity and returns the fragment it shows, current()
 * looks up whichever fragment fills the container now, and openSub() clicks a root row to reach a
 * sub-screen. The main looper is idled after each step so fragment changes are committed before
 * lookups. Pro features depend on a stored switch, so tests write it first and then open the
 * screen again. Permission prompts get no real answer, so answer() delivers one by hand to the
 * activity's callback.
 */
package de.syririx.forward2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.tinylog.configuration.Configuration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Settings written through this context before open() show up in the screens built afterwards,
     * which the Pro switch checks rely on.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can recreate the same activity; the activity field is replaced after each
     * open() or recreate.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    /**
     * Each call builds a new activity and leaves the previous one running; the idle lets posted
     * fragment transactions finish before current() reads the container.
     */
    private PreferenceFragmentCompat open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return current();
    }

    private PreferenceFragmentCompat current() {
        // The cast fails if the container ever holds a fragment that is not a preference screen.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // Opens a sub-screen the way its row does
    private PreferenceFragmentCompat openSub(String key) {
        open().findPreference(key).performClick();
        // The fragment swap caused by the click is posted, so the looper is idled before the
        // fragment is read back.
        shadowOf(Looper.getMainLooper()).idle();
        return current();
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void rootShowsFreeOrProAndLeadsToEachScreen() {
        Preference about = open().findPreference(context.getString(R.string.pref_about_key));
        assertEquals("Settings", title());
        assertEquals("Version 1.40N (Free)", about.getSummary().toString());
        // Some lookups use literal keys; these must stay equal to the key strings the screen is
        // built with.
        Preference notificationLogging = current().findPreference("notification_logging_key");
        assertFalse(notificationLogging.isEnabled());
        assertEquals("(Pro version only)", notificationLogging.getSummary().toString());
        assertEquals("(Pro version only)", current().findPreference(context.getString(R.string.pref_notification_viewlog_key)).getSummary().toString());

        // Pairs of a preference key and the simple name of the activity its click starts.
        String[][] screens = {{"notification_viewlog_key", "LogActivity"}, {"deletenotificationlog_key", "LogDeleteActivity"},
                {"inapp_key", "InAppBillingActivity"}, {"help_key", "HelpActivity"}, {"contact_key", "ContactActivity"},
                {"pref_about_key", "AboutActivity"}};
        for (String[] screen : screens) {
            Preference pref = current().findPreference(screen[0]);
            // A disabled preference ignores performClick, so rows greyed out in the Free version
            // are enabled first to test where they lead.
            pref.setEnabled(true);
            pref.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own click.
            assertEquals("de.syririx.forward2me." + screen[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        Utils.putSettingSwitch(context.getString(R.string.pref_IsProVersion_key), true, context);
        // The summary is set while the screen is built, so the screen must be opened again after
        // the Pro switch is written.
        assertEquals("Version 1.40N (Pro)", open().findPreference("pref_about_key").getSummary().toString());
        assertTrue(current().findPreference("notification_logging_key").isEnabled());
        assertEquals(context.getString(R.string.pref_notification_logging_summary), current().findPreference("notification_logging_key").getSummary().toString());
    }

    @Test
    public void subScreensOpenAndUpReturns() {
        assertTrue(openSub("forwarding_key") instanceof SettingsActivity.ForwardingPreferencesFragment);
        assertEquals("Forwarding", title());
        // Turning the phone keeps the sub-screen
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof SettingsActivity.ForwardingPreferencesFragment);
        // Up from a sub-screen returns to the root SettingsFragment once the looper runs.
        activity.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof SettingsActivity.SettingsFragment);

        assertTrue(openSub("email_key") instanceof SettingsActivity.EmailPreferencesFragment);
        assertEquals("Email", title());
    }

    @Test
    public void loggingSwitchWritesStartedAndStopped() throws Exception {
        SwitchPreferenceCompat logging = open().findPreference("logging_key");
        // Two clicks turn the switch on and then off again, each writing its message to the log
        // file named by tinylog's writer.file setting.
        logging.performClick();
        logging.performClick();
        String log = new String(Files.readAllBytes(Paths.get(Configuration.get("writer.file"))), StandardCharsets.UTF_8);
        assertTrue(log.contains("Logging started"));
        assertTrue(log.contains("Logging stopped"));
    }

    @Test
    public void notificationLoggingAsksForNotificationAccess() {
        Utils.putSettingSwitch(context.getString(R.string.pref_IsProVersion_key), true, context);
        SwitchPreferenceCompat logging = open().findPreference("notification_logging_key");
        // In the Pro version the click opens a dialog; the test checks only that the dialog is
        // showing.
        logging.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void forwardingGatesProAndMasksThePassword() {
        PreferenceFragmentCompat free = openSub("forwarding_key");
        // In the Free version WhatsApp forwarding stays usable, while Telegram and the device name
        // are disabled.
        assertTrue(free.findPreference(context.getString(R.string.pref_forward_whatsapp_key)).isEnabled());
        assertFalse(free.findPreference(context.getString(R.string.pref_forward_telegram_key)).isEnabled());
        assertFalse(free.findPreference(context.getString(R.string.pref_devicename_key)).isEnabled());

        Utils.putSettingSwitch(context.getString(R.string.pref_IsProVersion_key), true, context);
        PreferenceFragmentCompat pro = openSub("forwarding_key");
        assertTrue(pro.findPreference(context.getString(R.string.pref_forward_telegram_key)).isEnabled());
        // An unset device name reads "Not Set", with a capital S, unlike the email password's "Not
        // set".
        assertEquals("Not Set", pro.findPreference(context.getString(R.string.pref_devicename_key)).getSummary().toString());
        EditTextPreference secret = pro.findPreference(context.getString(R.string.pref_remote_password_key));
        // callChangeListener runs the listener without storing the value; it returns true, and the
        // summary only says the password is set, without showing it.
        assertTrue(secret.callChangeListener("hunter2"));
        assertEquals("Set", secret.getSummary().toString());
        ((EditTextPreference) pro.findPreference(context.getString(R.string.pref_devicename_key))).setText("Phone");
        assertEquals("Phone", pro.findPreference(context.getString(R.string.pref_devicename_key)).getSummary().toString());
    }

    // What the system does when the user answers the last permission request
    private void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The flag stays set because no system answer arrives; clearing it lets the activity issue
        // its next permission request normally.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void smsSwitchWaitsForThePermission() {
        SwitchPreferenceCompat sms = openSub("forwarding_key").findPreference(context.getString(R.string.pref_forward_sms_key));
        sms.performClick();
        // The switch stays off while the READ_SMS request is pending.
        assertFalse(sms.isChecked());
        assertEquals(Manifest.permission.READ_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(PackageManager.PERMISSION_DENIED);
        assertFalse(sms.isChecked());
        // After one ask and one denial the counter reads 1.
        assertEquals(1, Utils.getSettingInteger("times_sms_perm_asked_key", context));

        sms.performClick();
        answer(PackageManager.PERMISSION_GRANTED);
        assertTrue(sms.isChecked());
        assertTrue(Utils.getSettingSwitch(context.getString(R.string.pref_forward_sms_key), context));

        // Reading SMS does not let the app send them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        SwitchPreferenceCompat bySms = current().findPreference(context.getString(R.string.pref_forward_by_sms_key));
        bySms.performClick();
        assertFalse(bySms.isChecked());
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void callSwitchAsksForPhoneStateThenCallLog() {
        SwitchPreferenceCompat call = openSub("forwarding_key").findPreference(context.getString(R.string.pref_forward_call_key));
        call.performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // answer() does not change what the shadow reports as granted, so READ_PHONE_STATE is
        // granted here for the activity's follow-up check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        answer(PackageManager.PERMISSION_GRANTED);
        // With READ_CALL_LOG still missing, the switch stays off and that permission is requested
        // next.
        assertFalse(call.isChecked());
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        answer(PackageManager.PERMISSION_GRANTED);
        // The granted answer for READ_CALL_LOG alone turns the switch on, without that permission
        // being granted in the shadow.
        assertTrue(call.isChecked());
    }

    @Test
    public void emailProviderShowsOrHidesTheServerAndHelpOpensAt2FA() {
        PreferenceFragmentCompat email = openSub("email_key");
        Preference host = email.findPreference(context.getString(R.string.pref_email_smtp_host_key));
        Preference port = email.findPreference(context.getString(R.string.pref_email_smtp_port_key));
        ListPreference provider = email.findPreference("email_provider_key");

        // Setting the value directly, without a click, is enough to hide or show the server
        // fields.
        provider.setValue("GMail");
        assertFalse(host.isVisible());
        assertFalse(port.isVisible());
        provider.setValue("Other");
        assertTrue(host.isVisible());
        assertTrue(port.isVisible());

        EditTextPreference password = email.findPreference(context.getString(R.string.pref_email_password_key));
        assertEquals("Not set", password.getSummary().toString());
        assertTrue(password.callChangeListener("secret"));
        assertEquals("Set", password.getSummary().toString());

        email.findPreference("GmailHelp").performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // HelpActivity turns this key into the page anchor, as PagesTest checks.
        assertEquals("2FA", help.getExtras().getCharSequence("key").toString());
    }
}
