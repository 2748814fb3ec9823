/*
 * Fills the player's track-info fields once a lookup ends. Title and description always come from
 * the AudioItem, and comment is always blank. Artist, album and year come from the TrackInfo, or
 * are blank when it is null.
 */
package com.garnerex.estudio;

final class Audioplayer_1597132188_4d597ced48_TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1597132188_4d597ced48 audioplayer;
    final AudioItem item;

    Audioplayer_1597132188_4d597ced48_TrackInfoCallback(final Audioplayer_1597132188_4d597ced48 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo value) {
        audioplayer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
        audioplayer.finishTrackInfoLookup();
        audioplayer.trackTitle = item.title;
        // A null TrackInfo still counts as a finished lookup and still shows the dialog.
        if(value != null) {
            audioplayer.trackArtist = value.artist;
            audioplayer.trackAlbum = value.album;
            audioplayer.trackYear = value.year;
        } else {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackYear = "";
        }
        audioplayer.trackComment = "";
        audioplayer.trackDescription = item.description;
        audioplayer.updateTrackInfoLines();
        audioplayer.trackInfoReady = true;
        // Called only after trackInfoReady is set, just before showDialog opens the track-info
        // dialog again.
        audioplayer.removeTrackInfoDialog();
        audioplayer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
