/*
 * An IntentService that, for each queued request, downloads one URI to a file on its worker thread
 * and reports each stage as a local broadcast: downloading, progress, downloaded, cancelled or
 * error, each carrying the request's extras. Cancel requests are handled in onStartCommand on the
 * main thread before they are queued, by setting volatile flags that the worker's progress
 * listener polls; onDestroy sets the same flags. fromUri and timestamp record the request being
 * worked on so a cancel can be matched against it.
 */
package com.melnolia.babycry.sound;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	@SuppressWarnings("WeakerAccess") public final static String ACTION_CANCEL = "com.melnolia.babycry.sound.FileDownloader.action.CANCEL";
	@SuppressWarnings("WeakerAccess") public static final String BROADCAST_PROGRESS = "com.melnolia.babycry.sound.FileDownloader.broadcast.PROGRESS";
	@SuppressWarnings("WeakerAccess") public static final String BROADCAST_DOWNLOADED = "com.melnolia.babycry.sound.FileDownloader.broadcast.DOWNLOADED";
	@SuppressWarnings("WeakerAccess") public static final String BROADCAST_CANCELLED = "com.melnolia.babycry.sound.FileDownloader.broadcast.CANCELLED";
	@SuppressWarnings("WeakerAccess") public static final String BROADCAST_ERROR = "com.melnolia.babycry.sound.FileDownloader.broadcast.ERROR";
	@SuppressWarnings("WeakerAccess") public static final String BROADCAST_DOWNLOADING = "com.melnolia.babycry.sound.FileDownloader.broadcast.DOWNLOADING";

	private static final String EXTRA_FROM_URI = "com.melnolia.babycry.sound.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.melnolia.babycry.sound.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.melnolia.babycry.sound.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.melnolia.babycry.sound.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.melnolia.babycry.sound.extra.OVERWRITE";
	private static final String EXTRA_PROGRESS_BYTES = "com.melnolia.babycry.sound.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.melnolia.babycry.sound.extra.TOTAL_BYTES";
	public static final String EXTRA_TIMESTAMP = "com.melnolia.babycry.sound.extra.TIMESTAMP";
	public static final String EXTRA_ERROR_MESSAGE = "com.melnolia.babycry.sound.extra.ERROR_MESSAGE";

	/**
	 * Obtained in onCreate and used by every send method, so broadcasts reach only receivers
	 * registered in this app process.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile long timestamp;
	private volatile boolean cancelled;
	private volatile String fromUri;
	volatile DownloadProgressListener activeDownload;

    public FileDownloader() {
        super("FileDownloader");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting both flags makes a running transfer stop at its next progress callback.
		cancelled = true;
		if (activeDownload != null) {
			activeDownload.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				// Check for matching parameters before cancelling
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				// A timestamp of 0 means the cancel carries none.
				long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean isLatest = true;
				// A cancel counts as stale only when both timestamps are present and the cancel's
				// is older. Example: ts 100 against timestamp 200 is rejected; ts 0 always passes.
				if (ts != 0 && timestamp != 0 && ts < timestamp) {
					isLatest = false;
				}
				// A null URI cancels whatever is running, an empty URI cancels nothing, and any
				// other URI must equal the current one and not be stale. The broadcast names the
				// current download's URI, not the cancel's.
				if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && isLatest)) {
					cancelled = true;
					if (activeDownload != null) {
						activeDownload.cancelled = true;
					}
					sendCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// The cancel intent is still queued here; onHandleIntent then returns early for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancelling is done in onStartCommand; nothing more to do here.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Stored in fields before downloading so onStartCommand can match incoming cancels against
		// this request.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without the extra an existing file is overwritten.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri != null && toPath != null) {
			File file = download(fromUri, toPath, acceptHeader, unacceptable, overwrite, intent);
			// Checked before the file result, so a cancelled transfer reports cancelled even when
			// download returned a file. A null file means an error broadcast was already sent.
			if (cancelled) {
				sendCancelled(fromUri, intent);
				return;
			}
			if (file != null) {
				sendDownloaded(fromUri, file.getAbsolutePath(), intent);
			}
		} else {
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		File file = new File(toPath);
		// When the target is a directory, the file name is guessed from the URI and the file goes
		// inside it.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename != null) {
				file = new File(file, filename);
			} else {
				// Not caught in this class, so it propagates out of onHandleIntent.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}
		// With overwrite off, an existing file is returned untouched and onHandleIntent then
		// reports it as downloaded.
		if (!overwrite && file.exists()) {
			return file;
		}
		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		//noinspection deprecation
		WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (lock != null) {
				// Not reference-counted, so the single release in finally frees the lock; a failed
				// acquire is only logged and the download goes ahead.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			sendDownloading(fromUri, file.getAbsolutePath(), intent);
			// The listener gets a copy of the request intent so its progress broadcasts carry the
			// request's extras.
			activeDownload = new DownloadProgressListener(fromUri, new Intent(intent));
			FileDownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, activeDownload);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			sendError(fromUri, e.getMessage(), intent);
		} finally {
			// Runs on success, on IOException and on unchecked exceptions alike.
			if (lock != null) {
				if (lock.isHeld()) {
					lock.release();
				}
			}
		}
		return null;
	}

	/**
	 * FileDownloadHelper feeds this listener the total size and then progress counts.
	 */
	final class DownloadProgressListener implements FileDownloadHelper.DownloadListener {
		private long totalBytes;
		private String fromUri;
		private Intent intent;
		volatile boolean cancelled;

		DownloadProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		// Report progress every 5% of the total, but no more often than every 2 MB
		@Override public final int getProgressInterval() {
			// Example: 100 MB total gives 5 MB steps; 10 MB total gives 0.5 MB, so 2 MB is used;
			// an unknown total of 0 also gives 2 MB. The double-to-int cast saturates at
			// Integer.MAX_VALUE for huge totals.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}
		@Override public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		// Returns true when the download should stop
		@Override public final boolean onProgress(long bytes) {
			// After cancellation no further progress is broadcast, and returning true ends the
			// transfer. A cancel that reached the service before this listener existed counts too.
			cancelled |= FileDownloader.this.cancelled;
			if (!cancelled) {
				sendProgress(fromUri, bytes, totalBytes, intent);
			}
			return cancelled;
		}
	}

	private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
		// Request extras are copied first, so the URI and byte counts put afterwards replace any
		// same-named extras.
		Intent progress = new Intent();
		progress.setAction(BROADCAST_PROGRESS);
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			progress.putExtras(intent.getExtras());
		}
		progress.putExtra(EXTRA_FROM_URI, fromUri);
		progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(progress);
	}

	private void sendDownloading(String fromUri, String toPath, Intent intent) {
		Intent downloading = new Intent();
		downloading.setAction(BROADCAST_DOWNLOADING);
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			downloading.putExtras(intent.getExtras());
		}
		downloading.putExtra(EXTRA_FROM_URI, fromUri);
		downloading.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(downloading);
	}

	private void sendDownloaded(String fromUri, String toPath, Intent intent) {
		Intent downloaded = new Intent();
		downloaded.setAction(BROADCAST_DOWNLOADED);
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			downloaded.putExtras(intent.getExtras());
		}
		downloaded.putExtra(EXTRA_FROM_URI, fromUri);
		downloaded.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(downloaded);
	}

	private void sendCancelled(String fromUri, Intent intent) {
		// Copies every extra of the given intent, then sets the URI of the download being
		// cancelled.
		Intent cancelled = new Intent();
		cancelled.setAction(BROADCAST_CANCELLED);
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			cancelled.putExtras(intent);
		}
		cancelled.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(cancelled);
	}

	private void sendError(String fromUri, String errorMessage, Intent intent) {
		// The error message comes from the IOException or a string resource.
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			error.putExtras(intent);
		}
		error.putExtra(EXTRA_FROM_URI, fromUri);
		error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(error);
	}
}
