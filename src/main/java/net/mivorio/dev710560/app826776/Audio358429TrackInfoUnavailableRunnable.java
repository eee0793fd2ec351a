/*
 * Closes the track info progress dialog on the given activity and shows a long toast saying track
 * info could not be got; no track info fields are touched.
 */
package net.mivorio.dev710560.app826776;

import android.widget.Toast;

final class Audio358429TrackInfoUnavailableRunnable implements Runnable {
    final Audio358429 audio;

    Audio358429TrackInfoUnavailableRunnable(Audio358429 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio358429.DIALOG_PROGRESS_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
