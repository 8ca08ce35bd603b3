/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: an ad service is
 * not rebuilt here. Only the members the project calls.
 */
package com.google.ads;

public interface AdListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
