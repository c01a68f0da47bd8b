/*
 * For a binder with no local interface, asInterface returns null, whereas an AIDL-generated Stub
 * wraps it in a Proxy; and with no onTransact, incoming transactions never reach these methods.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's in-app billing service interface, version 3, with only the calls
 * that IabHelper makes. Stub.asInterface serves a binder in this process; it has no proxy for
 * the Play Store's own process.
 */
public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle holds ITEM_ID_LIST; the answer holds RESPONSE_CODE and DETAILS_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** The answer holds RESPONSE_CODE and BUY_INTENT, a PendingIntent for the purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** The answer holds RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
