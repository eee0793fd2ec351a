package net.mivorio.dev710560.app826776;

import android.widget.Toast;

final class Audio358431$19 implements Runnable {
    final Audio358431 audio;

    Audio358431$19(Audio358431 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
