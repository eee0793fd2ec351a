package net.mivorio.dev710560.app826776;

final class Audio358436$16 implements MetadataFetchTask.DialogListener {
    final Audio358436 outer;
    final AudioItem val$item;

    Audio358436$16(Audio358436 outer, final AudioItem item) {
        this.outer = outer;
        val$item = item;
    }

    /**
     * Only codes -1 and -3 record the error text; all other codes are ignored.
     */
    @Override
    public final void onError(String error, int code) {
        switch (code) {
            case -1:
            case -3:
                outer.lastBadHtml = error;
                break;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackInfo) {
        outer.showTrackInfo(val$item, trackInfo);
    }
}
