package com.garnerex.estudio;

import android.widget.Toast;

// Closes the progress dialog and tells the user that the track info is unavailable.
final class Audioplayer_1597131429_1df16eb1f4_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1597131429_1df16eb1f4 outer;
    
    
    Audioplayer_1597131429_1df16eb1f4_TrackInfoErrorRunnable(Audioplayer_1597131429_1df16eb1f4 outer) {
        this.outer = outer;
    }


    @Override
    public final void run() {
        outer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
