package com.seltazo.library.billing;

import android.content.Context;

/**
 * Manager with no billing: every purchase check and request returns false, and the lifecycle calls
 * do nothing. Subclasses override these per build type.
 */
public class BasePurchaseManager {
       
    public static final String IAP_VER = "iap_version";
    public static final String LITE_VER = "lite_version";
    public static final String PAID_VER = "paid_version";
    
    public static final String PI_ADV_EDITING_ITEM = "adv_editing_0608_1710"; 
    public static final String PI_INJECTION_ITEM = "inject_adv_0608_1710";
    
    /**
     * Get the PurchaseManager instance, the application should use this function
     * to get the instance instead of create instance directly
     * @param type, purchase manager type
     * @param context
     * @return BasePurchaseManager
     */
    public static final BasePurchaseManager getPurchaseManager(String type, Context context) {
        
        // The type is compared with equals on itself, so a null type throws NullPointerException.
        // LITE_VER and any unknown string both get this base class.
        if (type.equals(IAP_VER)) {
            return new PurchaseManager(context);
        } else if (type.equals(PAID_VER)) {
            return new PaidPurchaseManager(context);
        } else {
            return new BasePurchaseManager(context);
        }
    }
    
    /**
     * Constructor
     * @param context
     */
    public BasePurchaseManager (Context context) {
        
    }
    
    /**
     * Start the message handler
     * @param The PurchaseObserver to register with for purchase update. 
     */
    public void StartHandler(PurchaseObserver purchaseObserver) {
        
    }
    
    /**
     * All the PurchaseObserver to unregister for purchase update. 
     * @param The PurchaseObserver
     */
    public void StopHandler(PurchaseObserver purchaseObserver) {
        
    }
    
    /**
     * Initialize the PurchaseManager
     */
    public void initialize() {
        
    }
    
    /**
     * Un initialize the PurchaseManager
     */
    public void unInitialize() {
        
    }
    
    /**
     * Refresh all the purchased item information from the database
     */
    public void refreshPurchasedItems() {
        
    }
    
    /**
     * Add the product id to the purchased items store in the cache
     * 
     * @param productId
     */
    public void setPurchasedItem(String productId) {
        
    }
    
    /**
     * Check whether the item has already been purchased
     * @param productId
     * @return
     */
    public boolean isItemPurchased(String productId) {
        // No item is ever treated as purchased here.
        return false;
    }
    
    /**
     * Verify whether the item has already been purchased
     * @param productId
     * @return
     */
    public boolean verifyPurchased(String productId, String itemName) {
        return false;
    }
    
    /**
     * Request to purchase specific a specific item
     * @param productId, the product id
     * @param itemName, the item name
     */
    public boolean requestPurchase(String productId, String itemName) {
        return false;
    }
    
    /**
     * Restore the purchase transactions, so the purchase info in the internal
     * database is not lost due to app uninstall and install
     */
    public void restoreDatabase() {
        
    }
    
    /**
     * Set the billing support status
     * @param status
     */
    public void setBillingSupported(boolean status) {
        
    }
}
