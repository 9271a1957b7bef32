/*
 * Billing stand-in: replaces Google Play Billing's BillingClient (com.android.billingclient:billing
 * is not served here) with only the members that BillingManager calls. No store is reached. It
 * answers unpaid: no product is owned and every purchase flow ends cancelled. Only a test's own
 * call to setPaidForTest makes flows complete.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    /** The purchases that the account owns; they outlive the app, as on the store. */
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static String paidOrderId;

    /**
     * Tests only. With an order id, later purchase flows complete with it; with null the account
     * is unpaid again and owns nothing.
     */
    public static void setPaidForTest(String orderId) {
        paidOrderId = orderId;
        if (orderId == null) OWNED.clear();
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reports success at once, on the caller's thread; the real client connects to the Play
        // service and reports later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (paidOrderId == null) {
            // Answers the listener before returning and never shows store UI; the real flow opens
            // the Play purchase screen and reports afterwards.
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            Purchase purchase = new Purchase(params.getSku(), paidOrderId);
            OWNED.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(OWNED));
    }
}
