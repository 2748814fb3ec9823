/*
 * Joins the shared AudioPlayerActivity to its own playlist manager, with a genre line in the track
 * info. Playlist reads and writes go through static methods of that manager, so this activity
 * keeps no playlist of its own. Each factory override builds a callback that holds this activity
 * and the requested item. The callbacks fill the info fields, call updateTrackInfoLines and then
 * set showTrackInfo, which isTrackInfoReady reports.
 */
package com.garnerex.estudio;

import android.content.Intent;

/**
 * The vocabulary screen. Its playlist is kept by Audioplayer_1597132904_fb7c8625b7_PlaylistManager.
 */
public class Audioplayer_1597132904_fb7c8625b7 extends AudioPlayerActivity {
    /**
     * Both callbacks set infoComment to an empty string, and take infoTitle and infoDescription
     * from the AudioItem.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showTrackInfo;
    /** The message of the last playlist load that ended with code -1 or -3. */
    String playlistLoadMessage;

    public Audioplayer_1597132904_fb7c8625b7() {
        super(Audioplayer_1597132904_fb7c8625b7_PlaylistManager.class,
                Audioplayer_1597132904_fb7c8625b7_PlaylistManager.getActionPrefix(), "1597132904_fb7c8625b7");
    }

    /**
     * Reads the six fields at call time, so the callbacks assign all of them first; otherwise the
     * previous track's values would be shown.
     */
    void updateTrackInfoLines() {
        setTrackInfoLines(R.string.label_genre, R.string.label_description,
                infoTitle, infoArtist, infoAlbum,
                infoGenre, infoComment, infoDescription);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1597132904_fb7c8625b7_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1597132904_fb7c8625b7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597132904_fb7c8625b7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isTrackInfoReady() {
        return showTrackInfo;
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1597132904_fb7c8625b7_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1597132904_fb7c8625b7_EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoErrorRunnable() {
        return new Audioplayer_1597132904_fb7c8625b7_TrackInfoErrorRunnable(this);
    }

    @Override
    PlaylistDataLoader.PlaylistLoadListener playlistLoadListener(AudioItem item) {
        return new Audioplayer_1597132904_fb7c8625b7_PlaylistLoadCallback(this, item);
    }
}
