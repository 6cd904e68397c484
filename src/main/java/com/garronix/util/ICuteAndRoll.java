/*
 * Defines a Binder IPC interface with a Stub and Proxy pair. A service subclasses Stub and
 * implements both calls. Clients pass their IBinder to asInterface, which returns the local Stub
 * in the same process and a Proxy otherwise. The Proxy writes a token and the arguments into a
 * Parcel and transacts; onTransact checks the token, reads the arguments back in the same order
 * and calls the implementation.
 */
package com.garronix.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICuteAndRoll extends IInterface{
	public void publishMixed(int intData, long longData, boolean isBool, float floatData, double doubleData,
			String stringData) throws RemoteException;

	public void publishText(String msg) throws RemoteException;

	abstract class Stub extends Binder implements ICuteAndRoll {

		private static final String DESCRIPTOR = "com.garronix.util.ICuteAndRoll";

		static final int TRANSACTION_publishMixed = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_publishText = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null in, null out; a binder in this process yields the Stub itself, so its calls skip
		 * parceling.
		 */
		public static ICuteAndRoll asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ICuteAndRoll) {
				return (ICuteAndRoll) iin;
			}
			return new ICuteAndRoll.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean retValue = true;
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					break;
				case TRANSACTION_publishMixed:
					// enforceInterface rejects a call whose token names another descriptor; the
					// reads must match the Proxy's write order: int, long, int for the boolean,
					// float, double, string.
					data.enforceInterface(DESCRIPTOR);
					this.publishMixed(data.readInt(), data.readLong(), data.readInt() != 0, data.readFloat(),
							data.readDouble(), data.readString());
					reply.writeNoException();
					break;
				case TRANSACTION_publishText:
					data.enforceInterface(DESCRIPTOR);
					this.publishText(data.readString());
					reply.writeNoException();
					break;
				default:
					// Other codes, including Binder's built-in ones, fall through to Binder's own
					// handling.
					retValue = super.onTransact(code, data, reply, flags);
					break;
			}
			return retValue;
		}

		private static class Proxy implements ICuteAndRoll {

			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void publishMixed(int intData, long longData, boolean isBool, float floatData, double doubleData,
					String stringData) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(intData);
					_data.writeLong(longData);
					// The boolean travels as 1 or 0; the Stub reads any nonzero int as true.
					_data.writeInt(isBool ? 1 : 0);
					_data.writeFloat(floatData);
					_data.writeDouble(doubleData);
					_data.writeString(stringData);
					// Flag 0 makes this a blocking two-way call; readException rethrows an
					// exception reported by the remote side, and finally recycles both parcels
					// even then.
					remote.transact(TRANSACTION_publishMixed, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			@Override
			public void publishText(String msg) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(msg);
					remote.transact(TRANSACTION_publishText, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
