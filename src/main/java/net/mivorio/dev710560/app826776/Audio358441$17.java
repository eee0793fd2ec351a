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
     * info leaves title, album and artist empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio358441.clearInfoState(this.this$0);
        this.this$0.trackPath = this.val$a.path;
        if (info != null) {
            this.this$0.titleText = info.title;
            this.this$0.albumText = info.album;
            this.this$0.artistText = info.artist;
        } else {
            this.this$0.titleText = "";
            this.this$0.albumText = "";
            this.this$0.artistText = "";
        }
        this.this$0.extraText = "";
        this.this$0.trackUrl = this.val$a.url;
        Audio358441.resetFields(this.this$0);
        // The fields are set before prepareDialog and showDialog(2), so the dialog is built from
        // them.
        this.this$0.infoReady = true;
        Audio358441.prepareDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
