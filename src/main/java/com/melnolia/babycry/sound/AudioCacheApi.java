/*
 * Calls a bound client makes on the audio download cache. Each call takes a source URI as its key.
 * Flag, progress and status setters change one entry, and setProgressStatus changes progress and
 * status in a single call.
 */
package com.melnolia.babycry.sound;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on AudioCacheService (through ServiceBinder.getService).
 */
public interface AudioCacheApi
{
	boolean download(String fromUri);

	boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCachedFile(String fromUri);

	String getCacheFolderPath();

	CacheItem getCacheItem(String fromUri);

	boolean isDownloaded(String fromUri);

	boolean isCached(String fromUri);

	void setFlag(String fromUri, boolean toFlag);

	void setProgress(String fromUri, int progress);

	void setStatus(String fromUri, CacheItem.CacheStatus status);

	void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status);

	String getCachePath(String fromUri);

	String getTempPath(String fromUri);
}
