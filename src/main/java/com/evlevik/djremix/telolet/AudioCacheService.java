/*
 * Runs as an Android service that owns the app's audio cache map and exposes it through the
 * AudioCacheStore methods, each forwarding to the map or returning a default once onDestroy has
 * dropped the map. Long-running work goes to three services started by intent: FileDownloader,
 * AudioCacheSaver and AudioCacheLoader. Their results come back as broadcasts to three receivers
 * registered in onCreate, which update this service's fields and re-broadcast under the AudioCache
 * actions declared here. Switching cache files takes two steps: selectCacheFile saves the loaded
 * file and records the new one as pending, and the saver receiver loads the pending file once that
 * save reports back.
 */
package com.evlevik.djremix.telolet;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Intent actions that onStartCommand dispatches on.
	 */
	public static final String SAVE_CACHE_ACTION = "com.evlevik.djremix.telolet.AudioCache.action.SAVE_CACHE";
	public static final String LOAD_CACHE_ACTION = "com.evlevik.djremix.telolet.AudioCache.action.LOAD_CACHE";
	public static final String START_ACTION = "com.evlevik.djremix.telolet.AudioCache.action.START";
	public static final String SET_ITEM_ACTION = "com.evlevik.djremix.telolet.AudioCache.action.SET_ITEM";
	public static final String DOWNLOAD_ACTION = "com.evlevik.djremix.telolet.AudioCache.action.DOWNLOAD";
	public static final String DELETE_ACTION = "com.evlevik.djremix.telolet.AudioCache.action.DELETE";
	/**
	 * Actions this service sends to report results; every broadcast built below adds
	 * CATEGORY_DEFAULT.
	 */
	public static final String ERROR_BROADCAST_ACTION = "com.evlevik.djremix.telolet.AudioCache.broadcast.ERROR";
	public static final String SAVED_BROADCAST_ACTION = "com.evlevik.djremix.telolet.AudioCache.broadcast.SAVED";
	public static final String CANCELLED_BROADCAST_ACTION = "com.evlevik.djremix.telolet.AudioCache.broadcast.CANCELLED";
	public static final String LOADED_BROADCAST_ACTION = "com.evlevik.djremix.telolet.AudioCache.broadcast.LOADED";
	public static final String DOWNLOADING_BROADCAST_ACTION = "com.evlevik.djremix.telolet.AudioCache.broadcast.DOWNLOADING";
	public static final String DOWNLOADED_BROADCAST_ACTION = "com.evlevik.djremix.telolet.AudioCache.broadcast.DOWNLOADED";
	public static final String DELETED_BROADCAST_ACTION = "com.evlevik.djremix.telolet.AudioCache.broadcast.DELETED";
	public static final String ALREADY_IN_CACHE_BROADCAST_ACTION = "com.evlevik.djremix.telolet.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String STATUS_CHANGE_BROADCAST_ACTION = "com.evlevik.djremix.telolet.AudioCache.broadcast.STATUS_CHANGE";
	
	/**
	 * Extra keys shared with the receivers and helper services: FROM_URI_EXTRA and TO_PATH_EXTRA
	 * carry a download's source and target, while FILE_EXTRA names the item in error and status
	 * broadcasts.
	 */
	public static final String AUDIO_CACHE_EXTRA = "com.evlevik.djremix.telolet.extra.AUDIO_CACHE";
	public static final String FILENAME_EXTRA = "com.evlevik.djremix.telolet.extra.FILENAME";
	public static final String ERROR_MESSAGE_EXTRA = "com.evlevik.djremix.telolet.extra.ERROR_MESSAGE";
	public static final String FILE_EXTRA = "com.evlevik.djremix.telolet.extra.FILE";
	public static final String TO_PATH_EXTRA = "com.evlevik.djremix.telolet.extra.TO_PATH";
	public static final String FROM_URI_EXTRA = "com.evlevik.djremix.telolet.extra.FROM_URI";
	public static final String AUTOPLAY_EXTRA = "com.evlevik.djremix.telolet.extra.AUTOPLAY";
	public static final String OVERWRITE_EXTRA = "com.evlevik.djremix.telolet.extra.OVERWRITE";
	public static final String STATUS_EXTRA = "com.evlevik.djremix.telolet.extra.STATUS";

	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();

    /**
     * Name of the cache file whose contents are in cache. Only the loader receiver sets it, on
     * LOADED, and selectCacheFile and onDestroy save it back.
     */
    String loadedFileName = "";
    /**
     * Loading and saving state, written here and by the receivers. A request for the name already
     * in progress is skipped, and each name is reset to empty when its receiver is registered or a
     * matching result arrives.
     */
    boolean loading;
    String loadingFileName;
    boolean saving;
    String savingFileName;
    /**
     * File to load once the current save reports back; empty when nothing is queued.
     */
    String pendingFileName = "";
    
    /**
     * Typed as the store interface but cast to AudioCacheMap in saveCache, so it must hold that
     * class whenever a save runs; null after onDestroy.
     */
    AudioCacheStore cache = new AudioCacheMap();
    
    CacheListener listener;
    
    @Override
    public final void setListener(CacheListener listener) {
    	this.listener = listener;
    }
    
    /**
     * Like the other store methods here, forwards to cache and falls back to a default, in this
     * case an empty item, when onDestroy has nulled the cache.
     */
    @Override
    public final CacheItem getCacheItem(String uri) {
    	return (cache != null ? cache.getCacheItem(uri) : CacheItem.empty());    	
    }
    
    @Override
    public final String getCacheDirectory() {
    	return (cache != null ? cache.getCacheDirectory() : "");
    }
    
    @Override
    public final void setProgress(String uri, int progress) {
    	if (cache != null)
    		cache.setProgress(uri, progress);    	
    }
    
    @Override
    public final void setProgress(String uri, int progress, CacheState state) {
    	if (cache != null)
    		cache.setProgress(uri, progress, state);    	
    }
    
    @Override
    public final void setState(String uri, CacheState state) {
    	if (cache != null)
    		cache.setState(uri, state);    	
    }

    @Override
    public final void setFilePath(String uri, String path) {
    	if (cache != null)
    		cache.setFilePath(uri, path);
    }
    
	/**
	 * Sent after the downloader receiver marks the URI cached, with the autoplay flag from the
	 * original request.
	 */
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(DOWNLOADED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FROM_URI_EXTRA, fromUri);
		broadcastIntent.putExtra(TO_PATH_EXTRA, toPath);
		broadcastIntent.putExtra(AUTOPLAY_EXTRA, autoplay);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public final void setCached(String uri, boolean cached) {
		if (cache != null)
    		cache.setCached(uri, cached);		
	}
	
	/**
	 * Returns true when the file is already present or a download was started, and false for a
	 * null cache, an empty URI or no network. Example: with forceDownload false, an item that
	 * isCached and whose file exists only gets READY and an ALREADY_IN_CACHE broadcast, without
	 * any network check. With forceDownload true, the same item is queued and fetched again to its
	 * temp path.
	 */
	public final boolean download(String uri, boolean forceDownload, boolean autoplay) {

		if (cache == null || uri == null || uri.length() == 0)
			return false;
		
		if (!forceDownload) {
			if (cache.isCached(uri)) {
				String fileName = cache.getFilePath(uri);
				File f = new File(fileName);
				if (f.exists()) {
					// already downloaded
	            	cache.setState(uri, CacheState.READY);
	            	Intent broadcastIntent = new Intent();
	        		broadcastIntent.setAction(ALREADY_IN_CACHE_BROADCAST_ACTION);
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		broadcastIntent.putExtra(FROM_URI_EXTRA, uri);
	        		broadcastIntent.putExtra(TO_PATH_EXTRA, fileName);
	        		broadcastIntent.putExtra(AUTOPLAY_EXTRA, autoplay);
	        		sendBroadcast(broadcastIntent);
	        		return true;
				}
			}
		}
			

		// Connectivity is checked only after the cache shortcut, so files already cached still
		// resolve offline.
		if (!NetworkUtil.isConnected())
			return false;
		
		// The item stays QUEUED until the downloader's DOWNLOADING broadcast arrives, and
		// cancelDownload ignores items in this state.
		cache.setState(uri, CacheState.QUEUED);
		
		// make sure the cache directories exists
		new File(cache.getCacheDirectory()).mkdirs();
		// The item's file path is pointed at the temp path before the downloader starts, and that
		// path is what the downloader receives as TO_PATH_EXTRA.
		String tempPath = cache.getTempPath(uri);
		cache.setFilePath(uri, tempPath);

		// start the downloader
		Intent serviceIntent = new Intent(this, FileDownloader.class);

		serviceIntent.putExtra(AudioCacheService.FROM_URI_EXTRA, uri);
		serviceIntent.putExtra(AudioCacheService.TO_PATH_EXTRA, cache.getFilePath(uri));
		serviceIntent.putExtra("com.evlevik.djremix.telolet.extra.ACCEPT_HEADER", "audio/*");
		serviceIntent.putExtra(AudioCacheService.AUTOPLAY_EXTRA, autoplay);
		serviceIntent.putExtra(OVERWRITE_EXTRA, false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		serviceIntent.putStringArrayListExtra("com.evlevik.djremix.telolet.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(serviceIntent);
		return true;
	}

	/**
	 * Generic error with an empty FILE_EXTRA. broadcastErrorMessage and broadcastFileError send
	 * the same action but name the file.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILE_EXTRA, "");
		sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * Raised when the media status changes
	 * */
	final void broadcastStatusChange(String uri, CacheState status) {
		// The state is sent as its enum name string rather than as the enum value.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(STATUS_CHANGE_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		broadcastIntent.putExtra(FILE_EXTRA, uri);
		sendBroadcast(broadcastIntent);		
	}
	
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(DOWNLOADING_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FROM_URI_EXTRA, fromUri);
		broadcastIntent.putExtra(TO_PATH_EXTRA, toPath);
		sendBroadcast(broadcastIntent);		
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(DELETED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FROM_URI_EXTRA, fromUri);
		broadcastIntent.putExtra(TO_PATH_EXTRA, toPath);
		sendBroadcast(broadcastIntent);
	}
	
    /**
     * Check if the cache holds the uri.
     * @param uri
     * @return true if the uri is in the cache
     */
    @Override
    public final boolean containsUri(String uri) {
    	return (cache != null ? cache.containsUri(uri) : false);
    }
    
    @Override
    public final boolean isCached(String uri) {
    	return (cache != null ? cache.isCached(uri) : false);
    }
    
    /**
     * Get the cache state for the uri.
     * @param uri
     * @return cache state
     */
    @Override
    public final CacheState getState(String uri) {
    	return (cache != null ? cache.getState(uri) : CacheState.NONE);
    }

	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
		broadcastIntent.putExtra(FILE_EXTRA, file);
		sendBroadcast(broadcastIntent);		
	}
	
    /**
     * Resolve the file path for the uri.
     * @param uri
     * @return cache file path
     */
    @Override
    public final String getFilePath(String uri) {
    	return (cache != null ? cache.getFilePath(uri) : "");
    }
    
    /**
     * Get the file name for the uri.
     * @param uri
     * @return cache file name
     */
    @Override
    public final String getFileName(String uri) {
    	return (cache != null ? cache.getFileName(uri) : "");
    }
    
    /**
     * Get the temporary file path for the uri.
     * @param uri
     * @return temporary file path for download
     */
    @Override
    public final String getTempPath(String uri) {
    	return (cache != null ? cache.getTempPath(uri) : "");
    }
    

	final void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(SAVED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(LOADED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(CANCELLED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		sendBroadcast(broadcastIntent);
		
	}

	final void broadcastFileError(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILE_EXTRA, filename);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Starts AudioCacheLoader for the file and records it as loading; the loader receiver applies
	 * a result only while loadingFileName still holds this name. A request for the name already
	 * loading is ignored, so two identical requests start only one load. Clearing pendingFileName
	 * when it names this file keeps the saver receiver from loading it a second time.
	 */
	final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(loadingFileName)) {
                // load the audio cache
                final Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
                loadCacheIntent.putExtra(FILENAME_EXTRA, filename);
                loading = true;
                loadingFileName = filename;
                startService(loadCacheIntent);
                if (filename.equals(pendingFileName))
                	pendingFileName = "";
            }
        }		
	}

	/**
	 * Hands the current cache to AudioCacheSaver as a parcelable extra. A request for the name
	 * already saving is ignored, and savingFileName is the name the saver receiver matches results
	 * against.
	 */
	private void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFileName)) {
                // persist the audio cache
                final Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
                saveCacheIntent.putExtra(AUDIO_CACHE_EXTRA, (AudioCacheMap)cache);
                saveCacheIntent.putExtra(FILENAME_EXTRA, filename);
                saving = true;
                savingFileName = filename;
                startService(saveCacheIntent);
            }
        }		
	}

	// loads the cache file that you want configured
	public final void selectCacheFile(String filename) {
        // Example: with a.dat loaded, selecting b.dat sets pending to b.dat and saves a.dat, and
        // the saver receiver then loads b.dat. Selecting a.dat again only clears pending.
        // Selecting another file while that save runs just replaces the pending name, since the
        // repeat save is skipped. With nothing loaded yet, the file is loaded at once without a
        // save.
        if (filename != null && filename.length() > 0) {
            // do we have another cache file loaded?
            if (loadedFileName != null && loadedFileName.length() != 0) {
            	// only save if it is a different cache file
	            if (!filename.equals(loadedFileName)) {
		            pendingFileName = filename;
					// save the old cache
					saveCache(loadedFileName);
	            } else {
					pendingFileName = "";
	            }
            } else {
            	loadCache(filename);
        	}
        }
	}
	
	/**
	 * Only an item in DOWNLOADING is cancelled, by sending CANCEL to FileDownloader; a QUEUED item
	 * and every other state are left alone. The item becomes CANCELLED when the downloader's
	 * CANCELLED broadcast reaches the downloader receiver.
	 */
	public final void cancelDownload(String uri) {
		
		if (cache == null || uri == null || uri.length() == 0)
			return;

        CacheState state = cache.getState(uri);
        if (state == CacheState.QUEUED)   	
        	return;
        	
        if (state == CacheState.DOWNLOADING) {
            Intent serviceIntent = new Intent("com.evlevik.djremix.telolet.FileDownloader.action.CANCEL",
            		null, getApplicationContext(), FileDownloader.class);
            
            serviceIntent.putExtra(FROM_URI_EXTRA, uri);
            startService(serviceIntent);
            // we should get a cancel broadcast
        }
	}
	
	/**
	 * Returns the result of the precheck only. True means the cache exists, the URI is non-empty
	 * and cached, and the network is connected; it does not mean a file was deleted. An existing
	 * file is deleted by FileDeleteTask on a background task. A missing file only clears the
	 * cached flag and sets READY, and no deleted broadcast is sent here.
	 */
	public final boolean deleteCachedFile(String uri) {
		boolean result = (cache != null && uri != null && uri.length() > 0 && NetworkUtil.isConnected() && cache.isCached(uri));
		if (result) {
            String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists())
                	new BackgroundTask(new FileDeleteTask(this, uri, path)).
                		execute(path);
                else {
                	cache.setCached(uri, false);
                	cache.setState(uri, CacheState.READY);
                }
            }
		}
		return result;
	}
	
	@Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

	/**
	 * From Android 13 on, a runtime receiver must declare whether it is exported, and
	 * RECEIVER_NOT_EXPORTED stops other apps from sending to these receivers; older versions use
	 * the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public void onCreate() {
		// NetworkUtil keeps the application context in a static field, which is set here before
		// download or deleteCachedFile can check connectivity.
		NetworkUtil.context = getApplicationContext();
		
        // A missing cache or AudioCacheMap.EMPTY is replaced with a new map, so the listener and
        // later writes go to a map this service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        	cache = new AudioCacheMap();
    	
        cache.setListener(new ServiceCacheListener(this));

        // Each receiver is created and registered only once; these null checks pair with
        // onDestroy, which unregisters the receivers and nulls them.
        if (null == downloaderReceiver) {
			final IntentFilter filter = new IntentFilter("com.evlevik.djremix.telolet.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.evlevik.djremix.telolet.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.evlevik.djremix.telolet.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.evlevik.djremix.telolet.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
            	registerAppReceiver(downloaderReceiver, filter);
        }
        
        if (null == saverReceiver) {
			final IntentFilter filter = new IntentFilter("com.evlevik.djremix.telolet.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.evlevik.djremix.telolet.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.evlevik.djremix.telolet.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
            	registerAppReceiver(saverReceiver, filter);
                // Reset so that a later request is not skipped by the same-name check in saveCache
                // or loadCache.
                saving = false;
                savingFileName = "";
            }
        }
        
        if (null == loaderReceiver) {
			final IntentFilter filter = new IntentFilter("com.evlevik.djremix.telolet.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.evlevik.djremix.telolet.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.evlevik.djremix.telolet.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
            	registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
        
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // With START_NOT_STICKY the system does not restart the service with a null intent, so the
        // intent here comes from a startService call.
        final String action = intent.getAction();
        // START_ACTION and SET_ITEM_ACTION do nothing beyond starting the service if it is not
        // already running.
        if (action.equals(START_ACTION)) {

        } else if (action.equals(SAVE_CACHE_ACTION)) {
            String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
            // A missing or empty filename falls back to the default cache file, for saving and
            // loading alike.
            if (filename == null || filename.length() == 0)
            	filename = "com.evlevik.djremix.telolet_cache.dat";
            
            saveCache(filename);
            
        } else if (action.equals(LOAD_CACHE_ACTION)) {
            String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
            if (filename == null || filename.length() == 0)
            	filename = "com.evlevik.djremix.telolet_cache.dat";
            
            loadCache(filename);
        
        } else if (action.equals(SET_ITEM_ACTION)) {
        	
        } else if (action.equals(DOWNLOAD_ACTION)) {
        	
            String url = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);

            // OVERWRITE_EXTRA becomes download's forceDownload, so true skips the already-in-cache
            // shortcut.
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.OVERWRITE_EXTRA, false);

            boolean autoplay = intent.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false);
            
            download(url, overwrite, autoplay);
 	
        } else if (action.equals(DELETE_ACTION)) {
         
            String url = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
            
            deleteCachedFile(url);

        }
        // The service is not recreated after being killed unless further start intents are
        // pending.
        return START_NOT_STICKY;
    }
    
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
	public void onDestroy() {
    	
        // The receivers are unregistered before the final save, so this service does not handle
        // that save's result.
        if (null != downloaderReceiver) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (null != saverReceiver) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        
        if (null != loaderReceiver) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        
        // Runs after savingFileName was reset above, so the same-name check cannot skip it. An
        // empty loadedFileName, when nothing was ever loaded, makes it do nothing. It must come
        // before cache is nulled, because saveCache returns early on a null cache.
        saveCache(loadedFileName);

        if (cache != null)
    		cache.setListener(null);
        // From here on, the store methods return their defaults.
        cache = null;
    }
}
