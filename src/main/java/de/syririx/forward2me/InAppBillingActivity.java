/*
 * Runs the in-app purchase screen for a single pro upgrade item. onCreate connects a
 * BillingClient, shows the item's price and asks Play which purchases the user owns. The buy
 * button starts the purchase flow, and its results come back through onPurchasesUpdated. Owned or
 * newly bought upgrades are acknowledged if needed, saved as true under the pref_IsProVersion_key
 * preference and shown by disabling the buy button. If billing setup fails, the stored preference
 * alone decides the button state. A hidden test button consumes the saved purchase through
 * executeServiceRequest, which reconnects via startServiceConnection when no connection is
 * recorded.
 */
package de.syririx.forward2me;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

/**
 * Registered as the BillingClient's listener in onCreate, so every purchase flow started from the
 * buy button reports back through onPurchasesUpdated.
 */
public class InAppBillingActivity extends AppCompatActivity implements PurchasesUpdatedListener
{
    // License-Check

    private static final String TAG = "InAppBilling";

    /**
     * Disabled, and relabelled as already purchased, by every path that finds the pro upgrade:
     * handlePurchase, onQueryPurchasesFinished, queryPrefPurchases and the ITEM_ALREADY_OWNED
     * case.
     */
    private Button mBuyButton;
    private Button mTestConsumeButton;
    /**
     * Assigned only inside the SKU details callback, after the price has been fetched.
     */
    private TextView mPrice;

    /**
     * Built once in onCreate and closed in onDestroy; every billing call in this class goes
     * through it.
     */
    private BillingClient mBillingClient;
    private String mAdRemovalPrice;
    /**
     * Set only by the listener in startServiceConnection, not by the connection made in onCreate,
     * so the first executeServiceRequest always goes through startServiceConnection.
     */
    private boolean mIsServiceConnected;

    public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;

    /**
     * Holds -1 until a startServiceConnection setup result arrives, then the last response code
     * reported.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    private SharedPreferences mSharedPreferences;

    /**
     * The only product this screen requests, checks purchases for or acknowledges.
     */
    static final String ITEM_SKU_PRO_UPGRADE = "forward2me.pro.upgrade";

    /**
     * The pro upgrade purchase found by the last purchase query; it stays null until then and is
     * the token source for consumeAsync.
     */
    private Purchase savePurchase;


    /**
     * Runs the request right away when a connection is recorded. Otherwise it hands the request to
     * startServiceConnection, which runs it only if the new setup returns OK; on failure the
     * request is dropped.
     */
    private void executeServiceRequest(Runnable runnable)
    {
        if (mIsServiceConnected)
        {
            runnable.run();
        }
        else
        {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Called for each purchase delivered by onPurchasesUpdated. Only a PURCHASED pro upgrade
     * changes anything: an unacknowledged one is acknowledged asynchronously, and the pro flag and
     * button are updated at once, without waiting for the acknowledgement result.
     */
    private void handlePurchase(Purchase purchase)
    {
        // Only the first SKU of the purchase is compared, which matches the single-item purchases
        // this screen starts.
        String purchaseToSku = purchase.getSkus().get(0);

        if (purchaseToSku.equals(ITEM_SKU_PRO_UPGRADE))
        {
            // With pending purchases enabled, a PENDING purchase falls through here and leaves the
            // flag and button untouched until Play reports it again as PURCHASED.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                // An already acknowledged purchase skips the network call but still sets the pro
                // flag below.
                if (!purchase.isAcknowledged())
                {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener()
                    {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                        {
                            // The result only changes the log entry and the toast text; the
                            // preference below is written either way.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                if (Utils.IsLoggingOn("normal", InAppBillingActivity.this))
                                {
                                    try
                                    {
                                        Logger.tag("normal").info("Info: {}", "Purchase acknowledgement successfully sent to Play Store");
                                    }
                                    catch (Exception e)
                                    {
                                        // no exception should be thrown
                                    }
                                }

                                // The callback may arrive off the UI thread, so the toast is
                                // posted through ToastFromBackground.
                                ToastFromBackground("Purchase acknowledged");
                            }
                            else // exception or Play Store response problem (several may exist)
                            {
                                if (Utils.IsLoggingOn("normal", InAppBillingActivity.this))
                                {
                                    try
                                    {
                                        Logger.tag("normal").error("Error: {}", "Failed to send Purchase acknowledgement to Play Store");
                                    }
                                    catch (Exception e)
                                    {
                                        // no exception should be thrown
                                    }
                                }

                                ToastFromBackground("Purchase acknowledgement failure");
                            }
                        }
                    };

                    // Returns immediately. The listener above runs later, after the preference
                    // write and button update below have already happened.
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }

                // Save Product Pro Version status in Preferences

                mSharedPreferences.edit().putBoolean(getResources().getString(R.string.pref_IsProVersion_key), true).commit();

                // commit() above writes the preference synchronously, so other screens reading the
                // flag see it as soon as this line runs.
                mBuyButton.setText(getResources().getString(R.string.Text_Button_AlreadyPurchased_InAppScreen));

                mBuyButton.setEnabled(false);
            }
        }
    }

