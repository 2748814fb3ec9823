package com.garnerex.estudio;

/**
 * Routes the playlist read for one item back to its screen.
 */
final class Audioplayer_1597133690_659202c93f_PlaylistLoadCallback implements PlaylistDataLoader.PlaylistLoadListener {
	final Audioplayer_1597133690_659202c93f owner;
  final AudioItem item; 
  
  Audioplayer_1597133690_659202c93f_PlaylistLoadCallback(final Audioplayer_1597133690_659202c93f o, final AudioItem i) { owner = o; item = i; }

	@Override
	public final void onLoaded(final PlaylistData result) {
		owner.onPlaylistDataLoaded(item, result);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Only these error codes keep their message
		if(code == -3 || code == -1) {
			// Overwrites any earlier playlistLoadMessage; other codes leave it as it was.
			owner.playlistLoadMessage = message;
		}
	}			
											
}
