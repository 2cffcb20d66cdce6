package com.melnolia.babycry.sound;

import android.os.Environment;

final class StorageAvailability
{
	/** External storage is mounted for writing. */
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
