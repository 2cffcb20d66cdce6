package com.melnolia.babycry.sound;

/**
 * Where the playlist manager hands its playlists to the audio player.
 */
public class AudioService {
	/** The playlist last loaded or expanded, kept for the audio player. */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
