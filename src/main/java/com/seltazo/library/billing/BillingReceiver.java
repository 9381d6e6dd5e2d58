/*
 * Routes the market's three broadcasts to BillingService. A response code goes to the static
 * checkResponseCode, which finds the waiting request by its id. A notification id starts a
 * purchase-information request, and signed data is parsed into orders.
 */
package com.seltazo.library.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market's broadcasts: a response code for a request, a notification that an
 * item changed its purchase state (its information is then asked for), and that information.
 */
public class BillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            // Missing extras fall back to the invalid request id, which matches no sent request,
            // and to RESULT_ERROR.
            BillingService.checkResponseCode(
                    intent.getLongExtra(Consts.INAPP_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID),
                    Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
                            Consts.ResponseCode.RESULT_ERROR.ordinal())));
        } else if (Consts.ACTION_NOTIFY.equals(action)) {
            BillingService.getInstance(context).getPurchaseInformation(
                    new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) });
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            BillingService.getInstance(context).purchaseStateChanged(
                    intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
        }
    }
}
