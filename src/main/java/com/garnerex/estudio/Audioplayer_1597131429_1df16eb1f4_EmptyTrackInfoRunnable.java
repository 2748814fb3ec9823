/*
 * Shows the track dialog for an item when no track info is available: it closes the progress
 * dialog, ends the lookup, sets the outer's selected fields to the item's title and url with the
 * other fields blank, refreshes the info lines, and only then shows the track-info dialog.
 */
package com.garnerex.estudio;

/**
 * Shows the track dialog for the selected audio item without any extra track info.
 */
final class Audioplayer_1597131429_1df16eb1f4_EmptyTrackInfoRunnable implements Runnable {
    final Audioplayer_1597131429_1df16eb1f4 outer;
    final AudioItem item;

    
    Audioplayer_1597131429_1df16eb1f4_EmptyTrackInfoRunnable(Audioplayer_1597131429_1df16eb1f4 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
        outer.finishTrackInfoLookup();
        outer.removeTrackInfoDialog();
        outer.selectedTitle = item.title;
        outer.selectedArtist = "";
        outer.selectedAlbum = "";
        outer.selectedGenre = "";
        outer.selectedComment = "";
        outer.selectedPath = item.url;
        outer.updateTrackInfoLines();
        outer.trackDialogRequested = true;
        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
    
}
