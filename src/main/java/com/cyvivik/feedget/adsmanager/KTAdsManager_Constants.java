/*
 * Holds the settings shared by the ad code: server-mode selectors, hub, ads and tracking URLs for
 * each mode, provider and network-type codes, a request timeout and the component version. The
 * mode field and the three active URL fields start at their production values. The stat sender
 * reads them when it builds each tracking request.
 */
package com.cyvivik.feedget.adsmanager;

/**
 * Contains constants for ads parameters
 *
 */
public class KTAdsManager_Constants {

	public static final int COMPONENT_TEST_MODE    = 1;
	public static final int INTEGRATION_TEST_MODE  = 2;
	public static final int PRODUCTION_MODE        = 3;
	/**
	 * Not final, so package code can change it. The stat URL builder appends md=t only when this
	 * equals INTEGRATION_TEST_MODE.
	 */
	static int mServerMode = PRODUCTION_MODE;

	public static final String FEEDVALUE_APP_ID = "FeedValueAppId";
	static final int DEV_ID = 3;
	
	static final int KTADSMANAGER_NONE        = 0;
	static final int KTADSMANAGER_FEEDVALUE_IDENTIFIER = 1;
	static final int KTADSMANAGER_ADMOB_IDENTIFIER     = 4;

	/**
	 * Each network type is a separate bit (0x1, 0x2, 0x4), with 0 meaning unknown.
	 */
	static final int KTNETWORK_TYPE_UNKNOWN = 0x0; // Default - Unknown network
	static final int KTNETWORK_TYPE_WIFI    = 0x1; // WiFi
	static final int KTNETWORK_TYPE_CARRIER = 0x2; // Mobile carrier

	static final int KTNETWORK_TYPE_NONE = 0x4;    // No connection available

	static final String HUB_SERVER_URL_COMPONENT_TEST     = "http://dev-adserver.service.example/getadserver.php";
	static final String FEED_VALUE_ADS_SERVER_URL_COMPONENT_TEST  = "http://dev-adserver.service.example/getads.php";
	static final String FEED_VALUE_STAT_SERVER_URL_COMPONENT_TEST = "http://dev-adserver.service.example/tracking.html";



	static final String HUB_SERVER_URL_INTEGRATION_TEST   = "http://hub.service.example/getadserver.php";
	static final String FEED_VALUE_ADS_SERVER_URL_INTEGRATION_TEST  = "http://adserver.service.example/getads.php";
	static final String FEED_VALUE_STAT_SERVER_URL_INTEGRATION_TEST  = "http://adserver.service.example/tracking.html";



	static final String HUB_SERVER_URL_PROD           = "http://hub.service.example/getadserver.php";
	static final String FEED_VALUE_ADS_SERVER_URL_PROD     = "http://adserver.service.example/getads.php";
	static final String FEED_VALUE_STAT_SERVER_URL_PROD    = "http://adserver.service.example/tracking.html";

	/**
	 * These are the URLs in use, and they are not final so they can be reassigned.
	 * STAT_SERVER_FEEDVALUE_URL is the base of every tracking URL that KTAdsStatManager builds.
	 */
	static String HUB_SERVER_URL = HUB_SERVER_URL_PROD;
	static String ADS_SERVER_FEEDVALUE_URL = FEED_VALUE_ADS_SERVER_URL_PROD;
	static String STAT_SERVER_FEEDVALUE_URL = FEED_VALUE_STAT_SERVER_URL_PROD;

	/**
	 * Set as the socket read timeout on each stat GET, which is 15 seconds.
	 */
	static final Integer TIME_OUT = 15000; // in ms


	//current version of AdsManager
	static final String CURRENT_VERSION = "1.0.13";
	
}
