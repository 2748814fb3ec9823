package com.garnerex.estudio;

/**
 * Passes the loaded data for an audio item back to the player and keeps the message of
 * the status codes -3 and -1.
 */
final class Audioplayer_1597131429_1df16eb1f4_PlaylistLoadCallback implements PlaylistDataLoader.PlaylistLoadListener {
    final Audioplayer_1597131429_1df16eb1f4 outer;
    final AudioItem item;

    
    Audioplayer_1597131429_1df16eb1f4_PlaylistLoadCallback(Audioplayer_1597131429_1df16eb1f4 paramAnonymousAudioplayer_1597131429_1df16eb1f4,
            AudioItem paramAudioItem) {
        outer = paramAnonymousAudioplayer_1597131429_1df16eb1f4;
        item = paramAudioItem;
    }


    @Override
    public final void onError(String loaderStatus, int requestId) {
        // Later messages for these ids overwrite earlier ones.
        if(requestId == -3 || requestId == -1){
            outer.playlistLoadMessage = loaderStatus;
        }
    }
    
    @Override
    public final void onLoaded(PlaylistData playlistData) {
        outer.onPlaylistDataLoaded(item, playlistData);
    }
}
