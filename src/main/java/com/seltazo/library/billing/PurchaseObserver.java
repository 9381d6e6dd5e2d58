/*
 * Subclassed by the app to receive billing results. ResponseHandler calls the post methods from
 * whatever thread the answer arrives on. Each post method wraps its arguments in a Runnable posted
 * to the handler, so the abstract callbacks run on the handler's thread in the order they were
 * posted. startBuyPageActivity is the one call made directly, and it starts the purchase intent
 * from the activity.
 */
package com.seltazo.library.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.seltazo.library.billing.BillingService.RequestPurchase;
import com.seltazo.library.billing.BillingService.RestoreTransactions;
import com.seltazo.library.billing.Consts.PurchaseState;
import com.seltazo.library.billing.Consts.ResponseCode;

/**
 * Receives the billing answers. ResponseHandler hands them to the registered observer, which
 * runs the callbacks on its handler's thread and opens the market's buy page from its activity.
 */
public abstract class PurchaseObserver {

    private static final String TAG = "PurchaseObserver";

    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /**
     * Whether the market supports in-app billing
     */
    public abstract void onBillingSupported(boolean supported);

    /**
     * An item changed its purchase state
     */
    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    /**
     * The market's answer to a purchase request
     */
    public abstract void onRequestPurchaseResponse(RequestPurchase request,
            ResponseCode responseCode);

    /**
     * The market's answer to a restore request
     */
    public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
            ResponseCode responseCode);

    /**
     * Open the market's buy page in the activity's task
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            // With zero flags the intent is sent as the market built it. No result comes back to
            // the activity; the outcome arrives later as broadcasts.
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // A failure is only logged; no callback tells the app that the buy page did not open.
            Log.e(TAG, "error starting the buy page", e);
        }
    }

    void postBillingSupported(final boolean supported) {
        // Posting instead of calling moves the callback onto the handler's thread, for example the
        // UI thread when the handler was created there.
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported);
            }
        });
    }

    void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                // quantity is passed through as given; ResponseHandler always passes 1.
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime,
                        developerPayload);
            }
        });
    }

    void postRequestPurchaseResponse(final RequestPurchase request,
            final ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    void postRestoreTransactionsResponse(final RestoreTransactions request,
            final ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRestoreTransactionsResponse(request, responseCode);
            }
        });
    }
}