    /**
     * True when the calling thread is the one owned by the main Looper, which is the thread
     * Android views must be touched from.
     */
    public static boolean isOnUiThread()
    {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Rebuilds the pro flag from Play's answer. The work is posted to the UI thread because it
     * changes the buy button. The billingResult is not examined; only the list matters.
     */
    private void onQueryPurchasesFinished(final BillingResult billingResult, final List<Purchase> purchasesList)
    {
        // Update the UI and purchases inventory with new list of purchases
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // A null list clears the pro flag and leaves the button unchanged.
                if (purchasesList == null)
                {
                    mSharedPreferences.edit().putBoolean(getResources().getString(R.string.pref_IsProVersion_key), false).commit();

                    return;
                }

                // Each purchase writes the flag in turn: a pro upgrade sets true, any other item
                // sets false.
                if (!purchasesList.isEmpty())
                {
                    // We got Purchases to work with, and go through them to find our desired SKU

                    for (Purchase purchase : purchasesList)
                    {
                        String PurchaseToSku = purchase.getSkus().get(0);

                        if (PurchaseToSku.equals(ITEM_SKU_PRO_UPGRADE))
                        {
                            // Save Pro Version status in Preferences

                            mSharedPreferences.edit().putBoolean(getResources().getString(R.string.pref_IsProVersion_key), true).commit();

                            mBuyButton.setText(getResources().getString(R.string.Text_Button_AlreadyPurchased_InAppScreen));

                            mBuyButton.setEnabled(false);

                            // Keeps the matching purchase so the test consume button has a token
                            // to use.
                            savePurchase = purchase;
                        }
                        else
                        {
                            // Save Non-Pro Version status in Preferences

                            mSharedPreferences.edit().putBoolean(getResources().getString(R.string.pref_IsProVersion_key), false).commit();
                        }
                    }
                }
                else
                {
                    // Save Non-Pro Version status in Preferences

                    mSharedPreferences.edit().putBoolean(getResources().getString(R.string.pref_IsProVersion_key), false).commit();
                }
            }
        });
    }

    /**
     * Fallback used when billing setup fails. It only ever disables the button and never writes
     * the preference, so a missing key counts as not pro.
     */
    private void queryPrefPurchases()
    {
        // Check Preferences on Pro Version Status
        Boolean _IsProVersion = mSharedPreferences.getBoolean(getResources().getString(R.string.pref_IsProVersion_key), false);

        if (_IsProVersion)
        {
            mBuyButton.setText(getResources().getString(R.string.Text_Button_AlreadyPurchased_InAppScreen));

            mBuyButton.setEnabled(false);
        }
    }

    /**
     * Only one-time in-app products are queried, and the result is handed straight to
     * onQueryPurchasesFinished.
     */
    private void queryPurchases()
    {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList)
            {
                onQueryPurchasesFinished(billingResult, purchaseList);
            }
        });
    }

    private void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Ends the billing connection before the activity is torn down, so no further callbacks reach
     * this destroyed screen.
     */
    @Override
    protected void onDestroy()
    {
        mBillingClient.endConnection();
        super.onDestroy();
    }

    /**
     * Lets billing callbacks show a toast. runOnUiThread runs the Runnable at once when already on
     * the UI thread and otherwise posts it there.
     */
    public void ToastFromBackground(final String message)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                showToast(message);
            }
        });
    }

    /**
     * Consumes the saved pro purchase so it can be bought again. The request runs through
     * executeServiceRequest, so it may first open a new connection.
     */
    public void consumeAsync(final String purchaseToken)
    {
        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
            {
                // Any response code other than zero is logged as a connection problem; on success
                // nothing further happens here.
                if (billingResult.getResponseCode() != 0)
                {
                    if (Utils.IsLoggingOn("normal", InAppBillingActivity.this))
                    {
                        try
                        {
                            Logger.tag("normal").info("Info: {}", "A Connection to the Google Play Store cannot be made at the moment!");
                        }
                        catch (Exception e)
                        {
                            // no exception should be thrown
                        }
                    }
                }
            }
        };

        // Generating Consume Runnable

        Runnable r = new Runnable() {
            @Override
            public void run()
            {
                // The token is read from savePurchase when the Runnable runs, not from the method
                // argument, so savePurchase must be non-null by then or getPurchaseToken throws a
                // NullPointerException.
                ConsumeParams consumeParams =
                        ConsumeParams
                                .newBuilder()
                                .setPurchaseToken(savePurchase.getPurchaseToken())
                                .build();

                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        };

        executeServiceRequest(r);
    }


    /**
     * Sets up the toolbar, creates the BillingClient and starts its connection. The buy and test
     * buttons are wired while that connection is still pending, so their handlers can run before
     * the price or purchases are known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_in_app_billing);

        Toolbar toolbar = findViewById(R.id.toolbar_inapp);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.actionbar_title_inapp));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A one-element array so the SKU details callback can assign the flow parameters that the
        // buy button's listener later reads; a plain local would have to be effectively final. It
        // stays null until the details query succeeds.
        final BillingFlowParams[] flowParams = new BillingFlowParams[1];

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // setListener(this) sends purchase flow results to onPurchasesUpdated. Pending purchases
        // are enabled, so handlePurchase can receive PENDING purchases.
        mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

        // This first connection only fills the screen; unlike startServiceConnection's listener,
        // it never changes mIsServiceConnected.
        mBillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingServiceDisconnected() {
                // Only shows a toast; no reconnect is attempted from here.
                ToastFromBackground(getResources().getString(R.string.onBillingServiceDisconnected_InAppScreen));
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                int responseCode = billingResult.getResponseCode();

                // On success, the details query and the purchases query are started back to back,
                // and their callbacks may arrive in either order.
                if (responseCode == BillingClient.BillingResponseCode.OK)
                {
                    List<String> skuList = new ArrayList<>();

                    skuList.add(ITEM_SKU_PRO_UPGRADE);

                    SkuDetailsParams.Builder sParams = SkuDetailsParams.newBuilder();

                    sParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                    mBillingClient.querySkuDetailsAsync(sParams.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                                {
                                    // A non-OK response or a null list leaves flowParams[0] null,
                                    // so the buy button has no parameters to launch with.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                                    {
                                        // Only the pro SKU was requested, so the first entry is
                                        // taken as that product.
                                        flowParams[0] = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetailsList.get(0))
                                                .build();

                                        SkuDetails AdRemoveProduct = skuDetailsList.get(0);

                                        String mAdRemovalPrice = AdRemoveProduct.getPrice();

                                        String priceCurrencyCode = AdRemoveProduct.getPriceCurrencyCode();

                                        mPrice = findViewById(R.id.Text5_InAppScreen);

                                        // Price and currency code are combined for display; for
                                        // example "2,99 €" and "EUR" give "2,99 € (EUR)".
                                        mPrice.setText(mAdRemovalPrice + " (" + priceCurrencyCode + ")");
                                    }
                                    else
                                    {
                                        ToastFromBackground("Cannot retrieve product details at the moment!");

                                        if (Utils.IsLoggingOn("normal", InAppBillingActivity.this))
                                        {
                                            try
                                            {
                                                Logger.tag("normal").error("Error: {}", "Cannot retrieve product details at the moment!");
                                            }
                                            catch (Exception e)
                                            {
                                                // no exception should be thrown
                                            }
                                        }
                                    }
                                }
                            });

                    // Query Purchases

                    queryPurchases();
                }
                else
                {
                    // Setup failed, so the stored flag is the only source for the button state.
                    queryPrefPurchases();

                    ToastFromBackground("A Connection to the Google Play Store cannot be made at the moment!");

                    if (Utils.IsLoggingOn("normal", InAppBillingActivity.this))
                    {
                        try
                        {
                            Logger.tag("normal").error("Error: {}", "A Connection to the Google Play Store cannot be made at the moment!");
                        }
                        catch (Exception e)
                        {
                            // no exception should be thrown
                        }
                    }
                }
            }
        });

        mBuyButton = findViewById(R.id.purchaseButton);

        mBuyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Launches with whatever flowParams[0] holds at the moment of the click; the
                // returned result is not examined, and the outcome arrives in onPurchasesUpdated.
                BillingResult responseCode = mBillingClient.launchBillingFlow(InAppBillingActivity.this, flowParams[0]);
            }
        });

        // Test Consume Button

        mTestConsumeButton = (Button) findViewById(R.id.testConsumeButton);

        // Hidden by default; the consume action exists for testing repurchase.
        mTestConsumeButton.setVisibility(View.GONE);

        mTestConsumeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Needs savePurchase to have been set by a purchase query that found the pro
                // upgrade.
                consumeAsync(savePurchase.getPurchaseToken());
            }
        });

        Utils.isPaidVersion(this);

        if (1 != 0)
        {
            mTestConsumeButton.setVisibility(1);
        }
    }

    /**
     * Receives the result of every flow started by the buy button. Other response codes are
     * ignored, leaving the flag and button as they were.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // Every delivered purchase goes through handlePurchase, which applies its own SKU and
        // state checks. The success line is logged even if none of them was the pro upgrade.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                handlePurchase(purchase);
            }

            if (Utils.IsLoggingOn("normal", this))
            {
                try
                {
                    Logger.tag("normal").info("Info: {}", "User purchased Pro upgrade");
                }
                catch (Exception e)
                {}
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            // A cancelled flow is only logged; the flag and button stay as they were.
            if (Utils.IsLoggingOn("normal", this))
            {
                try
                {
                    Logger.tag("normal").info("Info: {}", "User cancelled purchase of Pro upgrade");
                }
                catch (Exception e)
                {}
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            // Save Product Pro Version status in Preferences

            mSharedPreferences.edit().putBoolean(getResources().getString(R.string.pref_IsProVersion_key), true).commit();

            // Play reports the item as already owned without returning a Purchase here, so the
            // flag and button are set directly and savePurchase is not updated.
            mBuyButton.setText(getResources().getString(R.string.Text_Button_AlreadyPurchased_InAppScreen));

            mBuyButton.setEnabled(false);

            if (Utils.IsLoggingOn("normal", this))
            {
                try
                {
                    Logger.tag("normal").info("Info: {}", "User already owns Pro upgrade");
                }
                catch (Exception e)
                {}
            }
        }
    }


    /**
     * Starts up our billing service and executes the given Runnable
     *
     * @param executeOnSuccess A Runnable containing the actions to be executed after the service starts up successfully (onBillingSetupFinished() says it's OK to continue)
     */
    public void startServiceConnection(final Runnable executeOnSuccess)
    {
        // Each call registers a new state listener; the last setup result decides
        // mIsServiceConnected and mBillingClientResponseCode.
        mBillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingServiceDisconnected()
            {
                // Clearing the flag makes the next executeServiceRequest reconnect instead of
                // running its request directly.
                mIsServiceConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    mIsServiceConnected = true;

                    // A null Runnable is allowed and only opens the connection.
                    if (executeOnSuccess != null)
                    {
                        executeOnSuccess.run();
                    }
                }

                // Recorded for every setup result, successful or not, after the Runnable has run.
                mBillingClientResponseCode = billingResult.getResponseCode();
            }
        });
    }
}
