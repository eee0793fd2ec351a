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
        Audio358436.access$5400(outer);
        Audio358436.access$5600(outer);
        outer.trackTitle = val$item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackDescription = val$item.description;
        Audio358436.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
