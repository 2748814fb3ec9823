package com.garnerex.estudio;

/**
 * Passes the loaded data for an audio item back to the player and keeps the message of
 * the status codes -3 and -1.
 */
final class Audioplayer_1597131429_1df16eb1f4_PlaylistLoadCallback implements PlaylistDataLoader.PlaylistLoadListener {
    final Audioplayer_1597131429_1df16eb1f4 outer;
    final AudioItem item;

    
    Audioplayer_1597131429_1df16eb1f4_PlaylistLoadCallback(Audioplayer_1597131429_1df16eb1f4 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onError(String message, int code) {
        // Later messages for these codes overwrite earlier ones.
        if(code == -3 || code == -1){
            outer.playlistLoadMessage = message;
        }
    }
    
    @Override
    public final void onLoaded(PlaylistData playlistData) {
        outer.onPlaylistDataLoaded(item, playlistData);
    }
}
