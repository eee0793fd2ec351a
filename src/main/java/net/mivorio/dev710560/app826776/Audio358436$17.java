package net.mivorio.dev710560.app826776;

final class Audio358436$17 implements TrackInfoCallback {
    final Audio358436 outer;
    final AudioItem val$item;

    Audio358436$17(Audio358436 outer, final AudioItem item) {
        this.outer = outer;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before the track fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.gettingTrackInfoItem = null;
        outer.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
