/*
 * Receives a filename together with its new cache status.
 */
package com.melnolia.babycry.sound;

public interface StatusListener
{
	void onStatusChanged(String filename, CacheItem.CacheStatus status);
}
