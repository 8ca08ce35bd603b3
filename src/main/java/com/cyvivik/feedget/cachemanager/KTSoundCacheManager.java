package com.cyvivik.feedget.cachemanager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Disk cache for sound streams: each key maps through keyFileNameDic to a file in the context
 * cache directory named from cacheManagerKey and the key hash.
 */
public class KTSoundCacheManager  extends KTCacheManager {


	//--------------------------------------------------------------------------
	// CONSTANTS
	//--------------------------------------------------------------------------

	/**
	 * Tag utilisé dans le log
	 */
	private static final String 				TAG = "KTSoundCacheManager";

	
	//--------------------------------------------------------------------------
	// "CONSTRUCTORS"
	//--------------------------------------------------------------------------

	/**
	 * Obtient un cache manager pour la clef de cache fournie
	 * @param cacheKey clef du cache à obtenir
	 * @param context Le contexte depuis lequel l'appel a été fait
	 * @return null si une erreur a été détetctée, un KTSoundCacheManager sinon
	 */
	public static KTCacheManager getCacheManager(String cacheKey, Context context) {

		return getSoundCacheManager(cacheKey, context);
	}
	
	/**
	 * Obtient un cache manager pour la clef de cache fournie
	 * @param cacheKey clef du cache à obtenir
	 * @param context Le contexte depuis lequel l'appel a été fait
	 * @return null si une erreur a été détetctée, un KTSoundCacheManager sinon
	 */
	public static synchronized KTSoundCacheManager getSoundCacheManager(String cacheKey, Context context) {

		KTSoundCacheManager aCacheManager = null;
		try {
			// On utilise un gestionnaire d'instance pour ne pas créer plusieurs KTSoundCacheManager différents pour une même clef
			aCacheManager = (KTSoundCacheManager)KTCacheInstanceManager.getInstanceManager().getInstance(cacheKey);
			if (aCacheManager == null) {
				// The instance is registered only on first creation, so later calls with the same
				// key get the same object until the instance manager drops it.
				aCacheManager = new KTSoundCacheManager(cacheKey, context);
				
				if (aCacheManager != null)
					KTCacheInstanceManager.getInstanceManager().addInstance(aCacheManager, cacheKey);
			} 
		}
        catch(ClassCastException e) {
                		
        	Log.e(TAG,"The cacheManager associed with key " + cacheKey +" is not a KTSoundCacheManager", e);
        }
		return aCacheManager;
	}
	
	/**
	 * Constructeur privé
	 * 
	 * @param cacheKey clef du cache souhaité
	 * @param context Le contexte depuis lequel l'appel a été fait
	 */
	private KTSoundCacheManager(String cacheKey, Context context) {
		
		super(cacheKey, context);
	}
	

	//--------------------------------------------------------------------------
	// CACHE METHODS
	//--------------------------------------------------------------------------

	/**
	 *  Cache un InputStream dont l'emplacement sur le disque sera associé à une clef, le cache peut être déjà utilisé comme être libre.
	 * @param inputStream Le flux qui sera copié sur le disque
	 * @param key une String qui sera la clef ou aura déjà été la clef de l'objet
	 */
	public void cacheInputStream (InputStream inputStream, String key) {
		
		if (inputStream != null) {
			copyInputStreamOnDisk(inputStream, key);
		}
	}
	
	/**
	 *  Renvoie un descripteur du fichier associé à la clef key ou null si ce fichier n'a pu être reconstitué
	 * @param key une String qui sera la clef ou aura déjà été la clef de l'objet
	 */
	public synchronized File decacheFile (String key) {
		
		File file = null;
		
		// A key with no entry gives null without touching the disk.
		String fileName = keyFileNameDic.get(key);
		
		if (fileName != null) {
			synchronized (this) {
				file = getFile(fileName);
			}
		}
		// The mapping is dropped when the file has vanished from disk, so the next
		// cacheInputStream for this key picks a fresh name instead of reusing the stale one.
		if (file == null) {
			synchronized (keyFileNameDic) {
				keyFileNameDic.remove(key);
			}
		}
		return file;
	}
	
	private synchronized void copyInputStreamOnDisk(InputStream inputStream, String key) {
		
		String	fileName;
		
		synchronized (this) {
			
			// The name is chosen, any old file deleted and the copy made under the instance lock,
			// so two writers on one key never interleave on the same file.
			String previousFileName = keyFileNameDic.get(key);
		
			if (previousFileName == null) {
				// Pas de fichier associé à la clef donnée en argument.
				int hash = key.hashCode();
				int i = 1;
				fileName = new String(cacheManagerKey+"-"+hash+".cache");
				File theFile = new File(mContext.getCacheDir(), fileName);
				while (theFile.exists()) {
					fileName = new String(cacheManagerKey+"-"+hash+"-"+i+".cache");
					theFile = new File(mContext.getCacheDir(), fileName);
					i++;
				}
			}
			else {
				// An existing key reuses its file name and its old content is deleted before the
				// rewrite.
				fileName = new String(previousFileName);
				File theFile = new File(mContext.getCacheDir(), fileName);
				theFile.delete();
			}
		}
		synchronized (keyFileNameDic) {
			// The mapping is stored before the bytes are written; a failed write deletes the file,
			// so decacheFile then clears the mapping.
			keyFileNameDic.put(key, fileName);
		}
		
		writeInputStreamToFile(inputStream, fileName);
	}
	
	private void writeInputStreamToFile(InputStream inputStream, String fileName) {
		
		FileOutputStream fos = null;
	
		try {
			
			File cacheFile = new File(mContext.getCacheDir(), fileName);
				
			if (cacheFile.exists()) {
				cacheFile.delete();
			}
			
			// When creation fails only a debug log is emitted and nothing is written.
			if (cacheFile.createNewFile() != true) {
				if (mDebugMode) {
					Log.e(TAG, "Couldn't create " + fileName);						
				}
			}
			else {
				
				
				fos = new FileOutputStream(cacheFile);
		

				byte[] buf = new byte[1024];
				
				int len;
				// Copies in 1024-byte chunks until read returns -1; the input stream is never
				// closed here and stays owned by the caller.
				while ( (len = inputStream.read(buf)) > 0)
					fos.write(buf,0,len);
			}
		}
		
		catch (NullPointerException e) {
			
			if (mDebugMode)
				e.printStackTrace();
		}

		catch (FileNotFoundException e) {
			
			if (mDebugMode)
				e.printStackTrace();
		}
		catch (IOException e) {

			if (mDebugMode)
				e.printStackTrace();
			// A partial copy must not be taken for the cached stream
			new File(mContext.getCacheDir(), fileName).delete();
		}
		catch (SecurityException e) {

			if (mDebugMode)
				e.printStackTrace();
		}
		finally {
			// Every failure is swallowed, printed only in debug mode, and fos is flushed and
			// closed whatever happened.
			if (fos != null) {
				
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					if (mDebugMode)
						e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Obtient le fichier du cache portant le nom donné
	 * @param fileName nom du fichier à obtenir
	 * @return un descripteur du fichier obtenu, null s'il n'existe pas.
	 */
	private File getFile(String fileName) {
		
		File returnedObject = null;
		
		File cacheFile = new File(mContext.getCacheDir(), fileName);
		
		// Returns null for a missing file whether or not debug mode is on.
		if (cacheFile.exists() == true) {
			
			returnedObject = cacheFile;
		}
		else if (mDebugMode){
			
			Log.e(TAG, "Cache file " + fileName + " doesn't exist");
			
			returnedObject = null;
		}
		
		return returnedObject;
	}
}
