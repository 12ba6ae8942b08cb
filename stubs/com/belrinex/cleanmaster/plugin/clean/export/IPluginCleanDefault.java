/*
 * Stand-in for the clean plug-in's binder interface, in the shape AIDL gives: one method, and a Stub that
 * the clean plug-in extends and registers with the host. asInterface answers for a binder in this process.
 */
package com.belrinex.cleanmaster.plugin.clean.export;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPluginCleanDefault extends IInterface {
    void forwardBroadcastToCleanPlugin(Intent intent) throws RemoteException;

    abstract class Stub extends Binder implements IPluginCleanDefault {
        private static final String DESCRIPTOR = "com.belrinex.cleanmaster.plugin.clean.export.IPluginCleanDefault";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPluginCleanDefault asInterface(IBinder obj) {
            // A binder from another process gives null in this stub; AIDL's generated asInterface
            // wraps it in a Proxy instead.
            return obj == null ? null : (IPluginCleanDefault) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
