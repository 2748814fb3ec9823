/*
 * Ties the shared AudioPlayerActivity to one playlist manager and six track-info fields. The
 * constructor passes the base class the manager class, the manager's action prefix and an id
 * string. The playlist overrides forward to static methods of that manager, so the current
 * playlist is held there, not in the activity. The factory overrides hand out callbacks that each
 * hold this activity and one AudioItem; these callbacks write the fields and trackInfoReady
 * directly and call updateTrackInfoLines before the track-info dialog is shown.
 */
package com.garnerex.estudio;

import android.content.Intent;

/**
 * The dictation screen. Its playlist is kept by Audioplayer_1597132188_4d597ced48_PlaylistManager.
 */
public class Audioplayer_1597132188_4d597ced48 extends AudioPlayerActivity {
    /**
     * trackTitle and trackDescription come from the AudioItem; artist, album and year come from
     * the TrackInfo or are empty strings.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;
    /** The message of the last playlist load that ended with code -1 or -3. */
    String lastMessage;

    public Audioplayer_1597132188_4d597ced48() {
        super(Audioplayer_1597132188_4d597ced48_PlaylistManager.class,
                Audioplayer_1597132188_4d597ced48_PlaylistManager.getActionPrefix(), "1597132188_4d597ced48");
    }

    void updateTrackInfoLines() {
        setTrackInfoLines(R.string.label_year, R.string.label_description,
                trackTitle, trackArtist, trackAlbum,
                trackYear, trackComment, trackDescription);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1597132188_4d597ced48_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1597132188_4d597ced48_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597132188_4d597ced48_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1597132188_4d597ced48_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1597132188_4d597ced48_EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoErrorRunnable() {
        return new Audioplayer_1597132188_4d597ced48_TrackInfoErrorRunnable(this);
    }

    @Override
    PlaylistDataLoader.PlaylistLoadListener playlistLoadListener(AudioItem item) {
        return new Audioplayer_1597132188_4d597ced48_PlaylistLoadCallback(this, item);
    }
}
