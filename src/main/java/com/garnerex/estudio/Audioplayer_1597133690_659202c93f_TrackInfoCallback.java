/*
 * Takes a track info result for one item, closes the progress dialog and copies artist, album and
 * genre into the owner's detail fields. It then rebuilds the detail lines and shows the track info
 * dialog again. The title and URL always come from the item, and the comment is always blank.
 */
package com.garnerex.estudio;

final class Audioplayer_1597133690_659202c93f_TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1597133690_659202c93f owner;
  final AudioItem item;

  Audioplayer_1597133690_659202c93f_TrackInfoCallback(final Audioplayer_1597133690_659202c93f o, final AudioItem i) { owner = o; item = i; }

	@Override public final void onTrackInfo(final TrackInfo data) {
		owner.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
		owner.finishTrackInfoLookup();
		owner.detailTitle = item.title;
		// A null result leaves empty strings rather than nulls in the artist, album and genre
		// fields.
		if(data != null) {
			owner.detailArtist = data.artist;
			owner.detailAlbum = data.album;
			owner.detailGenre = data.genre;
		}
		else {
			owner.detailArtist = "";
			owner.detailAlbum = "";
			owner.detailGenre = "";
		}
		owner.detailComment = "";
		owner.detailUrl = item.url;
		owner.updateTrackInfoLines();
		owner.hasTrackInfo = true;
		owner.removeTrackInfoDialog();
		owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	} // end onTrackInfo()
}
