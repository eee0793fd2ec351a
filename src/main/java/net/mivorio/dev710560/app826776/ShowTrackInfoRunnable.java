package net.mivorio.dev710560.app826776;

/**
 * Shows track info from the item alone: title and description. Artist, album, year and the
 * shoutcast field are reset to empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio358432 owner;

    ShowTrackInfoRunnable(Audio358432 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.prepareToShowTrackInfo();
        this.owner.showTrackInfoScreen();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.fetchTrackInfoImage();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
