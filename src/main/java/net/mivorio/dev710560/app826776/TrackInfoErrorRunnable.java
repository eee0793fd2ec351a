/*
 * When run, closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long
 * toast.
 */
package net.mivorio.dev710560.app826776;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio358439 owner;

    TrackInfoErrorRunnable(Audio358439 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
