/*
 * Drives the audio cache service under Robolectric through start intents and a bound API, then
 * checks its local broadcasts and its files. Each test creates services through service(), which
 * records their controllers so tearDown can destroy them. Helper services that the cache starts
 * (downloader, saver, loader, updater) are taken from the started-service queue with next() and
 * run synchronously on the test thread. The main looper is idled after each step so that posted
 * broadcasts land in got, which last() searches from the newest. AsyncTasks run inline because
 * setUp replaces their executor.
 */
package com.melnolia.babycry.sound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.*;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of the extra keys the cache and its helper services exchange; tests append names such
	 * as FROM_URI or TO_PATH.
	 */
	static final String X = "com.melnolia.babycry.sound.extra.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every local broadcast received, in arrival order; it is never cleared, so last() searches
	 * backwards to find the most recent one of an action.
	 */
	final List<Intent> got = new ArrayList<>();
	/**
	 * Controllers by service instance, so start() can deliver commands and tearDown can destroy
	 * whatever a test left running.
	 */
	final Map<AudioCacheService, ServiceController<AudioCacheService>> services = new HashMap<>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context c, Intent i) { got.add(i); }
	};

	@Before public void setUp() {
		// Makes external storage report as mounted for writing, the state StorageAvailability
		// checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs AsyncTask work inline on the submitting thread, so the background part finishes
		// before the call that started it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		// Listens for these six cache broadcast actions only; any other broadcast never reaches
		// got.
		for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
			filter.addAction("com.melnolia.babycry.sound.AudioCache.broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After public void tearDown() {
		// Destroys each service still in the map; a test that destroys one itself removes it
		// first, so it is not destroyed twice.
		for (ServiceController<AudioCacheService> controller : services.values()) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	AudioCacheService service() {
		// Created but not started; the map is keyed by the instance so later helpers can look up
		// its controller.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.put(controller.get(), controller);
		return controller.get();
	}

	/** What a bound client gets. */
	@SuppressWarnings("unchecked")
	static AudioCacheApi bind(AudioCacheService service) {
		// onBind returns a ServiceBinder whose service is the API object, as a client in the same
		// process would see it.
		return ((ServiceBinder<AudioCacheApi>)service.onBind(new Intent())).getService();
	}

	/** Starts the service with its own action's intent. */
	void start(AudioCacheService service, String action, String extra, String value) {
		// Action and extra names are built from fixed prefixes, for example action DOWNLOAD with
		// extra FROM_URI.
		Intent intent = new Intent("com.melnolia.babycry.sound.AudioCache.action." + action);
		intent.putExtra(X + extra, value);
		// Start id 1 on every call; the looper is then idled so that broadcasts posted by the
		// command arrive before the caller asserts.
		services.get(service).withIntent(intent).startCommand(0, 1);
		idle();
	}

	/** The next service started for cls, skipping others. */
	Intent next(Class<?> cls) {
		Intent intent;
		// Pops started intents until one targets cls; intents for other services are consumed and
		// lost, and null means the queue ran out, which fails the assertion.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()));
		assertNotNull(cls.getSimpleName() + " started", intent);
		return intent;
	}

	/** A started service created; the caller runs its intent on this thread. */
	static <T extends Service> T created(Class<T> cls, Intent intent) {
		// Only create runs, not onStartCommand, so the caller invokes onHandleIntent itself and
		// the work happens synchronously.
		return Robolectric.buildService(cls, intent).create().get();
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	Intent last(String action) {
		// Matches on the action suffix including its leading ".broadcast.", so DOWNLOADED cannot
		// match a longer name; returns null when none arrived.
		for (int i = got.size() - 1; i >= 0; i--) {
			if (got.get(i).getAction().endsWith(".broadcast." + action)) {
				return got.get(i);
			}
		}
		return null;
	}

	/**
	 * DOWNLOAD, then FileDownloader run with the started request. The file is written first, so
	 * FileDownloader (not overwriting) reports it DOWNLOADED without the network.
	 */
	Intent download(AudioCacheService service, String uri) throws IOException {
		start(service, "DOWNLOAD", "FROM_URI", uri);
		Intent request = next(FileDownloader.class);
		// The target path comes from the request the service built, so the file lands inside the
		// cache folder.
		new FileOutputStream(request.getStringExtra(X + "TO_PATH")).close();
		created(FileDownloader.class, request).onHandleIntent(request);
		idle();
		return request;
	}

	@Test public void downloadGoesThroughFileDownloaderIntoTheCache() throws IOException {
		AudioCacheService service = service();
		AudioCacheApi api = bind(service);
		service.switchCache("d.json", false);
		String uri = "http://127.0.0.1/d/cry.mp3";
		Intent request = download(service, uri);
		assertEquals(uri, request.getStringExtra(X + "FROM_URI"));
		assertEquals("d.json", request.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
		String path = api.getCachePath(uri);
		assertEquals(path, request.getStringExtra(X + "TO_PATH"));
		assertTrue(path.startsWith(api.getCacheFolderPath() + "/"));
		// A download is staged beside its final file, at the same path with .tmp appended.
		assertEquals(path + ".tmp", api.getTempPath(uri));
		assertEquals(path, last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertTrue(api.isCached(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, api.getCacheItem(uri).status);

		// Asked again, it is already in the cache: nothing is downloaded.
		shadowOf(app).clearStartedServices();
		start(service, "DOWNLOAD", "FROM_URI", uri);
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		// Answering from the cache must leave the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test public void deleteRemovesTheFile() throws IOException {
		AudioCacheService service = service();
		AudioCacheApi api = bind(service);
		String uri = "http://127.0.0.1/x/delete.mp3";
		download(service, uri);
		File file = new File(api.getCachePath(uri));
		assertTrue(file.exists());
		start(service, "DELETE", "FROM_URI", uri);
		assertFalse(file.exists());
		assertEquals(uri, last("DELETED").getStringExtra(X + "FROM_URI"));
		assertFalse(api.isCached(uri));

		// The service is destroyed while a file is still being deleted.
		String other = "http://127.0.0.1/x/other.mp3";
		download(service, other);
		File otherFile = new File(api.getCachePath(other));
		// Delivered straight to the service with start id 2, so the destroy below happens before
		// the looper is idled; the file and the DELETED broadcast are checked only after idling.
		service.onStartCommand(new Intent("com.melnolia.babycry.sound.AudioCache.action.DELETE").putExtra(X + "FROM_URI", other), 0, 2);
		// Removed from the map so tearDown does not destroy it again.
		services.remove(service).destroy();
		idle();
		assertFalse(otherFile.exists());
		assertEquals(other, last("DELETED").getStringExtra(X + "FROM_URI"));
	}

	@Test public void savedCacheLoadsBack() throws IOException {
		AudioCacheService service = service();
		String uri = "http://127.0.0.1/s/cry.mp3";
		download(service, uri);
		String path = bind(service).getCachePath(uri);
		shadowOf(app).clearStartedServices();
		start(service, "SAVE_CACHE", "FILENAME", "s.json");
		Intent save = next(AudioCacheSaver.class);
		created(AudioCacheSaver.class, save).onHandleIntent(save);
		idle();
		assertTrue(app.getFileStreamPath("s.json").exists());
		assertEquals("s.json", last("SAVED").getStringExtra(X + "FILENAME"));

		// As in a new process: nothing registered, so switchCache reads the file.
		AudioCacheService.registerCacheMap("s.json", null);
		AudioCacheService other = service();
		AudioCacheApi api = bind(other);
		other.switchCache("s.json", false);
		// The saved map is read through AudioCacheLoader, so until that runs the uri is not
		// cached.
		assertFalse(api.isCached(uri));
		Intent load = next(AudioCacheLoader.class);
		created(AudioCacheLoader.class, load).onHandleIntent(load);
		idle();
		assertEquals("s.json", last("LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(api.isCached(uri));
		assertEquals(path, api.getCachePath(uri));

		// LOAD_CACHE while no cache is current: the loaded map becomes current.
		AudioCacheService third = service();
		start(third, "LOAD_CACHE", "FILENAME", "s.json");
		load = next(AudioCacheLoader.class);
		created(AudioCacheLoader.class, load).onHandleIntent(load);
		idle();
		assertTrue(bind(third).isCached(uri));
	}

	@Test public void downloadForAnotherCacheGoesIntoItsFile() throws Exception {
		AudioCacheService service = service();
		AudioCacheApi api = bind(service);
		service.switchCache("u1.json", false);
		String uri = "http://127.0.0.1/u/cry.mp3";
		start(service, "DOWNLOAD", "FROM_URI", uri);
		Intent request = next(FileDownloader.class);
		// Switching caches while the download is in flight makes its result belong to a cache that
		// is no longer current.
		service.switchCache("u2.json", false);
		new FileOutputStream(request.getStringExtra(X + "TO_PATH")).close();
		created(FileDownloader.class, request).onHandleIntent(request);
		idle();
		// The downloader's result is not broadcast here; instead the service starts
		// AudioCacheUpdater with SET_DOWNLOADED to record it in u1.json.
		assertNull(last("DOWNLOADED"));
		assertFalse(api.isCached(uri));

		Intent update = next(AudioCacheUpdater.class);
		assertEquals("com.melnolia.babycry.sound.AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
		created(AudioCacheUpdater.class, update).onHandleIntent(update);
		idle();
		assertEquals(uri, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
		// Reads the saved map file directly to check the entry went into u1.json rather than the
		// current cache.
		assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("u1.json")).isCached(uri));
	}

	@Test public void fullMapDropsLeastRecentlyUsedItemAndItsFile() throws IOException {
		AudioCacheService service = service();
		AudioCacheApi api = bind(service);
		String a = "http://127.0.0.1/lru/a.mp3", b = "http://127.0.0.1/lru/b.mp3";
		download(service, a);
		download(service, b);
		File fileA = new File(api.getCachePath(a)), fileB = new File(api.getCachePath(b));
		// isCached counts as a use, which moves a ahead of b in recency order.
		api.isCached(a); // a is used again: b is now the least recently used
		// With a and b already in the map, this fills it to exactly the default size: indexes 2 to
		// size-1 add size-2 entries, so a size of 10 gives 8 flags and 10 entries.
		for (int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++) {
			api.setFlag("http://127.0.0.1/lru/" + i, false);
		}
		assertTrue(fileB.exists());
		// One entry past capacity evicts the least recently used item, b, and deletes its file;
		// idling lets the DELETED broadcast arrive.
		api.setFlag("http://127.0.0.1/lru/last", false);
		idle();
		assertFalse(fileB.exists());
		assertTrue(fileA.exists());
		assertEquals(b, last("DELETED").getStringExtra(X + "FROM_URI"));
		assertTrue(api.isCached(a));
		assertFalse(api.isDownloaded(b));
	}
}
