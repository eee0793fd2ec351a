package net.mivorio.dev710560.app826776;

  final class TrackInfoLoadedCallback implements TrackInfoCallback {
  TrackInfoLoadedCallback(Audio358427 t, AudioItem a) {
    this.outer = t;
    this.item = a;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackinfo) {
    outer.removeDialog(3);
    outer.stopTitleBlink();
    outer.trackInfoTitle = item.title;
    // A null result still opens dialog 2. The blanks stop an earlier track's artist, album and
    // year from showing.
    if (trackinfo != null) {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    } 
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // The views are refreshed before showingTrackInfo is set and the dialog appears.
    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.startRefreshAnimation();
    outer.showDialog(2);
  }
  
  final Audio358427 outer;
  
  final AudioItem item;
}
