/*
 * Defines a two-method binder interface through which a client asks the presence service to
 * rebuild its location listener with new precisions, and reads an action bar icon resource. Stub
 * is the service side: onTransact unpacks each incoming transaction and calls the matching
 * abstract method. Proxy is the client side: it writes the arguments into a parcel, sends it
 * through the remote binder, then reads back any exception and the result. asInterface chooses
 * between the local object and a new Proxy.
 */
package es.valridor.taximeter.presence;

public interface PresenceAIDL extends android.os.IInterface {
	public abstract static class Stub extends android.os.Binder implements
			PresenceAIDL {
		/**
		 * The proxy writes this string as an interface token and the stub checks it with
		 * enforceInterface, so both sides must use the same string.
		 */
		private static final java.lang.String DESCRIPTOR = "es.valridor.taximeter.presence.PresenceAIDL";
		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an PresenceAIDL interface, generating a
		 * proxy if needed.
		 */
		public static PresenceAIDL asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process queryLocalInterface returns the stub itself, so calls skip
			// parceling; otherwise a Proxy wraps the remote binder.
			if (((iin != null) && (iin instanceof PresenceAIDL))) {
				return ((PresenceAIDL) iin);
			}
			return new PresenceAIDL.Stub.Proxy(
					obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_setLocationListener: {
				data.enforceInterface(DESCRIPTOR);
				// Fields are read in the order the proxy writes them, float then long; changing
				// one side alone makes the other misread the parcel.
				float distancePrecision = data.readFloat();
				long timePrecision = data.readLong();
				this.setLocationListener(distancePrecision, timePrecision);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getActionBarIcon: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getActionBarIcon();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements PresenceAIDL {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void setLocationListener(float distancePrecision,
					long timePrecision) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeFloat(distancePrecision);
					_data.writeLong(timePrecision);
					mRemote.transact(Stub.TRANSACTION_setLocationListener,
							_data, _reply, 0);
					// Rethrows here any exception recorded in the reply; the stub's
					// writeNoException makes this a no-op on success.
					_reply.readException();
				} finally {
					// Parcels come from a pool, so they are returned in finally even when transact
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getActionBarIcon() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getActionBarIcon, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		static final int TRANSACTION_setLocationListener = (android.os.IBinder.FIRST_CALL_TRANSACTION);

		/**
		 * These codes must stay distinct and match in stub and proxy; onTransact hands any other
		 * code to Binder.
		 */
		static final int TRANSACTION_getActionBarIcon = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

	}

	public void setLocationListener(float distancePrecision, long timePrecision)
			throws android.os.RemoteException;

	public int getActionBarIcon() throws android.os.RemoteException;
}
