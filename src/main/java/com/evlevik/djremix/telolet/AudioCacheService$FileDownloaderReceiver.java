/*
 * Turns FileDownloader result broadcasts into cache updates for the owning AudioCacheService. Each
 * branch reads the source URI and ignores it when it is empty or not present in service.cache,
 * then sets that item's CacheState. DOWNLOADING and DOWNLOADED are re-broadcast with the target
 * path, ERROR is re-broadcast as an error, and CANCELLED only changes the state. The cancel
 * requested by cancelDownload comes back through the CANCELLED branch.
 */
package com.evlevik.djremix.telolet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.evlevik.djremix.telolet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        	String uri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
        	if (uri != null && uri.length() > 0) {
            	if (service.cache.containsUri(uri)) {
            		String path = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
            		service.cache.setState(uri, CacheState.DOWNLOADING);
            		service.broadcastDownloading(uri, path);
            	}
        	}
			
		}
        // This is a separate if rather than an else-if, so a DOWNLOADING intent is also tested
        // against this chain; because the actions are distinct, it matches none of them.
        if ("com.evlevik.djremix.telolet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        	String uri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
        	if (uri != null && uri.length() > 0) {
            	if (service.cache.containsUri(uri)) {
            		String path = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
            		// The cached flag is set before the state, so isCached is already true when
            		// the DOWNLOADED broadcast goes out; download relies on that flag, together
            		// with the file existing, to skip repeat downloads.
            		service.cache.setCached(uri, true);
            		service.cache.setState(uri, CacheState.DOWNLOADED);
            		// Autoplay is carried over from the original download request and defaults to
            		// false when it is absent.
            		boolean autoplay = intent.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false);
            		service.broadcastDownloaded(uri, path, autoplay);
            	}
        	}

        } else if ("com.evlevik.djremix.telolet.FileDownloader.broadcast.CANCELLED".equals(action)) {
        	String uri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
        	if (uri != null && uri.length() > 0) {
            	if (service.cache.containsUri(uri)) {
            		service.cache.setState(uri, CacheState.CANCELLED);
            	}
        	}

        } else if ("com.evlevik.djremix.telolet.FileDownloader.broadcast.ERROR".equals(action)) {
        	String uri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
        	if (uri != null && uri.length() > 0) {
            	if (service.cache.containsUri(uri)) {
            		service.cache.setState(uri, CacheState.ERROR);
            		String errorMessage = intent.getStringExtra(AudioCacheService.ERROR_MESSAGE_EXTRA);
            		
            		// A non-empty message is sent under ERROR_MESSAGE_EXTRA, with the uri as FILE_EXTRA.
            		if (errorMessage != null && errorMessage.length() > 0)
            			service.broadcastErrorMessage(uri, errorMessage);
            		else
            			service.broadcastError();
            	}
        	}
        }
	}
}
