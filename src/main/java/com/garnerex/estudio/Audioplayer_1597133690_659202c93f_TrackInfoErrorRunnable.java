/*
 * Reports a failed detail lookup with a long toast after closing the progress dialog. The detail
 * fields and hasTrackInfo keep their earlier values.
 */
package com.garnerex.estudio;

import android.widget.Toast;

final class Audioplayer_1597133690_659202c93f_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1597133690_659202c93f owner;

	Audioplayer_1597133690_659202c93f_TrackInfoErrorRunnable(Audioplayer_1597133690_659202c93f o) { owner = o; }

	@Override
	public final void run() {
		owner.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
