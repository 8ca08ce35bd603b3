/*
 * Fetches the list of ads for a set of ad parameters from the ad server, and then the content of
 * one ad's banner, away from the main thread. loadAdsWithParameters builds a query URL, downloads
 * it through get and turns the JSON answer into KTFeedValueAd objects with parseAds.
 * loadAdContentForAd turns one ad into its content according to the banner type. Both run on a
 * shared two-thread pool and report through post, which runs each callback on the main looper only
 * while the request is not cancelled and has a listener. Network, HTTP status and JSON failures
 * all reach the listener as a text error through fail.
 */
package com.cyvivik.feedget.adsmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cyvivik.feedget.cachemanager.KTSoundCacheManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the FeedValue ad server for the ads matching the ad parameters, and fetches the content
 * of one ad's banner. The work runs on a background thread; the listener is called on the main
 * thread, unless the request was cancelled.
 */
public class KTFeedValueAdRequest {

	private static final String TAG = "KTFeedValueAdRequest";

	/**
	 * Static, so it turns the logging of URLs and errors on or off for every request at once.
	 */
	protected static boolean mDebugMode = false;

	/**
	 * Sounds are kept in this cache, under the banner URL.
	 */
	private static final String SOUND_CACHE_KEY = "KTFeedValueSounds";

	/**
	 * Shared by all requests: callbacks go to the main thread and downloads to at most two worker
	 * threads; any further task waits in the pool's queue.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final ExecutorService sExecService = Executors.newFixedThreadPool(2);

	// Ads URL Parameters
	private static final String PARAM_NAME_APPLICATION_ID = "appID";
	private static final String PARAM_NAME_CATEGORY = "cat";
	private static final String PARAM_NAME_SUB_CATEGORY = "sCat";
	private static final String PARAM_NAME_BANNE_WIDTH = "w";
	private static final String PARAM_NAME_BANNE_HEIGHT = "h";
	private static final String PARAM_NAME_DEVICE_ID = "devID";
	private static final String PARAM_NAME_USER_ID = "userID";
	private static final String PARAM_NAME_APPLICATION_VERSION = "vapp";
	private static final String PARAM_NAME_VERSION = "ver";
	private static final String PARAM_NAME_LOCALE = "lang";

	private static final String ADS = "ads";

	/**
	 * Callbacks of a request, on the main thread.
	 */
	interface KTFeedValueAdRequestListener {

		void feedValueAdRequestDidLoadAds(KTFeedValueAdRequest sender, List<KTFeedValueAd> ads);

		void feedValueAdRequestDidFailWithError(KTFeedValueAdRequest sender, String error);

		/**
		 * The content depends on the banner type: a KTImage for an image, the cached File for a
		 * sound, the String for a text or a web page (its URL), null for none and video.
		 */
		void feedValueAdRequestDidLoadAdContentForAd(KTFeedValueAdRequest sender, Object content, KTFeedValueAd ad);
	}

	private final Context mContext;
	private KTFeedValueAdRequestListener mListener;
	/**
	 * Written by cancel() and read when a posted callback runs on the main thread; volatile so
	 * that read sees the latest write from any thread.
	 */
	private volatile boolean mCancelled = false;

	public KTFeedValueAdRequest(Context context) {
		mContext = context;
	}

	void setListener(KTFeedValueAdRequestListener listener) {
		mListener = listener;
	}

	/**
	 * No callback of this request is made after cancel().
	 */
	void cancel() {
		mCancelled = true;
	}

