package com.cyvivik.feedget.adsmanager;

import java.util.HashMap;
import java.util.List;

/**
 * Contains ads parameters
 *
 */
public class KTAdsParameters{


	/**
	 * Used when no size has been set.
	 */
	KTAdSize adSize = KTAdSize.BANNER_320_50;

	/**
	 * SectionId in ads request parameter for AdServer
	 */
	int advertisingSection;

	/**
	 * SubSectionId in ads request parameter for AdServer
	 */
	int advertisingSubSection;

	/**
	 * Size height
	 */
	float bannerHeight;

	/**
	 * Size width
	 */
	float bannerWidth;

	/**
	 * Latitude
	 */
	double locationLatitude;

	/**
	 * Longitude
	 */
	double locationLongitude;

	/**
	 * Contains AdsServer parameters
	 */
	private HashMap<String, String> mHubParameters;

	/**
	 * Contains custom parameters
	 */
	private HashMap<String, String> mCustomParameters;

	// Machine Name to put into parameters
	private static String mMachineName;

	/**
	 * Held by reference. The setter, the getter and copyFromParameters all share the caller's
	 * list, so changes to that list show up here.
	 */
	private List<String> mTestDevices;

	/**
	 * Returns Hub Parameters
	 */
	HashMap<String, String> getHubParameters() {
		return mHubParameters;
	}

	/**
	 * Update Hub Parameters
	 * @param newParams
	 */
	void setHubParameters(HashMap<String, String> newParams) {
		mHubParameters = newParams;
	}

	/**
	 * Add a custom parameter, an existing parameter will be replaced
	 * @param name
	 * @param value
	 */
	public void setCustomParameter(String name, String value) {
		// The map is created on first use. A null map and an empty map are not equal in equals(),
		// so adding then removing a parameter leaves an object that no longer equals a fresh one.
		if (mCustomParameters == null) {
			mCustomParameters = new HashMap<String, String>();
		}
		mCustomParameters.put(name, value);
	}

	/**
	 * Remove a custom parameter, if it exists
	 * @param name
	 */
	public void removeCustomParameterWithName(String name) {
		if (mCustomParameters != null) {
			mCustomParameters.remove(name);
		}
	}

	/**
	 * Return a list of custom parameters for 3rd party library
	 * @return a copy of the custom parameters for 3rd party library
	 */
	public HashMap<String, String> customParameters() {
		// Returns a new map on every call, and an empty one when nothing is set. Changing the
		// result does not affect this object.
		HashMap<String, String> retour = new HashMap<String, String>();

		if (mCustomParameters != null) { 
			retour.putAll(mCustomParameters);
		}

		return retour;
	}

	/**
	 * Never returns null; gives an empty string when no name has been set.
	 */
	public static String getMachineName() {
		if (mMachineName == null) {
			mMachineName = "";
		}
		return  mMachineName;
	}

	/**
	 * Utility method to make a copy of AdsParameters
	 */
	public static KTAdsParameters copyFromParameters(KTAdsParameters adsParams) {
		// A null input gives null. Both maps are copied into new HashMaps, so edits to the copy do
		// not touch the source. A null map stays null rather than becoming empty.
		KTAdsParameters retour = null;

		if (adsParams != null) {
			retour = new KTAdsParameters();
			retour.advertisingSection = adsParams.advertisingSection;
			retour.advertisingSubSection = adsParams.advertisingSubSection;
			retour.bannerHeight = adsParams.bannerHeight;
			retour.bannerWidth = adsParams.bannerWidth;
			retour.locationLatitude = adsParams.locationLatitude;
			retour.locationLongitude = adsParams.locationLongitude;
			retour.adSize = adsParams.adSize;
			retour.mTestDevices = adsParams.mTestDevices;

			if (adsParams.mCustomParameters != null) {
				retour.mCustomParameters = new HashMap<String, String>();
				retour.mCustomParameters.putAll(adsParams.mCustomParameters);
			}

			if (adsParams.mHubParameters != null) {
				retour.mHubParameters = new HashMap<String, String>();
				retour.mHubParameters.putAll(adsParams.mHubParameters);
			}

		}

		return retour;
	}

	/**
	 * Returns the device identifier
	 */
	public static int deviceID() {
		return KTAdsManager_Constants.DEV_ID;
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields that equals() compares. adSize, the banner dimensions and the
		// test devices are left out of both, so keep the two methods in step.
		final int prime = 31;
		int result = 1;
		result = prime * result + advertisingSection;
		result = prime * result + advertisingSubSection;
		result = prime * result + ((mCustomParameters == null) ? 0 : mCustomParameters.hashCode());
		result = prime * result + ((mHubParameters == null) ? 0 : mHubParameters.hashCode());
		long temp;
		temp = Double.doubleToLongBits(locationLatitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(locationLongitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		KTAdsParameters other = (KTAdsParameters) obj;
		if (advertisingSection != other.advertisingSection)
			return false;
		if (advertisingSubSection != other.advertisingSubSection)
			return false;
		if (mCustomParameters == null) {
			if (other.mCustomParameters != null)
				return false;
		} 
		else if (!mCustomParameters.equals(other.mCustomParameters))
			return false;
		if (mHubParameters == null) {
			if (other.mHubParameters != null)
				return false;
		} 
		else if (!mHubParameters.equals(other.mHubParameters))
			return false;
		// Bit comparison makes NaN equal to NaN and 0.0 differ from -0.0, which matches hashCode.
		if (Double.doubleToLongBits(locationLatitude) != Double
				.doubleToLongBits(other.locationLatitude))
			return false;
		if (Double.doubleToLongBits(locationLongitude) != Double
				.doubleToLongBits(other.locationLongitude))
			return false;
		return true;
	}

	public void setAdBannerSize(KTAdSize newAdSize) {
		adSize = newAdSize;
	}

	public KTAdSize getAdSize() {
		return adSize;
	}

	public void setTestDevices(List<String> testDevices) {
		mTestDevices = testDevices;
	}
	
	public List<String> getTestDevices() {
		return mTestDevices;
	}
	

}
