package com.melnolia.babycry.sound;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached downloads by source URI, least recently used first. It holds at most maxItems: one
 * more drops the least recently used item and deletes its file. Its methods may be called from
 * the service's main thread and the saver's and updater's worker threads, so they lock the map.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String fromUri, String filePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusListener statusListener;
	public DeleteListener deleteListener;

	private final Map<String,CacheItem> items;

	public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest) {
				if (size() <= maxItems) {
					return false;
				}
				File file = new File(getFolderPath(), eldest.getValue().fileName);
				if (eldest.getValue().fileName.length() > 0 && file.exists()) {
					boolean success = file.delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), success);
					}
				}
				return true;
			}
		};
	}

	/** The item for fromUri, added if missing. */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	public synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.downloaded;
	}

	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	/** The item's file in the cache folder, or "" when it has no file name. */
	public synchronized String getFilePath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.fileName.length() > 0 ? new File(getFolderPath(), item.fileName).getPath() : "";
	}

	/** Where a download of the item is written until it is complete (FileDownloadHelper's temporary file). */
	public String getTempPath(String fromUri) {
		String path = getFilePath(fromUri);
		return path.length() > 0 ? FileDownloadHelper.getTempFile(new File(path)).getPath() : "";
	}

	/** This app's audio folder on external storage. */
	public String getFolderPath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.melnolia.babycry.sound/files/audio").getPath();
	}

	/** A file name of its own for fromUri, keeping the URI's extension. */
	public String createFileName(String fromUri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
		return UUID.nameUUIDFromBytes(fromUri.getBytes()) + (extension.length() > 0 ? "." + extension : "");
	}

	public synchronized void setFileName(String fromUri, String fileName) {
		item(fromUri).fileName = fileName;
	}

	public synchronized void setDownloaded(String fromUri, boolean downloaded) {
		item(fromUri).downloaded = downloaded;
	}

	public synchronized void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	public void setStatus(String fromUri, CacheItem.CacheStatus status) {
		synchronized (this) {
			item(fromUri).status = status;
		}
		notifyStatus(fromUri, status);
	}

	public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
		synchronized (this) {
			CacheItem item = item(fromUri);
			item.progress = progress;
			item.status = status;
		}
		notifyStatus(fromUri, status);
	}

	private void notifyStatus(String fromUri, CacheItem.CacheStatus status) {
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	/** Takes the other map's items that this one lacks. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					CacheItem item = item(entry.getKey());
					item.fileName = entry.getValue().fileName;
					item.downloaded = entry.getValue().downloaded;
					item.progress = entry.getValue().progress;
					item.status = entry.getValue().status;
				}
			}
		}
	}

	/**
	 * Writes the items as a JSON array, least recently used first: URI, file name and downloaded
	 * flag (progress and status only last while the app runs).
	 */
	synchronized void writeTo(File file) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
			array.put(new JSONObject()
					.put("uri", entry.getKey())
					.put("file", entry.getValue().fileName)
					.put("downloaded", entry.getValue().downloaded));
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}

	/** Reads a file written by writeTo into a new map of the service's default size. */
	static AudioCacheMap readFrom(File file) throws IOException, JSONException {
		byte[] bytes = new byte[(int)file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(bytes);
		}
		JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			map.setFileName(json.getString("uri"), json.getString("file"));
			map.setDownloaded(json.getString("uri"), json.getBoolean("downloaded"));
		}
		return map;
	}
}
