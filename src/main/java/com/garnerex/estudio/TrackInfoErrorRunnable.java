/*
 * Closes the activity's progress dialog and shows a long toast saying the track info could not be
 * fetched; no track fields are changed.
 */
package com.garnerex.estudio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1597129679_2e4d265fbf activity;

	TrackInfoErrorRunnable(Audioplayer_1597129679_2e4d265fbf activity) {
		this.activity = activity;
	}

	@Override
    public final void run() {
		activity.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);

		Toast.makeText(
			activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
