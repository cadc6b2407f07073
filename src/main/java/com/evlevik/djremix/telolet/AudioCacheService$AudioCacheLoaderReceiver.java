/*
 * Reacts to the cache loader's result broadcasts for the owning AudioCacheService, reading and
 * writing its package-private loading fields. Each of the three results is acted on only when its
 * filename matches service.loadingFileName, so a result for any other file is dropped. A match
 * re-broadcasts the outcome under the service's own actions and then clears the loading flag and
 * name.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	/**
	 * Service whose fields this receiver updates; set once at construction.
	 */
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
        if ("com.evlevik.djremix.telolet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        	// loaded cache file
        	String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        	if (filename != null && filename.equals(service.loadingFileName)) {
        		service.loadedFileName = filename;
            	// The loaded map arrives as a parcelable extra and replaces the service's cache
            	// reference as a whole.
            	service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.AUDIO_CACHE_EXTRA);
            	// Clears the pending request when it named this same file, so the saver receiver
            	// will not start this load again.
            	if (filename.equals(service.pendingFileName))
            		service.pendingFileName = "";
    	    	service.cache.setListener(new CacheLoadListener(this));
            	service.broadcastLoaded(filename);
            	// The loading state is cleared only after the outcome has been broadcast, and only
            	// on a filename match.
            	service.loading = false;
            	service.loadingFileName = "";
        	}

        } else if ("com.evlevik.djremix.telolet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        	// cancelled loading
        	String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        	if (filename != null && filename.equals(service.loadingFileName)) {
            	service.broadcastCancelled(filename);
            	service.loading = false;
            	service.loadingFileName = "";
        	}
        	
        } else if ("com.evlevik.djremix.telolet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        	// error loading
        	String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        	if (filename != null && filename.equals(service.loadingFileName)) {
            	service.broadcastError();
            	service.loading = false;
            	service.loadingFileName = "";
        	}
        }
	}
}
