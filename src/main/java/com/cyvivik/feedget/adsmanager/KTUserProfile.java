/*
 * Keeps one process-wide user profile: an identifier, a gender code, a birth date and a string map
 * of custom parameters. The identifier falls back to the UDID service once that service is
 * initialized, and custom parameters are handed out only as copies. Equality and hashing compare
 * gender, birth date and the custom map, never the identifier.
 */
package com.cyvivik.feedget.adsmanager;

import android.text.TextUtils;

import com.cyvivik.feedget.udid.KTUDIDServiceManager;

import java.util.HashMap;

public class KTUserProfile {
	
	public final static int KTUSER_PROFILE_GENDER_NA = 0;
	public final static int KTUSER_PROFILE_GENDER_MALE = 1;
	public final static int KTUSER_PROFILE_GENDER_FEMALE = 2;
	public final static int KTUSER_PROFILE_GENDER_OTHER = 3;
	
	
	private static KTUserProfile mSharedInstance;
	
	String uuid = null;
	int gender = KTUSER_PROFILE_GENDER_NA;
	/**
	 * Stays -1 until setDateOfBirth stores a value; no unit is enforced here.
	 */
	long dateOfBirth = -1;
	
	private HashMap<String, String> mCustomProfileParameter;
	
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static KTUserProfile standardProfile() {
		if (mSharedInstance == null)	{
			mSharedInstance = new KTUserProfile();
		}
		return mSharedInstance;
	}
	
	public String getUuid() {
		// Fills the identifier only when it is null or empty and the UDID service reports itself
		// initialized, then keeps it; a non-empty value from setUuid is never replaced.
		if ((TextUtils.isEmpty(uuid)) && (KTUDIDServiceManager.isInitialized()) ) {
			uuid = KTUDIDServiceManager.getUDID();
		}
		return uuid;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public int getGender() {
		return gender;
	}
	
	public void setGender(int gender) {
		this.gender = gender;		
	}
	
	public long getDateOfBirth() {
		return dateOfBirth;
	}
	
	public void setDateOfBirth(long dob) {
		this.dateOfBirth = dob;
	}
	
	/**
	 * The map is created on the first put, so removing a key before any put does nothing.
	 */
	public void setCustomProfileParameter(String key, String value) {
		if (mCustomProfileParameter == null) {
			mCustomProfileParameter = new HashMap<String, String>();
		}
		mCustomProfileParameter.put(key, value);
	}
	
	public void removeCustomProfileParameter(String key) {
		if (mCustomProfileParameter != null) {
			mCustomProfileParameter.remove(key);
		}
	}
	
	public HashMap<String, String> customProfileParameter() {
		// Returns a fresh copy, empty when nothing was set, so callers cannot change the profile
		// through it.
		HashMap<String, String> retour = new HashMap<String, String>();
		if (mCustomProfileParameter != null) {
			retour.putAll(mCustomProfileParameter);
		}
		return retour;
	}
	
	@Override
	public int hashCode() {
		int retour = gender;
		
		// The cast keeps only the low 32 bits, e.g. gender 2 with 5000000000L gives 2 + 705032704
		// = 705032706 before the map's hash is added.
		retour += (int)dateOfBirth;
		
		if (mCustomProfileParameter != null) {
			retour += mCustomProfileParameter.hashCode();
		}
		
		return retour;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		KTUserProfile other = (KTUserProfile) obj;
		// A null map and an empty map differ here: a profile whose only parameter was added then
		// removed is not equal to a fresh profile, though both hash alike.
		if (mCustomProfileParameter == null) {
			if (other.mCustomProfileParameter != null)
				return false;
		} else if (!mCustomProfileParameter.equals(other.mCustomProfileParameter))
			return false;
		
		if (dateOfBirth != other.dateOfBirth )
			return false;
		
		if (gender != other.gender)
			return false;
		
		return true;
		
	}
	
}
