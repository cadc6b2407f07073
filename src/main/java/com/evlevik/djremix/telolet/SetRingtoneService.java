/*
 * Runs on IntentService's worker thread, one intent at a time; the intent carries the item, its
 * asset folder and the type. The result starts as ERROR and changes to RINGTONE_SET only after
 * MediaStore returns a URI and that URI becomes the default. One broadcast goes out per intent
 * either way.
 */
package com.evlevik.djremix.telolet;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a bundled track as the default ringtone (type 1), notification sound (2) or alarm sound (4):
 * copies it from the assets to the public folder for that type, registers the copy in MediaStore
 * and makes it RingtoneManager's default. Broadcasts RINGTONE_SET when done, ERROR on any failure.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String result = "com.evlevik.djremix.telolet.SetRingtoneService.ERROR";
		try {
			AudioItem item = intent.getParcelableExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("com.evlevik.djremix.telolet.SetRingtoneService.AUDIO_FOLDER");
			// A missing type reads as 0, which no case matches, so it ends in ERROR.
			int type = intent.getIntExtra("com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_TYPE", 0);
			String directory;
			String flag;
			// The three case values are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
			// TYPE_ALARM; each picks the public folder and the MediaStore flag column.
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				// Caught below like any other failure, so the caller receives ERROR rather than a
				// crash.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result of mkdirs is not checked; if the folder cannot be made, opening the
			// output stream fails instead.
			dir.mkdirs();
			// The copy keeps only the last name of the item's asset path; for folder "music" and
			// uri "track1.ogg", the asset "music/track1.ogg" becomes track1.ogg in the public
			// folder.
			File file = new File(dir, new File(item.getUri()).getName());
			InputStream in = getAssets().open(folder + "/" + item.getUri());
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					// Copies in 8 KB chunks until read returns -1 at the end of the asset.
					for (int n = in.read(buffer); n != -1; n = in.read(buffer))
						out.write(buffer, 0, n);
				} finally {
					// The nested finally blocks close the output first and the input last, even if
					// a read or write throws.
					out.close();
				}
			} finally {
				in.close();
			}
			// An entry left from an earlier copy to the same path is replaced.
			String path = file.getAbsolutePath();
			// The table is chosen from the file's path, so the delete and insert below hit the
			// same table.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(flag, true);
			Uri uri = getContentResolver().insert(table, values);
			// A null insert result throws nothing, so result stays ERROR.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "com.evlevik.djremix.telolet.SetRingtoneService.RINGTONE_SET";
			}
		} catch (Exception e) {
			Log.e("SetRingtoneService", "Could not set the track", e);
		}
		// Sent after the try, so success and every caught failure reach the listeners.
		sendBroadcast(new Intent(result));
	}
}
