/*
 * Holds the names and codes shared by BillingService, BillingReceiver and ResponseHandler. The two
 * enums turn the market's integer codes into values by position. The strings name the bound
 * service, the broadcast actions and extras, the bundle keys and the JSON fields.
 */
package com.seltazo.library.billing;

/**
 * Constants of the market billing service (version 1 of its API): response codes, purchase
 * states, request and response keys and the actions of its broadcasts.
 */
public class Consts {

    /** Response codes the market returns, in the order of their numbers */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        public static ResponseCode valueOf(int index) {
            // The number is the ordinal, so 2 gives RESULT_SERVICE_UNAVAILABLE. A number outside 0
            // to 6 throws ArrayIndexOutOfBoundsException, and reordering the constants would
            // change every mapping.
            return values()[index];
        }
    }

    /** Purchase states of an order, in the order of their numbers */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        public static PurchaseState valueOf(int index) {
            // Uses the same mapping by position: 1 gives CANCELED, and a number outside 0 to 2
            // throws ArrayIndexOutOfBoundsException.
            return values()[index];
        }
    }

    /**
     * The action of the service that BillingService binds, always together with MARKET_PACKAGE.
     */
    public static final String MARKET_BILLING_SERVICE_ACTION =
        "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE = "com.android.vending";

    /** Actions of the market's broadcasts */
    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_PURCHASE_STATE_CHANGED =
        "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    /** Extras of the market's broadcasts */
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";

    /** Keys of the request bundle */
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    /**
     * A random long goes under this key with requests whose answer is signed data.
     */
    public static final String BILLING_REQUEST_NONCE = "NONCE";

    /** Keys of the response bundle */
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
    /**
     * send returns this for requests that get no RESPONSE_CODE broadcast; it is negative, so run
     * never records it.
     */
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

    /** Names in the signed data JSON */
    public static final String JSON_ORDERS = "orders";
    public static final String JSON_NOTIFICATION_ID = "notificationId";
    public static final String JSON_PRODUCT_ID = "productId";
    public static final String JSON_PURCHASE_STATE = "purchaseState";
    public static final String JSON_PURCHASE_TIME = "purchaseTime";
    public static final String JSON_DEVELOPER_PAYLOAD = "developerPayload";
}
