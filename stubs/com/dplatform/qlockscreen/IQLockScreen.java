/*
 * Stand-in for the lock-screen plug-in's binder interface, in the shape AIDL gives: one method, and a Stub
 * that the lock-screen plug-in extends and registers with the host. asInterface answers for a binder in
 * this process.
 */
package com.dplatform.qlockscreen;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IQLockScreen extends IInterface {
    void forwardBroadcast(Intent intent) throws RemoteException;

    abstract class Stub extends Binder implements IQLockScreen {
        private static final String DESCRIPTOR = "com.dplatform.qlockscreen.IQLockScreen";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IQLockScreen asInterface(IBinder obj) {
            // A binder from another process gives null in this stub; AIDL's generated asInterface
            // wraps it in a Proxy instead.
            return obj == null ? null : (IQLockScreen) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
