package net.mivorio.dev710560.app826776;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio358435$19 implements Runnable {

	final Audio358435 owner;

	Audio358435$19(final Audio358435 audioActivity) {
		this.owner = audioActivity;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, net.mivorio.dev710560.app826776.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
