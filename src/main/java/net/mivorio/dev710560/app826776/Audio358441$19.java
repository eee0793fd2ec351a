package net.mivorio.dev710560.app826776;

import android.widget.Toast;

final class Audio358441$19 implements Runnable {
    final /* synthetic */ Audio358441 this$0;

    Audio358441$19(Audio358441 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
