package com.melnolia.babycry.sound;

/**
 * One cached download: its file name in the cache folder, whether it is downloaded, its progress
 * and status.
 */
public class CacheItem
{
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String fileName = "";
	public boolean downloaded;
	public int progress;
	public CacheStatus status = CacheStatus.READY;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
