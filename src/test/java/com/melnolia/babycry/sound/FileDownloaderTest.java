/*
 * Runs FileDownloader against a local HttpServer on a free loopback port and checks the local
 * broadcasts it sends and the files it leaves behind. The server maps a few paths to cases: a
 * redirect, a 3 MB audio body, an HTML page, a response that stalls until the test releases it,
 * and 404 for anything else. start() builds the download intent and starts the service. await()
 * polls the main looper until a given broadcast has arrived n times, because the download runs off
 * the main thread. got collects every broadcast, and start() clears it.
 */
package com.melnolia.babycry.sound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	static final String X = "com.melnolia.babycry.sound.extra.";
	/**
	 * 3 MB of pseudo-random bytes from a fixed seed, so every run serves the same content and a
	 * byte-for-byte comparison catches any corruption.
	 */
	static final byte[] BODY = new byte[3 * 1024 * 1024];
	static {
		new Random(1).nextBytes(BODY);
	}
	final Context context = RuntimeEnvironment.getApplication();
	final List<Intent> got = new ArrayList<>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context c, Intent i) { got.add(i); }
	};
	/**
	 * requested opens once the slow response has sent its first bytes, and release lets the
	 * handler finish, so the cancel test can act mid-download.
	 */
	final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
	/**
	 * The target file and its staging file beside it; both must be gone after a failure or a
	 * cancel.
	 */
	final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.mp3");
	final File temp = new File(file.getPath() + ".tmp");
	HttpServer server;
	/**
	 * Accept header of the latest request, written on the server thread, hence volatile.
	 */
	volatile String accept;
	String uri;

	@Before public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which start() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			accept = ex.getRequestHeaders().getFirst("Accept");
			if (path.equals("/r")) {
				ex.getResponseHeaders().add("Location", "/a.mp3");
				// A length of -1 sends no body; the downloader must follow Location to /a.mp3.
				ex.sendResponseHeaders(302, -1);
			} else if (path.equals("/a.mp3")) {
				ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
				ex.sendResponseHeaders(200, BODY.length);
				ex.getResponseBody().write(BODY);
			} else if (path.equals("/page")) {
				ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
				// text/html is on the unacceptable list start() sends, so this response must end
				// in ERROR.
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write(BODY, 0, 100);
			} else if (path.equals("/slow")) {
				// A length of 0 sends the body chunked, so the client gets no total size.
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write(BODY, 0, 100);
				ex.getResponseBody().flush();
				requested.countDown();
				try {
					// Waits up to 10 seconds for release; the second write can fail if the client
					// has already gone.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				ex.getResponseBody().write(BODY, 0, 100);
			} else {
				ex.sendResponseHeaders(404, -1);
			}
			ex.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
			filter.addAction("com.melnolia.babycry.sound.FileDownloader.broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	@After public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		server.stop(0);
	}

	ServiceController<FileDownloader> start(String path, boolean withTarget) {
		got.clear();
		uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		Intent i = new Intent(context, FileDownloader.class)
				.putExtra(X + "FROM_URI", uri)
				.putExtra(X + "ACCEPT_HEADER", "audio/*")
				.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
		// Without TO_PATH the request has no target, which the downloader answers with the
		// invalid-parameters error.
		if (withTarget) {
			i.putExtra(X + "TO_PATH", file.getPath());
		}
		// Start id 1; onStartCommand runs here, and the download then proceeds off the main
		// thread, which is why await polls.
		return Robolectric.buildService(FileDownloader.class, i).create().startCommand(0, 1);
	}

	// Waits for the n-th broadcast ending in name, then returns the actions' last words.
	List<String> await(String name, int n) throws InterruptedException {
		List<String> names = new ArrayList<>();
		// At most 1000 rounds of 10 ms, about 10 seconds; the names are rebuilt from got each
		// round, so an action ending in .PROGRESS becomes PROGRESS.
		for (int t = 0; t < 1000 && Collections.frequency(names, name) < n; t++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
			names.clear();
			for (Intent i : got) {
				names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
			}
		}
		return names;
	}

	String error() {
		// Message of the newest broadcast, which in the failure cases is the ERROR one.
		return got.get(got.size() - 1).getStringExtra(X + "ERROR_MESSAGE");
	}

	@Test public void downloadFollowsRedirectReportsProgressAndReplacesFile() throws Exception {
		// A one-byte file already at the target must end up replaced by the full body.
		Files.write(file.toPath(), new byte[] {1});
		ServiceController<FileDownloader> c = start("/r", true);
		// The third broadcast, at index 2, is the last PROGRESS, and it reports every byte of a
		// known total.
		assertEquals(List.of("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), await("DOWNLOADED", 1));
		c.destroy();
		assertEquals("audio/*", accept);
		Intent last = got.get(2);
		assertEquals(BODY.length, last.getLongExtra(X + "PROGRESS_BYTES", 0));
		assertEquals(BODY.length, last.getLongExtra(X + "TOTAL_BYTES", 0));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		assertFalse(temp.exists());
	}

	@Test public void failuresBroadcastError() throws Exception {
		start("/missing", true);
		// Index 1 because DOWNLOADING comes first; the message names the status code.
		assertEquals("ERROR", await("ERROR", 1).get(1));
		assertTrue(error(), error().contains("404"));
		start("/page", true);
		assertEquals("ERROR", await("ERROR", 1).get(1));
		assertTrue(error(), error().contains("text/html"));
		// The rejected page must leave neither the target nor its temp file.
		assertFalse(file.exists() || temp.exists());
		start("/a.mp3", false);
		// No DOWNLOADING comes before the ERROR, so the request is rejected before any transfer
		// starts.
		assertEquals(List.of("ERROR"), await("ERROR", 1));
		assertEquals(context.getString(R.string.error_invalid_parameters), error());
	}

	@Test public void cancelStopsDownload() throws Exception {
		ServiceController<FileDownloader> c = start("/slow", true);
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// stopSelf in onStartCommand: Android then destroys the service, dropping the queued cancel intent.
		c.withIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", uri)).startCommand(0, 2).destroy();
		// Releasing the server after the cancel lets the stalled handler finish; the downloader
		// must already have stopped.
		release.countDown();
		List<String> names = await("CANCELLED", 2);
		// Neither DOWNLOADED nor ERROR may follow the cancel.
		assertFalse(names.toString(), names.contains("DOWNLOADED") || names.contains("ERROR"));
		assertFalse(file.exists() || temp.exists());
	}

	@Test public void cancelWithoutExtrasIsNoDownloadAndStopsTheNextOne() throws Exception {
		got.clear();
		// A cancel with no FROM_URI matches no running download; as the expected list shows, it
		// still yields CANCELLED and also cancels the download started next.
		ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class, new Intent(FileDownloader.ACTION_CANCEL)).create().startCommand(0, 1);
		uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
		c.withIntent(new Intent(context, FileDownloader.class).putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", file.getPath())).startCommand(0, 2);
		// The second download is announced and then cancelled.
		assertEquals(List.of("CANCELLED", "DOWNLOADING", "CANCELLED"), await("CANCELLED", 2));
		assertFalse(file.exists() || temp.exists());
	}
}
