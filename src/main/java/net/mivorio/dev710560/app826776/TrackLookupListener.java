/*
 * Passes a fetched TrackMetadata result for the item to outer.showTrackInfo and keeps the response
 * text of some errors in outer.lastBadHtml.
 */
package net.mivorio.dev710560.app826776;

final class TrackLookupListener implements MetadataFetchTask.Listener {
  TrackLookupListener(Audio358427 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  
  final Audio358427 outer;
  
  final AudioItem item;
  
  @Override
  public final void onError(String text, int code) {
    // Only these two codes store the text; every other error is dropped with no UI change.
    if (code == MetadataFetchTask.SHORT_STATUS || code == MetadataFetchTask.NOT_STATUS_PAGE) {
      outer.lastBadHtml = text;
      return;
    } 
  }
  
  @Override
  public final void onResult(TrackMetadata track) {
    outer.showTrackInfo(item, track);
  }
}
