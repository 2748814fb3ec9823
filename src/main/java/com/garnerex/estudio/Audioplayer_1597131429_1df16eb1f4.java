/*
 * Binds the base screen to this playlist, whose file is playlist_1597131429_1df16eb1f4.json. On
 * the main thread, the track info callback and the empty-info runnable fill the selected fields,
 * call updateTrackInfoLines, set trackDialogRequested and show dialog 2. The error runnable only
 * removes dialog 3 and shows a toast, and playlistLoadMessage is written by the playlist load
 * callback.
 */
package com.garnerex.estudio;

import android.content.Intent;

/**
 * The listening screen. Its playlist is kept by Audioplayer_1597131429_1df16eb1f4_PlaylistManager.
 */
public class Audioplayer_1597131429_1df16eb1f4 extends AudioPlayerActivity {
    String selectedTitle;
    String selectedArtist;
    String selectedAlbum;
    String selectedGenre;
    String selectedComment;
    String selectedPath;
    boolean trackDialogRequested;
    /** The message of the last playlist load that ended with code -1 or -3. */
    String playlistLoadMessage;

    public Audioplayer_1597131429_1df16eb1f4() {
        // The base class builds the PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED
        // actions from this prefix, so it must match what the manager broadcasts.
        super(Audioplayer_1597131429_1df16eb1f4_PlaylistManager.class,
                Audioplayer_1597131429_1df16eb1f4_PlaylistManager.getPrefix(), "1597131429_1df16eb1f4");
    }

    void updateTrackInfoLines() {
        // Genre, not year, fills the fourth line here; the six values go to the labels in order,
        // title first and path last.
        setTrackInfoLines(R.string.label_genre, R.string.label_url,
                selectedTitle, selectedArtist, selectedAlbum, selectedGenre, selectedComment, selectedPath);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1597131429_1df16eb1f4_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1597131429_1df16eb1f4_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597131429_1df16eb1f4_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackDialogRequested;
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1597131429_1df16eb1f4_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1597131429_1df16eb1f4_EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoErrorRunnable() {
        return new Audioplayer_1597131429_1df16eb1f4_TrackInfoErrorRunnable(this);
    }

    @Override
    PlaylistDataLoader.PlaylistLoadListener playlistLoadListener(AudioItem item) {
        return new Audioplayer_1597131429_1df16eb1f4_PlaylistLoadCallback(this, item);
    }
}
