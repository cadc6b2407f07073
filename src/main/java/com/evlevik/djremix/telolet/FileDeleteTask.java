package com.evlevik.djremix.telolet;

import java.io.File;

/**
 * Deletes a cached file. Once it is gone the item is no longer cached, is READY again and DELETED
 * is broadcast; a file that cannot be deleted gives the ERROR broadcast.
 */
final class FileDeleteTask {
	final AudioCacheService service;
	final String uri;
	final String path;

	FileDeleteTask(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	boolean run(String file) {
		return new File(file).delete();
	}

	void done(boolean deleted) {
		if (deleted) {
			service.setCached(uri, false);
			service.setState(uri, CacheState.READY);
			service.broadcastDeleted(uri, path);
		} else
			service.broadcastFileError(path);
	}
}
