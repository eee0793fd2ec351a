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
        Audio358436.access$5400(outer);
        outer.trackTitle = val$item.title;
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackDescription = val$item.description;
        Audio358436.access$5100(outer);
        // Set after access$5100 but before access$5600 and showDialog(2). In Audio358436$18 this
        // order is the other way round.
        outer.trackInfoReady = true;
        Audio358436.access$5600(outer);
        outer.showDialog(2);
    }
}
