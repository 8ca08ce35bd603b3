package com.cyvivik.feedget.udid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.cyvivik.feedget.KTIComponentInfos;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class KTUDIDServiceManager implements ServiceConnection, KTIComponentInfos
{
	private static final String TAG = KTUDIDServiceManager.class.getSimpleName();
	private static boolean DEBUG_MODE = false;
	
	/**
	 * Static, so it is shared by every manager in the process.
	 */
	private static String UDID = null;
	private static boolean mInitialized = false;

	public static final String PREFS_NAME = "KTUDID_PREF";
	public final static String PREF_KEY = "KTUDID";

	private final SharedPreferences mPreferences;
	private final Context mContext;
	private List<ResolveInfo> mMatchingIntents;
	private final Random mRandom;
	private Map<String, Integer> mReceivedUDIDs; // Received UDIDs with their count, the most frequent one is kept

	private static final String KTUDID_INTENT_FILTER = "com.cyvivik.feedget.udid.GETUDID";
	public static final String ACTION_ON_UDID_SET = "com.cyvivik.feedget.udid.ACTION_ON_UDID_SET";
	public static final String EXTRA_UDID = "com.cyvivik.feedget.udid.EXTRA_UDID";

	private KTUDIDServiceManager( Context context )
	{
		// private constructor
		mPreferences = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		mContext = context;
		mRandom = new Random();
		mReceivedUDIDs = new HashMap<String, Integer>();
	}

	@Override
	public void onServiceConnected( ComponentName name, IBinder binder )
	{
		Parcel outData = Parcel.obtain();
		// Random value that the service must echo back.
		outData.writeInt( mRandom.nextInt() );
		Parcel inData = Parcel.obtain();
		try
		{
			binder.transact( IBinder.FIRST_CALL_TRANSACTION, outData, inData, 0 );
			// Rewinds the request parcel so the sent int can be read back and compared with the
			// echoed one.
			outData.setDataPosition( 0 );

			// The reply is used only if its first int matches the random one sent, so a service
			// that answers in another format is ignored.
			if ( outData.readInt() == inData.readInt() )
			{
				String receivedUDID = inData.readString();
				if ( receivedUDID != null )
				{
					if ( DEBUG_MODE )
					{
						Log.d( TAG, "Received " + receivedUDID );
					}
					if ( mReceivedUDIDs.containsKey( receivedUDID ) )
						mReceivedUDIDs.put( receivedUDID, mReceivedUDIDs.get( receivedUDID ) + 1 );
					else
						mReceivedUDIDs.put( receivedUDID, 1 );
				}
			}
		}
		catch ( RemoteException e )
		{
			// swallow
			if ( DEBUG_MODE )
			{
				Log.e( TAG, "RemoteException: " + e.getMessage() );
			}
		}
		finally
		{
			outData.recycle();
			inData.recycle();
		}

		// Each answered service is unbound before the next one is tried; the chain ends in
		// startService once no service is left.
		mContext.unbindService( this );
		startService();
	}

	@Override
	public void onServiceDisconnected( ComponentName name )
	{
		// Swallow
	}

	private void storeUDID()
	{
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString( PREF_KEY, UDID );
		editor.commit();
	}

	/**
	 * Generate a random UDID
	 */
	private void generateUDID()
	{
		if ( DEBUG_MODE )
		{
			Log.d( TAG, "Generating UDID" );
		}

		SecureRandom random = new SecureRandom();
		// 64 random bits as lowercase hex, from 0 up to 2^64-1, without leading zeros, so the
		// length may be under 16 characters (255 gives "ff").
		UDID = new BigInteger( 64, random ).toString( 16 );
	}

	private void startService()
	{
		// if there are some services matching the Intent, try to start them
		if ( mMatchingIntents.size() > 0 )
		{
			if ( DEBUG_MODE )
			{
				CharSequence serviceLabel = mMatchingIntents.get( 0 ).loadLabel( mContext.getPackageManager() );
				Log.d( TAG, "Trying service " + serviceLabel );
			}

			ServiceInfo serviceInfo = mMatchingIntents.get( 0 ).serviceInfo;

			Intent intent = new Intent();
			intent.setComponent( new ComponentName( serviceInfo.applicationInfo.packageName, serviceInfo.name ) );
			boolean bound = mContext.bindService( intent, this, Context.BIND_AUTO_CREATE );

			// Removing the tried service makes each later startService call move to the next
			// match, until the list is empty.
			mMatchingIntents.remove( 0 ); // for next iteration
			if ( !bound )
			{
				// No connection will come: release it and try the next one, as after a failed answer
				mContext.unbindService( this );
				startService();
			}
		}
		else
		{
			// All services have been tried: the most frequent received UDID wins; if none was
			// received, a new one is generated.
			getMostFrequentUDID();
			// If UDID is still null, generate a random one
			if ( UDID == null )
				generateUDID();
			if ( DEBUG_MODE )
			{
				Log.d( TAG, "UDID: " + UDID );
			}
			storeUDID();
			// Set only after the UDID is stored, just before the broadcast.
			mInitialized = true;
			
			// Warn other components
			Intent intent = new Intent();
			intent.setAction( ACTION_ON_UDID_SET );
	        intent.putExtra( EXTRA_UDID, UDID );
			mContext.sendBroadcast( intent );
		}
	}

	private void getMostFrequentUDID()
	{
		if ( !mReceivedUDIDs.isEmpty() )
		{
			// The comparator sorts by descending count, so firstKey is the most frequent UDID;
			// with counts {a=3, b=1}, "a" is chosen.
			TreeMap<String, Integer> sortedReceivedUDID = new TreeMap<String, Integer>( new ValueComparator() );
			sortedReceivedUDID.putAll( mReceivedUDIDs );
			UDID =  sortedReceivedUDID.firstKey();
		}
	}

	private class ValueComparator implements Comparator<String>
	{
		@Override
		public int compare( String a, String b )
		{
			if ( mReceivedUDIDs.get( a ) < mReceivedUDIDs.get( b ) )
			{
				return 1;
			} // returning 0 would merge keys
			else if ( mReceivedUDIDs.get( a ) == mReceivedUDIDs.get( b ) )
			{
				return 0;
			}
			else
			{
				return -1;
			}
		}
	}

	/********************************************************
	 * PUBLIC API
	 ********************************************************/

	/**
	 * Returns the UDID (available after the first start-up)
	 * 
	 * @return The unique identifier
	 */
	public static String getUDID()
	{
		if ( !mInitialized )
			Log.e( "UDID", "Initialisation isn't done" );
		return UDID;
	}
	
	/**
	 * Helper method to know if the initialization is done
	 * 
	 * @return true if the initialization is completed
	 */
	public static boolean isInitialized()
	{
		return mInitialized;
	}
	

	/**
	 * Generates or retrieves a UDID and notify other components
	 * 
	 * @param context
	 */
	public static void sync( Context context )
	{
		// Finding in SharedPref.
		KTUDIDServiceManager manager = new KTUDIDServiceManager( context );
		// A UDID that is already stored is used as is, and no other app is asked.
		UDID = manager.mPreferences.getString( PREF_KEY, null );

		if ( UDID == null ) // First launch
		{
			// Contact the other apps to get the UDID
			manager.mMatchingIntents = context.getPackageManager().queryIntentServices( new Intent( KTUDID_INTENT_FILTER ), 0 );
			
			if ( DEBUG_MODE )
				Log.d( TAG, manager.mMatchingIntents.size() + " services matches UDID" );
			if ( manager.mMatchingIntents != null )
				manager.startService();
		}
		else	
		{
			if ( DEBUG_MODE )
			{
				Log.d( TAG, "UDID: " + UDID );
			}
			mInitialized = true;
			
			Intent intent = new Intent();
			intent.setAction( ACTION_ON_UDID_SET );
	        intent.putExtra( EXTRA_UDID, UDID );
			context.sendBroadcast( intent );
		}
	}

	/*******************************************************/
	// KT Parts

	/**
	 * Return the version of KTUDID
	 * 
	 * @return KTUDID version
	 */
	public String componentVersion()
	{
		return "KT: KTUDID version 1.1 from 19/06/2012";
	}

	/**
	 * Used to enable debug output
	 * 
	 * @param debugMode
	 *            true to see log messages
	 */
	public void setDebugMode( boolean debugMode )
	{
		KTUDIDServiceManager.DEBUG_MODE = debugMode;
	}
}
