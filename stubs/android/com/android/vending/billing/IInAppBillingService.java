// Stand-in for the Play Store billing service interface (AIDL): only used as a field type, never bound.
package com.android.vending.billing;

/**
 * No methods are declared here, whereas the billing AIDL interface declares getBuyIntent,
 * getPurchases and others.
 */
public interface IInAppBillingService {
}
