package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for the Google Play store's in-app billing v3 service. It answers unpaid: nothing is
 * owned, and getBuyIntent hands out a buy page (an activity intent) that nobody pays, so its result
 * is a cancel. Only grant(sku), called by a test, makes an item owned. The app reaches it only
 * through bindService (a test registers it for the BIND intent).
 */
public class PlayStoreStandIn extends IInAppBillingService.Stub {

	public static final String ACTION_BUY_PAGE = "com.android.vending.billing.PURCHASE";

	private final Context mContext;
	private final Set<String> mOwned = new HashSet<String>();

	public PlayStoreStandIn(Context context) {
		mContext = context;
	}

	public void grant(String sku) {
		mOwned.add(sku);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// This answer holds only INAPP_PURCHASE_DATA_LIST, with a bare productId for each owned
		// sku. Google Play also sends INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST and
		// fuller purchase JSON, and pages with a continuation token, which is ignored here.
		ArrayList<String> data = new ArrayList<String>();
		for (String sku : mOwned)
			data.add("{\"productId\":" + JSONObject.quote(sku) + "}");
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (mOwned.contains(sku)) {
			// 7: item already owned
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		Intent page = new Intent(ACTION_BUY_PAGE);
		page.setPackage("com.android.vending");
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, page, 0));
		return bundle;
	}
}
