/*
 * Defines the single Binder call a host uses to attach to a wallpaper service. It passes a
 * connection for callbacks, a window token, a window type, a preview flag, a requested size and
 * optional padding. Proxy sends attach one-way, and Stub decodes the fields in the same order
 * before calling the abstract attach. The connection travels as a strong binder and becomes an
 * IWallpaperConnection again on arrival: either the local object or an
 * IWallpaperConnection.Stub.Proxy.
 */
package wallpaper.ipc;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWallpaperService extends IInterface {
	void attach(IWallpaperConnection connection, IBinder windowToken, int windowType, boolean isPreview, int reqWidth, int reqHeight, Rect padding) throws RemoteException;

	public abstract static class Stub extends Binder implements IWallpaperService {
		public Stub() {
			this.attachInterface(this, "android.service.wallpaper.IWallpaperService");
		}

		/**
		 * Same choice as IWallpaperEngine.Stub.asInterface: null gives null, a binder in this
		 * process gives itself, and anything else gives a Proxy.
		 */
		public static IWallpaperService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			} else {
				IInterface iInterface = binder.queryLocalInterface("android.service.wallpaper.IWallpaperService");
				return iInterface != null && iInterface instanceof IWallpaperService ? (IWallpaperService)iInterface : new IWallpaperService.Stub.Proxy(binder);
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
				case 1: {
					data.enforceInterface("android.service.wallpaper.IWallpaperService");
					// Use the local connection if it lives in this process, else wrap the binder in a proxy
					IBinder connectionBinder = data.readStrongBinder();
					IWallpaperConnection connection;
					if (connectionBinder == null) {
						connection = null;
					} else {
						IInterface iInterface = connectionBinder.queryLocalInterface("android.service.wallpaper.IWallpaperConnection");
						connection = iInterface != null && iInterface instanceof IWallpaperConnection ? (IWallpaperConnection)iInterface : new IWallpaperConnection.Stub.Proxy(connectionBinder);
					}
					// Arguments are read left to right: window token, window type, preview flag
					// (any non-zero value is true), width, height, then padding flag and Rect.
					// This must mirror the writes in Proxy.attach.
					this.attach(connection, data.readStrongBinder(), data.readInt(), data.readInt() != 0, data.readInt(), data.readInt(), data.readInt() != 0?Rect.CREATOR.createFromParcel(data):null);
					return true;
				}
				case IBinder.INTERFACE_TRANSACTION:
					reply.writeString("android.service.wallpaper.IWallpaperService");
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		/**
		 * Private, so callers get it only from asInterface.
		 */
		private static final class Proxy implements IWallpaperService {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public final IBinder asBinder() {
				return this.remote;
			}

			@Override
			public final void attach(IWallpaperConnection connection, IBinder token, int type, boolean isPreview, int width, int height, Rect rect) throws RemoteException {
				Parcel data = Parcel.obtain();

				try {
					data.writeInterfaceToken("android.service.wallpaper.IWallpaperService");
					// A null connection is written as a null binder, which Stub case 1 turns back
					// into a null connection.
					data.writeStrongBinder(connection != null?connection.asBinder():null);
					data.writeStrongBinder(token);
					data.writeInt(type);
					data.writeInt(isPreview ?1 : 0);
					data.writeInt(width);
					data.writeInt(height);
					// Padding is optional: flag 1 followed by the Rect, or a single 0 when it is
					// null.
					if (rect != null) {
						data.writeInt(1);
						rect.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					// One-way and with no reply parcel, so this returns without waiting for the
					// service to run attach, and exceptions thrown there are not reported here.
					this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}

			}
		}
	}
}
