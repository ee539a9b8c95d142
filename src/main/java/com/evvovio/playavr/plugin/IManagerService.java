/*
 * Defines the Binder contract for a download manager that runs behind an Android service, with a
 * Stub for the serving side and a Proxy for callers. A caller gets an IManagerService from
 * asInterface: in the same process it receives the Stub subclass itself, otherwise a Proxy that
 * packs the interface token and arguments into a Parcel, sends them under a transaction code and
 * reads back an exception header and result. On the serving side onTransact checks the token,
 * reads the arguments in the same order, calls the matching method and writes the reply. Proxy and
 * onTransact must agree on every code, argument order and reply layout. A process-wide fallback
 * can be registered for transactions the remote side does not handle.
 */
package com.evvovio.playavr.plugin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The methods declare RemoteException because each call may cross a process boundary through a
 * Proxy; string arguments and results travel as plain Parcel strings.
 */
public interface IManagerService extends IInterface {
    /**
     * Written first into every request by the Proxy and checked by enforceInterface in onTransact,
     * so both ends must use the identical string or every call is rejected.
     */
    String DESCRIPTOR = "com.evvovio.playavr.plugin.IManagerService";

    void startDownload(String json) throws RemoteException;

    void stopDownload(String id) throws RemoteException;

    void deleteDownload(String id) throws RemoteException;

    String getDownload(String id) throws RemoteException;

    long[] getDownloadState(String id) throws RemoteException;

    void enqueueDownloads(String json) throws RemoteException;

    void dequeueDownloads() throws RemoteException;

    void init(String databasePath, String downloadPath, int downloadSlots, int streamReadTimeout, int httpClientTimeout) throws RemoteException;

