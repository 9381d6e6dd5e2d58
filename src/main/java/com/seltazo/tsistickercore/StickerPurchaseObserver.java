/*
 * Receives in-app billing callbacks, records purchase and billing-support state in the purchase
 * manager shared through StickerApp, and forwards each event to the caller's Handler as a Message
 * tagged with one of the MSG_WHAT codes. When billing is supported and no restore has succeeded
 * yet, it asks the manager to restore transactions. A RESULT_OK restore response then sets a
 * preference flag, so later launches only refresh the purchased-item list. Each refresh runs on
 * its own background thread and posts MSG_WHAT_PURCHASEDISREFRESHED once it finishes.
 */
package com.seltazo.tsistickercore;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.seltazo.library.billing.BasePurchaseManager;
import com.seltazo.library.billing.BillingService;
import com.seltazo.library.billing.Consts;
import com.seltazo.library.billing.PurchaseObserver;

/**
 * 
 * @see com.seltazo.library.billing.PurchaseObserver
 */
public class StickerPurchaseObserver extends PurchaseObserver {
		
	/**
	 * Message codes sent to the handler. ONBILLINGSUPPORTED carries a Boolean,
	 * ONPURCHASESTATECHANGE carries a PurchaseStateInfo, ONREQUESTPURCHASERESPONSE carries a
	 * RequestPurchaseInfo, and PURCHASEDISREFRESHED carries no obj.
	 */
	public static final int MSG_WHAT_ONBILLINGSUPPORTED = 1;
	public static final int MSG_WHAT_ONPURCHASESTATECHANGE = 2;
	public static final int MSG_WHAT_ONREQUESTPURCHASERESPONSE = 3;
	public static final int MSG_WHAT_PURCHASEDISREFRESHED = 4;
	/** Member data */
	private final Handler mHandler;
    /**
     * Used only to show the debug toasts.
     */
    private Activity mActivity;
    /**
     * Taken from the application object, so purchases recorded here are visible to other code that
     * asks StickerApp for its purchase manager.
     */
    private BasePurchaseManager m_pm;
    /**
     * Holds the flag that records whether a restore of transactions has succeeded.
     */
    private SharedPreferences m_prefs;
	
    /**
     * When true, every callback also shows its log text as a long toast.
     */
    boolean debug = false;
   
	/**
	 * Payload of MSG_WHAT_ONPURCHASESTATECHANGE; the handler reads its package-private fields
	 * directly.
	 */
	public class PurchaseStateInfo {
		Consts.PurchaseState purchaseState;
		String itemId;
	}
	
	/**
	 * Payload of MSG_WHAT_ONREQUESTPURCHASERESPONSE.
	 */
	public class RequestPurchaseInfo {
		BillingService.RequestPurchase request;
		Consts.ResponseCode responseCode;
	}
	
    /**
     * Constructor
     * 
     * @param activity
     * @param handler
     */
	public StickerPurchaseObserver(Activity activity, Handler handler) {
		super(activity, handler);
		m_prefs = activity.getSharedPreferences("smile_sticker_pref", Activity.MODE_PRIVATE);
		// The cast requires the application context to be a StickerApp, or a ClassCastException is
		// thrown.
		StickerApp app = (StickerApp)activity.getApplicationContext();
		m_pm = app.getPurchaseManager();
		
		mActivity = activity;
		mHandler = handler;
	}

    /**
     * OnBillingSupported
     */
	@Override
	public void onBillingSupported(boolean supported) {
        Log.d("StickerPurchaseObserver", "onBillSupport: " + supported);
        if (debug) Toast.makeText(mActivity,  "onBillSupport: "+ supported, Toast.LENGTH_LONG).show();
        
        
        if (supported) {
            // Restore the purchase database on first use, otherwise refresh it
        	boolean isPurchaseDBInit = m_prefs.getBoolean("preference_purchase_db_initialized", false);
        	// The flag stays false until a restore returns RESULT_OK, so a failed restore is
        	// attempted again on the next supported callback.
        	if (!isPurchaseDBInit) {
        		m_pm.restoreDatabase();
        	} else {
        		refreshPurchaseDB();
        	}
        }
        // Set for both true and false, and set after the refresh thread has been started, so the
        // refresh may still be running.
        m_pm.setBillingSupported(supported);
		
		// The boolean is autoboxed to a Boolean and carried as msg.obj.
		Message msg = Message.obtain(mHandler, MSG_WHAT_ONBILLINGSUPPORTED, supported);
        msg.sendToTarget();
	}

    /**
     * OnPurhcaseStateChange
     * 
     */
	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload) {
		Log.d("StickerPurchaseObserver", "onPurchaseStateChange, itemId: " + itemId + ", purchastState" + purchaseState);
		if (debug) Toast.makeText(mActivity,  "onPurchaseStateChange, itemId: " + itemId + ", purchastState" + purchaseState, 
		    		  Toast.LENGTH_LONG).show();
		// Only PURCHASED adds the item to the manager. Every state, including the others, is still
		// forwarded to the handler.
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			m_pm.setPurchasedItem(itemId);
		}
		PurchaseStateInfo psi = new PurchaseStateInfo();
		psi.purchaseState = purchaseState;
		psi.itemId = itemId;
		
		Message msg = Message.obtain(mHandler, MSG_WHAT_ONPURCHASESTATECHANGE, psi);
        msg.sendToTarget();
	};

	/**
	 * onRequestPurchaseResponse
	 */
	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		  StringBuilder stringBuilder = new StringBuilder();
		  stringBuilder.append("onRequestPurchaseResponse, ")
		    .append(request.mProductId)
		    .append(" : ")
		    .append(responseCode);
		  Log.d("StickerPurchaseObserver", stringBuilder.toString());
		  
		  if (debug) Toast.makeText(mActivity, stringBuilder.toString(),
		      Toast.LENGTH_LONG).show();
		  
		  RequestPurchaseInfo rpi = new RequestPurchaseInfo();
		  rpi.request = request;
		  rpi.responseCode = responseCode;
		  Message msg = Message.obtain(mHandler, MSG_WHAT_ONREQUESTPURCHASERESPONSE, rpi);
		  msg.sendToTarget();
		  
	};
	
    /**
     * onRestoreTransactionsResponse
     * 
     * @see Consts.ResponseCode
     */
  @Override
  public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
      Consts.ResponseCode responseCode) {
    Log.d("StickerPurchaseObserver", "onRestoreTransactionsResponse, " + responseCode);
    if (debug)
      Toast.makeText(mActivity, "onRestoreTransactionsResponse, " + responseCode,
          Toast.LENGTH_LONG).show();
    // The flag is committed only on success; any other response code leaves the restore to be
    // retried.
    if (responseCode == Consts.ResponseCode.RESULT_OK) {
      m_prefs.edit().putBoolean("preference_purchase_db_initialized", true).commit();
      refreshPurchaseDB();
    }
  }
    
	private void refreshPurchaseDB() {
	    new Thread() {
	    	@Override
	    	public void run() {
	    		// The message is sent only after refreshPurchasedItems returns, so the handler
	    		// sees the updated list.
	    		m_pm.refreshPurchasedItems();
	    		Message msg = Message.obtain(mHandler, MSG_WHAT_PURCHASEDISREFRESHED);
	    		msg.sendToTarget();
	    	}
	    }.start();
	}

}
