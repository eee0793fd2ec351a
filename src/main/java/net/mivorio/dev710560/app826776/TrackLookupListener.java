package net.mivorio.dev710560.app826776;

final class TrackLookupListener implements MetadataFetchTask.DialogListener {
  TrackLookupListener(Audio358427 t, AudioItem a) {
    this.outer = t;
    this.item = a;
  }

  
  final Audio358427 outer;
  
  final AudioItem item;
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
    if (paramInt == -3 || paramInt == -1) {
      outer.lastBadHtml = paramString;
      return;
    } 
  }
  
  @Override
  public final void onResult(TrackMetadata track) {
    outer.showTrackInfo(item, track);
  }
}
