package com.garnerex.estudio;

// Referenced classes of package com.garnerex.estudio:
//            AudioItem, Audioplayer_1597132188_4d597ced48, PlaylistData, PlaylistDataLoader

final class Audioplayer_1597132188_4d597ced48_PlaylistLoadCallback implements PlaylistDataLoader.PlaylistLoadListener {

    final Audioplayer_1597132188_4d597ced48 audioplayer;
    final AudioItem item;

    Audioplayer_1597132188_4d597ced48_PlaylistLoadCallback(final Audioplayer_1597132188_4d597ced48 audioplayer_1597132188_4d597ced48, final AudioItem audioitem) {
        super();
        audioplayer = audioplayer_1597132188_4d597ced48;
        item = audioitem;
    }

    @Override
    public final void onError(final String s, final int i) {
        // Only messages with code -3 or -1 are kept in lastMessage. All other codes are ignored.
        if(i == -3 || i == -1) {
            audioplayer.lastMessage = s;
        }
    }

    @Override
    public final void onLoaded(final PlaylistData playlistData) {
    	// Passes the loaded data back to the player with the item this listener was created for.
    	audioplayer.onPlaylistDataLoaded(this.item, playlistData);
    	
    }
}
