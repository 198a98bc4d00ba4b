/*
 * Builds the app's settings screens: the activity hosts a root preference fragment and swaps in a
 * sub-screen fragment whenever a preference names one, keeping each on the back stack. The root
 * fragment handles the logging switches, the forwarding fragment turns messenger, SMS and call
 * forwarding on and off, and the email fragment shows or hides the SMTP fields by provider.
 * Enabling SMS or call forwarding goes switch listener, then a PermsOn method, then the system
 * permission dialog, then onRequestPermissionsResult, which stores and checks the switch. The
 * static flags GotCallPerms, GotSMSPerms, SMSPermissionType and ignoreSwitchChange carry state
 * between these steps and across fragments, and the free edition greys out the paid-only
 * preferences.
 */
package de.syririx.forward2me;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.tinylog.Logger;

import java.util.Set;


public class SettingsActivity extends AppCompatActivity
		implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

	/**
	 * Key under which the action bar title is written to and read from the instance state bundle.
	 */
	public final String TITLE_TAG = "Settings";
	/**
	 * Intent action that opens the system screen where the user grants notification listener
	 * access to apps.
	 */
	private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
	/**
	 * Secure settings key read on devices below Android N; its value lists the enabled listener
	 * components as flattened names separated by colons.
	 */
	private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

	/**
	 * Set by CallPermsOn and CallLogPermsOn and returned by the call switch's change listener, so
	 * a false value rejects the switch-on until onRequestPermissionsResult checks the switch
	 * itself.
	 */
	public static boolean GotCallPerms;
	public static boolean GotSMSPerms;
	/**
	 * Request codes let onRequestPermissionsResult tell the phone state, call log and SMS requests
	 * apart.
	 */
	public static final int REQUEST_CODE_ASK_PERMISSIONS_Call = 101;
	public static final int REQUEST_CODE_ASK_PERMISSIONS_CallLog = 102;
	public static final int REQUEST_CODE_ASK_PERMISSIONS_SMS = 100;
	/**
	 * Says which SMS permission the pending request concerns. It is set by the switch listener
	 * before the request and read again when the result arrives, so it must not change in between.
	 */
	public static String SMSPermissionType = "";

	/**
	 * Raised around programmatic setChecked calls so ForwardingPreferencesFragment's change
	 * listener skips the notification access dialog. It is static, so it is shared by all
	 * fragments.
	 */
	public static boolean ignoreSwitchChange;


	/**
	 * Greys out a paid-only preference and overwrites its summary, so whoever re-enables it must
	 * also restore the summary, as DisplayForFreeOrPaid does.
	 */
	private static void DisablePref(Preference pref) {
	    pref.setEnabled(false);
	    pref.setSummary("(Pro version only)");
    }

    private static void EnablePref(Preference pref) {
        pref.setEnabled(true);
    }

	/**
	 * Shows the preference's stored string as its summary, or "Not Set" when the key is missing or
	 * holds an empty string.
	 */
	private static void SetSummary(Preference pref) {
		SharedPreferences sp = pref.getSharedPreferences();
		String  prefValue = sp.getString(pref.getKey(), "");

		if (prefValue.equals("")) pref.setSummary("Not Set"); else pref.setSummary(prefValue);
	}

	/**
	 * Restored from the saved bundle in onCreate and written back in onSaveInstanceState.
	 */
	String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		// The root fragment is added only on first creation. On recreation the fragment manager
		// restores its own fragment stack, and replacing it here would reset the user to the root
		// screen.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.container, new SettingsFragment())
					.commit();
		} else {
			try {
				// getCharSequence returns null when the title was saved as null, and the toString
				// call then throws. The exception is caught and logged only when "normal" logging
				// is on.
				title = (savedInstanceState.getCharSequence(TITLE_TAG)).toString();
			} catch (Exception e) {
				if (Utils.IsLoggingOn("normal",this)) {
				try {
					Logger.tag("normal").error("Error: {}", e);
				} catch (Exception el) {}
			}
			}
		}

	}

	/**
	 * Runs when a preference that names a fragment class is clicked. It builds that class through
	 * the fragment factory, passes the preference's extras as arguments, and replaces the
	 * container on the back stack so Back or Up returns to the caller. Returning true tells the
	 * preference library the navigation was handled.
	 */
	@Override
	public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
		// Instantiate the new Fragment
		final Bundle args = pref.getExtras();
		final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
				getClassLoader(),
				pref.getFragment());
		fragment.setArguments(args);
		// Links the new sub-screen to the fragment whose preference opened it.
		fragment.setTargetFragment(caller, 0);
		// Replace the existing Fragment with the new Fragment
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment)
				.addToBackStack(null)
				.commit();
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putCharSequence(TITLE_TAG, title);
	}


	@Override
	public boolean onSupportNavigateUp() {
		// Up pops one sub-screen when there is one; with an empty back stack it falls back to the
		// default Up behaviour.
		if (getSupportFragmentManager().popBackStackImmediate()) {
			return true;
		}
		return super.onSupportNavigateUp();
	}

	/**
	 * Root settings screen, inflated from R.xml.preferences. It reacts to the general logging
	 * switch and the notification logging switch.
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * OK sends the user to the system listener settings and leaves the switch on, so logging
		 * works once access is granted. Cancel turns the switch off both on screen and in storage.
		 */
		private AlertDialog buildNotificationServiceAlertDialog(final String prefKey, final Context context) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getContext());
			alertDialogBuilder.setTitle(R.string.notification_listener_service);
			alertDialogBuilder.setMessage(R.string.notification_listener_service_explanation);
			alertDialogBuilder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
						}
					});
			alertDialogBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The flag stays raised only while this handler unchecks and stores
							// the switch.
							ignoreSwitchChange = true;
							SwitchPreferenceCompat pref = findPreference(prefKey);
							if (pref != null) pref.setChecked(false);
							Utils.putSettingSwitch(prefKey,false,context);
							ignoreSwitchChange = false;
						}
					});
			return alertDialogBuilder.create();
		}

		/**
		 * In the free edition the three notification-log preferences are greyed out. In the paid
		 * edition they are re-enabled and get their real summaries back, because DisablePref had
		 * replaced them. The about entry then shows the version abbreviation, the build's version
		 * name and the edition label, joined by spaces.
		 */
		public void DisplayForFreeOrPaid() {
			String edition = "(Free)";

			if (!Utils.isPaidVersion(getContext())) {
				DisablePref(findPreference(getString(R.string.pref_notification_logging_key)));
				DisablePref(findPreference(getString(R.string.pref_notification_viewlog_key)));
				DisablePref(findPreference(getString(R.string.pref_deletenotificationlog_key)));
			} else {
			    edition = "(Pro)";
			    EnablePref(findPreference(getString(R.string.pref_notification_logging_key)));
			    findPreference(getString(R.string.pref_notification_logging_key)).setSummary(getString(R.string.pref_notification_logging_summary));
                EnablePref(findPreference(getString(R.string.pref_notification_viewlog_key)));
                findPreference(getString(R.string.pref_notification_viewlog_key)).setSummary(getString(R.string.pref_notification_viewlog_summary));
                EnablePref(findPreference(getString(R.string.pref_deletenotificationlog_key)));
                findPreference(getString(R.string.pref_deletenotificationlog_key)).setSummary(getString(R.string.pref_deletenotificationlog_summary));
            }
			Preference about = findPreference(getString(R.string.pref_about_key));
			about.setSummary(getString(R.string.version_abbrev) + " " + BuildConfig.VERSION_NAME + " " + edition);
		}
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// Inflates the root screen and applies the edition rules before the screen is shown.
			setPreferencesFromResource(R.xml.preferences, rootKey);
			DisplayForFreeOrPaid();

			// Assumes the host is an AppCompatActivity with a support action bar; another host
			// would fail the cast or the title call.
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			ActionBar actionBar = activity.getSupportActionBar();

			actionBar.setTitle(R.string.pref_start_config_actionbar_title);
		}
		@Override
		public void onPause() {
			// Unregistering here pairs with the registration in onResume, so changes made while a
			// sub-screen is open don't reach this fragment.
			super.onPause();
			getPreferenceScreen().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		}




		@Override
		public void onResume() {
			super.onResume();
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			ActionBar actionBar = activity.getSupportActionBar();

			// The title is reset on every resume because sub-screens set their own title, and
			// returning through the back stack does not run onCreatePreferences again.
			actionBar.setTitle(R.string.pref_start_config_actionbar_title);

			// Set up a listener whenever a key changes
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);

			// When notification access has been revoked, the logging switch is unchecked. If it
			// was on, the listener registered just above sees this as a switch-off: it logs the
			// stop and refreshes the listener status.
			if (!ForwardingPreferencesFragment.isNotificationServiceEnabled(getContext())) {
				ignoreSwitchChange = true;
				SwitchPreferenceCompat pref = findPreference(getString(R.string.pref_notification_logging_key));
				if (pref != null) pref.setChecked(false);
				ignoreSwitchChange = false;
			}

			// Runs again on resume, so a change of edition shows up without rebuilding the screen.
			DisplayForFreeOrPaid();
		}


		/**
		 * Keys are compared as literal strings here. Any failure while writing the log entry is
		 * swallowed, so a logging problem never blocks a settings change.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equals("logging_key")) {
				boolean loggingOn = sharedPreferences.getBoolean(key, false);
				try {
					if (!loggingOn) {
						Logger.tag("normal").info(getString(R.string.pref_logging_stopped_text));
					} else {
						Logger.tag("normal").info(getString(R.string.pref_logging_started_text));
					}
				}
				catch (Exception e) {
				}
			}

			// Turning notification logging off logs the stop and may force the master switch off.
			// Turning it on without listener access shows the explanation dialog, and with access
			// it logs the start.
			if (key.equals("notification_logging_key")) {
				boolean loggingOn = sharedPreferences.getBoolean(key, false);
				if (!loggingOn) {

					try {
						Logger.tag("notification").info(getString(R.string.pref_notification_logging_stopped_text));
					}
					catch (Exception e) {
					}
					// When Utils.AllowActivation reports false for the current settings, the
					// master switch swiActivate is stored as off.
					if (!Utils.AllowActivation(this.getContext())) Utils.putSettingSwitch("swiActivate",false,getContext());
				} else {
					if (!ForwardingPreferencesFragment.isNotificationServiceEnabled(this.getContext())) {
						AlertDialog alert = buildNotificationServiceAlertDialog(key, getContext());
						alert.show();
					}
					else {
						try {
							Logger.tag("notification").info(getString(R.string.pref_notification_logging_started_text));
						}
						catch (Exception e) {
						}

					}
				}

				// Runs for both on and off. It also runs again when the dialog's Cancel button
				// stores false, because that write re-enters this method as a switch-off.
				MainActivity.SetStatusOfListenersOrReceiversHandleChanges(getContext());
			}
		}


	}

	/**
	 * Forwarding sub-screen, inflated from R.xml.preferences_forwarding. It holds the messenger,
	 * SMS and call switches, the device name and the remote password, and it ties the SMS and call
	 * switches to runtime permissions.
	 */
	public static class ForwardingPreferencesFragment extends PreferenceFragmentCompat
			implements SharedPreferences.OnSharedPreferenceChangeListener {
		private final String TAG = SettingsFragment.class.getSimpleName();

		/**
		 * Same dialog as in SettingsFragment: OK opens the listener settings, and Cancel stores
		 * and shows the given messenger switch as off while ignoreSwitchChange is raised.
		 */
		private AlertDialog buildNotificationServiceAlertDialog(final String prefKey, final Context context) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getContext());
			alertDialogBuilder.setTitle(R.string.notification_listener_service);
			alertDialogBuilder.setMessage(R.string.notification_listener_service_explanation);
			alertDialogBuilder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
						}
					});
			alertDialogBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ignoreSwitchChange = true;
							((SwitchPreferenceCompat) findPreference(prefKey)).setChecked(false);
                            Utils.putSettingSwitch(prefKey,false,context);
							ignoreSwitchChange = false;
						}
					});
			return alertDialogBuilder.create();
		}
		/**
		 * Below Android N it reads the secure setting, splits it on colons and returns true as
		 * soon as a component's package equals this app's package; an empty or missing setting
		 * gives false. From N on, it asks NotificationManagerCompat for the enabled listener
		 * packages and checks whether the set's string form, such as "[a.b, c.d]", contains the
		 * package name.
		 */
		public static boolean isNotificationServiceEnabled(Context context){
			final String pkgName = context.getPackageName();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				final String flat = Settings.Secure.getString(context.getContentResolver(),
						ENABLED_NOTIFICATION_LISTENERS);
				if (!TextUtils.isEmpty(flat)) {
					final String[] names = flat.split(":");
					for (String name : names) {
						// Entries that cannot be parsed give null and are skipped.
						final ComponentName cn = ComponentName.unflattenFromString(name);
						if (cn != null) {
							if (TextUtils.equals(pkgName, cn.getPackageName())) {
								return true;
							}
						}
					}
				}
				return false;
			} else {
				final Set<String> enabledListeners = NotificationManagerCompat.getEnabledListenerPackages((context));
				return enabledListeners.toString().contains(pkgName);
			}
		}

		private void showMessageOK(String message, DialogInterface.OnClickListener okListener, Context context) {
			new AlertDialog.Builder(context)
					.setMessage(message)
					.setPositiveButton(R.string.ok, null)
					.create()
					.show();
		}

		/**
		 * OK runs the given listener, which re-sends the permission request; Cancel just closes
		 * the dialog.
		 */
		private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, Context context) {
			new AlertDialog.Builder(context)
					.setMessage(message)
					.setPositiveButton(R.string.ok, okListener)
					.setNegativeButton(R.string.cancel, null)
					.create()
					.show();
		}


		/**
		 * Utils clears the stored notification-dependent forwarding settings, then each messenger
		 * switch is unchecked so the visible screen matches. The caller raises ignoreSwitchChange
		 * around this call.
		 */
		public void AllForwardingSwitchesOff(final Context context) {
			Utils.switchOffAllNotificationDependentForwarding(context);
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_whatsapp_key))).setChecked(false);
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_telegram_key))).setChecked(false);
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_fbmessenger_key))).setChecked(false);
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_facebook_key))).setChecked(false);
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_instagram_key))).setChecked(false);
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_skype_key))).setChecked(false);
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_twitter_key))).setChecked(false);
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_signal_key))).setChecked(false);
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_wechat_key))).setChecked(false);
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_qq_key))).setChecked(false);
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_discord_key))).setChecked(false);
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_viber_key))).setChecked(false);
		}

		/**
		 * Granted: the flag is set and the ask counter goes back to 1. When the system wants a
		 * rationale, an explanation is shown whose OK re-requests. When the counter has reached 2
		 * or more, only a message is shown. Otherwise the permission is requested directly and
		 * GotCallPerms is left unchanged. Example: the counter is 1 after an earlier grant, one
		 * denial raises it to 2, and the next attempt without a rationale shows the message.
		 */
		public void CallLogPermsOn(final Context context) {
			// check if they allow accessing the call log permission, if not, ask for it

			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
				GotCallPerms = true;
				// Resetting to 1 means a later revoke followed by a single denial brings the
				// counter back to the threshold of 2.
				Utils.putSettingInteger("times_calllog_perm_asked_key",1, context);
			} else {
				int times_asked = Utils.getSettingInteger("times_calllog_perm_asked_key", context);
				if (ActivityCompat.shouldShowRequestPermissionRationale(((Activity) context), Manifest.permission.READ_CALL_LOG)) {
					showMessageOKCancel(getString(R.string.CallLogStateAfterDeny),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, REQUEST_CODE_ASK_PERMISSIONS_CallLog);
								}
							}, context);
					GotCallPerms = false;
				} else if (times_asked >= 2) {
					showMessageOK(getString(R.string.CallLogStateAfterPermanentDeny), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}, context);
					GotCallPerms = false;
				} else {
					requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, REQUEST_CODE_ASK_PERMISSIONS_CallLog);

				}
			}

		}

		/**
		 * Same three-way flow as CallLogPermsOn, but for READ_PHONE_STATE and its own ask counter.
		 */
		public void CallPermsOn(final Context context) {
			// check if they allow accessing the call permission, if not, ask for it

			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				GotCallPerms = true;
				Utils.putSettingInteger("times_call_perm_asked_key",1, context);
			} else {
				int times_asked = Utils.getSettingInteger("times_call_perm_asked_key", context);
				// The rationale branch comes first, so a user the system still wants to explain to
				// gets the explanation even once the counter has passed 2.
				if (ActivityCompat.shouldShowRequestPermissionRationale(((Activity) context), Manifest.permission.READ_PHONE_STATE)) {
					showMessageOKCancel(getString(R.string.CallStateAfterDeny),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_ASK_PERMISSIONS_Call);
								}
							}, context);
					GotCallPerms = false;
				} else if (times_asked >= 2) {
					showMessageOK(getString(R.string.CallStateAfterPermanentDeny), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}, context);
					GotCallPerms = false;
				} else {
					requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_ASK_PERMISSIONS_Call);

				}
			}

		}
		/**
		 * Only the permission named by SMSPermissionType counts. SMSPermissionType must be set
		 * before this is called, because the check, the message text and the permission requested
		 * all come from it.
		 */
		public void SMSPermsOn(final Context context) {
			// check if they allow accessing the SMS permission, if not, ask for it

			if (ContextCompat.checkSelfPermission(context, SMSPermissionType) == PackageManager.PERMISSION_GRANTED) {
				// The SMS ask counter is shared by both SMS switches, so a grant of either
				// permission resets it to 1.
				GotSMSPerms = true;
				Utils.putSettingInteger("times_sms_perm_asked_key",1,context);
			} else {
				int times_asked = Utils.getSettingInteger("times_sms_perm_asked_key", context);
				// The explanation branch runs only when the system wants a rationale for both
				// READ_SMS and SEND_SMS, whichever of the two is being requested.
				if (ActivityCompat.shouldShowRequestPermissionRationale(((Activity) context), Manifest.permission.READ_SMS) && ActivityCompat.shouldShowRequestPermissionRationale(((Activity) context), Manifest.permission.SEND_SMS)) {
					// Each conditional adds text only when SMSPermissionType matches, so the
					// message holds just the text for the requested permission.
					showMessageOKCancel(((SMSPermissionType.equals(Manifest.permission.READ_SMS))?getString(R.string.SMSReadAfterDeny):"") + ((SMSPermissionType.equals(Manifest.permission.SEND_SMS))?getString(R.string.SMSSendAfterDeny):""),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									requestPermissions(new String[]{SMSPermissionType}, REQUEST_CODE_ASK_PERMISSIONS_SMS);
								}
							}, context);
					GotSMSPerms = false;
				} else if (times_asked >= 2) {
					// Same selection as above, using the texts for a permanent denial.
					showMessageOK(((SMSPermissionType.equals(Manifest.permission.READ_SMS))?getString(R.string.SMSReadAfterPermanentDeny):"") + ((SMSPermissionType.equals(Manifest.permission.SEND_SMS))?getString(R.string.SMSSendAfterPermanentDeny):""), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}, context);
					GotSMSPerms = false;
				} else {
					requestPermissions(new String[]{SMSPermissionType}, REQUEST_CODE_ASK_PERMISSIONS_SMS);

				}
			}

		}

		/**
		 * Runs after the system permission dialog. Each request here asks for one permission, so
		 * only the first result is read. The switch change listener had already rejected the
		 * switch-on, so this handler stores the outcome and checks or unchecks the switch itself.
		 * setChecked does not call the change listener, so the permission check is not run again.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, final String permissions[],
											   int[] grantResults) {
			switch (requestCode) {
				case REQUEST_CODE_ASK_PERMISSIONS_SMS:

					// SMSPermissionType still holds the value its switch listener set, which is
					// how the result finds the right switch.
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						if (SMSPermissionType.equals(Manifest.permission.READ_SMS)) {
							// READ_SMS feeds an incoming-message receiver, so the listener status
							// is refreshed as well; SEND_SMS only affects sending.
							Utils.putSettingSwitch(getString(R.string.pref_forward_sms_key),true,getContext());
							((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_sms_key))).setChecked(true);
							MainActivity.SetStatusOfListenersOrReceiversHandleChanges(getContext());
						}
						if (SMSPermissionType.equals(Manifest.permission.SEND_SMS)) {
							Utils.putSettingSwitch(getString(R.string.pref_forward_by_sms_key),true,getContext());
							((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_by_sms_key))).setChecked(true);
						}
					} else {
						if (SMSPermissionType.equals(Manifest.permission.READ_SMS)) {
							Utils.putSettingSwitch(getString(R.string.pref_forward_sms_key),false,getContext());
							((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_sms_key))).setChecked(false);
						}
						if (SMSPermissionType.equals(Manifest.permission.SEND_SMS)) {
							Utils.putSettingSwitch(getString(R.string.pref_forward_by_sms_key),false,getContext());
							((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_by_sms_key))).setChecked(false);
						}
						// Each SMS denial adds one to the counter; SMSPermsOn checks the result
						// against the threshold of 2.
						Utils.putSettingInteger("times_sms_perm_asked_key", Utils.getSettingInteger("times_sms_perm_asked_key", getContext()) + 1, getContext());
					}
					break;
				case REQUEST_CODE_ASK_PERMISSIONS_Call:

					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// From Android P on, phone state alone is not enough, so the switch turns
						// on only after CallLogPermsOn has also succeeded. Below P, phone state
						// alone turns forwarding on.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
							CallLogPermsOn(getContext());
						} else {
							Utils.putSettingSwitch(getString(R.string.pref_forward_call_key), true, getContext());
							((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_call_key))).setChecked(true);
							MainActivity.SetStatusOfListenersOrReceiversHandleChanges(getContext());
						}
					} else {
						Utils.putSettingSwitch(getString(R.string.pref_forward_call_key),false,getContext());
						((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_call_key))).setChecked(false);
						// A phone state denial counts against the phone state counter only; the
						// call log counter is raised further down.
						Utils.putSettingInteger("times_call_perm_asked_key", Utils.getSettingInteger("times_call_perm_asked_key", getContext()) + 1, getContext());
					}
					break;
				case REQUEST_CODE_ASK_PERMISSIONS_CallLog:

					// Second step of the P-and-later chain: a granted call log permission finally
					// turns call forwarding on.
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Utils.putSettingSwitch(getString(R.string.pref_forward_call_key),true,getContext());
						((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_call_key))).setChecked(true);
						MainActivity.SetStatusOfListenersOrReceiversHandleChanges(getContext());
					} else {
						Utils.putSettingSwitch(getString(R.string.pref_forward_call_key),false,getContext());
						((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_call_key))).setChecked(false);
						Utils.putSettingInteger("times_calllog_perm_asked_key", Utils.getSettingInteger("times_calllog_perm_asked_key", getContext()) + 1, getContext());
					}
					break;
				default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}

		}
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.preferences_forwarding, rootKey);
			// The free edition greys out every messenger except WhatsApp, as well as the device
			// name and the remote password. The paid edition shows the stored device name as its
			// summary instead.
			if (!Utils.isPaidVersion(getContext())) {
				DisablePref(findPreference(getString(R.string.pref_forward_telegram_key)));
				DisablePref(findPreference(getString(R.string.pref_forward_fbmessenger_key)));
				DisablePref(findPreference(getString(R.string.pref_forward_facebook_key)));
				DisablePref(findPreference(getString(R.string.pref_forward_instagram_key)));
				DisablePref(findPreference(getString(R.string.pref_forward_skype_key)));
				DisablePref(findPreference(getString(R.string.pref_forward_twitter_key)));
				DisablePref(findPreference(getString(R.string.pref_forward_signal_key)));
				DisablePref(findPreference(getString(R.string.pref_forward_wechat_key)));
				DisablePref(findPreference(getString(R.string.pref_forward_qq_key)));
				DisablePref(findPreference(getString(R.string.pref_forward_discord_key)));
				DisablePref(findPreference(getString(R.string.pref_forward_viber_key)));
				DisablePref(findPreference(getString(R.string.pref_devicename_key)));
				DisablePref(findPreference(getString(R.string.pref_remote_password_key)));
			} else {
				SetSummary(findPreference(getString(R.string.pref_devicename_key)));
			}

			AppCompatActivity activity = (AppCompatActivity) getActivity();
			ActionBar actionBar = activity.getSupportActionBar();

			actionBar.setTitle(R.string.pref_forward_config_actionbar_title);

			EditTextPreference secret = findPreference(getString(R.string.pref_remote_password_key));

			// The summary only ever says set or not set and never shows the password. With no
			// stored text the summary from the layout stays.
			if (secret.getText() != null) {
				if (!secret.getText().trim().equals("")) {
					secret.setSummary(R.string.setting_set);
				} else {
                    if (Utils.isPaidVersion(getContext())) {
                        secret.setSummary(R.string.setting_notset);
                    } else {
                        secret.setSummary("(Pro version only)");
                    }
                }
			}
			// Masks what is typed in the password edit dialog.
			secret.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
				@Override
				public void onBindEditText(EditText editText) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			});

			secret.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
												  Object newValue) {
					// newValue is the text just entered; an empty string marks the password as not
					// set.
					if (newValue.equals("")) {
						preference.setSummary(R.string.setting_notset);
					} else {
						preference.setSummary(R.string.setting_set);
					}
					return true;
				}

			});

			// Brings stored switches in line with the real permissions whenever the screen is
			// built. Both SMS switches are turned off only when both SMS permissions are denied.
			if ((ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_DENIED) && (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED)) {
				Utils.putSettingSwitch(getString(R.string.pref_forward_sms_key),false,getContext());
				((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_sms_key))).setChecked(false);
				Utils.putSettingSwitch(getString(R.string.pref_forward_by_sms_key), false, getContext());
				((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_by_sms_key))).setChecked(false);
			}

			// The call switch is turned off when phone state is denied; the next check turns it
			// off when the call log permission is denied.
			if ((ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) && (Utils.getSettingSwitch(getString(R.string.pref_forward_call_key),getContext()))) {
				Utils.putSettingSwitch(getString(R.string.pref_forward_call_key),false,getContext());
				((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_call_key))).setChecked(false);
			}

			if ((ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) && (Utils.getSettingSwitch(getString(R.string.pref_forward_call_key),getContext()))) {
				Utils.putSettingSwitch(getString(R.string.pref_forward_call_key),false,getContext());
				((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_call_key))).setChecked(false);
			}

			// The listener returns GotSMSPerms: true accepts the switch-on, and false rejects it.
			// The rationale and permanent-denial paths set it false, while the direct request path
			// leaves the flag as it was.
			GotSMSPerms = false;
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_sms_key))).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					// Set on every change, including switching off, so the type always matches the
					// switch last touched.
					SMSPermissionType = Manifest.permission.READ_SMS;
					if ((boolean) newValue) {
						SMSPermsOn(getContext());
						// A rejected change leaves the switch off until onRequestPermissionsResult
						// checks it after a grant.
						return GotSMSPerms;
					} else {
						// Switching off is always accepted and needs no permission.
						return true;
					}

				}
			});

			GotSMSPerms = false;
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_by_sms_key))).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					SMSPermissionType = Manifest.permission.SEND_SMS;
					if ((boolean)newValue) {
						SMSPermsOn(getContext());
						return GotSMSPerms;
					} else {
						return true;
					}

				}
			});


			// On P and later, a phone state grant found at once leads on to the call log check,
			// and its outcome decides the return value. If phone state still has to be requested,
			// the call log step happens later in onRequestPermissionsResult.
			GotCallPerms = false;
			((SwitchPreferenceCompat) findPreference(getString(R.string.pref_forward_call_key))).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					if ((boolean)newValue) {
						CallPermsOn(getContext());
						if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) && GotCallPerms) {
							GotCallPerms = false; // we will get this true again later
							CallLogPermsOn(getContext());
						}
						return GotCallPerms;

					} else {
						return true;
					}

				}
			});

		}
		@Override
		public void onPause() {
			super.onPause();
			// Unregistering pairs with the registration in onResume, so this fragment reacts to
			// changes only while it is visible.
			getPreferenceScreen().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onResume() {
			super.onResume();
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			ActionBar actionBar = activity.getSupportActionBar();

			// Resets the title after returning from another screen, as onCreatePreferences is not
			// run again.
			actionBar.setTitle(R.string.pref_forward_config_actionbar_title);

			// Set up a listener whenever a key changes
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
			// Without notification access no messenger can be forwarded, so every messenger switch
			// is forced off. The flag stops each uncheck from opening the access dialog.
			if (!isNotificationServiceEnabled(getContext())) {
				ignoreSwitchChange = true;
				AllForwardingSwitchesOff(getContext());
				ignoreSwitchChange = false;
			}
		}

		/**
		 * Order matters here. The master switch check runs first, then forwarding keys refresh the
		 * listeners and the device name updates its summary. Only after the ignoreSwitchChange
		 * check can a messenger switch-on open the access dialog.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		    // Any change on this screen can make activation impossible, in which case swiActivate
		    // is stored as off.
		    if (!Utils.AllowActivation(this.getContext())) Utils.putSettingSwitch("swiActivate",false,getContext());
			// The SMS and call keys are included because they also change which receivers must
			// run.
			if (key.equals(getString(R.string.pref_forward_whatsapp_key)) ||
					key.equals(getString(R.string.pref_forward_telegram_key)) ||
					key.equals(getString(R.string.pref_forward_fbmessenger_key)) ||
					key.equals(getString(R.string.pref_forward_facebook_key)) ||
					key.equals(getString(R.string.pref_forward_instagram_key)) ||
					key.equals(getString(R.string.pref_forward_skype_key)) ||
					key.equals(getString(R.string.pref_forward_twitter_key)) ||
					key.equals(getString(R.string.pref_forward_signal_key)) ||
					key.equals(getString(R.string.pref_forward_wechat_key)) ||
					key.equals(getString(R.string.pref_forward_qq_key)) ||
					key.equals(getString(R.string.pref_forward_discord_key)) ||
					key.equals(getString(R.string.pref_forward_viber_key)) ||
					key.equals(getString(R.string.pref_forward_sms_key)) ||
					key.equals(getString(R.string.pref_forward_call_key))

				) {
				MainActivity.SetStatusOfListenersOrReceiversHandleChanges(getContext());
			}
			if (key.equals(getString(R.string.pref_devicename_key))) {
				SetSummary(findPreference(getString(R.string.pref_devicename_key)));
			}
			// The listener refresh and the summary above still run during programmatic changes;
			// only the dialog is suppressed.
			if (ignoreSwitchChange) return;

			SwitchPreferenceCompat messengerSwitch = null;

			// This list has the messenger keys only; SMS and call forwarding don't depend on
			// notification access.
			if (key.equals(getString(R.string.pref_forward_whatsapp_key)) ||
					key.equals(getString(R.string.pref_forward_telegram_key)) ||
					key.equals(getString(R.string.pref_forward_fbmessenger_key)) ||
					key.equals(getString(R.string.pref_forward_facebook_key)) ||
					key.equals(getString(R.string.pref_forward_instagram_key)) ||
					key.equals(getString(R.string.pref_forward_skype_key)) ||
					key.equals(getString(R.string.pref_forward_twitter_key)) ||
					key.equals(getString(R.string.pref_forward_signal_key)) ||
					key.equals(getString(R.string.pref_forward_wechat_key)) ||
					key.equals(getString(R.string.pref_forward_qq_key)) ||
					key.equals(getString(R.string.pref_forward_discord_key)) ||
					key.equals(getString(R.string.pref_forward_viber_key)))
				messengerSwitch = findPreference(key);
			if (messengerSwitch != null) {
				// The dialog appears only when a messenger was switched on and listener access is
				// missing; switching off never asks.
				if (messengerSwitch.isChecked() && !isNotificationServiceEnabled(this.getContext())) {
					AlertDialog alert = buildNotificationServiceAlertDialog(messengerSwitch.getKey(),getContext());
					alert.show();
				}
			}
		}

	}


	/**
	 * Email sub-screen, inflated from R.xml.preferences_email. It shows the SMTP host and port
	 * only for the "Other" provider, and it keeps the password summary to set or not set.
	 */
	public static class EmailPreferencesFragment extends PreferenceFragmentCompat
			implements SharedPreferences.OnSharedPreferenceChangeListener {
		private static final String TAG = SettingsFragment.class.getSimpleName();
		SharedPreferences sharedPreferences;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.preferences_email, rootKey);

			// Calling the change handler by hand with the provider key makes the SMTP fields match
			// the stored provider right away. The listener itself is registered only later, in
			// onResume.
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			this.onSharedPreferenceChanged(sharedPreferences, "email_provider_key");

			AppCompatActivity activity = (AppCompatActivity) getActivity();
			ActionBar actionBar = activity.getSupportActionBar();

			actionBar.setTitle(R.string.pref_email_config_actionbar_title);

			Preference helpOther = findPreference("GmailHelp");
			// Opens the help screen with the "2FA" key as its extra, which tells HelpActivity
			// which topic to show.
			helpOther.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(MyApplication.getAppContext(), HelpActivity.class);
					Bundle params = new Bundle();
					params.putCharSequence("key", "2FA");
					intent.putExtras(params);

					startActivity(intent);

					return true;
				}
			});
			EditTextPreference secret = findPreference(getString(R.string.pref_email_password_key));

			// Unlike the forwarding password, a missing value here also shows not set.
			if (secret.getText() != null) {
				if (!secret.getText().trim().equals("")) {
					secret.setSummary(R.string.setting_set);
				} else {
					secret.setSummary(R.string.setting_notset);
				}
			} else {
				secret.setSummary(R.string.setting_notset);
			}
			secret.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
				@Override
				public void onBindEditText(EditText editText) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			});

			secret.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
												  Object newValue) {
					// Empty input marks the password as not set; any other text marks it as set.
					if (newValue.equals("")) {
						preference.setSummary(R.string.setting_notset);
					} else {
						preference.setSummary(R.string.setting_set);
					}
					return true;
				}

			});
		}

		@Override
		public void onPause() {
			super.onPause();
			// Unregistering pairs with the registration in onResume.
			getPreferenceScreen().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onResume() {
			super.onResume();
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			ActionBar actionBar = activity.getSupportActionBar();

			// Resets the title when returning to this screen through the back stack.
			actionBar.setTitle(R.string.pref_email_config_actionbar_title);

			// Set up a listener whenever a key changes
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);

		}




		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Runs on every change on this screen, so incomplete email settings can switch the
			// master switch swiActivate off.
			if (!Utils.AllowActivation(this.getContext())) Utils.putSettingSwitch("swiActivate",false,getContext());

			// GMail hides the SMTP host and port and Other shows them. Any other value, or a
			// missing one read as an empty string, leaves their visibility as it was.
			if (key.equals("email_provider_key")) {
				boolean providerMatches = sharedPreferences.getString(key, "").equals(this.getContext().getResources().getString(R.string.pref_email_provider_GMail));
				if (providerMatches) {
					findPreference(this.getContext().getResources().getString(R.string.pref_email_smtp_port_key)).setVisible(false);
					findPreference(this.getContext().getResources().getString(R.string.pref_email_smtp_host_key)).setVisible(false);
				}
				providerMatches = sharedPreferences.getString(key, "").equals(this.getContext().getResources().getString(R.string.pref_email_provider_Other));
				if (providerMatches) {
					findPreference(this.getContext().getResources().getString(R.string.pref_email_smtp_port_key)).setVisible(true);
					findPreference(this.getContext().getResources().getString(R.string.pref_email_smtp_host_key)).setVisible(true);
				}
			}
		}
	}
}
