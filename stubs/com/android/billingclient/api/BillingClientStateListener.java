/* Billing stand-in (see BillingClient): the connection listener that BillingManager implements. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
