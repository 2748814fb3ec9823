package com.garnerex.estudio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the fresh playlists that the playlist managers load, by id, and the expanded playlists
 * that replace them.
 */
public final class AudioService {
    static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            playlists.put(playlist.id, playlist);
        }
    }

    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }
}
