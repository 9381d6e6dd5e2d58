/*
 * Reports every item as purchased: each check and purchase request returns true without any
 * billing call, and getPurchaseManager returns this class for the paid version type.
 */
package com.seltazo.library.billing;

import android.content.Context;

public class PaidPurchaseManager extends BasePurchaseManager {
    
    /**
     * Constructor
     * @param context
     */
    public PaidPurchaseManager (Context context) {
        super(context);
    }    
    
    /**
     * Never falls through to a purchase request, unlike the PurchaseManager version.
     */
    public boolean verifyPurchased(String productId, String itemName) {
        return true;
    }
       
    public boolean isItemPurchased(String productId) {
        return true;
    }
    
    public boolean requestPurchase(String productId, String itemName) {
        return true;
    }
}
