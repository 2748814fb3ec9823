package com.garnerex.estudio;

final class Audioplayer_1597132188_4d597ced48_EmptyTrackInfoRunnable implements Runnable {

    final Audioplayer_1597132188_4d597ced48 audioplayer;
    final AudioItem item;

    Audioplayer_1597132188_4d597ced48_EmptyTrackInfoRunnable(final Audioplayer_1597132188_4d597ced48 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Path with no track info. It fills the same fields as the TrackInfoListener does for null
        // info, but calls removeTrackInfoDialog before the fields are set.
        audioplayer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
        audioplayer.finishTrackInfoLookup();
        audioplayer.removeTrackInfoDialog();
        audioplayer.trackTitle = item.title;
        // Only title and description come from the item. The other fields are cleared so no values
        // from a previous track remain.
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackYear = "";
        audioplayer.trackComment = "";
        audioplayer.trackDescription = item.description;
        audioplayer.updateTrackInfoLines();
        audioplayer.trackInfoReady = true;
        audioplayer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
