package com.garnerex.estudio;

/**
 * Fills in the details of the selected audio item with the received track info
 * (or empty values if there is none) and shows the track dialog.
 */
final class Audioplayer_1597131429_1df16eb1f4_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1597131429_1df16eb1f4 outer;
    final AudioItem item;

    
    Audioplayer_1597131429_1df16eb1f4_TrackInfoCallback(Audioplayer_1597131429_1df16eb1f4 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        outer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
        outer.finishTrackInfoLookup();
        outer.selectedTitle = item.title;
        if (trackInfo != null) {
            outer.selectedArtist = trackInfo.artist;
            outer.selectedAlbum = trackInfo.album;
            outer.selectedGenre = trackInfo.genre;
        } else {
            outer.selectedArtist = "";
            outer.selectedAlbum = "";
            outer.selectedGenre = "";
        }
        outer.selectedComment = "";
        // All selected fields are set before updateTrackInfoLines and showDialog, which come after
        // them here.
        outer.selectedPath = item.url;
        outer.updateTrackInfoLines();
        outer.trackDialogRequested = true;
        outer.removeTrackInfoDialog();
        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
