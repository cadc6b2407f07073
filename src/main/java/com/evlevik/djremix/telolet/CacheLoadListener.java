package com.evlevik.djremix.telolet;

/**
 * Sends the state changes of a loaded cache as the service's STATUS_CHANGE broadcast.
 */
final class CacheLoadListener implements CacheListener {
	final AudioCacheService$AudioCacheLoaderReceiver receiver;

	CacheLoadListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStateChanged(String uri, CacheState state) {
		receiver.service.broadcastStatusChange(uri, state);
	}
}
