package com.evlevik.djremix.telolet;

/**
 * Sends the cache's state changes as the service's STATUS_CHANGE broadcast.
 */
final class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStateChanged(String uri, CacheState state) {
		service.broadcastStatusChange(uri, state);
	}
}
