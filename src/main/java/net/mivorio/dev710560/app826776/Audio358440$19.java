package net.mivorio.dev710560.app826776;

import android.widget.Toast;

final class Audio358440$19 implements Runnable {
    final Audio358440 audio;

    Audio358440$19(
        Audio358440 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
