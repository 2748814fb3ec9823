/*
 * Fills the info fields for an item that has no lookup data and shows the track-info dialog.
 */
package com.garnerex.estudio;

final class Audioplayer_1597132904_fb7c8625b7_EmptyTrackInfoRunnable implements Runnable {
     Audioplayer_1597132904_fb7c8625b7_EmptyTrackInfoRunnable(Audioplayer_1597132904_fb7c8625b7 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
    	activity.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);

    	activity.finishTrackInfoLookup();

    	// Unlike the lookup callback, this path removes the old track-info dialog before the
    	// fields change.
    	activity.removeTrackInfoDialog();

    	activity.infoTitle = item.title;
    	activity.infoArtist = "";
    	activity.infoAlbum = "";
    	activity.infoGenre = "";
    	activity.infoComment = "";
    	activity.infoDescription = item.description;

    	activity.updateTrackInfoLines();

    	// Set after updateTrackInfoLines, so the flag is true only once the lines use this item's
    	// fields.
    	activity.showTrackInfo = true;

        activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }


	private final AudioItem item;
	private final Audioplayer_1597132904_fb7c8625b7 activity;
}
