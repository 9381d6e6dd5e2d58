/*
 * Wraps a billing response code with a message. Success and already-owned are told apart by
 * comparing the code with IabHelper's constants, and toString shows both for logs.
 */
package com.seltazo.library.billing_v3;

/**
 * The outcome of an in-app billing call: the store's response code and a message.
 */
public class IabResult {
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		// Any code other than the OK constant counts as failure, already-owned included.
		return !isSuccess();
	}

	/**
	 * The store says the item is already owned; the result then comes with a Purchase of that sku.
	 */
	public boolean isAlreadyBuy() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
