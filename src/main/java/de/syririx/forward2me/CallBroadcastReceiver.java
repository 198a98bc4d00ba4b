package de.syririx.forward2me;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.Date;
import java.util.Objects;

/**
 * Turns incoming-call ringing into a forward request for NotificationBroadcastReceiver, filtering
 * repeated ringing broadcasts differently per platform version.
 */
public class CallBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Static, so it is shared across receiver instances only while the process lives; used on 5.x
     * to drop a repeated RINGING.
     */
    private static String LastPhoneState;

    /**
     * On 9.0 and later: 0 means nothing is pending, 1 means one ringing broadcast without a number
     * was held back.
     */
    public static int CallCounter;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only handle phone state changes
        if (!Objects.equals(intent.getAction(), TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            return;
        }

        // Get values from intent
        Bundle Values = intent.getExtras();
        if (Values == null) {
            return;
        }

        // Get phone state from extras
        String state = Values.getString(TelephonyManager.EXTRA_STATE);
        if(state == null) {
            return;
        }

        // Phone is idle
        if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            // Reset call counter
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Clears any held-back broadcast so the next call starts from 0.
                CallCounter = 0;
            }
            // Save state for android 5.x
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                LastPhoneState = state;
            }
        }

        // Is phone ringing
        if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            String sender;
            String content = "";
            // On android >= 9.0 (P) the ringing broadcast may arrive twice; forward only once
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // A number is present, so forward at once and drop any pending hold.
                if (intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)) {
                    // Get sender
                    sender = Values.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    CallCounter = 0;
                }
                else {
                    // The first numberless broadcast is held back in case a second one carries the
                    // number; a second numberless one is forwarded as a private caller.
                    if (CallCounter != 1) {
                        CallCounter = 1;
                        return;
                    }
                    // Set sender to private
                    sender = context.getResources().getString(R.string.private_caller);
                    CallCounter = 0;
                }
            }
            else {
                // Check for android 5.x
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // Same state as the last one seen means a repeated RINGING; IDLE resets it.
                    if (state.equals(LastPhoneState)) {
                        return;
                    }
                    LastPhoneState = state;
                }
                // Get sender
                if (!intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)) {
                    // Set sender to private
                    sender = context.getResources().getString(R.string.private_caller);
                } else {
                    sender = Values.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                }
            }

            // Get actual date/time
            String time = Utils.formatDate(new Date(), context);

            // Forward call to notification receiver via intent
            Intent newIntent = new Intent(context.getPackageName());
            // These extra keys must match what the receiving component reads; content stays empty
            // for calls.
            newIntent.putExtra("Notification Content", content);
            newIntent.putExtra("Notification Sender", sender);
            newIntent.putExtra("Notification DateTime", time);
            newIntent.putExtra("Notification Forwarder", "Call");
            newIntent.putExtra("Notification forForwarding", true);
            // Explicit component, so the broadcast goes to the named receiver in this package.
            newIntent.setComponent(new ComponentName(context.getPackageName(), "de.syririx.forward2me.NotificationBroadcastReceiver"));
            context.sendBroadcast(newIntent);
        }
    }
}
