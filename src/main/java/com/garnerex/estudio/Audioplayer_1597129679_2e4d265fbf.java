/*
 * Binds the base screen to this playlist: the id 1597129679_2e4d265fbf gives the file name
 * playlist_1597129679_2e4d265fbf.json. Each hook forwards to the playlist manager or returns a new
 * callback object built from this screen and the chosen item. The track fields feed
 * updateTrackInfoLines.
 */
package com.garnerex.estudio;

import android.content.Intent;

/**
 * The lessons screen. Its playlist is kept by Audioplayer_1597129679_2e4d265fbf_PlaylistManager.
 */
public class Audioplayer_1597129679_2e4d265fbf extends AudioPlayerActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    /**
     * Returned by isTrackInfoReady; onCreateDialog builds dialog 2 only while it is true, so it
     * must be set before showDialog(2).
     */
    boolean trackInfoReady;
    /** The message of the last playlist load that ended with code -1 or -3. */
    String trackLoadError;

    public Audioplayer_1597129679_2e4d265fbf() {
        super(Audioplayer_1597129679_2e4d265fbf_PlaylistManager.class,
                Audioplayer_1597129679_2e4d265fbf_PlaylistManager.getActionPrefix(), "1597129679_2e4d265fbf");
    }

    void updateTrackInfoLines() {
        // Year takes the fourth label and URL the sixth; all six values are needed, since
        // setTrackInfoLines reads one value per label.
        setTrackInfoLines(R.string.label_year, R.string.label_url,
                trackTitle, trackArtist, trackAlbum,
                trackYear, trackComment, trackUrl);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1597129679_2e4d265fbf_PlaylistManager.loadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1597129679_2e4d265fbf_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597129679_2e4d265fbf_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfoRunnable(AudioItem item) {
        return new EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    PlaylistDataLoader.PlaylistLoadListener playlistLoadListener(AudioItem item) {
        return new PlaylistLoadCallback(this, item);
    }
}
