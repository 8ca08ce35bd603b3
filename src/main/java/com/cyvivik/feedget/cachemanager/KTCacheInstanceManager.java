/*
 * Lazily created process-wide registry mapping cache keys to cache managers. Adding under an
 * existing key replaces the earlier manager, an unknown key looks up as null, and freeing drops
 * every entry.
 */
package com.cyvivik.feedget.cachemanager;

import java.util.HashMap;
import java.util.Map;

public class KTCacheInstanceManager {
	
	private static KTCacheInstanceManager instanceManager; 
	
	private Map<String, KTCacheManager> instanceDic = new HashMap<String, KTCacheManager>();

	private KTCacheInstanceManager (){
	}
	public static KTCacheInstanceManager getInstanceManager (){
		if (instanceManager == null){
			instanceManager = new KTCacheInstanceManager();
		}
		return instanceManager;
	}
	
	public KTCacheManager getInstance (String cacheKey){
		return instanceDic.get(cacheKey);
	}
	
	public void addInstance (KTCacheManager aCacheManager, String cacheKey){
		instanceDic.put(cacheKey, aCacheManager);
	}
	
	public void freeAllCacheManagers(){
		instanceDic.clear();
	}
	
}
