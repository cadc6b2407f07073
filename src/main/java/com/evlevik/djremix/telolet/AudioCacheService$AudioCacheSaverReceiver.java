/*
 * Reacts to the cache saver's result broadcasts for the owning AudioCacheService. A broadcast
 * whose filename matches service.savingFileName is handled the same way whether it reports saved,
 * cancelled or failed. It is re-broadcast, the saving flag and name are cleared, and then
 * service.pendingFileName is loaded if one is queued. This last step finishes the file switch
 * begun by selectCacheFile, which saves the old cache first and records the new name as pending,
 * so the load is attempted even after a failed or cancelled save.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
        if ("com.evlevik.djremix.telolet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        	// saved cache file
        	String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        	if (filename != null && filename.equals(service.savingFileName)) {
            	service.broadcastSaved(filename);
            	service.saving = false;
            	service.savingFileName = "";
            	// load another cache?
            	if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
            		// loadCache clears pendingFileName itself when it starts a load. Clearing it
            		// here as well covers the case where loadCache skips, such as when that name
            		// is already loading.
            		service.loadCache(service.pendingFileName);
            		service.pendingFileName = "";
            	}
        	}

        } else if ("com.evlevik.djremix.telolet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        	// cancelled saving
        	String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        	if (filename != null && filename.equals(service.savingFileName)) {
            	service.broadcastCancelled(filename);
            	service.saving = false;
            	service.savingFileName = "";
            	// load another cache?
            	if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
            		service.loadCache(service.pendingFileName);
            		service.pendingFileName = "";
            	}
        	}
        	
        } else if ("com.evlevik.djremix.telolet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        	// error saving
        	String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        	if (filename != null && filename.equals(service.savingFileName)) {
            	service.broadcastError();
            	service.saving = false;
            	service.savingFileName = "";
            	// load another cache?
            	if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
            		service.loadCache(service.pendingFileName);
            		service.pendingFileName = "";
            	}
        	}
        }
	}
}
