package net.mivorio.dev710560.app826776;

import android.widget.Toast;

final class Audio358436$19 implements Runnable {
    final Audio358436 outer;

    Audio358436$19(Audio358436 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
