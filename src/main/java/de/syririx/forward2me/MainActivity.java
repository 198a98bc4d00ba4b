package de.syririx.forward2me;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

// Start screen: the switch that activates forwarding, and the way into the settings
public class MainActivity extends AppCompatActivity {

    private SwitchCompat swiActivate;

    /**
     * Enables the call receiver, the SMS receiver and the notification listener while their
     * switches are on, and disables them otherwise, so that nothing is received that is not
     * forwarded or logged.
     */
    public static void SetStatusOfListenersOrReceiversHandleChanges(Context context) {
        SetComponentEnabled(context, CallBroadcastReceiver.class,
                Utils.getSettingSwitch(context.getString(R.string.pref_forward_call_key), context));
        SetComponentEnabled(context, SmsBroadcastReceiver.class,
                Utils.getSettingSwitch(context.getString(R.string.pref_forward_sms_key), context));
        SetComponentEnabled(context, NotificationListener.class,
                Utils.isAnyMessengerSwitchOn(context) || Utils.IsLoggingOn("notification", context));
    }

    private static void SetComponentEnabled(Context context, Class<?> component, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        swiActivate = findViewById(R.id.swiActivate);
        swiActivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Nothing may be activated that has nowhere to go
                if (isChecked && !Utils.AllowActivation(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, R.string.activation_not_allowed, Toast.LENGTH_LONG).show();
                    buttonView.setChecked(false);
                    return;
                }
                Utils.putSettingSwitch("swiActivate", isChecked, MainActivity.this);
            }
        });

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The settings screens switch it off when activation is no longer allowed
        swiActivate.setChecked(Utils.getSettingSwitch("swiActivate", this));
    }
}
