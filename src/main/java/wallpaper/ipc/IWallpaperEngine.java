/*
 * Defines the Binder calls that drive a wallpaper engine: its size, frame, visibility, touch
 * events, commands and destruction. Every Proxy method sends with FLAG_ONEWAY and no reply parcel,
 * so callers do not wait, and Stub writes nothing back for codes 1 to 6. Arguments that may be
 * null are sent as an int flag, 1 for present and 0 for absent, followed by the object. Stub must
 * read fields in exactly the order Proxy writes them. asInterface decides whether a caller talks
 * to a local Stub or to a Proxy.
 */
package wallpaper.ipc;

import android.graphics.Rect;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.MotionEvent;

public interface IWallpaperEngine extends IInterface {
	void setDimensions(int width, int height) throws RemoteException;

	void setFrame(Rect rect) throws RemoteException;

	void setVisible(boolean visible) throws RemoteException;

	void dispatchTouch(MotionEvent event) throws RemoteException;

	void sendCommand(String action, int x, int y, int z, Bundle bundle) throws RemoteException;

	void destroy() throws RemoteException;

	public abstract static class Stub extends Binder implements IWallpaperEngine {
		public Stub() {
			this.attachInterface(this, "android.service.wallpaper.IWallpaperEngine");
		}

		/**
		 * Returns null for a null binder. A binder registered in this process by the Stub
		 * constructor comes back as itself, so its calls become plain Java calls with no
		 * parceling. Any other binder is wrapped in a Proxy.
		 */
		public static IWallpaperEngine asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			} else {
				IInterface iInterface = binder.queryLocalInterface("android.service.wallpaper.IWallpaperEngine");
				return iInterface != null && iInterface instanceof IWallpaperEngine ? (IWallpaperEngine)iInterface : new IWallpaperEngine.Stub.Proxy(binder);
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// No case writes to reply, because every Proxy call is sent one-way and expects no
			// result.
			switch(code) {
				case 1:
					data.enforceInterface("android.service.wallpaper.IWallpaperEngine");
					// Java evaluates arguments left to right, so the first readInt is the width
					// and the second the height, matching Proxy.setDimensions.
					this.setDimensions(data.readInt(), data.readInt());
					return true;
				case 2:
					data.enforceInterface("android.service.wallpaper.IWallpaperEngine");
					// Reads the presence flag: a 0 delivers null and stops, and a non-zero value
					// is followed by the Rect's fields.
					this.setFrame(data.readInt() != 0?Rect.CREATOR.createFromParcel(data):null);
					return true;
				case 3:
					data.enforceInterface("android.service.wallpaper.IWallpaperEngine");
					this.setVisible(data.readInt() != 0);
					return true;
				case 4:
					data.enforceInterface("android.service.wallpaper.IWallpaperEngine");
					// Uses the same flag-then-object scheme as setFrame, applied to a MotionEvent.
					this.dispatchTouch(data.readInt() != 0?MotionEvent.CREATOR.createFromParcel(data):null);
					return true;
				case 5:
					data.enforceInterface("android.service.wallpaper.IWallpaperEngine");
					// Field order is the action string, x, y, z, the bundle flag and then the
					// Bundle. For example, a command with no bundle arrives as the string, three
					// ints and a 0.
					this.sendCommand(data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0?Bundle.CREATOR.createFromParcel(data):null);
					return true;
				case 6:
					data.enforceInterface("android.service.wallpaper.IWallpaperEngine");
					this.destroy();
					return true;
				case IBinder.INTERFACE_TRANSACTION:
					reply.writeString("android.service.wallpaper.IWallpaperEngine");
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		/**
		 * Private, so it can only be created through asInterface when the binder is not local.
		 */
		private static final class Proxy implements IWallpaperEngine {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public final IBinder asBinder() {
				return this.remote;
			}

			@Override
			public final void setDimensions(int width, int height) throws RemoteException {
				Parcel data = Parcel.obtain();

				try {
					data.writeInterfaceToken("android.service.wallpaper.IWallpaperEngine");
					data.writeInt(width);
					data.writeInt(height);
					// With FLAG_ONEWAY, transact returns once the call is queued; there is no
					// reply parcel, and exceptions thrown by the remote engine are not reported to
					// this caller.
					this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}

			}

			@Override
			public final void setFrame(Rect rect) throws RemoteException {
				Parcel data = Parcel.obtain();

				try {
					data.writeInterfaceToken("android.service.wallpaper.IWallpaperEngine");
					if (rect != null) {
						data.writeInt(1);
						// Preceded by flag 1 so that Stub case 2 knows a Rect follows; null sends
						// 0 alone.
						rect.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					this.remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}

			}

			@Override
			public final void setVisible(boolean visible) throws RemoteException {
				Parcel data = Parcel.obtain();

				try {
					data.writeInterfaceToken("android.service.wallpaper.IWallpaperEngine");
					// Sent as 1 or 0; Stub case 3 treats any non-zero value as true.
					data.writeInt(visible ? 1 : 0);
					this.remote.transact(3, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}

			}

			@Override
			public final void dispatchTouch(MotionEvent event) throws RemoteException {
				Parcel data = Parcel.obtain();

				try {
					data.writeInterfaceToken("android.service.wallpaper.IWallpaperEngine");
					if (event != null) {
						data.writeInt(1);
						// Written with flags 0 after presence flag 1, mirroring setFrame.
						event.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					this.remote.transact(4, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}

			}

			@Override
			public final void sendCommand(String action, int x, int y, int z, Bundle bundle) throws RemoteException {
				Parcel data = Parcel.obtain();

				try {
					data.writeInterfaceToken("android.service.wallpaper.IWallpaperEngine");
					data.writeString(action);
					data.writeInt(x);
					data.writeInt(y);
					data.writeInt(z);
					if (bundle != null) {
						data.writeInt(1);
						// The bundle goes last, after its flag, because Stub case 5 reads it after
						// the three ints.
						bundle.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					this.remote.transact(5, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}

			}

			@Override
			public final void destroy() throws RemoteException {
				Parcel data = Parcel.obtain();

				try {
					data.writeInterfaceToken("android.service.wallpaper.IWallpaperEngine");
					// Only the interface token is sent; code 6 has no arguments.
					this.remote.transact(6, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}

			}
		}
	}
}
