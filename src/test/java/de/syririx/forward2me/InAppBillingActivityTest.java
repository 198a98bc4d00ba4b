package de.syririx.forward2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// The Pro upgrade through the real billing library, which finds no Play Store here
@RunWith(RobolectricTestRunner.class)
public class InAppBillingActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void staysFreeWithoutStoreAndTurnsProOnPurchase() throws Exception {
        ActivityController<InAppBillingActivity> controller = Robolectric.buildActivity(InAppBillingActivity.class).setup();
        InAppBillingActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        Button buy = activity.findViewById(R.id.purchaseButton);
        assertEquals("Pro upgrade", activity.getSupportActionBar().getTitle().toString());
        assertEquals("A Connection to the Google Play Store cannot be made at the moment!", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.isPaidVersion(context));
        assertTrue(buy.isEnabled());

        // A cancelled purchase changes nothing
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        assertFalse(Utils.isPaidVersion(context));

        Purchase purchase = new Purchase("{\"productId\":\"forward2me.pro.upgrade\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        assertTrue(Utils.isPaidVersion(context));
        assertFalse(buy.isEnabled());
        assertEquals(context.getString(R.string.Text_Button_AlreadyPurchased_InAppScreen), buy.getText().toString());

        // Leaving the screen ends the billing connection
        controller.pause().stop().destroy();
        BillingClient client = ReflectionHelpers.getField(activity, "mBillingClient");
        assertEquals(BillingClient.ConnectionState.CLOSED, client.getConnectionState());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(root.findPreference("notification_logging_key").isEnabled());
    }
}
