/*
 * Passes a playlist data load result for one audio item to the activity; on error it only records
 * the message, and only for two codes.
 */
package com.garnerex.estudio;

final class PlaylistLoadCallback implements PlaylistDataLoader.PlaylistLoadListener {
	final Audioplayer_1597129679_2e4d265fbf activity;
	final AudioItem item;

	PlaylistLoadCallback(Audioplayer_1597129679_2e4d265fbf activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
    public final void onLoaded(PlaylistData data) {
		activity.onPlaylistDataLoaded(item, data);
	}

	@Override
    public final void onError(String message, int code) {
		// Only these two error codes keep their message.
		if (code == -3 || 
				code == -1) {
			
			// Other codes leave trackLoadError unchanged, and no error ever calls
			// onPlaylistDataLoaded.
			activity.trackLoadError = message;
			
		}
	}
}