    /**
     * Serving-side base: a service subclasses it and implements the interface methods, and
     * onTransact turns incoming Parcels into calls on those methods.
     */
    abstract class Stub extends Binder implements IManagerService {
        /**
         * Codes are fixed offsets from FIRST_CALL_TRANSACTION and are shared by Proxy and
         * onTransact; changing or reordering an offset makes a request run a different method on
         * the other side.
         */
        static final int TRANSACTION_startDownload = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stopDownload = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_deleteDownload = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getDownload = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getDownloadState = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_enqueueDownloads = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_dequeueDownloads = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_init = (IBinder.FIRST_CALL_TRANSACTION + 7);

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object, which is how
            // asInterface skips parceling for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null binder gives null; a binder registered in this process with the matching descriptor
         * is returned directly; anything else is wrapped in a new Proxy that forwards every call
         * through transact.
         */
        public static IManagerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iinterface != null) && (iinterface instanceof IManagerService)) {
                return (IManagerService)iinterface;
            }
            return new IManagerService.Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the system's descriptor query without enforceInterface, since that
                // request carries no interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_startDownload:
                    // enforceInterface compares the token the caller wrote with DESCRIPTOR and
                    // throws a SecurityException on mismatch, so requests meant for another
                    // interface never reach startDownload.
                    data.enforceInterface(DESCRIPTOR);
                    String jsonForStartDownload = data.readString();
                    this.startDownload(jsonForStartDownload);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopDownload:
                    data.enforceInterface(DESCRIPTOR);
                    String idForStopDownload = data.readString();
                    this.stopDownload(idForStopDownload);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_deleteDownload:
                    data.enforceInterface(DESCRIPTOR);
                    String idForDeleteDownload = data.readString();
                    this.deleteDownload(idForDeleteDownload);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getDownload:
                    data.enforceInterface(DESCRIPTOR);
                    String idForGetDownload = data.readString();
                    String resultForGetDownload = this.getDownload(idForGetDownload);
                    reply.writeNoException();
                    reply.writeString(resultForGetDownload);
                    return true;
                case TRANSACTION_getDownloadState:
                    data.enforceInterface(DESCRIPTOR);
                    String idForGetDownloadState = data.readString();
                    long[] resultsForGetDownloadState = this.getDownloadState(idForGetDownloadState);
                    reply.writeNoException();
                    // The array is written with its length first so the Proxy's createLongArray
                    // can rebuild it; a null result from getDownloadState is carried as null.
                    reply.writeLongArray(resultsForGetDownloadState);
                    return true;
                case TRANSACTION_enqueueDownloads:
                    data.enforceInterface(DESCRIPTOR);
                    String jsonForEnqueueDownloads = data.readString();
                    this.enqueueDownloads(jsonForEnqueueDownloads);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_dequeueDownloads:
                    data.enforceInterface(DESCRIPTOR);
                    this.dequeueDownloads();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_init:
                    data.enforceInterface(DESCRIPTOR);
                    // The two strings and three ints are read in the same order the Proxy's init
                    // writes them; swapping any pair would silently pass a path or timeout into
                    // the wrong parameter.
                    String databasePathForInit = data.readString();
                    String downloadPathForInit = data.readString();
                    int downloadSlotsForInit = data.readInt();
                    int streamReadTimeoutForInit = data.readInt();
                    int httpClientTimeoutForInit = data.readInt();
                    this.init(databasePathForInit, downloadPathForInit, downloadSlotsForInit, streamReadTimeoutForInit, httpClientTimeoutForInit);
                    reply.writeNoException();
                    return true;
            }
            // Codes not handled here go to Binder, which answers its own system transactions.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side used when the service lives in another process; it holds the remote binder
         * and turns each call into one synchronous transaction.
         */
        private static class Proxy implements IManagerService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void startDownload(String json) throws RemoteException {
                // Both Parcels come from the platform pool and are returned in the finally block,
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(json);
                    // Flag 0 makes the call synchronous, so it waits for the reply; a false status
                    // means the remote side did not handle the code, and the call is then handed
                    // to the registered fallback when one exists.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startDownload, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().startDownload(json);
                        return;
                    }
                    // Rethrows on this side any exception the serving side reported in the reply
                    // header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopDownload(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_stopDownload, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().stopDownload(id);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void deleteDownload(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_deleteDownload, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().deleteDownload(id);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getDownload(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getDownload, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // The fallback's result is returned directly, so reply is never read on
                        // this path.
                        return getDefaultImpl().getDownload(id);
                    }
                    reply.readException();
                    // The result string follows the exception header in the reply, matching the
                    // order onTransact wrote them.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long[] getDownloadState(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getDownloadState, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getDownloadState(id);
                    }
                    reply.readException();
                    // Rebuilds the array from the length-prefixed data written by writeLongArray,
                    // so a null array sent by the service comes back as null.
                    return reply.createLongArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void enqueueDownloads(String json) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(json);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_enqueueDownloads, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().enqueueDownloads(json);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void dequeueDownloads() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is sent; the request carries no arguments.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_dequeueDownloads, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().dequeueDownloads();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void init(String databasePath, String downloadPath, int downloadSlots, int streamReadTimeout, int httpClientTimeout) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(databasePath);
                    data.writeString(downloadPath);
                    data.writeInt(downloadSlots);
                    data.writeInt(streamReadTimeout);
                    data.writeInt(httpClientTimeout);
                    // The remote side reads these five values in the order written above, so any
                    // change here must be mirrored in onTransact.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_init, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().init(databasePath, downloadPath, downloadSlots, streamReadTimeout, httpClientTimeout);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Static, so every Proxy in the process shares the same fallback; it stays null until
             * setDefaultImpl installs one.
             */
            public static IManagerService sDefaultImpl;
        }

        /**
         * Installs the fallback once: a second call after one was set throws, and a null impl
         * leaves the slot empty and returns false, so it can be called again later.
         */
        public static boolean setDefaultImpl(IManagerService impl) {
            if (IManagerService.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                IManagerService.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null when no fallback has been installed, which the Proxy methods check before
         * using it.
         */
        public static IManagerService getDefaultImpl() {
            return IManagerService.Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation: void methods do nothing, getDownload and getDownloadState return null
     * and asBinder returns null, so it has no binder and cannot be sent to another process.
     */
    class Default implements IManagerService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void startDownload(String json) throws RemoteException {
        }

        @Override
        public void stopDownload(String id) throws RemoteException {
        }

        @Override
        public void deleteDownload(String id) throws RemoteException {
        }

        @Override
        public String getDownload(String id) throws RemoteException {
            return null;
        }

        @Override
        public long[] getDownloadState(String id) throws RemoteException {
            return null;
        }

        @Override
        public void enqueueDownloads(String json) throws RemoteException {
        }

        @Override
        public void dequeueDownloads() throws RemoteException {
        }

        @Override
        public void init(String databasePath, String downloadPath, int downloadSlots, int streamReadTimeout, int httpClientTimeout) throws RemoteException {
        }
    }
}
