/*
 * Adapts the shared AudioPlayerActivity to its playlist manager and a detail panel whose sixth
 * value is the item's URL rather than a description. Playlist get, set and load-intent calls pass
 * straight to static methods of the manager. Callbacks from the factory overrides keep this
 * activity and one AudioItem, write the detail fields, call updateTrackInfoLines, and then set
 * hasTrackInfo before the track-info dialog is shown. The error runnable touches none of these
 * fields.
 */
package com.garnerex.estudio;

import android.content.Intent;

/**
 * The stories screen. Its playlist is kept by Audioplayer_1597133690_659202c93f_PlaylistManager.
 */
public class Audioplayer_1597133690_659202c93f extends AudioPlayerActivity {
    /**
     * detailTitle and detailUrl come from the AudioItem, and artist, album and genre come from the
     * lookup or are empty. Both callbacks set detailComment to an empty string.
     */
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailUrl;
    /**
     * Stays false until a callback has filled the detail fields.
     */
    boolean hasTrackInfo;
    /** The message of the last playlist load that ended with code -1 or -3. */
    String playlistLoadMessage;

    public Audioplayer_1597133690_659202c93f() {
        super(Audioplayer_1597133690_659202c93f_PlaylistManager.class,
                Audioplayer_1597133690_659202c93f_PlaylistManager.getActionPrefix(), "1597133690_659202c93f");
    }

    void updateTrackInfoLines() {
        setTrackInfoLines(R.string.label_genre, R.string.label_url,
                detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailUrl);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1597133690_659202c93f_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1597133690_659202c93f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597133690_659202c93f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isTrackInfoReady() {
        return hasTrackInfo;
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1597133690_659202c93f_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1597133690_659202c93f_EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoErrorRunnable() {
        return new Audioplayer_1597133690_659202c93f_TrackInfoErrorRunnable(this);
    }

    @Override
    PlaylistDataLoader.PlaylistLoadListener playlistLoadListener(AudioItem item) {
        return new Audioplayer_1597133690_659202c93f_PlaylistLoadCallback(this, item);
    }
}
