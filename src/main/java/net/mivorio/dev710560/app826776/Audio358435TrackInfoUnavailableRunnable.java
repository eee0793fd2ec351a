/*
 * Closes the owner's dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package net.mivorio.dev710560.app826776;

import android.widget.Toast;

final class Audio358435TrackInfoUnavailableRunnable implements Runnable {

	final Audio358435 owner;

	Audio358435TrackInfoUnavailableRunnable(final Audio358435 audioActivity) {
		this.owner = audioActivity;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
