/*
 * Removes dialog 3 on the given Audio358434 and shows a long toast saying the track info could not
 * be obtained.
 */
package net.mivorio.dev710560.app826776;

import android.widget.Toast;

final class TrackInfoFailureRunnable
        implements Runnable
{
    TrackInfoFailureRunnable(Audio358434 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio358434 audio;
}
