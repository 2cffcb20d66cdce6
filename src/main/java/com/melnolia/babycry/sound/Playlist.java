package com.melnolia.babycry.sound;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is kept as JSON in a file in the app's files folder.
 */
public class Playlist {
	public String id;
	public String title;
	public String description;
	public String artwork;
	public String author;
	public String version;
	public final List<Track> tracks = new ArrayList<>();

	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	private Playlist() {
	}

	/**
	 * Builds the playlist that the loader read. The context and the byte are not used.
	 */
	public Playlist(PlaylistLoader loader, Context context, byte unused) {
		JSONObject json = loader.json;
		id = string(json, "id");
		title = string(json, "title");
		description = string(json, "description");
		artwork = string(json, "artwork");
		author = string(json, "author");
		version = string(json, "version");
		JSONArray list = json.optJSONArray("tracks");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject track = list.optJSONObject(i);
			if (track != null) {
				tracks.add(new Track(string(track, "file"), string(track, "title"), string(track, "description"), string(track, "type")));
			}
		}
	}

	private static String string(JSONObject json, String name) {
		return json.isNull(name) ? null : json.optString(name);
	}

	/**
	 * Reads a playlist file, or writes one with the time of saving.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when the file is missing, IOException when it cannot be read
		 * as a playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoadState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			}
			catch (IOException | JSONException e) {
				state = LoadState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			if (state == LoadState.RUNNING) {
				state = LoadState.FINISHED;
			}
		}

		public void save(Context context, String filename) throws IOException {
			JSONObject out;
			try {
				JSONArray list = new JSONArray();
				for (Track track : playlist.tracks) {
					list.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				timestamp = System.currentTimeMillis();
				out = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("artwork", playlist.artwork)
						.put("author", playlist.author).put("version", playlist.version)
						.put("tracks", list).put("timestamp", timestamp);
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
			try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				file.write(out.toString().getBytes("UTF-8"));
			}
		}
	}

	/**
	 * Makes a playlist with the given details and tracks taken from parallel arrays.
	 */
	public static class PlaylistExpander {
		public enum ExpandState { PENDING, RUNNING, CANCELLED, FINISHED }

		public volatile ExpandState state = ExpandState.PENDING;
		public String description;
		public String artwork;
		public String author;
		public String version;
		private final Playlist playlist = new Playlist();

		public PlaylistExpander(String id, String title) {
			playlist.id = id;
			playlist.title = title;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		/**
		 * Adds one track per file; a shorter titles, descriptions or types array leaves the rest
		 * null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == ExpandState.PENDING) {
				state = ExpandState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
			}
			return this;
		}

		private static String at(String[] array, int i) {
			return i < array.length ? array[i] : null;
		}

		/** Returns null when cancelled. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.author = author;
			playlist.version = version;
			state = ExpandState.FINISHED;
			return playlist;
		}
	}
}
