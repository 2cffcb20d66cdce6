/*
 * Loads a saved cache map on a worker thread and registers it with AudioCacheService under its
 * file name. Every request ends in a local broadcast whose action ends in LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR. The broadcast carries the file name and the MERGE_AND_DELETE flag.
 */
package com.melnolia.babycry.sound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the map saved in FILENAME (in the app's files folder) and registers it with
 * AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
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
		// Resolves the name inside the app's private files folder.
		File file = getFileStreamPath(filename);
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		}
		else {
			try {
				AudioCacheMap cacheMap = AudioCacheMap.readFrom(file);
				// Checked after the read so a map read during shutdown is never registered.
				if (cancelled) {
					result = "CANCELLED";
				}
				else {
					AudioCacheService.registerCacheMap(filename, cacheMap);
					result = "LOADED";
				}
			} catch (IOException | JSONException e) {
			}
		}
		Intent broadcast = new Intent("com.melnolia.babycry.sound.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melnolia.babycry.sound.extra.FILENAME", filename);
		// Passed through from the request (false when absent), so the receiver can decide what to
		// do with the loaded map.
		broadcast.putExtra("com.melnolia.babycry.sound.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.melnolia.babycry.sound.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
