/*
 * Records a launch hit for the app and sends it to a measurement server in the background. The hit
 * URL is appended to a persisted list of pending operations, and every pending URL is then queued
 * for sending on a single worker thread. A send that gets HTTP 200 removes one copy of its URL
 * from the list. A send that fails or gets another status leaves its URL for the next launch. The
 * caller and the workers lock the cache manager fetched under the same name while reading and
 * rewriting that list.
 */
package com.cyvivik.feedget.mediametrie;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cyvivik.feedget.KTIComponentInfos;
import com.cyvivik.feedget.cachemanager.KTCacheManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class KTMediaMetrie implements KTIComponentInfos {

  private static final  String TAG = KTMediaMetrie.class.getSimpleName();
  private static final String  COMPONENT_VERSION = "1.0";
  private static final String KTMEDIAMETRIE_TRACKER_COOKIE_NAME = "KTAdsManagerT_";
  private static final String KTMEDIAMETRIE_TRACKER_COOKIE_KEY_OPERATIONS ="operations";
  private static final String MM_URL = "http://mstats.company.example/launch/";
  private static final String MM_URL_END = "-android.xml";
  /**
   * Socket timeout in milliseconds (15000 is 15 seconds), boxed because HttpParams.setParameter
   * takes an Object.
   */
  private static final Integer TIME_OUT = new Integer( 15000 );
  /**
   * Static, so setDebugMode on the instance switches logging for the queued send tasks as well.
   */
  private static boolean DEBUG_MODE = false;

  private static KTMediaMetrie sInstance;
  /** An executor service with only 1 Thread **/
  private static final ExecutorService sExecService = Executors.newFixedThreadPool(1);

  private WeakReference<Context> mRefContext;
  private String mAppNameMediaMetrie;

  /**
   * Counts open tracks, and a hit is sent only when it rises from 0. For example add (0 to 1)
   * sends, add (1 to 2) does not, two deletes bring it back to 0, and the next add sends again.
   */
  private int mActivityTrackCount = 0;

  /** Singleton constructor **/
  private KTMediaMetrie(Context context, String appNameMediaMetrie) {
    try {
      // The encoded name is used both in the hit URL and in the cache name. If encoding throws,
      // the field stays null.
      this.mAppNameMediaMetrie = URLEncoder.encode(appNameMediaMetrie, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Log.e(TAG, appNameMediaMetrie +"can't be encored to UTF8", e );
    }
    // Held weakly, so if the context has been collected, addMediaMetrieHit logs and records
    // nothing.
    this.mRefContext = new WeakReference<Context>(context);
  }

  /**
   * Get an instance of the KTMediaMetrie
   * @param context the context used to reach the cache
   * @param appNameMediaMetrie is you mobile application name
   * @return The unique instance of KTMediaMetrie
   */
  public static KTMediaMetrie getInstance( Context context, String appNameMediaMetrie ){
    if(context == null){
      throw new IllegalArgumentException("You must supply a valid Context object");
    }

    if(TextUtils.isEmpty(appNameMediaMetrie)){
      throw new IllegalArgumentException("You must supply a valid appNameMediaMetrie");
    }

    // Only the first call builds the instance. Later calls return it and ignore their own context
    // and name.
    if(sInstance == null){
      sInstance = new KTMediaMetrie(context, appNameMediaMetrie);
    }

    return sInstance;
  }

  public void addActivityTrack() {
    if(mActivityTrackCount == 0) {
      this.sInstance.addMediaMetrieHit();
    }
    mActivityTrackCount++;
  }

  public void deleteActivityTrack() {
    mActivityTrackCount--;
  }


  private void addMediaMetrieHit(){

    Context context = mRefContext.get();
    if(context ==null){
      Log.e(TAG, "error while sending a new MediaMetrie hit : context weak reference is null, make sure you pass the application contex tin getInstance() method");
      return;
    }

    //Get tracker cookie manager
    KTCacheManager cacheManager = KTCacheManager.getCacheManager(KTMEDIAMETRIE_TRACKER_COOKIE_NAME + mAppNameMediaMetrie, 
        context );
    if (cacheManager == null)
      return;
    synchronized(cacheManager) {
      
      // The list still holds every URL not yet answered with 200, so earlier failures are resent
      // here. Each launch adds the same URL, so two failed launches leave two copies and the third
      // launch queues three sends.
      List<String> decachedOperations = (List<String>) cacheManager.decacheObject(KTMEDIAMETRIE_TRACKER_COOKIE_KEY_OPERATIONS);
      if( decachedOperations == null ){
        decachedOperations = new ArrayList<String>();
      }
    
      //add the new hit
      decachedOperations.add(createMediaMetrieHitUrl(mAppNameMediaMetrie));
    
      //recache the List
      cacheManager.cacheObject(decachedOperations, KTMEDIAMETRIE_TRACKER_COOKIE_KEY_OPERATIONS);
    
      //immediatly write on the file system
      cacheManager.synchronizeKeys();
    
      //send one hit per decached operation
      for (Iterator<String> it = decachedOperations.iterator(); it.hasNext();) {
      
        String url = it.next();
        // The executor has one thread, so sends run one at a time in queue order.
        sExecService.execute( new SendHitRunnable( url, context, mAppNameMediaMetrie) );
      
      }
    }
  }

  @Override
  public String componentVersion() {
    return "KTMediaMetrie version " + COMPONENT_VERSION +  " from 25/06/2012" ;
  }

  /**
   * Used to enable debug output
   *
   * @param debugMode
   *            true to see log messages
   */
  public void setDebugMode(boolean debugMode) {
    DEBUG_MODE = debugMode;
  }

  /** private methods **/

  private static String createMediaMetrieHitUrl(final String appNameMediaMetrie){
    // Appends the encoded app name and the fixed suffix to the base launch URL.
    return MM_URL + appNameMediaMetrie + MM_URL_END;
  }

  /**
   * Encapsulates a calll in a Runnable so it can be posted in an Executor Service
   */
  private static class SendHitRunnable implements Runnable{

    String mUrl;
    String mAppNameMediaMetrie;
    Context mContext; 

    SendHitRunnable(String url, Context context, String appNameMediaMetrie){
      this.mUrl = url;
      this.mContext = context;
      this.mAppNameMediaMetrie = appNameMediaMetrie;
    }

    @Override
    public void run() {
      // A new client is made for every send and shut down in the finally block.
      HttpClient httpClient = new DefaultHttpClient();
      try{
        HttpGet request = new HttpGet( mUrl );
        HttpParams httpParameters = request.getParams();
        httpParameters.setParameter("http.socket.timeout", TIME_OUT );
        if ( DEBUG_MODE ) {
          Log.d( TAG, mUrl );
        }

        HttpResponse response = httpClient.execute( request );
        if ( DEBUG_MODE ) {
          Log.d( TAG, response.getStatusLine().toString() );
        }
        // Only a 200 removes the URL. Any other status keeps it pending.
        if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
          KTCacheManager cacheManager = KTCacheManager.getCacheManager(KTMEDIAMETRIE_TRACKER_COOKIE_NAME + mAppNameMediaMetrie, 
              mContext );
          if ( cacheManager == null ) 
            return;
          synchronized( cacheManager ) {
            List<String> decachedOperations = (List<String>) cacheManager.decacheObject(KTMEDIAMETRIE_TRACKER_COOKIE_KEY_OPERATIONS);

            if( decachedOperations !=null ){
              // indexOf finds the first copy, so one success removes exactly one duplicate.
              int index = decachedOperations.indexOf( mUrl );
              if(index >= 0 ){ 
                //Operation was found in the cache : a call has succeeded, remove it from cache 
                decachedOperations.remove(index);
                cacheManager.cacheObject(decachedOperations, KTMEDIAMETRIE_TRACKER_COOKIE_KEY_OPERATIONS);
                cacheManager.synchronizeKeys();
              }
            }
          }
        }
        // The body is consumed so the connection is released before shutdown.
        HttpEntity entity = response.getEntity();
        if ( entity != null ) {
          entity.consumeContent();
        }
      } catch (IllegalStateException e) {
        // Errors are only logged, and the URL stays in the cached list.
        Log.e( TAG, "Error during sending stat", e );
      } catch (IOException e) {
        Log.e( TAG, "Error during sending stat", e );
      } catch (IllegalArgumentException e) {
        Log.e( TAG, "Error during sending stat", e );
      } finally {
        httpClient.getConnectionManager().shutdown();
      }

    }
  }

}
