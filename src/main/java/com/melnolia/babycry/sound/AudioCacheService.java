/*
 * Runs as a bound and started Android service that keeps a map of downloaded audio files keyed by
 * source URI, hands downloads, cache saves, cache loads and cache updates to other services by
 * intent, and reacts to their local broadcasts. Work starts in onStartCommand or the public
 * methods. Four inner receivers, registered in onCreate, take the replies, update the live
 * AudioCacheMap and re-broadcast AudioCache.* events through LocalBroadcastManager. currentCache
 * and currentFileName choose the live map, and the static cacheRegistry makes maps reachable by
 * file name. pendingSaveFile and pendingLoadFile block a repeat save or load of the same file
 * until its reply arrives. downloadingKeys and activeDownloadCount keep the download notification
 * in the foreground until the last download ends; at that point the map is saved if lastChangeTime
 * is later than lastSaveTime.
 */
package com.melnolia.babycry.sound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance (see onBind) and call the public methods
 * on it. Started clients send AudioCache.action.* intents, which onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Set in onCreate. Every inbound reply and every outbound event goes through this in-process
	 * manager, so it must be set before any receiver or broadcast method runs.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Source URIs with a download in flight. trackDownload creates the set lazily, and every
	 * removal site sets it back to null once it is empty, so each reader checks for null first.
	 */
	private Set<String> downloadingKeys;
	/**
	 * Name of the cache file a saver is working on, or "" when none is. startSaver refuses that
	 * same name again, and the saver receiver ignores replies that carry any other name.
	 */
	private String pendingSaveFile;
	/**
	 * Name of the cache file a loader is working on, or "" when none is. startLoader refuses that
	 * same name again, and the CANCELLED, FILE_NOT_FOUND and ERROR replies for any other name are
	 * dropped.
	 */
	private String pendingLoadFile;
	/**
	 * Stamped on every status change of the live map and after a load or merge. hasUnsavedChanges
	 * compares it with lastSaveTime: a change at 1000 ms and a save at 900 ms means unsaved.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when the saver reports SAVED for the pending file. Both stamps start at 0, so
	 * hasUnsavedChanges stays false until the first status change.
	 */
	private long lastSaveTime;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the cache file the live map belongs to; "" until switchCache sets it. It is the
	 * default file for SAVE_CACHE and LOAD_CACHE, and each download intent carries it so the reply
	 * can be matched to a map.
	 */
	String currentFileName = "";
	/**
	 * File to load once the pending save ends. The saver receiver starts it on SAVED, CANCELLED or
	 * ERROR and then clears it. startLoader and a matching LOADED reply also clear it, so it is
	 * not loaded twice.
	 */
	private String queuedFileName = "";

	/**
	 * Gets each status change after the STATUS_CHANGE broadcast has gone out. It may be null.
	 */
	private StatusListener externalStatusListener;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder downloadNotificationBuilder;
	/**
	 * Counts downloads that hold the foreground notification. showForegroundNotification raises
	 * it; early exits, download replies and updater replies lower it. It is clamped at 0, and
	 * reaching 0 stops the foreground state.
	 */
	private int activeDownloadCount;

	/**
	 * Given to every map this service creates or adopts. A deletion the map reports becomes a
	 * DELETED broadcast on success, or an ERROR broadcast carrying the formatted
	 * unable_to_delete_file message on failure.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String fromUri, String filePath, boolean success)
		{
			if (success) {
				broadcastDeleted(fromUri, filePath);
			}
			else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Built at construction with getDefaultCacheSize() and mapListener. onCreate attaches
	 * cacheStatusListener, so status broadcasts only start after onCreate.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
	
	/**
	 * Static, so maps outlive a single service instance and can be fetched by file name through
	 * getCacheMap. It is created lazily as a ConcurrentHashMap, which allows access from several
	 * threads.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry;

	/**
	 * Attached to the live map. Each change stamps lastChangeTime, then broadcasts STATUS_CHANGE
	 * with the status name and the file, then forwards to the external listener. The stamp is what
	 * makes saveIfChanged and ONLY_IF_CHANGED saves fire.
	 */
	private StatusListener cacheStatusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String filename, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.melnolia.babycry.sound.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.melnolia.babycry.sound.extra.STATUS", status.name());
			intent.putExtra("com.melnolia.babycry.sound.extra.FILE", filename);
			broadcastManager.sendBroadcast(intent);
			
			if (externalStatusListener != null) {
				externalStatusListener.onStatusChanged(filename, status);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android 8 (API 26) a notification needs a channel. "audio_cache" is the id that
		// getDownloadNotificationBuilder uses. It has low importance, is hidden on the lock
		// screen, and shows no badge, lights or vibration.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer already built a map. This covers a map that is missing or has been
		// replaced by AudioCacheMap.EMPTY.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		}
		currentCache.statusListener = cacheStatusListener;

		if (downloaderReceiver == null) {
			// Replies from FileDownloader come under five actions, all handled by
			// FileDownloaderReceiver.
			IntentFilter intentFilter = new IntentFilter("com.melnolia.babycry.sound.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.melnolia.babycry.sound.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.melnolia.babycry.sound.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.melnolia.babycry.sound.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.melnolia.babycry.sound.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			// Saver replies: SAVED, CANCELLED and ERROR.
			IntentFilter intentFilter = new IntentFilter("com.melnolia.babycry.sound.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.melnolia.babycry.sound.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.melnolia.babycry.sound.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				pendingSaveFile = "";
			}
		}

		if (loaderReceiver == null) {
			// Loader replies, including FILE_NOT_FOUND, which only the loader sends.
			IntentFilter intentFilter = new IntentFilter("com.melnolia.babycry.sound.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.melnolia.babycry.sound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.melnolia.babycry.sound.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.melnolia.babycry.sound.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				pendingLoadFile = "";
			}
		}

		if (updaterReceiver == null) {
			// Updater replies for downloads finished under a cache file other than the live one.
			IntentFilter intentFilter = new IntentFilter("com.melnolia.babycry.sound.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.melnolia.babycry.sound.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.melnolia.babycry.sound.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.melnolia.babycry.sound.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.melnolia.babycry.sound.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.melnolia.babycry.sound.extra.FILENAME");
			// Example: LOAD_CACHE with no FILENAME while currentFileName is "a.cache" loads
			// "a.cache". If both names are empty, startSaver or startLoader returns without doing
			// anything.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// With ONLY_IF_CHANGED true, the save is skipped when no status change has happened
			// since the last SAVED reply.
			boolean onlyIfChanged = intent.getBooleanExtra("com.melnolia.babycry.sound.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.melnolia.babycry.sound.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.melnolia.babycry.sound.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			startLoader(filename);
		}
		else if (action.equals("com.melnolia.babycry.sound.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.melnolia.babycry.sound.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.melnolia.babycry.sound.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.melnolia.babycry.sound.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.melnolia.babycry.sound.extra.AUTOPLAY", false);
			// This PendingIntent travels with the download and is sent when the DOWNLOADED or
			// updater SAVED reply has AUTOPLAY set.
			var autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.melnolia.babycry.sound.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.melnolia.babycry.sound.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.melnolia.babycry.sound.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Each call counts one more active download and posts the shared notification id as the
	 * foreground notification. enqueueDownload calls it before any of its checks, so each early
	 * return there must pair it with hideForegroundNotification.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Takes back showForegroundNotification for a download request that ends before anything is
	 * downloaded.
	 */
	private void hideForegroundNotification() {
		activeDownloadCount--;
		if (activeDownloadCount <= 0) {
			activeDownloadCount = 0;
			stopForeground(true);
		}
	}

	/**
	 * Saves the live map under currentFileName only if something changed. It runs when the last
	 * active download ends and in onDestroy.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, currentCache);
		}
	}

	/**
	 * Saves unconditionally, apart from the guards in startSaver.
	 */
	final void saveCache(String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * The intent carries only the file name. The map itself becomes reachable by that name through
	 * the static registry entry put here, before the saver starts.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		// Duplicate guard: a second save of "a.cache" while one is pending returns at once. A save
		// under a different name replaces pendingSaveFile, so the receiver then ignores the first
		// save's reply.
		if (filename == null || filename.length() == 0 || cacheMap == null || filename.equals(pendingSaveFile)) {
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(filename, cacheMap);
		intent.putExtra("com.melnolia.babycry.sound.extra.FILENAME", filename);
		pendingSaveFile = filename;
		// ContextCompat uses startForegroundService on API 26 and later, and startService below
		// that.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Starts AudioCacheLoader for a name that is not already loading. Its LOADED reply is what
	 * switches the live map. Clearing queuedFileName when it names this file keeps the saver
	 * receiver from starting the same load again.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() == 0 || filename.equals(pendingLoadFile)) {
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.melnolia.babycry.sound.extra.FILENAME", filename);
		pendingLoadFile = filename;
		startService(intent);

		if (filename.equals(queuedFileName)) {
			queuedFileName = "";
		}
	}

	/**
	 * An empty name is ignored and a null map removes the entry. It is static, so it can be called
	 * without a service instance.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<>();
		}
		if (cacheRegistry == null) {
			return;
		}
		if (cacheMap != null) {
			cacheRegistry.put(fileName, cacheMap);
		}
		else {
			cacheRegistry.remove(fileName);
		}
	}

	/**
	 * Returns null for an empty name, for a registry not yet created, and for a name that is not
	 * registered.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
			return cacheRegistry.get(fileName);
		}
		return null;
	}

	/**
	 * Makes the map for filename live. If none is registered, a fresh empty map is registered and
	 * a load is started for it. Otherwise the registered map is adopted with this service's
	 * listeners, and when isPreviousCacheNotSaved is true the outgoing map's entries are merged
	 * into it. currentFileName is updated last.
	 */
	final void switchCache(String filename, boolean isPreviousCacheNotSaved) {
		var cacheMap = getCacheMap(filename);
		if (cacheMap == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			currentCache.statusListener = cacheStatusListener;
			AudioCacheService.registerCacheMap(filename, currentCache);
			startLoader(filename);
		}
		else {
			cacheMap.deleteListener = mapListener;
			cacheMap.statusListener = cacheStatusListener;
			// The identity check keeps a map from being merged into itself when it is already
			// live.
			if (isPreviousCacheNotSaved && currentCache != null && cacheMap != currentCache) {
				cacheMap.mergeFrom(currentCache);
			}
			currentCache = cacheMap;
		}
		currentFileName = filename;
	}

	/**
	 * Example: a status change at 5000 ms after a save at 4000 ms gives true; a SAVED reply at
	 * 6000 ms makes it false again.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The set ignores a URI that is already present, so repeated calls for one download keep a
	 * single entry.
	 */
	private void trackDownload(String fromUri)
	{
		if (downloadingKeys == null) {
			downloadingKeys = new ArraySet<>();
		}
		downloadingKeys.add(fromUri);
	}

	final boolean isDownloading(String fromUri) {
		return downloadingKeys != null && fromUri != null && downloadingKeys.contains(fromUri);
	}

	/**
	 * A download without overwrite, autoplay or an autoplay intent.
	 */
	public final boolean download(String fromUri) {
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * Built once and reused, so every post and progress update changes the same notification on
	 * the same channel. Callers set the content text on each use, because the builder keeps the
	 * last value.
	 */
	private NotificationCompat.Builder getDownloadNotificationBuilder() {
		if (downloadNotificationBuilder == null) {
			downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return downloadNotificationBuilder;
	}

	/**
	 * Returns true when the URI is already in flight, when it is already cached with its file
	 * present, or when the download service was started. It returns false when there is no map,
	 * the URI is empty, or storage is unavailable. A repeat request for an in-flight URI returns
	 * before the count is raised.
	 */
	public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isDownloading(fromUri)) {
			return true;
		}

		showForegroundNotification(getDownloadNotificationBuilder()
				.setContentText("")
				.build());

		// From this point, each early return undoes the count raised just above.
		if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
			hideForegroundNotification();
			return false;
		}

		// If the map says the URI is cached and the file exists, the status becomes READY and
		// ALREADY_IN_CACHE is broadcast. If the map says cached but the file is gone, the code
		// falls through and downloads it again.
		if (!overwrite && currentCache.isCached(fromUri)) {
			String toPath = currentCache.getFilePath(fromUri);
			File f = new File(toPath);
			if (f.exists()) {
				currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				hideForegroundNotification();
				return true;
			}
		}

		if (!StorageAvailability.isAvailable()) {
			hideForegroundNotification();
			return false;
		}

		// Order matters here. The status becomes QUEUED first, then the folder is made. A file
		// name is created and stored in the map, so getFilePath returns the target path that goes
		// into TO_PATH.
		currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
		File path = new File(currentCache.getFolderPath());
		path.mkdirs();
		var tempFilePath = currentCache.createFileName(fromUri);
		currentCache.setFileName(fromUri, tempFilePath);
		var intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.melnolia.babycry.sound.extra.FROM_URI", fromUri);
		intent.putExtra("com.melnolia.babycry.sound.extra.TO_PATH", currentCache.getFilePath(fromUri));
		intent.putExtra("com.melnolia.babycry.sound.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.melnolia.babycry.sound.extra.AUTOPLAY", autoplay);
		// Tags the download with the cache it was started for. FileDownloaderReceiver compares
		// this tag with currentFileName to decide whether to update the live map or hand the
		// result to AudioCacheUpdater.
		intent.putExtra("com.melnolia.babycry.sound.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.melnolia.babycry.sound.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.melnolia.babycry.sound.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.melnolia.babycry.sound.extra.OVERWRITE", false);
		var unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.melnolia.babycry.sound.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);

		// Tracked after the service is started, so a repeat call for the same URI now returns true
		// at the top.
		trackDownload(fromUri);

		return true;
	}

	/**
	 * Returns true whenever the map says the URI is cached, even when it has no path, and false
	 * otherwise. If the file exists, deletion runs through FileDeleteTask and its result arrives
	 * in the callback. If the file is already missing, the entry is reset at once and no DELETED
	 * event is sent.
	 */
	public final boolean deleteCachedFile(String fromUri) {
		if (currentCache == null || fromUri == null || fromUri.length() <= 0 || !StorageAvailability.isAvailable()) {
			return false;
		}
		if (currentCache.isCached(fromUri)) {
			String toPath = currentCache.getFilePath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				File f = new File(toPath);
				if (f.exists()) {
					// The callback resets the entry in this map, even once the service is destroyed.
					AudioCacheMap cacheMap = currentCache;
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleteFinished(boolean result)
						{
							if (result) {
								cacheMap.setDownloaded(fromUri, false);
								cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
								broadcastDeleted(fromUri, toPath);
							}
							else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
							}
						}
					});
					task.execute(toPath);
				}
				else {
					currentCache.setDownloaded(fromUri, false);
					currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * These accessors delegate to the live map. When there is none, after onDestroy sets it to
	 * null, they fall back to "", CacheItem.empty() or false.
	 */
	public final String getCacheFolderPath() {
		return (currentCache != null ? currentCache.getFolderPath() : "");
	}

	public final CacheItem getCacheItem(String fromUri) {
		return (currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty());
	}

	public final boolean isDownloaded(String fromUri) {
		// Checks only that the map holds an entry, through hasItem. isCached below asks the map's
		// isCached instead.
		return (currentCache != null ? currentCache.hasItem(fromUri) : false);
	}

	public final boolean isCached(String fromUri) {
		return (currentCache != null ? currentCache.isCached(fromUri) : false);
	}

	public final void setFlag(String fromUri, boolean toFlag) {
		if (currentCache != null) {
			currentCache.setDownloaded(fromUri, toFlag);
		}
	}

	public final void setProgress(String fromUri, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(fromUri, progress);
		}
	}

	public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setStatus(fromUri, status);
		}
	}

	public final void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setProgressAndStatus(fromUri, progress, status);
		}
	}

	public final String getCachePath(String fromUri) {
		return (currentCache != null ? currentCache.getFilePath(fromUri) : "");
	}

	public final String getTempPath(String fromUri) {
		return (currentCache != null ? currentCache.getTempPath(fromUri) : "");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		// After this, the accessors return their defaults and the enqueue and delete calls return
		// false.
		currentCache = null;
		
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Each outbound event uses an AudioCache.broadcast.* action with the default category and goes
	 * out through the local manager only.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.melnolia.babycry.sound.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnolia.babycry.sound.extra.FROM_URI", fromUri);
		intent.putExtra("com.melnolia.babycry.sound.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.melnolia.babycry.sound.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnolia.babycry.sound.extra.FROM_URI", fromUri);
		intent.putExtra("com.melnolia.babycry.sound.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.melnolia.babycry.sound.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnolia.babycry.sound.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.melnolia.babycry.sound.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnolia.babycry.sound.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.melnolia.babycry.sound.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnolia.babycry.sound.extra.FROM_URI", fromUri);
		intent.putExtra("com.melnolia.babycry.sound.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with FILE set to "" and no message. broadcastErrorMessage below sends the URI
	 * and the message instead.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.melnolia.babycry.sound.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnolia.babycry.sound.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.melnolia.babycry.sound.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnolia.babycry.sound.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.melnolia.babycry.sound.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The size given to every new AudioCacheMap that this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * A reply counts as being for the live map when its AUDIO_CACHE_FILENAME equals
	 * currentFileName or the live map already holds the URI. DOWNLOADING, PROGRESS, CANCELLED and
	 * ERROR replies outside that are ignored. A DOWNLOADED reply for another cache file is passed
	 * to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.melnolia.babycry.sound.extra.AUDIO_CACHE_FILENAME");
			// Example: a download starts while currentFileName is "a.cache", then the live map
			// switches to "b.cache". The reply tagged "a.cache" no longer matches, so unless b's
			// map holds the URI it takes the updater path.
			boolean forSelectedAudioCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFileName));

			if ("com.melnolia.babycry.sound.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.melnolia.babycry.sound.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forSelectedAudioCache || currentCache.hasItem(fromUri))) {
					String toPath = intent.getStringExtra("com.melnolia.babycry.sound.extra.TO_PATH");
					currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					// The set ignores a URI that enqueueDownload already added.
					trackDownload(fromUri);

					Intent newIntent = new Intent();
					newIntent.setAction("com.melnolia.babycry.sound.AudioCache.broadcast.DOWNLOADING");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.melnolia.babycry.sound.extra.FROM_URI", fromUri);
					newIntent.putExtra("com.melnolia.babycry.sound.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(newIntent);

				}
			}

			if ("com.melnolia.babycry.sound.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.melnolia.babycry.sound.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forSelectedAudioCache || currentCache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.melnolia.babycry.sound.extra.TO_PATH");
						currentCache.setDownloaded(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						{
							boolean autoplay = intent.getBooleanExtra("com.melnolia.babycry.sound.extra.AUTOPLAY", false);
							// If the PendingIntent was cancelled, the exception is swallowed and
							// the download still completes normally.
							if (autoplay) {
								var autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.melnolia.babycry.sound.extra.AUTOPLAY_INTENT");
								if (autoplayIntent != null) {
									try {
										autoplayIntent.send();
									} catch (PendingIntent.CanceledException e) {
									}
								}
							}
						}

						// Computed before the key is removed, because removal would make
						// isDownloading false. A reply for the live cache counts even when its URI
						// was never tracked.
						boolean isDownloading = (forSelectedAudioCache || isDownloading(fromUri));
						if (downloadingKeys != null)
						{
							downloadingKeys.remove(fromUri);
							if (downloadingKeys.isEmpty()) {
								downloadingKeys = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// Only a counted download lowers the count. The last one saves the map and
						// then drops the notification.
						if (isDownloading) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// if the downloaded audio cache is NOT loaded, then perform the update to add this downloaded file now
					if (!forSelectedAudioCache) {
						// This also runs after the block above when the live map held the URI. In
						// that case both the live map and the named file get the update, and the
						// block above has already done the count bookkeeping.
						String toPath = intent.getStringExtra("com.melnolia.babycry.sound.extra.TO_PATH");
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
							if (fromUri != null && !fromUri.isEmpty()) {
								if (toPath != null && !toPath.isEmpty()) {
									// The updater is started as a foreground service. Copying the
									// extras passes AUTOPLAY and AUTOPLAY_INTENT on to it, and KEY
									// and PATH are then set. For a still-tracked URI,
									// AudioCacheUpdaterReceiver lowers the count when SAVED comes
									// back.
									Intent updateIntent = new Intent(
											"com.melnolia.babycry.sound.AudioCacheUpdater.action.SET_DOWNLOADED",
											null,
											getApplicationContext(),
											AudioCacheUpdater.class
									);
									if (intent != null) {
										updateIntent.putExtras(intent.getExtras());
									}
									updateIntent.putExtra("com.melnolia.babycry.sound.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
									updateIntent.putExtra("com.melnolia.babycry.sound.extra.KEY", fromUri);
									updateIntent.putExtra("com.melnolia.babycry.sound.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
								}
							}
						}
					}
				}
			}

			if ("com.melnolia.babycry.sound.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.melnolia.babycry.sound.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forSelectedAudioCache || currentCache.hasItem(fromUri))) {
					// Byte counts; missing extras read as 0.
					long progress = intent.getLongExtra("com.melnolia.babycry.sound.extra.PROGRESS_BYTES", 0);
					long fileSize = intent.getLongExtra("com.melnolia.babycry.sound.extra.TOTAL_BYTES", 0);

					String toPath = intent.getStringExtra("com.melnolia.babycry.sound.extra.TO_PATH");
					String titleText = "";
					// Shows only the file name: "/files/cache/abc.mp3" becomes "abc.mp3". A
					// backslash is tried when there is no slash, a path with no separator is used
					// whole, and a null path leaves the text "".
					if (toPath != null) {
						int pos = toPath.lastIndexOf('/');
						if (pos < 0) {
							pos = toPath.lastIndexOf('\\');
						}
						if (pos >= 0) {
							titleText = toPath.substring(pos + 1);
						}
						else {
							titleText = toPath;
						}
					}
					var notification = getDownloadNotificationBuilder()
							.setContentText(titleText)
							.setProgress((int)fileSize, (int)progress, false)
							.build();
					// Posting under the foreground notification's id updates that notification in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.melnolia.babycry.sound.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.melnolia.babycry.sound.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forSelectedAudioCache || currentCache.hasItem(fromUri))) {
					// The status becomes CANCELLED. The count bookkeeping matches DOWNLOADED, but
					// there is no broadcast of its own.
					currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

					boolean isDownloading = (forSelectedAudioCache || isDownloading(fromUri));
					if (isDownloading) {
						if (downloadingKeys != null)
						{
							downloadingKeys.remove(fromUri);
							if (downloadingKeys.isEmpty()) {
								downloadingKeys = null;
							}
						}

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.melnolia.babycry.sound.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.melnolia.babycry.sound.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forSelectedAudioCache || currentCache.hasItem(fromUri))) {
					// The status becomes ERROR. A non-empty ERROR_MESSAGE is forwarded; otherwise
					// a bare ERROR is sent.
					currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

					String errorMessage = intent.getStringExtra("com.melnolia.babycry.sound.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					}
					else {
						broadcastError();
					}

					boolean isDownloading = (forSelectedAudioCache || isDownloading(fromUri));
					if (isDownloading) {
						if (downloadingKeys != null)
						{
							downloadingKeys.remove(fromUri);
							if (downloadingKeys.isEmpty()) {
								downloadingKeys = null;
							}
						}

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles only replies for pendingSaveFile. Each of the three results clears it and starts the
	 * queued load, if any. Only SAVED stamps lastSaveTime, so after CANCELLED or ERROR the changes
	 * still count as unsaved and the next saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.melnolia.babycry.sound.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.melnolia.babycry.sound.extra.FILENAME");
				if (filename == null || !filename.equals(pendingSaveFile)) {
					return;
				}
				// Stamping now makes hasUnsavedChanges false until the next status change.
				lastSaveTime = System.currentTimeMillis();
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.melnolia.babycry.sound.AudioCache.broadcast.SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.melnolia.babycry.sound.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
				pendingSaveFile = "";
				if (queuedFileName != null && queuedFileName.length() > 0) {
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			}

			if ("com.melnolia.babycry.sound.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.melnolia.babycry.sound.extra.FILENAME");
				if (filename == null || !filename.equals(pendingSaveFile)) {
					return;
				}
				broadcastCancelled(filename);
				pendingSaveFile = "";
				if (queuedFileName != null && queuedFileName.length() > 0) {
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			}

			if ("com.melnolia.babycry.sound.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.melnolia.babycry.sound.extra.FILENAME");
				if (filename == null || !filename.equals(pendingSaveFile)) {
					return;
				}
				broadcastError();
				pendingSaveFile = "";
				if (queuedFileName != null && queuedFileName.length() > 0) {
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * MERGE_AND_DELETE switches between two modes: folding an old cache file into the live one, or
	 * an ordinary load.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.melnolia.babycry.sound.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.melnolia.babycry.sound.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					return;
				}
				// Example: the live file is "a.cache" and the merged one is "old.cache". old's
				// registered map absorbs a's entries, becomes live, and is registered as
				// "a.cache". The file old.cache is deleted in the background, "notfound_old.cache"
				// is set, and old's registry entry is removed. Nothing happens when no map is
				// registered for the name.
				if (intent.getBooleanExtra("com.melnolia.babycry.sound.extra.MERGE_AND_DELETE", false)) {
					boolean merged = false;
					{
						// merge the loaded cache with the current one, then drop the loaded file
						if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
							AudioCacheMap cacheMap = getCacheMap(filename);
							if (cacheMap != null) {
								cacheMap.deleteListener = mapListener;
								cacheMap.statusListener = cacheStatusListener;
								if (cacheMap != currentCache && currentCache != null) {
									cacheMap.mergeFrom(currentCache);
								}
								currentCache = cacheMap;
								AudioCacheService.registerCacheMap(currentFileName, currentCache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File f = getFileStreamPath(filename);
								String toPath = f.getAbsolutePath();
								if (f.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteFinished(boolean result)
										{
										}
									});
									task.execute(toPath);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheRegistry != null) {
									cacheRegistry.remove(filename);
								}
								merged = true;
							}
						}
					}
					if (merged) {
						// Stamping the change time makes the next saveIfChanged write the merged
						// map under currentFileName.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else if (filename.equals(currentFileName) || filename.equals(pendingLoadFile)) {
					// A load asked for under another name makes that cache current. Passing true
					// folds entries still unsaved in the outgoing map into the loaded one, so
					// downloads made during the load are kept.
					switchCache(filename, true);
					// Clearing it keeps the saver receiver from starting this load again.
					if (filename.equals(queuedFileName)) {
						queuedFileName = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					// Cleared after switchCache, so a load of this name can be requested again.
					pendingLoadFile = "";
				}
			}

			if ("com.melnolia.babycry.sound.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.melnolia.babycry.sound.extra.FILENAME");
				// Cancellation matters only for the pending load; replies for other names are
				// dropped.
				if (filename == null || !filename.equals(pendingLoadFile)) {
					return;
				}
				broadcastCancelled(filename);
				pendingLoadFile = "";
			}

			if ("com.melnolia.babycry.sound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.melnolia.babycry.sound.extra.FILENAME");
				// In merge mode the name is only recorded as not found, with no broadcast. In
				// normal mode ERROR is broadcast, but only for the pending load.
				if (intent.getBooleanExtra("com.melnolia.babycry.sound.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename == null || !filename.equals(pendingLoadFile)) {
						return;
					}
					broadcastError();
					pendingLoadFile = "";
				}
			}

			if ("com.melnolia.babycry.sound.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.melnolia.babycry.sound.extra.FILENAME");
				if (intent.getBooleanExtra("com.melnolia.babycry.sound.extra.MERGE_AND_DELETE", false)) {
				}
				else {
					if (filename == null || !filename.equals(pendingLoadFile)) {
						return;
					}
					broadcastError();
					pendingLoadFile = "";
				}
			}
		}
	}

	/**
	 * Handles replies for downloads that AudioCacheUpdater wrote into a cache file other than the
	 * live one. For a key still tracked, SAVED releases its count and broadcasts DOWNLOADED;
	 * CANCELLED and ERROR release the count without a broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.melnolia.babycry.sound.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.melnolia.babycry.sound.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				String toPath = intent.getStringExtra("com.melnolia.babycry.sound.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.melnolia.babycry.sound.extra.AUTOPLAY", false);
				// The autoplay intent is sent before any bookkeeping. A cancelled PendingIntent is
				// ignored.
				if (autoplay) {
					var autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.melnolia.babycry.sound.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}

				// Either way DOWNLOADED is broadcast with KEY and PATH. Only a tracked key
				// releases a count, because the downloader receiver has already settled keys the
				// live map held.
				boolean isDownloading = isDownloading(key);
				if (isDownloading)
				{
					if (downloadingKeys != null) {
						downloadingKeys.remove(key);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
					}

					broadcastDownloaded(key, toPath);
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, toPath);
				}
			}

			if ("com.melnolia.babycry.sound.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.melnolia.babycry.sound.extra.KEY");
				// A key that is no longer tracked has already been settled, so returning here
				// keeps its count from being lowered twice.
				if (key == null || key.length() <= 0 || !isDownloading(key)) {
					return;
				}

				if (downloadingKeys != null)
				{
					downloadingKeys.remove(key);
					if (downloadingKeys.isEmpty()) {
						downloadingKeys = null;
					}
				}

				activeDownloadCount--;
				if (activeDownloadCount <= 0) {
					activeDownloadCount = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}

			if ("com.melnolia.babycry.sound.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.melnolia.babycry.sound.extra.KEY");
				if (key == null || key.length() <= 0 || !isDownloading(key)) {
					return;
				}

				if (downloadingKeys != null)
				{
					downloadingKeys.remove(key);
					if (downloadingKeys.isEmpty()) {
						downloadingKeys = null;
					}
				}

				activeDownloadCount--;
				if (activeDownloadCount <= 0) {
					activeDownloadCount = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}
	
	/**
	 * Records a cache file name as not found under the key "notfound_" plus the name, for example
	 * "notfound_old.cache", in the private "AudioCacheService" preferences. It is static and takes
	 * a Context, so the inner receivers pass AudioCacheService.this. apply() writes in the
	 * background, and an empty name is ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}
}
