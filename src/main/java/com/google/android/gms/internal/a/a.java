package com.google.android.gms.internal.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Base proxy that sends transactions to a remote binder interface. */
public class a implements IInterface {
  /** Interface descriptor written at the start of every request parcel. */
  private final String b;

  /** Remote binder that receives the transactions. */
  private final IBinder a;

  /**
   * @param binder an IBinder for the remote service.
   * @param interfaceDescriptor the interface descriptor of the remote interface.
   */
  protected a(IBinder binder, String interfaceDescriptor) {
    this.a = binder;
    this.b = interfaceDescriptor;
  }

  /** Obtains a parcel that already carries the interface token. */
  protected final Parcel a() {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(b);
    return parcel;
  }

  /**
   * Sends the parcel as the given transaction, rethrows any remote exception and recycles both
   * parcels.
   */
  protected final void a(int id, Parcel parcel) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      // Flags 0 makes this a blocking two-way call, so the reply carries the remote result or
      // exception.
      a.transact(id, parcel, reply, 0);
      reply.readException();
    } finally {
      // The caller's request parcel is recycled here too, so it must not be used after this call
      // returns or throws.
      parcel.recycle();
      reply.recycle();
    }
  }

  @Override
  public IBinder asBinder() {
    return a;
  }
}
