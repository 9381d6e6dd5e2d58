/*
 * Holds a single sku string, set at construction and never changed.
 */
package com.seltazo.library.billing_v3;

/**
 * An item the user owns, named by its sku (the store's productId).
 */
public class Purchase {
	private String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
