package net.mivorio.dev710560.app826776;

/**
 * Holds the activity and item it was created for, so the callbacks act on that pair.
 */
final class Audio358429StreamInfoListener implements MetadataFetchTask.Listener {

    final Audio358429 audio;
    final AudioItem item;

    Audio358429StreamInfoListener(Audio358429 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i) {
        // Only the values -3 and -1 record the text; any other value leaves lastBadHtml unchanged.
        if (i != -3 && i != -1) {
            return;
        }
        audio.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackMetadata info) {
        audio.showTrackInfo(item, info);
    }
}
