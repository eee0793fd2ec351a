package net.mivorio.dev710560.app826776;

/**
 * Holds the activity and item it was created for, so the callbacks act on that pair.
 */
final class Audio358431$16 implements MetadataFetchTask.DialogListener {

    final Audio358431 audio;
    final AudioItem item;

    Audio358431$16(Audio358431 audio, AudioItem item) {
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
