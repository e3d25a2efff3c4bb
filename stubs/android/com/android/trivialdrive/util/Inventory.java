// Stand-in for the Play billing sample's Inventory: always empty (no SKU details, no purchases).
package com.android.trivialdrive.util;

public class Inventory {
    /** No SKU details are ever known here, so this is always null. */
    public Object getSkuDetails(String sku) {
        return null;
    }
}
