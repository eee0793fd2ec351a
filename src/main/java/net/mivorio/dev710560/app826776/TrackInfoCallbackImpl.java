/*
 * Handles the result of a track-info lookup for one AudioItem by filling the owner's track-info
 * fields, clearing its task and pending item, removing dialog 3 and showing dialog 2. A null
 * TrackInfo leaves artist, album and year empty; the title and description always come from the
 * item, and the scroll position goes back to the top.
 */
package net.mivorio.dev710560.app826776;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final AudioItem item;
    final Audio358432 owner;

    TrackInfoCallbackImpl(Audio358432 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
