/*
 * Removes dialog 3 from the owner and shows a long toast saying that the track info could not be
 * fetched.
 */
package net.mivorio.dev710560.app826776;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio358432 owner;

    UnableToGetInfoRunnable(Audio358432 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
