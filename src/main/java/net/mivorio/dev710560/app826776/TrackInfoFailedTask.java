/*
 * Removes dialog 3 from outer, then shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev710560.app826776;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
  TrackInfoFailedTask(Audio358427 outer) {
    this.outer = outer;
  }
  
  final Audio358427 outer;
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    // Dialog 3 is removed before the message.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
