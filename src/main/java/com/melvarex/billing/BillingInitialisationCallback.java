/*
 * Told by BillingManager.startBillingSetup whether the store connection succeeded.
 */
package com.melvarex.billing;

public interface BillingInitialisationCallback {

    void onBillingSetupSuccess();

    void onBillingSetupFailed();
}
