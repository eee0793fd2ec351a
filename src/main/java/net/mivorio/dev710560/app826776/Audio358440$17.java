package net.mivorio.dev710560.app826776;

final class Audio358440$17 implements TrackInfoCallback {
    final Audio358440 audio;
    final AudioItem val$item;

    Audio358440$17(Audio358440 audio, AudioItem item) {
        this.audio = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year are set to empty strings, so values from an
        // earlier track do not remain.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // The shoutcast field is always cleared. Title and description come from the item, not the
        // lookup.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.val$item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
