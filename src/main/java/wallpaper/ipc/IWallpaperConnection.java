/*
 * Defines the Binder calls a wallpaper engine host receives: an engine being attached or detached,
 * and a request to open a named file that returns a file descriptor. Stub runs on the receiving
 * side: it checks the interface token, reads arguments in the order Proxy wrote them and calls the
 * abstract methods. Proxy runs on the calling side: it writes each call into a Parcel and waits
 * for the reply. Codes 1, 2 and 3 stand for attachEngine, detachEngine and openFile in both
 * classes, so the two must change together.
 */
package wallpaper.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IWallpaperConnection extends IInterface {
	void attachEngine(IWallpaperEngine engine) throws RemoteException;

	void detachEngine(IWallpaperEngine engine) throws RemoteException;

	ParcelFileDescriptor openFile(String fileName) throws RemoteException;

	public abstract static class Stub extends Binder implements IWallpaperConnection{
        /**
         * Registering this object under the descriptor makes queryLocalInterface in the same
         * process return it directly; IWallpaperService.Stub.onTransact relies on that to skip the
         * proxy.
         */
        public Stub() {
            this.attachInterface(this, "android.service.wallpaper.IWallpaperConnection");
        }

	    @Override
	    public IBinder asBinder() {
	        return this;
	    }

	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
	        ParcelFileDescriptor parcelFileDescriptor;
	        // Each case must match the code its Proxy method passes to transact, and must read
	        // arguments in the same order they were written.
	        switch(code) {
	        case 1:
	            data.enforceInterface("android.service.wallpaper.IWallpaperConnection");
	            // A null strong binder reaches attachEngine as a null engine, because asInterface
	            // returns null for it.
	            this.attachEngine(IWallpaperEngine.Stub.asInterface(data.readStrongBinder()));
	            // The no-exception marker must come first, because Proxy calls readException
	            // before it reads any result.
	            reply.writeNoException();
	            return true;
	        case 2:
	            data.enforceInterface("android.service.wallpaper.IWallpaperConnection");
	            this.detachEngine(IWallpaperEngine.Stub.asInterface(data.readStrongBinder()));
	            reply.writeNoException();
	            return true;
	        case 3:
	            data.enforceInterface("android.service.wallpaper.IWallpaperConnection");
	            parcelFileDescriptor = this.openFile(data.readString());
	            reply.writeNoException();
	            // The result is sent as a flag followed by the object: a null descriptor becomes a
	            // single 0, and Proxy.openFile then returns null without reading further.
	            if (parcelFileDescriptor != null) {
	                reply.writeInt(1);
	                // PARCELABLE_WRITE_RETURN_VALUE tells ParcelFileDescriptor that it is being
	                // written as a return value, so it may close its own copy after writing.
	                parcelFileDescriptor.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	                return true;
	            } else {
	                reply.writeInt(0);
	                return true;
	            }
	        // Answers the standard query for this binder's interface descriptor.
	        case IBinder.INTERFACE_TRANSACTION:
	            reply.writeString("android.service.wallpaper.IWallpaperConnection");
	            return true;
	        default:
	            // Codes not handled here go to Binder, which handles its built-in codes and
	            // rejects others.
	            return super.onTransact(code, data, reply, flags);
	        }
	    }

        /**
         * Stays package-visible so that IWallpaperService.Stub can wrap a connection binder from
         * another process.
         */
        static final class Proxy implements IWallpaperConnection {
	        private IBinder remote;

	        Proxy(IBinder remote) {
	            this.remote = remote;
	        }

	        @Override
	        public final IBinder asBinder() {
	            return this.remote;
	        }

	        @Override
	        public final void attachEngine(IWallpaperEngine engine) throws RemoteException {
	            Parcel data = Parcel.obtain();
	            Parcel reply = Parcel.obtain();

	            try {
	                data.writeInterfaceToken("android.service.wallpaper.IWallpaperConnection");
	                data.writeStrongBinder(engine != null?engine.asBinder():null);
	                // Flags 0 make the call synchronous: transact blocks until the Stub has
	                // replied, and readException rethrows any exception reported in the reply.
	                this.remote.transact(1, data, reply, 0);
	                reply.readException();
	            } finally {
	                reply.recycle();
	                data.recycle();
	            }

	        }

	        @Override
	        public final void detachEngine(IWallpaperEngine engine) throws RemoteException {
	            Parcel data = Parcel.obtain();
	            Parcel reply = Parcel.obtain();

	            try {
	                data.writeInterfaceToken("android.service.wallpaper.IWallpaperConnection");
	                data.writeStrongBinder(engine != null?engine.asBinder():null);
	                this.remote.transact(2, data, reply, 0);
	                reply.readException();
	            } finally {
	                reply.recycle();
	                data.recycle();
	            }

	        }

	        @Override
	        public final ParcelFileDescriptor openFile(String fileName) throws RemoteException {
	            Parcel data = Parcel.obtain();
	            Parcel reply = Parcel.obtain();

	            ParcelFileDescriptor ret;
	            try {
	                data.writeInterfaceToken("android.service.wallpaper.IWallpaperConnection");
	                data.writeString(fileName);
	                this.remote.transact(3, data, reply, 0);
	                reply.readException();
	                // Reads the presence flag that Stub case 3 wrote; 0 means the remote side
	                // returned null.
	                if (reply.readInt() != 0) {
	                    ret = ParcelFileDescriptor.CREATOR.createFromParcel(reply);
	                } else {
	                    ret = null;
	                }
	            } finally {
	                reply.recycle();
	                data.recycle();
	            }

	            return ret;
	        }
	    }
	}
}
