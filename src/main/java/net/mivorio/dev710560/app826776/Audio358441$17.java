package net.mivorio.dev710560.app826776;

final class Audio358441$17 implements TrackInfoCallback {
    final /* synthetic */ Audio358441 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio358441$17(Audio358441 this$0, AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    /**
     * The old dialog is removed and the info state cleared before the fields are filled. A null
     * info leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        // The fields are set before showDialog(2), so the dialog is built from them.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
