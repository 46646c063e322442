/*
 * Defines a Binder interface with two remote calls that each return an IObjectWrapper. One takes a
 * wrapped context plus size and color ints; the other takes a wrapped context plus a
 * SignInButtonConfig. Stub.asInterface returns the in-process implementation when the binder has
 * one and otherwise wraps the binder in Proxy. Proxy writes the arguments into a Parcel under
 * transaction code 1 or 2, and the Stub's dispatch method reads them back in the same order, calls
 * the matching method and writes the result into the reply. The descriptor string, the codes and
 * the argument order must agree on both sides.
 */
package com.google.android.gms.common.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Utility interface for creating SignInButton from app contexts.
 */
public interface ISignInButtonCreator extends IInterface {
  IObjectWrapper a(IObjectWrapper context, int size, int color);
  IObjectWrapper a(IObjectWrapper context,  SignInButtonConfig config) throws RemoteException;

  /**
   * Binder stub that dispatches incoming transactions to the implementation.
   */
  public static abstract class Stub extends com.google.android.gms.internal.stable.zzb implements com.google.android.gms.common.internal.ISignInButtonCreator {
    public Stub() {
      // This descriptor must equal the one used in asInterface and Proxy, or local lookup and
      // remote calls will not match.
      super("com.google.android.gms.common.internal.ISignInButtonCreator");
    }

    public static com.google.android.gms.common.internal.ISignInButtonCreator asInterface(android.os.IBinder binder) {
      // A null binder gives null, not a proxy.
      if (binder == null) {
        return null;
      }
      android.os.IInterface iin = binder.queryLocalInterface("com.google.android.gms.common.internal.ISignInButtonCreator");
      // A non-null local interface means the object lives in this process, so it is used directly
      // without parcelling.
      if (iin != null && iin instanceof com.google.android.gms.common.internal.ISignInButtonCreator) {
        return (com.google.android.gms.common.internal.ISignInButtonCreator) iin;
      } else {
        return new com.google.android.gms.common.internal.ISignInButtonCreator.Stub.Proxy(binder);
      }
    }

    @Override protected boolean a(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      switch (code) {
        // Java evaluates arguments left to right, so the binder is read first, then size, then
        // color, which matches the order Proxy writes them in.
        case 1: {
          com.google.android.gms.dynamic.IObjectWrapper result = a(com.google.android.gms.dynamic.IObjectWrapper.Stub.asInterface(data.readStrongBinder()), data.readInt(), data.readInt());
          // The no-exception header is written to the reply before the result.
          reply.writeNoException();
          com.google.android.gms.internal.stable.zzc.a(reply, result);
          return true;
        }

        case 2: {
          com.google.android.gms.dynamic.IObjectWrapper result = a(com.google.android.gms.dynamic.IObjectWrapper.Stub.asInterface(data.readStrongBinder()), com.google.android.gms.internal.stable.zzc.a(data, SignInButtonConfig.CREATOR));
          reply.writeNoException();
          com.google.android.gms.internal.stable.zzc.a(reply, result);
          return true;
        }

        // Unknown codes return false, which reports the transaction as not handled.
        default: {
          return false;
        }
      }
    }

    public static class Proxy extends com.google.android.gms.internal.stable.zza implements com.google.android.gms.common.internal.ISignInButtonCreator {
      Proxy(android.os.IBinder impl) {
        super(impl, "com.google.android.gms.common.internal.ISignInButtonCreator");
      }

      @Override
      public com.google.android.gms.dynamic.IObjectWrapper a(com.google.android.gms.dynamic.IObjectWrapper context, int size, int color) {
        try {
          android.os.Parcel data = E1();
          com.google.android.gms.internal.stable.zzc.a(data, context);
          data.writeInt(size);
          data.writeInt(color);

          // Code 1 selects the size-and-color branch of the Stub's dispatch.
          android.os.Parcel reply = a(1, data);
          com.google.android.gms.dynamic.IObjectWrapper result = com.google.android.gms.dynamic.IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
          // The reply is recycled only after the result binder has been read from it.
          reply.recycle();
          return result;
        } catch (android.os.RemoteException e) {
          // This interface method declares no RemoteException, so a remote failure is rethrown
          // unchecked as IllegalStateException.
          throw new IllegalStateException(e);
        }
      }

      @Override
      public com.google.android.gms.dynamic.IObjectWrapper a(com.google.android.gms.dynamic.IObjectWrapper context, SignInButtonConfig config) throws android.os.RemoteException {
        android.os.Parcel data = E1();
        com.google.android.gms.internal.stable.zzc.a(data, context);
        com.google.android.gms.internal.stable.zzc.a(data, config);

        // Code 2 selects the config branch; unlike the other call, a RemoteException here
        // propagates to the caller as declared.
        android.os.Parcel reply = a(2, data);
        com.google.android.gms.dynamic.IObjectWrapper result = com.google.android.gms.dynamic.IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
      }
    }
  }
}
