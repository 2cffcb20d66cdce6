/*
 * Exercises the playlist manager service by calling onHandleIntent directly with SAVE, LOAD,
 * EXPAND and CANCEL intents, then reading the local broadcasts it sends and the status it records.
 * setUp clears the static current playlist and registers a receiver for the five result
 * broadcasts. handle() clears received, runs the intent, idles the main looper so posted
 * broadcasts arrive, and checks the newest one's action.
 */
package com.melnolia.babycry.sound;

import static com.melnolia.babycry.sound.Audioplayer_1582133137_2b7d65dcb3_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private Audioplayer_1582133137_2b7d65dcb3_PlaylistManager service;
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		// The current playlist is static; clearing it first keeps one test's playlist out of the
		// next.
		setCurrentPlaylist(null);
		service = Robolectric.buildService(Audioplayer_1582133137_2b7d65dcb3_PlaylistManager.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {BROADCAST_SAVED, BROADCAST_ERROR, BROADCAST_LOADED, BROADCAST_EXPANDED, BROADCAST_NOT_LOADED}) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private Intent intent(String action, String filename) {
		// Explicit intent to the service class, carrying the file name extra.
		return new Intent(action, null, service, Audioplayer_1582133137_2b7d65dcb3_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
	}

	/** Handles the intent and returns the last broadcast, checking its action. */
	private Intent handle(Intent intent, String expectedBroadcast) {
		received.clear();
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Fails with an index error if the intent produced no broadcast at all.
		Intent last = received.get(received.size() - 1);
		assertEquals(expectedBroadcast, last.getAction());
		return last;
	}

	private Intent load(String filename, long maxAge, String expectedBroadcast) {
		// maxAge is in milliseconds; a file saved longer ago than that is reported STALE.
		return handle(intent(ACTION_LOAD, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge), expectedBroadcast);
	}

	@Test
	public void savedPlaylistLoadsBack() {
		// Parallel arrays: index i of files, titles, descriptions and types together form track i,
		// for example b.mp3 with title B.
		setCurrentPlaylist(new Playlist.PlaylistExpander("p1", "Lullabies").addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build());
		handle(intent(ACTION_SAVE, "p.json"), BROADCAST_SAVED);
		assertEquals(LoadStatus.SAVED, getStatus(service));
		// Cleared so the following load must rebuild the playlist from p.json.
		setCurrentPlaylist(null);

		assertEquals("p1", load("p.json", 60000, BROADCAST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(LoadStatus.FRESH, getStatus(service));
		Playlist loaded = getCurrentPlaylist();
		assertEquals("Lullabies", loaded.title);
		assertEquals(2, loaded.tracks.size());
		assertEquals("b.mp3", loaded.tracks.get(1).file);
		assertEquals("B", loaded.tracks.get(1).title);
	}

	@Test
	public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
		setCurrentPlaylist(new Playlist.PlaylistExpander("p1", "Lullabies").build());
		handle(intent(ACTION_SAVE, "old.json"), BROADCAST_SAVED);
		// Sleeping 20 ms makes the file older than the 10 ms max age used next.
		Thread.sleep(20);
		assertEquals("STALE", load("old.json", 10, BROADCAST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
		assertEquals("NOT_FOUND", load("missing.json", 0, BROADCAST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
		try (OutputStream out = service.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not json".getBytes("UTF-8"));
		}
		assertEquals("ERROR_LOADING", load("bad.json", 0, BROADCAST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
		// An empty file name also fails with ERROR_LOADING, but through the ERROR broadcast rather
		// than NOT_LOADED.
		assertEquals("ERROR_LOADING", load("", 0, BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void expandAddsOneTrackPerFileAndSavesWhenAsked() {
		setCurrentPlaylist(new Playlist.PlaylistExpander("p1", "Lullabies").build());
		received.clear();
		// Platform string arrays serve as track data; only their lengths and the first file are
		// checked.
		service.onHandleIntent(intent(ACTION_EXPAND, "x.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
				.putExtra(EXTRA_FILES_RES_ID, android.R.array.phoneTypes)
				.putExtra(EXTRA_TITLES_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.postalAddressTypes)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.organizationTypes));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BROADCAST_EXPANDED, received.get(0).getAction());
		assertEquals("p1", received.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
		// SAVE_AFTER_EXPANDING adds a SAVED broadcast after EXPANDED.
		assertEquals(BROADCAST_SAVED, received.get(1).getAction());
		String[] files = service.getResources().getStringArray(android.R.array.phoneTypes);
		assertEquals(files.length, getCurrentPlaylist().tracks.size());
		assertEquals(files[0], getCurrentPlaylist().tracks.get(0).file);
		// The expanded playlist is also handed to AudioService's static playlist.
		assertEquals(files.length, AudioService.playlist.tracks.size());
		// Reloading x.json shows that the save kept every expanded track.
		load("x.json", 0, BROADCAST_LOADED);
		assertEquals(files.length, getCurrentPlaylist().tracks.size());
	}

	@Test
	public void saveWithoutPlaylistFails() {
		assertEquals("ERROR_SAVING", handle(intent(ACTION_SAVE, "p.json"), BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		assertEquals(LoadStatus.ERROR_SAVING, getStatus(service));
	}

	@Test
	public void cancelBeforeLoadIsReported() {
		// A cancel delivered through onStartCommand before any load makes the next load report
		// CANCELLED_LOADING.
		service.onStartCommand(new Intent(ACTION_CANCEL, null, service, Audioplayer_1582133137_2b7d65dcb3_PlaylistManager.class), 0, 1);
		assertEquals("CANCELLED_LOADING", load("p.json", 0, BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		assertEquals(LoadStatus.CANCELLED_LOADING, getStatus(service));
	}
}