	/**
	 * The URL is built on the caller's thread before the task is queued, so the parameters and the
	 * user profile are read at call time. The body is decoded as UTF-8; an IOException or
	 * JSONException ends in fail, each with its own message prefix.
	 */
	void loadAdsWithParameters(final KTAdsParameters params) {
		final String url = createAdsURL(params);
		sExecService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String body = new String(get(url), "UTF-8");
					final List<KTFeedValueAd> ads = parseAds(body);
					post(new Runnable() {
						@Override
						public void run() {
							mListener.feedValueAdRequestDidLoadAds(KTFeedValueAdRequest.this, ads);
						}
					});
				}
				catch (IOException e) {
					fail("Ads request failed: " + e.getMessage());
				}
				catch (JSONException e) {
					fail("Ads answer is not readable: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * The listener gets the ad back with its content, so one request can load several ads'
	 * contents and tell the answers apart. Only IOException is caught here.
	 */
	void loadAdContentForAd(final KTFeedValueAd ad) {
		sExecService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Object content = loadContent(ad);
					post(new Runnable() {
						@Override
						public void run() {
							mListener.feedValueAdRequestDidLoadAdContentForAd(KTFeedValueAdRequest.this, content, ad);
						}
					});
				}
				catch (IOException e) {
					fail("Ad content failed for " + ad.banner + ": " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Images are downloaded and decoded, sounds come from the sound cache, and the three text and
	 * web page types return the banner string as it is, with no network call. Any other type,
	 * video included, gives null content and still counts as a success.
	 */
	private Object loadContent(KTFeedValueAd ad) throws IOException {
		switch (ad.bannerType) {
		case KTFeedValueAd.KTAD_BANNER_TYPE_IMAGE:
			byte[] data = get(ad.banner);
			// decodeByteArray returns null for bytes it cannot decode; this becomes an IOException
			// so the listener hears a failure instead of getting an image without a bitmap.
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				throw new IOException("not an image");
			}
			return new KTImage(bitmap);
		case KTFeedValueAd.KTAD_BANNER_TYPE_SOUND:
			KTSoundCacheManager cache = KTSoundCacheManager.getSoundCacheManager(SOUND_CACHE_KEY, mContext);
			// With cacheEnabled false the stored copy is ignored and the sound is downloaded
			// again, then stored under the same banner URL key; a cache miss takes the same path.
			File file = ad.cacheEnabled ? cache.decacheFile(ad.banner) : null;
			if (file == null) {
				cache.cacheInputStream(new ByteArrayInputStream(get(ad.banner)), ad.banner);
				// The keys are synchronized between storing the stream and reading the file back
				// under that key.
				cache.synchronizeKeys();
				file = cache.decacheFile(ad.banner);
			}
			// No file even after storing counts as a failed load.
			if (file == null) {
				throw new IOException("sound not cached");
			}
			return file;
		case KTFeedValueAd.KTAD_BANNER_TYPE_TEXT:
		case KTFeedValueAd.KTAD_BANNER_TYPE_WEBPAGE:
		case KTFeedValueAd.KTAD_BANNER_TYPE_WEBPAGE_HTML5:
			return ad.banner;
		default:
			return null;
		}
	}

	/**
	 * Errors go through post like successes, so none is delivered after cancel().
	 */
	private void fail(final String error) {
		if (mDebugMode)
			Log.d(TAG, error);
		post(new Runnable() {
			@Override
			public void run() {
				mListener.feedValueAdRequestDidFailWithError(KTFeedValueAdRequest.this, error);
			}
		});
	}

	/**
	 * The cancel and listener check runs when the callback reaches the main thread, not when the
	 * work ends, so a request cancelled while its answer waits in the queue stays silent.
	 */
	private void post(final Runnable callback) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mCancelled && mListener != null) {
					callback.run();
				}
			}
		});
	}

	/**
	 * A blocking GET with the library timeout as socket read timeout. A status other than 200
	 * becomes an IOException carrying the status line, after the body is consumed so the
	 * connection's resources are released. The body is read in 4 KB chunks into memory; a response
	 * without an entity gives an empty array. IllegalArgumentException and IllegalStateException
	 * are rethrown as IOException, so callers handle a single type.
	 */
	private static byte[] get(String url) throws IOException {
		if (mDebugMode)
			Log.d(TAG, url);
		try {
			HttpGet request = new HttpGet(url);
			request.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, KTAdsManager_Constants.TIME_OUT);
			HttpResponse response = new DefaultHttpClient().execute(request);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				if (entity != null)
					entity.consumeContent();
				throw new IOException(response.getStatusLine().toString());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (entity != null) {
				InputStream in = entity.getContent();
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				in.close();
			}
			return out.toByteArray();
		}
		catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
		catch (IllegalStateException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * The pairs go into a HashMap, so a later put replaces an earlier one with the same key: hub
	 * parameters override the fixed ones and the application's custom parameters override both.
	 * For example advertisingSection 3 gives cat=3 and a bannerWidth of 320.5 is cut to w=320.
	 * userID is sent only when the profile has a non-empty uuid.
	 */
	private String createAdsURL(KTAdsParameters params) {
		Map<String, String> query = new HashMap<String, String>();
		query.put(PARAM_NAME_APPLICATION_ID, KTAdsLayout.getFeedValueApplicationID());
		query.put(PARAM_NAME_CATEGORY, String.valueOf(params.advertisingSection));
		query.put(PARAM_NAME_SUB_CATEGORY, String.valueOf(params.advertisingSubSection));
		query.put(PARAM_NAME_BANNE_WIDTH, String.valueOf((int) params.bannerWidth));
		query.put(PARAM_NAME_BANNE_HEIGHT, String.valueOf((int) params.bannerHeight));
		query.put(PARAM_NAME_DEVICE_ID, String.valueOf(KTAdsParameters.deviceID()));
		query.put(PARAM_NAME_APPLICATION_VERSION, KTAdsManagerUtils.getApplicationVersion(mContext));
		query.put(PARAM_NAME_VERSION, KTAdsManager_Constants.CURRENT_VERSION);
		query.put(PARAM_NAME_LOCALE, Locale.getDefault().toString());
		String userId = KTUserProfile.standardProfile().getUuid();
		if (!TextUtils.isEmpty(userId))
			query.put(PARAM_NAME_USER_ID, userId);
		// The hub's parameters for this server, then the application's own ones
		if (params.getHubParameters() != null)
			query.putAll(params.getHubParameters());
		query.putAll(params.customParameters());

		StringBuilder builder = new StringBuilder(KTAdsManager_Constants.ADS_SERVER_FEEDVALUE_URL);
		// The first pair follows '?' and each later one '&', as in ?appID=a&w=320; HashMap gives
		// no fixed order of the pairs.
		char separator = '?';
		for (Map.Entry<String, String> entry : query.entrySet()) {
			builder.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
			separator = '&';
		}
		return builder.toString();
	}

	/**
	 * A null value is sent as an empty one, "key=". UTF-8 is a charset every Java platform must
	 * support, so the catch returns the raw value only if that encoding is refused.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Reads {"ads":[{...}]}, each ad's keys named after the KTFeedValueAd fields.
	 */
	static List<KTFeedValueAd> parseAds(String body) throws JSONException {
		// A body without an "ads" array, or an entry that is not an object, throws JSONException;
		// an empty array gives an empty list.
		List<KTFeedValueAd> ads = new ArrayList<KTFeedValueAd>();
		JSONArray array = new JSONObject(body).getJSONArray(ADS);
		for (int i = 0; i < array.length(); i++) {
			ads.add(parseAd(array.getJSONObject(i)));
		}
		return ads;
	}

	/**
	 * A key that is absent or cannot be converted leaves the field at KTFeedValueAd's default, and
	 * strings fall back to null. Decimal fields are read as double and narrowed to float. A
	 * "miniBanner" object is read by this same method into a nested ad.
	 */
	private static KTFeedValueAd parseAd(JSONObject json) {
		KTFeedValueAd ad = new KTFeedValueAd();
		ad.adID = json.optString("adID", null);
		ad.banner = json.optString("banner", null);
		ad.bannerType = json.optInt("bannerType", ad.bannerType);
		ad.cacheEnabled = json.optBoolean("cacheEnabled", ad.cacheEnabled);
		ad.destination = json.optString("destination", null);
		ad.destinationType = json.optInt("destinationType", ad.destinationType);
		ad.askToOpen = json.optBoolean("askToOpen", ad.askToOpen);
		ad.openInApp = json.optBoolean("openInApp", ad.openInApp);
		ad.overlay = json.optBoolean("overlay", ad.overlay);
		ad.weight = json.optInt("weight", ad.weight);
		ad.isExpendable = json.optBoolean("isExpendable", ad.isExpendable);
		ad.expendedHeight = (float) json.optDouble("expendedHeight", ad.expendedHeight);
		ad.expendedWidth = (float) json.optDouble("expendedWidth", ad.expendedWidth);
		ad.unexpendedHeight = (float) json.optDouble("unexpendedHeight", ad.unexpendedHeight);
		ad.unexpendedWidth = (float) json.optDouble("unexpendedWidth", ad.unexpendedWidth);
		ad.expendDirection = json.optInt("expendDirection", ad.expendDirection);
		ad.firstDisplay = json.optBoolean("firstDisplay", ad.firstDisplay);
		ad.displayTimeLength = (float) json.optDouble("displayTimeLength", ad.displayTimeLength);
		ad.baseSize = (float) json.optDouble("baseSize", ad.baseSize);
		ad.miniSize = (float) json.optDouble("miniSize", ad.miniSize);
		ad.miniBannerPosition = json.optInt("miniBannerPosition", ad.miniBannerPosition);
		ad.requestedHeight = (float) json.optDouble("requestedHeight", ad.requestedHeight);
		ad.requestedWidth = (float) json.optDouble("requestedWidth", ad.requestedWidth);
		ad.messageText = json.optString("messageText", null);
		ad.messageTitle = json.optString("messageTitle", null);
		JSONObject mini = json.optJSONObject("miniBanner");
		if (mini != null) {
			ad.miniBanner = parseAd(mini);
		}
		return ad;
	}
}
