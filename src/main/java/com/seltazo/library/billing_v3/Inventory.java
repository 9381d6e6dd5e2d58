/*
 * Keeps owned purchases in a map keyed by sku. Adding a second purchase of the same sku replaces
 * the first, so hasPurchase only tells whether one is held.
 */
package com.seltazo.library.billing_v3;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by sku.
 */
public class Inventory {
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
