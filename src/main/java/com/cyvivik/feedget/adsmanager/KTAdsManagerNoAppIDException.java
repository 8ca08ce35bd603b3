package com.cyvivik.feedget.adsmanager;

/**
 * The KTAdsManagerNoAppIDException Exception is thrown when there is no
 * application ID provided in the <meta-data> element of the application's
 * <activity> or <application> in the AndroidManifest.xml
 */
public class KTAdsManagerNoAppIDException extends Exception
{

	/**
	 * Thrown when the manifest has no FeedValueAppId meta-data.
	 */
	private static final long serialVersionUID = -6940625090591903765L;

}
