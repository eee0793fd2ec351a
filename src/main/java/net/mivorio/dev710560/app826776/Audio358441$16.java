package net.mivorio.dev710560.app826776;

final class Audio358441$16 implements MetadataFetchTask.DialogListener {
    final /* synthetic */ Audio358441 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio358441$16(Audio358441 this$0, AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    /**
     * Error codes other than -3 and -1 are dropped, and lastBadHtml is left unchanged.
     */
    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only these error codes keep the message
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = errorMsg;
                break;
        }
    }

    @Override
    public final void onResult(TrackMetadata info) {
        // The whole result is handed to the owner; this listener keeps no state.
        this.this$0.showTrackInfo(this.val$a, info);
    }
}
