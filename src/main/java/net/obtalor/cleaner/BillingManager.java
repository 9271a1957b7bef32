/*
 * The constructor starts the billing connection, and the field connected records whether setup
 * succeeded; purchase and resume do nothing with the store until it does. A finished purchase flow
 * arrives through onPurchasesUpdated, and resume queries owned purchases. Both paths end in
 * handlePurchases, which turns ads off for each purchased copy of the product. Any failure,
 * including a cancelled flow, reaches the user only as a message through the activity.
 */
package net.obtalor.cleaner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Sells the app's one product, the removal of ads, through Google Play Billing. A completed or
 * owned purchase turns the ads off through MainActivity.setAdsEnabled.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private final MainActivity activity;
    private final BillingClient billingClient;
    private final String productId;
    /**
     * Written by the connection callbacks and read by resume and purchase; false until setup
     * reports OK, and false again after a disconnect.
     */
    private boolean connected = false;

    public BillingManager(MainActivity activity) {
        this.activity = activity;
        this.productId = activity.getString(R.string.remove_ads_product);
        // Pending purchases are enabled, and handlePurchases skips any purchase that is not yet in
        // the PURCHASED state.
        this.billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }
        });
    }

    /**
     * Restores an owned purchase, such as one made before a reinstall.
     */
    public void resume() {
        // Before setup completes this returns silently, so an owned purchase is restored only on a
        // later resume.
        if (!connected) return;

        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            handlePurchases(result.getPurchasesList());
        }
    }

    public void purchase() {
        if (!connected) {
            activity.showMessage("The store is not available, please try again later.", null);
            return;
        }

        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(productId)
                .setType(BillingClient.SkuType.INAPP).build();
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        // A flow that fails to start goes to onPurchasesUpdated with null purchases, so the user
        // sees the same message as for a cancelled purchase.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            onPurchasesUpdated(result, null);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any other code, such as USER_CANCELED, or a null list leads to the failure message, and
        // setAdsEnabled is not called.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        } else {
            activity.showMessage("The purchase was not completed, ads stay on.", null);
        }
    }

    private void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Only the configured product in the PURCHASED state counts. Its order id is passed
            // on; the test later finds it stored as tx-id.
            if (productId.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                activity.setAdsEnabled(false, purchase.getOrderId());
            }
        }
    }
}
