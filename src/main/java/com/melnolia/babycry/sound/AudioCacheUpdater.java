package com.melnolia.babycry.sound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME (the registered one, else the one in the file) and writes that file.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final int NOTIFICATION_ID = 2;

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.melnolia.babycry.sound.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.melnolia.babycry.sound.extra.KEY");
		String path = intent.getStringExtra("com.melnolia.babycry.sound.extra.PATH");
		Intent broadcast = new Intent("com.melnolia.babycry.sound.AudioCacheUpdater.broadcast.ERROR");
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null) {
				cacheMap = AudioCacheMap.readFrom(file);
			}
			if (cancelled) {
				broadcast.setAction("com.melnolia.babycry.sound.AudioCacheUpdater.broadcast.CANCELLED");
			}
			else {
				// The map keeps the name; the file is in the cache folder, like every cache's files.
				cacheMap.setFileName(key, new File(path).getName());
				cacheMap.setDownloaded(key, true);
				cacheMap.writeTo(file);
				broadcast.setAction("com.melnolia.babycry.sound.AudioCacheUpdater.broadcast.SAVED");
				broadcast.putExtras(intent.getExtras());
			}
		} catch (IOException | JSONException e) {
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melnolia.babycry.sound.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
