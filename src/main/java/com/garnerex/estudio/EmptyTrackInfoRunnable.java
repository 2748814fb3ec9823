/*
 * Closes the activity's progress dialog, ends its track-info lookup and removes any old track-info
 * dialog. It then fills the track fields with only the item's title and URL, blanking artist,
 * album, year and comment, and shows the track-info dialog.
 */
package com.garnerex.estudio;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audioplayer_1597129679_2e4d265fbf activity;
	final AudioItem item;

	EmptyTrackInfoRunnable(Audioplayer_1597129679_2e4d265fbf activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
    public final void run() {
		activity.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
		activity.finishTrackInfoLookup();
		activity.removeTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackUrl = item.url;
		activity.updateTrackInfoLines();
		activity.trackInfoReady = true;
		activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
