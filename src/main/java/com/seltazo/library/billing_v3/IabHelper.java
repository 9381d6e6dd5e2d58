/*
 * Wraps the version 3 billing service. startSetup creates the ServiceConnection and binds it, and
 * every later call needs the mService set by that connection. queryInventoryAsync reads owned
 * items on a background task. launchPurchaseFlow opens the buy page and stores the listener and
 * request code, which handleActivityResult later matches against the activity's result. Listeners
 * get IabResult codes, and each Purchase keeps only the productId.
 */
package com.seltazo.library.billing_v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to Google Play's in-app billing service (API version 3): binds it, checks that billing is
 * supported, reads the items the user owns and runs the purchase flow. Purchases are taken as the
 * store reports them; no signature is checked.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	/**
	 * The service sends back the same numbers in RESPONSE_CODE, so these compare directly with its
	 * answers.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private Context mContext;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	// The purchase flow waiting for its answer in handleActivityResult
	private int mRequestCode;
	/**
	 * Non-null only while a purchase flow waits for its activity result; it is cleared when that
	 * result is handled, when sending the intent fails, or by dispose.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Binds the billing service and reports whether in-app billing v3 is available. With no service
	 * (a null binder) billing is unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The listener is called from onServiceConnected on the main thread, or directly below
		// when binding fails.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// asInterface gives null for a null binder.
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
					return;
				}
				try {
					// Only the "inapp" item type is checked.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK)
						listener.onIabSetupFinished(new IabResult(response, "Billing v3 not supported."));
					else
						listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				} catch (RemoteException e) {
					Log.e(TAG, "isBillingSupported failed", e);
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "RemoteException while setting up billing."));
				}
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The listener hears "unavailable" at once, and with the connection cleared, dispose will
		// not unbind.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
		}
	}

	public void dispose() {
		// Unbinds only when startSetup's bind succeeded; clearing the listener drops any purchase
		// still waiting for handleActivityResult.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Reads the owned items off the UI thread and reports them there. Sku details are not asked
	 * for: nothing reads them.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// doInBackground builds the result, and onPostExecute calls the listener on the UI thread;
		// after an error the inventory holds the purchases added before it.
		new AsyncTask<Void, Void, IabResult>() {
			private Inventory mInventory = new Inventory();

			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					// A null continuation token reads the first page of owned items.
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt(RESPONSE_CODE);
					if (response != BILLING_RESPONSE_RESULT_OK)
						return new IabResult(response, "Error refreshing inventory.");
					// Each entry is one purchase's JSON, and only its productId is kept.
					ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
					for (String data : dataList)
						mInventory.addPurchase(new Purchase(new JSONObject(data).getString("productId")));
					return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				} catch (RemoteException e) {
					Log.e(TAG, "getPurchases failed", e);
					return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "RemoteException while refreshing inventory.");
				} catch (JSONException e) {
					Log.e(TAG, "bad purchase data", e);
					return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error parsing purchase data.");
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				listener.onQueryInventoryFinished(result, mInventory);
			}
		}.execute();
	}

	/**
	 * Opens the store's buy page for sku; its answer comes to handleActivityResult under requestCode.
	 * An item already owned is reported at once with a Purchase of that sku.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."), null);
			return;
		}
		try {
			// An empty developer payload is sent.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// An item already owned counts as owned: the listener gets the sku as a Purchase with
			// response 7, which tells it apart from a new purchase.
			if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				listener.onIabPurchaseFinished(new IabResult(response, "item already owned"), new Purchase(sku));
				return;
			}
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the intent starts so that handleActivityResult can match the answer; a
			// second launch before the answer replaces the first listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The store's answer comes to the activity's onActivityResult with this request code,
			// and the activity passes it on to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			Log.e(TAG, "sending the buy intent failed", e);
			// Cleared so that a later result with this request code is not taken as this flow's
			// answer.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent."), null);
		} catch (RemoteException e) {
			Log.e(TAG, "getBuyIntent failed", e);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "RemoteException while launching purchase flow."), null);
		}
	}

	/**
	 * Takes the buy page's answer. Returns false when the result is not for the pending purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result not for the pending flow is left for the activity to handle itself.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		// Taken and cleared first, so a second result with the same code returns false.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		// Any result but RESULT_OK, or missing data, is reported as user canceled, whatever the
		// cause.
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled."), null);
			return true;
		}
		// A missing code counts as OK, so the purchase data is read next.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		try {
			// Only productId is taken from the purchase JSON.
			JSONObject o = new JSONObject(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA));
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(o.getString("productId")));
		} catch (JSONException e) {
			Log.e(TAG, "bad purchase data", e);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
		}
		return true;
	}
}
