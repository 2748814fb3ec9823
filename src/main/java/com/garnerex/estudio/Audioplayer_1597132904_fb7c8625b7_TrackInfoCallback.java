/*
 * When track info for one AudioItem arrives, fills the activity's info fields from it and from the
 * item, then replaces the progress dialog with the track info dialog.
 */
package com.garnerex.estudio;

final class Audioplayer_1597132904_fb7c8625b7_TrackInfoCallback implements TrackInfoListener {
     Audioplayer_1597132904_fb7c8625b7_TrackInfoCallback(Audioplayer_1597132904_fb7c8625b7 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
    	// The progress dialog is closed and the lookup marked finished before any field is filled.
    	activity.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);

    	activity.finishTrackInfoLookup();

    	// Title and description always come from the item, never from trackInfo.
    	activity.infoTitle = item.title;
        if (trackInfo != null) {
        	activity.infoArtist = trackInfo.artist;
        	activity.infoAlbum = trackInfo.album;
        	activity.infoGenre = trackInfo.genre;
        }
        else {
        	// A null result clears these fields to empty strings so values from an earlier track
        	// are not shown.
        	activity.infoArtist = "";
        	activity.infoAlbum = "";
        	activity.infoGenre = "";
        }

        {  
        	activity.infoComment = "";
        	activity.infoDescription = item.description;
        }

        // Called after every info field is set so the lines are built from the new values.
        activity.updateTrackInfoLines();

    	// showTrackInfo is set and removeTrackInfoDialog runs before showDialog, so the dialog is
    	// shown only after both steps.
    	activity.showTrackInfo = true;
    	activity.removeTrackInfoDialog();


        activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }


	private final AudioItem item;
	private final Audioplayer_1597132904_fb7c8625b7 activity;
}
