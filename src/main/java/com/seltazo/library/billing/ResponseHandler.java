/*
 * Static link between BillingService and the app. One PurchaseObserver at a time is registered,
 * and each entry point forwards to it under the class lock, so the registration cannot change
 * during a forward. purchaseResponse writes the database before it takes the lock.
 */
package com.seltazo.library.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.seltazo.library.billing.BillingService.RequestPurchase;
import com.seltazo.library.billing.BillingService.RestoreTransactions;
import com.seltazo.library.billing.Consts.PurchaseState;
import com.seltazo.library.billing.Consts.ResponseCode;

/**
 * Passes the billing answers of BillingService on to the one registered PurchaseObserver, and
 * records purchase-state changes in the PurchaseDatabase first. Answers that come while no
 * observer is registered are dropped, except that the database is still updated.
 */
public class ResponseHandler {

    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        // Replaces any earlier observer, since only one receives answers.
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        // Compared by identity, so an older observer's unregister cannot clear a newer
        // registration.
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    public static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postBillingSupported(supported);
        }
    }

    public static synchronized void buyPageIntentResponse(PendingIntent pendingIntent,
            Intent intent) {
        if (sPurchaseObserver != null) {
            // With no observer the buy page is not opened, and the purchase gets no other notice.
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }

    public static void purchaseResponse(Context context, PurchaseState purchaseState,
            String productId, long purchaseTime, String developerPayload) {
        // Uses a new database instance for each order and closes it in finally, even when the
        // update throws.
        PurchaseDatabase db = new PurchaseDatabase(context);
        try {
            db.updatePurchase(productId, purchaseState);
        } finally {
            db.close();
        }
        synchronized (ResponseHandler.class) {
            if (sPurchaseObserver != null) {
                // Quantity is always 1 because the quantity in the signed data is not read.
                sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1,
                        purchaseTime, developerPayload);
            }
        }
    }

    public static synchronized void responseCodeReceived(RequestPurchase request,
            ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
        }
    }

    public static synchronized void responseCodeReceived(RestoreTransactions request,
            ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
        }
    }
}
