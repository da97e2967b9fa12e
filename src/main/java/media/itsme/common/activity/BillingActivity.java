/*
 * Runs an in-app billing screen on top of the anjlab BillingProcessor for one managed product and
 * one subscription. onCreate builds the processor with a handler whose callbacks show toasts and
 * refresh the labels. onBillingInitialized sets readyToPurchase, which gates every button in
 * onClick. Purchase and subscribe flows come back through onActivityResult, which offers the
 * result to the processor first. updateTextViews redraws both labels from the processor's
 * ownership checks, and onDestroy releases the processor.
 */
package media.itsme.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import media.itsme.common.AppResources;

public class BillingActivity extends Activity {

    private static final String LOG_TAG = "iabv3";

    // PRODUCT & SUBSCRIPTION IDS
    private static final String PRODUCT_ID = "android.test.purchased";
    private static final String SUBSCRIPTION_ID = "com.anjlab.test.iab.subs1";
    private static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
    // put your Google merchant id here
    private static final String MERCHANT_ID = null;

    /**
     * Created in onCreate and released in onDestroy; every other method reads it without a null
     * check, so they rely on onCreate having run.
     */
    private BillingProcessor billingProcessor;

    /**
     * Set to true only by onBillingInitialized and never reset; until then onClick answers every
     * button with a toast and does nothing else.
     */
    private boolean readyToPurchase = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutRes.activity_billing);

        TextView title = (TextView)findViewById(AppResources.IdRes.titleTextView);
        title.setText("appBilling");
        if (!BillingProcessor.isIabServiceAvailable(this))
            showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");

        // The library calls back into this handler; each callback that changes ownership or
        // readiness ends by calling updateTextViews so the labels follow.
        billingProcessor = new BillingProcessor(this, LICENSE_KEY, MERCHANT_ID, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details)
            {
                showToast("onProductPurchased: " + productId);
                updateTextViews();
            }

            @Override
            public void onBillingError(int errorCode, Throwable error)
            {
                showToast("onBillingError: " + Integer.toString(errorCode));
            }

            @Override
            public void onBillingInitialized()
            {
                showToast("onBillingInitialized");
                readyToPurchase = true;
                updateTextViews();
            }

            @Override
            public void onPurchaseHistoryRestored()
            {
                showToast("onPurchaseHistoryRestored");
                // Lists the owned products and subscriptions the processor holds after the
                // restore, only to the debug log.
                for(String sku : billingProcessor.listOwnedProducts())
                    Log.d(LOG_TAG, "Owned Managed Product: " + sku);
                for(String sku : billingProcessor.listOwnedSubscriptions())
                    Log.d(LOG_TAG, "Owned Subscription: " + sku);
                updateTextViews();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTextViews();
    }

    @Override
    public void onDestroy() {
        if (billingProcessor != null)
            billingProcessor.release();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // handleActivityResult returns true when the result belongs to a billing flow; only other
        // results go to super, so unrelated requests keep their default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateTextViews()
    {
        TextView text = (TextView)findViewById(AppResources.IdRes.productIdTextView);
        // With the check true this reads "android.test.purchased is purchased"; with false the "
        // not" with its leading space gives "android.test.purchased is not purchased".
        text.setText(String.format("%s is%s purchased", PRODUCT_ID, billingProcessor.isPurchased(PRODUCT_ID) ? "" : " not"));

        TextView text1 = (TextView)findViewById(AppResources.IdRes.subscriptionIdTextView);
        text1.setText(String.format("%s is%s subscribed", SUBSCRIPTION_ID, billingProcessor.isSubscribed(SUBSCRIPTION_ID) ? "" : " not"));
    }

    private void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Picks the action by the clicked view's id; an id that matches no branch does nothing.
     */
    public void onClick(View v) {
        if (!readyToPurchase) {
            showToast("Billing not initialized.");
            return;
        }
        int id = v.getId();
        if (id == AppResources.IdRes.purchaseButton) {
            // Starts the purchase flow; its result arrives through onActivityResult and then
            // onProductPurchased.
            billingProcessor.purchase(this, PRODUCT_ID);
        } else if (id == AppResources.IdRes.consumeButton) {
            Boolean consumedSuccessfully = billingProcessor.consumePurchase(PRODUCT_ID);
            // The labels are refreshed before the toast, whether or not the consume succeeded.
            updateTextViews();
            if (consumedSuccessfully)
                showToast("Successfully consumed");
        } else if (id == AppResources.IdRes.productDetailsButton) {
            SkuDetails details = billingProcessor.getPurchaseListingDetails(PRODUCT_ID);
            showToast(details != null ? details.toString() : "Failed to load SKU details");
        } else if (id == AppResources.IdRes.subscribeButton) {
            billingProcessor.subscribe(this, SUBSCRIPTION_ID);
        } else if (id == AppResources.IdRes.updateSubscriptionsButton) {
            // On a false return nothing is shown and the labels stay as they were.
            boolean success = billingProcessor.loadOwnedPurchasesFromGoogle();
            if (success) {
                showToast("Subscriptions updated.");
                updateTextViews();
            }
        } else if (id == AppResources.IdRes.subsDetailsButton) {
            SkuDetails details = billingProcessor.getSubscriptionListingDetails(SUBSCRIPTION_ID);
            showToast(details != null ? details.toString() : "Failed to load subscription details");
        } else if (id == AppResources.IdRes.launchMoreButton) {
            // Opens another instance of this same activity on top of the current one.
            startActivity(new Intent(BillingActivity.this, BillingActivity.class));
        }
    }
}
