/*
 * Receives track info for one audio item, closes the progress dialog and ends the lookup. It
 * copies title, artist, album and year into the activity, then shows the track-info dialog.
 */
package com.garnerex.estudio;

final class TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1597129679_2e4d265fbf activity;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1597129679_2e4d265fbf activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo titleInfo) {
		activity.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
		activity.finishTrackInfoLookup();
		activity.trackTitle = item.title;
		// A null result leaves the same blank artist, album and year as EmptyTrackInfoRunnable,
		// with the title and URL still taken from the item.
		if (titleInfo != null) {
			activity.trackArtist = titleInfo.artist;
			activity.trackAlbum = titleInfo.album;
			activity.trackYear = titleInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackUrl = item.url;
		activity.updateTrackInfoLines();
		activity.trackInfoReady = true;
		// The old dialog is removed only after the fields are updated and just before the new one
		// is shown.
		activity.removeTrackInfoDialog();
		activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
