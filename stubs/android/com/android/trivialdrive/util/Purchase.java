// Stand-in for the Play billing sample's Purchase: the SKU and the purchase JSON the store would return.
package com.android.trivialdrive.util;

public class Purchase {
    private final String sku;
    private final String originalJson;

    /** Only tests build purchases (see IabHelper.setTestPurchaseResult). */
    public Purchase(String sku, String originalJson) {
        // The sku is passed in directly, whereas the sample's Purchase parses it from the JSON's
        // productId.
        this.sku = sku;
        this.originalJson = originalJson;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
