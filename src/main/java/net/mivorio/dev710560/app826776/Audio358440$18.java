package net.mivorio.dev710560.app826776;

final class Audio358440$18 implements Runnable {
    final Audio358440 audio;
    final AudioItem val$item;

    Audio358440$18(Audio358440 audio, AudioItem item) {
        this.audio = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only the item's title and description. Artist, album, year
        // and shoutcast are blanked, so nothing from an earlier track remains.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.val$item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.val$item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
