package net.mivorio.dev710560.app826776;

final class Audio358436$18 implements Runnable {
    final Audio358436 outer;
    final AudioItem val$item;

    Audio358436$18(Audio358436 outer, final AudioItem item) {
        this.outer = outer;
        val$item = item;
    }

    /**
     * Fills the same fields as Audio358436$17 with no track info: only title and description come
     * from the item, and the rest are blank.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.gettingTrackInfoItem = null;
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
