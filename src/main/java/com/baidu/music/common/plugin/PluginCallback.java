/*
 * Binder interface with one method, callback, that delivers an int command and a string to a
 * registered object. Stub is the receiving side: onTransact unpacks incoming parcels and calls the
 * local implementation. Proxy is the sending side: it writes the interface token, the command and
 * the string into a parcel and transacts. asInterface uses a same-process object directly or wraps
 * a remote binder in a Proxy.
 */
package com.baidu.music.common.plugin;

import android.os.IBinder;

public interface PluginCallback extends android.os.IInterface{
	public static abstract class Stub extends android.os.Binder implements com.baidu.music.common.plugin.PluginCallback{
		private static final java.lang.String DESCRIPTOR = "com.baidu.music.common.plugin.PluginCallback";
		/**
		 * Transaction code of the single method; Proxy and Stub must use the same value.
		 */
		static final int TRANSACTION_callback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		
		/** Construct the stub and attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
	
		/**
		 * Cast an IBinder object into a com.baidu.music.common.plugin.PluginCallback interface,
		 * generating a proxy if needed.
		 */
		public static com.baidu.music.common.plugin.PluginCallback asInterface(android.os.IBinder obj)
		{
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface is non-null only when the binder lives in this process, so the
			// object can be used without a proxy.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.baidu.music.common.plugin.PluginCallback)))
			{
				return ((com.baidu.music.common.plugin.PluginCallback) iin);
			}
			return new com.baidu.music.common.plugin.PluginCallback.Stub.Proxy(obj);
		}
		
		@Override public android.os.IBinder asBinder()
		{
			return this;
		}
		
		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			
			boolean pRet = false;
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				pRet = true;
				break;
			}
			case TRANSACTION_callback:
			{
				// enforceInterface rejects a parcel lacking this descriptor token. The int is then
				// read before the string, the same order Proxy writes them.
				data.enforceInterface(DESCRIPTOR);
				int arg0 = data.readInt();
				java.lang.String arg1 = data.readString();
				this.callback(arg0, arg1);
				reply.writeNoException();
				pRet = true;
				break;
			}
			default: {
				pRet = super.onTransact(code, data, reply, flags);
				break;
			}
			}
			return pRet;
		}
	
		private static class Proxy implements com.baidu.music.common.plugin.PluginCallback
		{
			private android.os.IBinder mRemote;
			
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			
			@Override public android.os.IBinder asBinder()
			{
				return mRemote;
			}
	
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
	
			@Override
			public void callback(int cmd, java.lang.String data)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(cmd);
					_data.writeString(data);
					// Flags 0 makes a blocking call. readException rethrows any exception the
					// remote side reported, and finally recycles both parcels even then.
					mRemote.transact(Stub.TRANSACTION_callback, _data, _reply, 0);
					_reply.readException();
				}finally {
					_reply.recycle();
					_data.recycle();
				}
				
			}
			}
		}
	
	
	public void callback(int pCmd, java.lang.String pData) throws android.os.RemoteException;
}
