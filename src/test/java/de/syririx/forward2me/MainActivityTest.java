/*
 * Robolectric checks of the main screen's activation switch and of Utils.AllowActivation. The
 * first test drives one live activity through four steps: a refused switch-on, an allowed one once
 * a setting permits it, a pause and resume that shows the stored value again, and the settings
 * button. The second test calls AllowActivation directly while adding and removing single
 * settings, so each assertion shows which setting decides the result.
 */
package de.syririx.forward2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// The start: README's start command runs this test
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void activationSwitchRefusesUntilSomethingCanBeForwarded() {
        Context context = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the switch's listener is attached before the
        // switch is flipped.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SwitchCompat swiActivate = activity.findViewById(R.id.swiActivate);

        swiActivate.setChecked(true);
        // With nothing enabled the switch snaps back, a toast explains why, and the stored setting
        // stays false.
        assertFalse(swiActivate.isChecked());
        assertEquals(context.getString(R.string.activation_not_allowed), ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.getSettingSwitch("swiActivate", context));

        // Notification logging on its own is enough for the next attempt to stick.
        Utils.putSettingSwitch(context.getString(R.string.pref_notification_logging_key), true, context);
        swiActivate.setChecked(true);
        assertTrue(Utils.getSettingSwitch("swiActivate", context));

        // A settings screen forced it off: resuming shows that
        Utils.putSettingSwitch("swiActivate", false, context);
        // Resuming reads the stored value again, so the switch shows the false written above.
        controller.pause().resume();
        assertFalse(swiActivate.isChecked());

        activity.findViewById(R.id.btnSettings).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void activationNeedsAForwardingAndTheMailAccount() {
        Context context = RuntimeEnvironment.getApplication();
        Utils.putSettingSwitch(context.getString(R.string.pref_forward_call_key), true, context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_email_account_key), "me@example.com")
                .putString(context.getString(R.string.pref_email_password_key), "secret").commit();
        // Call forwarding, account and password are set, but without a receiver activation is
        // still refused.
        assertFalse(Utils.AllowActivation(context));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_email_receiver_key), "you@example.com").commit();
        assertTrue(Utils.AllowActivation(context));

        // Call forwarding is the only forwarding turned on, so turning it off makes activation
        // refused again.
        Utils.putSettingSwitch(context.getString(R.string.pref_forward_call_key), false, context);
        assertFalse(Utils.AllowActivation(context));
    }
}
