/*
 * Handles a failed track-info lookup by closing the progress dialog and showing a long toast. The
 * info fields and showTrackInfo are left untouched, so earlier info stays.
 */
package com.garnerex.estudio;

import android.widget.Toast;

final class Audioplayer_1597132904_fb7c8625b7_TrackInfoErrorRunnable implements Runnable {
     Audioplayer_1597132904_fb7c8625b7_TrackInfoErrorRunnable(Audioplayer_1597132904_fb7c8625b7 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
    	activity.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
         Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }


	private final Audioplayer_1597132904_fb7c8625b7 activity;
}
