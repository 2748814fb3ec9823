/*
 * Receives the result of a playlist data load for one AudioItem. It passes the loaded data on to
 * the player together with that item, and keeps an error message only for selected codes.
 */
package com.garnerex.estudio;

final class Audioplayer_1597132188_4d597ced48_PlaylistLoadCallback implements PlaylistDataLoader.PlaylistLoadListener {

    final Audioplayer_1597132188_4d597ced48 audioplayer;
    final AudioItem item;

    Audioplayer_1597132188_4d597ced48_PlaylistLoadCallback(final Audioplayer_1597132188_4d597ced48 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message in lastMessage; any other error code is ignored.
        if(code == -3 || code == -1) {
            audioplayer.lastMessage = message;
        }
    }

    @Override
    public final void onLoaded(final PlaylistData playlistData) {
    	audioplayer.onPlaylistDataLoaded(this.item, playlistData);
    	
    }
}
