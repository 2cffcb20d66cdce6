/*
 * Saves a registered cache map on a worker thread while showing a foreground notification.
 * onCreate starts foreground mode, then each request looks up the map by file name and writes it
 * with AudioCacheMap.writeTo. A local broadcast ending in SAVED, CANCELLED or ERROR reports the
 * result.
 */
package com.melnolia.babycry.sound;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files folder. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Differs from AudioCacheUpdater's id 2, so the two services can each hold their own
	 * foreground notification at the same time.
	 */
	private static final int NOTIFICATION_ID = 1;

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification the saver and the updater show while they work. */
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per service instance, before any intent is handled.
		startForeground(NOTIFICATION_ID, buildNotification(this));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.melnolia.babycry.sound.extra.FILENAME");
		String result = "ERROR";
		// A name with no registered map gives null, and the result stays ERROR.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// Cancellation is only checked before the write starts; a write already under way runs to
		// the end.
		if (cancelled) {
			result = "CANCELLED";
		}
		else if (cacheMap != null) {
			try {
				cacheMap.writeTo(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException | JSONException e) {
			}
		}
		// For example, a successful write sends the action ending in broadcast.SAVED, with the
		// file name as an extra.
		Intent broadcast = new Intent("com.melnolia.babycry.sound.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melnolia.babycry.sound.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
