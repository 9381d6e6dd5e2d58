/*
 * Stand-in for the market app's billing service (Google Play in-app billing version 2), reached
 * by the app only through bindService (action com.android.vending.billing.MarketBillingService.BIND,
 * package com.android.vending). It answers unpaid: billing is supported, a purchase request returns
 * a buy page that nobody pays, and a restore finds nothing. Only grant(), called by a test, makes
 * an item purchased: it broadcasts IN_APP_NOTIFY, and the order goes out as PURCHASE_STATE_CHANGED
 * when the app asks for its information. Answers to asynchronous requests are broadcast as
 * RESPONSE_CODE RESULT_OK, as the market does. No signature is made.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketStandIn extends IMarketBillingService.Stub {

    private final Context mContext;
    private final Map<String, JSONObject> mUnconfirmedOrders = new HashMap<String, JSONObject>();
    private long mNextId = 1;

    /** The BILLING_REQUEST of each request received, in order */
    public final List<String> requests = new ArrayList<String>();

    public MarketStandIn(Context context) {
        mContext = context;
    }

    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        requests.add(method);
        Bundle response = new Bundle();
        // Every request is answered RESULT_OK, whatever API_VERSION or PACKAGE_NAME it carries.
        // The market checks those fields and can answer other codes.
        response.putInt("RESPONSE_CODE", 0);
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            return response;
        }
        long requestId = mNextId++;
        response.putLong("REQUEST_ID", requestId);
        if ("REQUEST_PURCHASE".equals(method)) {
            Intent buyPage = new Intent().setClassName("com.android.vending",
                    "com.android.vending.billing.BuyPage");
            buyPage.putExtra("ITEM_ID", request.getString("ITEM_ID"));
            response.putParcelable("PURCHASE_INTENT",
                    PendingIntent.getActivity(mContext, (int) requestId, buyPage, 0));
            return response;
        }
        if ("GET_PURCHASE_INFORMATION".equals(method)) {
            JSONArray orders = new JSONArray();
            for (String id : request.getStringArray("NOTIFY_IDS")) {
                if (mUnconfirmedOrders.containsKey(id)) {
                    orders.put(mUnconfirmedOrders.get(id));
                }
            }
            try {
                JSONObject data = new JSONObject();
                data.put("nonce", request.getLong("NONCE"));
                data.put("orders", orders);
                broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                        .putExtra("inapp_signed_data", data.toString())
                        .putExtra("inapp_signature", ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            for (String id : request.getStringArray("NOTIFY_IDS")) {
                mUnconfirmedOrders.remove(id);
            }
        }
        broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                .putExtra("request_id", requestId)
                .putExtra("response_code", 0));
        return response;
    }

    /**
     * Test only: the item is bought; the market notifies the app
     */
    public void grant(String productId) {
        String notificationId = "notify-" + mNextId++;
        try {
            JSONObject order = new JSONObject();
            order.put("notificationId", notificationId);
            order.put("orderId", "order-" + notificationId);
            order.put("packageName", mContext.getPackageName());
            order.put("productId", productId);
            order.put("purchaseTime", System.currentTimeMillis());
            order.put("purchaseState", 0);
            mUnconfirmedOrders.put(notificationId, order);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                .putExtra("notification_id", notificationId));
    }

    private void broadcast(Intent intent) {
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }
}
