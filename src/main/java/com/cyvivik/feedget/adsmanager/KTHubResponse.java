/*
 * Bare holder for hub reply fields; -1 marks unset numbers.
 */
package com.cyvivik.feedget.adsmanager;

import java.util.HashMap;

class KTHubResponse {

	int adServerFeedValueId = -1;
	int refreshTime = -1;
	HashMap<String,String> hubParameter;
	String prevAdServersId;
}
