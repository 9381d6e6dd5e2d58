/*
 * Unlike the AIDL-generated Stub, whose asInterface wraps a binder from another process in a
 * proxy, this stub gives null for any binder that does not itself implement the interface.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stands in for Google Play's in-app billing v3 service interface (com.android.vending, bound by the
 * action com.android.vending.billing.InAppBillingService.BIND). Only the calls that
 * com.seltazo.library.billing_v3.IabHelper makes.
 */
public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/**
	 * A service implementation extends this. asInterface gives the binder back when it is one, and
	 * null otherwise (a null binder included).
	 */
	public static abstract class Stub extends Binder implements IInAppBillingService {

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj instanceof IInAppBillingService)
				return (IInAppBillingService) obj;
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
