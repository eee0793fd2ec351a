package net.mivorio.dev710560.app826776;

import android.widget.Toast;

/**
 * Runnable that removes the track info progress dialog and shows an error message.
 */
final class TrackInfoErrorTask implements Runnable {

    /**
     * The owner serves as the context for the toast and as the holder of dialog 3.
     */
    final Audio358433 owner;

    TrackInfoErrorTask(Audio358433 enclosing) {
        owner = enclosing;
    }

    @Override
    public final void run() {
        // First remove the progress dialog.
        owner.removeDialog(3);
        // Then display an alert about not fetching the track info.
        Toast.makeText(owner, R.string
                .unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
