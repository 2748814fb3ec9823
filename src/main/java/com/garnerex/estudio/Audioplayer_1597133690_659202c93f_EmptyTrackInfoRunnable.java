/*
 * Shows the track info dialog for an item using only its title and URL. Artist, album, genre and
 * comment are blanked after the progress dialog and any earlier track info dialog are removed.
 */
package com.garnerex.estudio;

final class Audioplayer_1597133690_659202c93f_EmptyTrackInfoRunnable implements Runnable {
	final Audioplayer_1597133690_659202c93f owner;
	final AudioItem item;

	Audioplayer_1597133690_659202c93f_EmptyTrackInfoRunnable(Audioplayer_1597133690_659202c93f o, AudioItem i) { owner = o; item = i; }

	@Override
	public final void run() {
		owner.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
		owner.finishTrackInfoLookup();
		owner.removeTrackInfoDialog();
		owner.detailTitle = item.title;
		owner.detailArtist = "";
		owner.detailAlbum = "";
		owner.detailGenre = "";
		owner.detailComment = "";
		owner.detailUrl = item.url;
		// The detail lines are rebuilt only after every detail field is set, and hasTrackInfo is
		// set before the dialog is shown.
		owner.updateTrackInfoLines();
		owner.hasTrackInfo = true;
		owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
