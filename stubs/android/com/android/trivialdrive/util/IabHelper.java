// Stand-in for the Play billing sample's IabHelper: no store; setup succeeds, inventory is empty, purchases answer unpaid.
package com.android.trivialdrive.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static volatile Purchase testPurchase;

    /**
     * TEST HOOK ONLY: called by tests, never by main code or the start command. While set, a
     * purchase flow for p's SKU succeeds with p; null (the default) makes every purchase answer
     * unpaid.
     */
    public static void setTestPurchaseResult(Purchase p) {
        testPurchase = p;
    }

    /** base64PublicKey would verify the store's signatures; nothing is signed here. */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // This answers at once on the calling thread, whereas the sample's helper first binds the
        // billing service and reports once it is connected.
        if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        // This answers at once with an empty inventory, whereas the sample's helper queries the
        // store on a background thread.
        if (listener != null) listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
    }

    /** Answers at once, without an activity, so handleActivityResult never has a flow to finish. */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase p = testPurchase;
        if (listener == null) return;
        if (p != null && sku != null && sku.equals(p.getSku())) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled (unpaid)."), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
