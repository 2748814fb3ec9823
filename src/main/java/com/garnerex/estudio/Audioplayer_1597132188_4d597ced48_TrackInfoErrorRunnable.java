/*
 * Run when track info cannot be obtained: it closes the progress dialog and shows a long toast.
 * The audioplayer also serves as the toast's Context.
 */
package com.garnerex.estudio;

import android.widget.Toast;

final class Audioplayer_1597132188_4d597ced48_TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1597132188_4d597ced48 audioplayer;

    Audioplayer_1597132188_4d597ced48_TrackInfoErrorRunnable(final Audioplayer_1597132188_4d597ced48 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
