/*
 * Hands a playlist data loader's result for one AudioItem back to the activity, pairing each
 * successful result with the item captured at construction so the activity knows which item the
 * data belongs to.
 */
package com.garnerex.estudio;

final class Audioplayer_1597132904_fb7c8625b7_PlaylistLoadCallback implements PlaylistDataLoader.PlaylistLoadListener {
     Audioplayer_1597132904_fb7c8625b7_PlaylistLoadCallback(Audioplayer_1597132904_fb7c8625b7 activity,
			final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final PlaylistData result) {
        activity.onPlaylistDataLoaded(item, result);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only the status codes -3 and -1 keep their message.
        if (code == -3 ||
                code == -1) {
        	// The message is only stored on the activity; no other activity state is changed for
        	// any error code.
        	activity.playlistLoadMessage = message;
        }
    }


	private final AudioItem item;
	private final Audioplayer_1597132904_fb7c8625b7 activity;
}
