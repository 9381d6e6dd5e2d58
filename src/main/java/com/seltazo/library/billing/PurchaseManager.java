package com.seltazo.library.billing;

import android.content.Context;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

/**
 * A class to handle the purchase
 *
 */
public class PurchaseManager extends BasePurchaseManager {
    
    /**
     * These are static and shared by every instance. The first constructor creates them with the
     * application context, so no Activity is held.
     */
    private static BillingService mBillingService = null;
    private static PurchaseDatabase mPurchaseDatabase = null;
    private static Set<String> mPurchasedItems;    
    private Context mContext;
    
    /**
     * Per instance: setBillingSupported stores it, and nothing in this class reads it.
     */
    private boolean mIsBillingSupported = false;
    
    public static boolean isLiteVersion = false;
    
    /**
     * Helper class to hold an item name resource id and its payload
     *
     */
    public static class ItemEntry {
        public int mNameId;
        public String mPayload;
        
        public ItemEntry(int nameId, String payload) {
            mNameId = nameId;
            mPayload = payload;
        }
    }
    
    /**
     * Constructor
     * @param context
     */
    public PurchaseManager (Context context) {
        
        super(context);        
        
        mContext = context;
        
        // Lazy creation is unsynchronized, which assumes construction happens on one thread.
        if (mBillingService == null) {
            mBillingService = new BillingService();
            mBillingService.setContext(mContext.getApplicationContext());
        }
        
        if (mPurchaseDatabase == null) {
            mPurchaseDatabase = new PurchaseDatabase(mContext.getApplicationContext());
        }
        
        if (mPurchasedItems == null) {
            mPurchasedItems = new HashSet<String>();
        }
    }
    
    @Override
    public void StartHandler(PurchaseObserver purchaseObserver) {
                
        ResponseHandler.register(purchaseObserver);
    }
    
    @Override
    public void StopHandler(PurchaseObserver purchaseObserver) {
        
        ResponseHandler.unregister(purchaseObserver);
    }
    
    @Override
    public void initialize() {
                
        mBillingService.checkBillingSupported();
    }
    
    /**
     * Un initialize the PurchaseManager
     */
    public void unInitialize() {
        
        mBillingService.unbind();
    }
    
    /**
     * Refresh all the purchased item information from the database
     */
    public void refreshPurchasedItems() {
        
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        
        if (cursor != null) {
            
            // The cache is replaced only when the query returns a cursor. On null, the old
            // contents stay.
            mPurchasedItems.clear();
            
            try {
                
                // Product ids are stored in the "_id" column.
                int productIdCol = cursor.getColumnIndexOrThrow("_id");
                String productId;
                            
                while (cursor.moveToNext()) {                
                
                    productId = cursor.getString(productIdCol);
                    mPurchasedItems.add(productId);
                }                
            } finally {
                cursor.close();                
            }
        }
    }    
    
    /**
     * Add the product id to the purchased items store in the cache
     * 
     * @param productId
     */
    public void setPurchasedItem(String productId) {
                
        if (!mPurchasedItems.contains(productId)) {           
            mPurchasedItems.add(productId);
        }
    }
    
    /**
     * Check whether the item has already been purchased
     * @param productId
     * @return
     */
    public boolean isItemPurchased(String productId) {
        
        return mPurchasedItems.contains(productId);
    }
    
    /**
     * Verify whether the item has already been purchased, request the purchase if not
     * @param productId
     * @return
     */
    public boolean verifyPurchased(String productId, String itemName) {
        
        // The return value reflects the cache before any request. The result of requestPurchase is
        // ignored, so a purchase started here still returns false.
        boolean isPurchased = isItemPurchased(productId);
        
        if (!isPurchased) {
            
            requestPurchase(productId, itemName);            
        }
        
        return isPurchased;
    }
    
    /**
     * Request to purchase specific a specific item
     * @param productId, the product id
     * @param itemName, the item name
     */
    public boolean requestPurchase(String productId, String itemName) {
        return mBillingService.requestPurchase(productId, itemName);
    }
    
    /**
     * Restore the purchase transactions, so the purchase info in the internal
     * database is not lost due to app uninstall and install
     */
    public void restoreDatabase() {
        
        mBillingService.restoreTransactions();
    }
    
    /**
     * Set the billing support status
     * @param status
     */
    public void setBillingSupported(boolean status) {
        
        mIsBillingSupported = status;
    }
}
