/*
 * Loads AdMob banners or interstitials into a layout and passes the AdMob SDK callbacks on to the
 * adapter listener. handle() reaches the layout and activity through weak references and reads the
 * publisher id from the hub parameters, moving the layout to the next network when the id is
 * absent. It then creates the banner or interstitial if none exists, builds a request with profile
 * targeting and test devices, and loads it with this adapter as listener. On success a banner is
 * posted for display and rotation is scheduled. On failure the error is reported and the listeners
 * are detached.
 */
package com.cyvivik.feedget.adsmanager;

import android.app.Activity;
import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * AdMob adapter, handle the AdMob ad display.
 */
class KTAdsAdMobAdapter extends KTAdsAdapter implements AdListener {
    /**
     * Key read from the hub parameters to get the AdMob publisher id.
     */
    private static final String PUBLISHER_ID = "publisherID";
    /**
     * Each of these two is created lazily in handle(), depending on the layout's interstitial
     * flag, and is reused by later calls.
     */
    private InterstitialAd mAdInterstitial;
    private AdView mAdView;

    /**
     * Create the AdMob adapter with the argument KTAdsLayout and KTAdsParameters.
     * 
     * @param _adLayout the layout where to put the ad view.
     * @param _adsParams to display the ad.
     * 
     */
    public KTAdsAdMobAdapter(KTAdsLayout _adLayout, KTAdsParameters _adsParams) {
        super(_adLayout, _adsParams);
    }

    @Override
    public void handle() {
        KTAdsLayout adLayout = mAdLayoutReference.get();
        // If the layout or activity has been collected, nothing loads and no rollover or callback
        // happens.
        if (adLayout != null) {
            Activity activity = adLayout.activityReference.get();
            if (activity != null) {
                String publisherId = null;
                HashMap<String, String> hubParams = mAdsParams.getHubParameters();
                // Without hub parameters there is no publisher id; like the empty id case below,
                // the layout moves on to the next network.
                if (hubParams == null) {
                    if (mDebugMode)
                        Log.d(TAG, "missing publisherId from hub response");
                    adLayout.rollover();
                    return;
                }
                publisherId = hubParams.get(PUBLISHER_ID);
                // An empty id is treated the same as a missing one.
                if (publisherId == null || publisherId.length() <= 0) {
                    if (mDebugMode)
                        Log.d(TAG, "missing publisherId from hub response");
                    adLayout.rollover();
                    return;
                }
                boolean interstitial = adLayout.mIsInterstitial;
                if (mAdView == null && !interstitial) {
                    // Falls back to the standard banner when no size is given; otherwise the size
                    // is mapped, e.g. BANNER_728_90 gives IAB_LEADERBOARD.
                    AdSize adMobSize = AdSize.BANNER;
                    KTAdSize adSize = mAdsParams.getAdSize();
                    if (adSize != null) {
                        adMobSize = adSize.getAdMobAdSize();
                    }
                    mAdView = new AdView(activity, adMobSize, publisherId);

                    adLayout.addView(mAdView);
                }
                else if (mAdInterstitial == null && interstitial) {
                    mAdInterstitial = new InterstitialAd(activity, publisherId);

                }

                AdRequest adReq = new AdRequest();
                KTUserProfile profile = KTUserProfile.standardProfile();
                if (profile != null) {
                    // dateOfBirth is read as epoch milliseconds; zero or negative means unknown
                    // and is not sent.
                    if (profile.dateOfBirth > 0) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(profile.dateOfBirth);
                        adReq.setBirthday(cal);
                    }
                    // Any gender other than NA and MALE is sent as FEMALE.
                    if (profile.gender != KTUserProfile.KTUSER_PROFILE_GENDER_NA) {
                        adReq.setGender((profile.gender == KTUserProfile.KTUSER_PROFILE_GENDER_MALE) ? AdRequest.Gender.MALE : AdRequest.Gender.FEMALE);
                    }
                }

                List<String> testDevices = mAdsParams.getTestDevices();
                // The emulator is added when a test device list exists, even an empty one, or when
                // the server runs in either test mode.
                if (testDevices != null || KTAdsManager_Constants.mServerMode == KTAdsManager_Constants.COMPONENT_TEST_MODE || KTAdsManager_Constants.mServerMode == KTAdsManager_Constants.INTEGRATION_TEST_MODE) {
                    adReq.addTestDevice(AdRequest.TEST_EMULATOR);
                }
                if (testDevices != null) {
                    for (String deviceId : testDevices) {
                        adReq.addTestDevice(deviceId);
                    }
                }

                // The listener is set again before each load because a failure detaches it.
                if (mAdView != null && !interstitial) {
                    mAdView.setAdListener(this);
                    mAdView.loadAd(adReq);
                }
                else if (mAdInterstitial != null && interstitial) {
                    mAdInterstitial.setAdListener(this);
                    mAdInterstitial.loadAd(adReq);
                }
            }
        }
    }

    @Override
    void onDestroy() {
        super.onDestroy();
        // Only the banner is destroyed here; the interstitial reference is left as it is.
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }

    @Override
    public void onFailedToReceiveAd(Ad _ad, AdRequest.ErrorCode _error) {
        if (mDebugMode) {
            Log.d(TAG, "AdMob failure");
        }
        if (mListener != null) {
            mListener.adsDidFailLoadAdWithError(_error.toString());
        }
        // Detaching the listeners stops further callbacks until the next handle() sets them again.
        if (mAdView != null)
            mAdView.setAdListener(null);
        if (mAdInterstitial != null)
            mAdInterstitial.setAdListener(null);
    }

    @Override
    public void onReceiveAd(Ad _ad) {
        if (mDebugMode) {
            Log.d(TAG, "AdMob success");
        }
        if (mListener != null) {
            // AdMob gives no display length, so 0 is reported.
            mListener.adsDidLoadAd(0);
        }
        KTAdsLayout adLayout = mAdLayoutReference.get();
        if (adLayout != null) {
            if (mAdInterstitial == null) // Si l'ad n'est pas un interstitiel
                adLayout.handler.post(new KTAdsLayout.ViewAdRunnable(adLayout, mAdView));

            // Rotation is scheduled for interstitials as well as banners.
            adLayout.rotateThreadedDelayed();
        }
    }

    @Override
    public void onPresentScreen(Ad _ad) {
        if (mListener != null) {
            // Opening a full-screen ad counts as a touch and as the start of an interaction;
            // onDismissScreen ends it.
            mListener.adsWillTouchAd();
            mListener.adsDidBeginInteraction();
        }
    }

    @Override
    public void onLeaveApplication(Ad _ad) {
        if (mListener != null) {
            mListener.adsWillLeaveApplication();
        }
    }

    @Override
    public void onDismissScreen(Ad _ad) {
        if (mListener != null) {
            mListener.adsDidEndInteraction();
        }
    }

    @Override
    void displayInterstitial() {
        if (mAdInterstitial != null) {
            // Nothing is shown if the interstitial has not finished loading, and no retry is made.
            if (mAdInterstitial.isReady()) {
                mAdInterstitial.show();
            }
        }
    }
}
