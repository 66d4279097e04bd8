/*
 * Marshals calls to Play's billing service over Binder. asInterface returns the service object
 * itself when it lives in the same process. Otherwise it returns a Proxy, which writes the
 * arguments into a Parcel, sends TRANSACTION_getBuyIntent and reads the Bundle back.
 * Stub.onTransact is the receiving side and reads the arguments in the same order they were
 * written.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Play's in-app billing service interface (IInAppBillingService, API 3), in the shape aidl
 * generates: only the call the app makes, getBuyIntent.
 */
public interface BillingServiceInterface extends IInterface {

	/**
	 * Returns a Bundle whose "RESPONSE_CODE" is 0 with a "BUY_INTENT" PendingIntent, or an error
	 * code (7: the item is already owned).
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	abstract class Stub extends Binder implements BillingServiceInterface {
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		/**
		 * The code must match the service's numbering: getBuyIntent is its third method, hence
		 * FIRST_CALL_TRANSACTION + 2.
		 */
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface finds it for callers
			// in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static BillingServiceInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof BillingServiceInterface) {
				return (BillingServiceInterface) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_getBuyIntent) {
				// Rejects a Parcel whose interface token is not DESCRIPTOR before any argument is
				// read.
				data.enforceInterface(DESCRIPTOR);
				Bundle result = getBuyIntent(data.readInt(), data.readString(), data.readString(),
						data.readString(), data.readString());
				reply.writeNoException();
				// A leading int of 1 or 0 tells the reader whether a Bundle follows, which is how
				// a null result crosses the Binder.
				if (result != null) {
					reply.writeInt(1);
					result.writeToParcel(reply, 0);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			// Other codes go to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		static class Proxy implements BillingServiceInterface {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					data.writeString(sku);
					data.writeString(type);
					data.writeString(developerPayload);
					remote.transact(TRANSACTION_getBuyIntent, data, reply, 0);
					// Rethrows an exception the service wrote into the reply, before the result is
					// read.
					reply.readException();
					return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				} finally {
					// Both Parcels go back to the pool even when transact or reading throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
