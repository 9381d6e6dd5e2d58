/*
 * Stand-in for the market's billing service interface (version 2 billing,
 * com.android.vending.billing.IMarketBillingService, generated from AIDL in the market app).
 * Only the call the billing classes make: sendBillingRequest, plus Stub.asInterface.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {

    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    /** A binder serving the interface in this process */
    public static abstract class Stub extends Binder implements IMarketBillingService {

        /** The interface of a binder that serves it, else null */
        public static IMarketBillingService asInterface(IBinder obj) {
            // A remote binder gives null here, while the AIDL-generated Stub wraps it in a proxy.
            if (obj instanceof IMarketBillingService) {
                return (IMarketBillingService) obj;
            }
            return null;
        }
    }
}
