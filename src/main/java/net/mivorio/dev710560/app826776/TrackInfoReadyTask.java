/*
 * Fills outer's track-info fields with only the item's title and description, with artist, album,
 * year and shoutcast set to empty strings. It also resets the scroll position to the top before
 * swapping dialog 3 for dialog 2.
 */
package net.mivorio.dev710560.app826776;

final class TrackInfoReadyTask implements Runnable {
  TrackInfoReadyTask(Audio358427 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.stopTimeBlink();
    outer.hideRefreshSpinner();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
  
  final Audio358427 outer;
  
  final AudioItem item;
}
