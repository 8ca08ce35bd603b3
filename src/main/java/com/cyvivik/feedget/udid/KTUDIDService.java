package com.cyvivik.feedget.udid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

/**
 * Answers UDID requests from other apps: echoes the request's integer,
 * then writes the stored UDID (or null).
 */
public class KTUDIDService extends Service
{
	@Override
	public IBinder onBind( Intent intent )
	{
		return new Binder()
		{
			@Override
			public boolean onTransact( int code, Parcel data, Parcel reply, int flags )
			{
				SharedPreferences prefs = getSharedPreferences( KTUDIDServiceManager.PREFS_NAME, Context.MODE_PRIVATE );
				// The caller's integer is echoed first so it can match the reply to its request;
				// when no UDID is stored, null is written.
				reply.writeInt( data.readInt() );
				reply.writeString( prefs.getString( KTUDIDServiceManager.PREF_KEY, null ) );
				return true;
			}
		};
	}
}
