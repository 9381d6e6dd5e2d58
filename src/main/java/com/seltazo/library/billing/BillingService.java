/*
 * Runs the requests of the market billing API over one bound service connection. Each request
 * class builds its own bundle in send and handles its own answer in responseCodeReceived.
 * runRequest sends a request at once, or queues it in mPendingRequests and binds, and
 * onServiceConnected drains that queue. A request whose send returns an id waits in the static
 * mSentRequests until the RESPONSE_CODE broadcast for that id arrives through checkResponseCode.
 * Signed purchase data comes to purchaseStateChanged, which reports each order to ResponseHandler
 * and then confirms the notifications.
 */
package com.seltazo.library.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.seltazo.library.billing.Consts.PurchaseState;
import com.seltazo.library.billing.Consts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Sends the requests to the market's billing service. A request made while the service is not
 * bound waits until the binding is made; a null binder means the market is not there, and the
 * waiting requests are answered RESULT_SERVICE_UNAVAILABLE. Answers that the market broadcasts
 * come through BillingReceiver.
 */
public class BillingService implements ServiceConnection {

    private static final String TAG = "BillingService";

    /** The last instance made: BillingReceiver sends its requests through it */
    private static BillingService sInstance;

    /** Requests sent and waiting for their response code broadcast, by request id */
    private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /**
     * Gives a new random nonce to every RESTORE_TRANSACTIONS and GET_PURCHASE_INFORMATION request.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Context mContext;
    private IMarketBillingService mService;
    /**
     * Requests made while no service was bound; onServiceConnected runs them in the order they
     * were added.
     */
    private LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    public BillingService() {
        // Each new instance replaces the one BillingReceiver uses, so broadcasts always go through
        // the latest instance and its context.
        sInstance = this;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * The instance BillingReceiver uses, made when none is
     */
    static BillingService getInstance(Context context) {
        if (sInstance == null) {
            // The constructor stores the new object in sInstance, so that object is returned
            // below; it gets the application context, not the receiver's.
            new BillingService().setContext(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * A request to the market. Its answer, if any, comes to responseCodeReceived.
     */
    abstract class BillingRequest {

        /**
         * Stays 0 until run; after send it holds the request id, or -1 for requests that get no
         * broadcast answer.
         */
        protected long mRequestId;

        /**
         * Send now if the service is bound, else wait for the binding
         * @return false if the service cannot be bound
         */
        boolean runRequest() {
            if (mService != null) {
                run();
                return true;
            }
            // Queued before binding. If bindService succeeds, the request runs in
            // onServiceConnected; if it fails, false is returned and the request stays in the
            // queue.
            mPendingRequests.add(this);
            return bindToMarketBillingService();
        }

        void run() {
            try {
                mRequestId = send();
                // Only ids of 0 or more are kept, so CheckBillingSupported, and a RequestPurchase
                // answered without a buy page, never wait in mSentRequests.
                if (mRequestId >= 0) {
                    mSentRequests.put(mRequestId, this);
                }
            } catch (RemoteException e) {
                Log.w(TAG, "remote billing service crashed", e);
                // Dropping the dead binder makes the next runRequest queue its request and bind
                // again.
                mService = null;
                responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
            }
        }

        /**
         * Send the request
         * @return the request id, or BILLING_RESPONSE_INVALID_REQUEST_ID when no answer follows
         */
        abstract long send() throws RemoteException;

        /**
         * Request types that do not override this ignore their response code.
         */
        void responseCodeReceived(ResponseCode responseCode) {
        }

        Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            // Every request asks for version 1 of the API.
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            return request;
        }

        long sendRequest(Bundle request) throws RemoteException {
            Bundle response = mService.sendBillingRequest(request);
            // A response without REQUEST_ID gives -1, so run does not keep the request.
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
    }

    class CheckBillingSupported extends BillingRequest {

        @Override
        long send() throws RemoteException {
            // The market answers this request in the response bundle itself, so the code is
            // handled here, and returning -1 keeps the request out of mSentRequests.
            Bundle response = mService.sendBillingRequest(
                    makeRequestBundle("CHECK_BILLING_SUPPORTED"));
            responseCodeReceived(ResponseCode.valueOf(
                    response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            // Any code but RESULT_OK counts as unsupported, including the
            // RESULT_SERVICE_UNAVAILABLE that run reports after a RemoteException.
            ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
        }
    }

    public class RequestPurchase extends BillingRequest {

        public final String mProductId;
        public final String mDeveloperPayload;

        public RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        long send() throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            Bundle response = mService.sendBillingRequest(request);
            PendingIntent pendingIntent =
                    response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            // No buy-page intent means the market refused the request at once, so its code is
            // reported now instead of by broadcast.
            if (pendingIntent == null) {
                responseCodeReceived(ResponseCode.valueOf(
                        response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
                return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
            }
            // The new Intent carries no extras; it only fills the fill-in argument when the buy
            // page is started.
            ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
            // run keeps this id, so the later RESPONSE_CODE broadcast for this purchase reaches
            // responseCodeReceived.
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public class RestoreTransactions extends BillingRequest {

        @Override
        long send() throws RemoteException {
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
            return sendRequest(request);
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /**
     * Made when BillingReceiver gets a notification id. The purchase data comes back as a
     * PURCHASE_STATE_CHANGED broadcast, and this request's own response code is ignored.
     */
    class GetPurchaseInformation extends BillingRequest {

        final String[] mNotifyIds;

        GetPurchaseInformation(String[] notifyIds) {
            mNotifyIds = notifyIds;
        }

        @Override
        long send() throws RemoteException {
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return sendRequest(request);
        }
    }

    /**
     * Sent by purchaseStateChanged after the orders have been recorded, to tell the market that
     * those notifications were handled.
     */
    class ConfirmNotifications extends BillingRequest {

        final String[] mNotifyIds;

        ConfirmNotifications(String[] notifyIds) {
            mNotifyIds = notifyIds;
        }

        @Override
        long send() throws RemoteException {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return sendRequest(request);
        }
    }

    private boolean bindToMarketBillingService() {
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
        intent.setPackage(Consts.MARKET_PACKAGE);
        // Binds with this object as the connection; the result is false when no matching service
        // can be bound.
        return mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void checkBillingSupported() {
        new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    public void restoreTransactions() {
        new RestoreTransactions().runRequest();
    }

    void getPurchaseInformation(String[] notifyIds) {
        new GetPurchaseInformation(notifyIds).runRequest();
    }

    /**
     * Record the orders of a PURCHASE_STATE_CHANGED broadcast, then confirm their notifications
     */
    void purchaseStateChanged(String signedData) {
        ArrayList<String> notifyIds = new ArrayList<String>();
        try {
            // The orders array is required. A missing array or a malformed order throws, and any
            // orders handled before the error keep their effect.
            JSONArray orders = new JSONObject(signedData).getJSONArray(Consts.JSON_ORDERS);
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // Orders without a notification id are still recorded but are never confirmed.
                if (order.has(Consts.JSON_NOTIFICATION_ID)) {
                    notifyIds.add(order.getString(Consts.JSON_NOTIFICATION_ID));
                }
                // purchaseState is used as an index into PurchaseState, so 0, 1 and 2 give
                // PURCHASED, CANCELED and REFUNDED; a missing developerPayload gives null.
                ResponseHandler.purchaseResponse(mContext,
                        PurchaseState.valueOf(order.getInt(Consts.JSON_PURCHASE_STATE)),
                        order.getString(Consts.JSON_PRODUCT_ID),
                        order.getLong(Consts.JSON_PURCHASE_TIME),
                        order.optString(Consts.JSON_DEVELOPER_PAYLOAD, null));
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad purchase data: " + signedData, e);
        }
        // Also runs when parsing stopped part-way, confirming the ids read before the error.
        if (!notifyIds.isEmpty()) {
            new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).runRequest();
        }
    }

    /**
     * Pass the response code the market broadcast for a request on to that request
     */
    static void checkResponseCode(long requestId, ResponseCode responseCode) {
        // remove means a request gets at most one broadcast code; an unknown id, such as -1 from a
        // broadcast without an id, is ignored.
        BillingRequest request = mSentRequests.remove(requestId);
        if (request != null) {
            request.responseCodeReceived(responseCode);
        }
    }

    public void unbind() {
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound;
            // catching it lets unbind be called at any time.
            mContext.unbindService(this);
        } catch (IllegalArgumentException e) {
            // Not bound
        }
        // Pending requests stay queued and run on the next binding.
        mService = null;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface gives null for a null binder, and then every queued request is answered
        // RESULT_SERVICE_UNAVAILABLE. If one run hits a RemoteException, mService becomes null and
        // the rest of the queue is answered the same way.
        mService = IMarketBillingService.Stub.asInterface(service);
        while (!mPendingRequests.isEmpty()) {
            BillingRequest request = mPendingRequests.remove();
            if (mService != null) {
                request.run();
            } else {
                request.responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
            }
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        // Later requests queue again and rebind; requests in mSentRequests keep waiting for their
        // broadcasts.
        mService = null;
    }
}
