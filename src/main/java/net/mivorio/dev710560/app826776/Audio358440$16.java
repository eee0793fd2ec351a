package net.mivorio.dev710560.app826776;

final class Audio358440$16 implements MetadataFetchTask.DialogListener {
    final Audio358440 audio;
    final AudioItem val$item;

    Audio358440$16(Audio358440 audio, AudioItem item) {
        this.audio = audio;
        this.val$item = item;
    }

    @Override
    public final void onError(String text, int which) {
        // -3 (short status) and -1 (not a status page) carry the page text
        if (which == -3 || which == -1) {
            this.audio.lastBadHtml = text;
        }

    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // Passes the loaded metadata on together with the item captured when the dialog was
        // opened.
        this.audio.showTrackInfoFor(this.val$item, metadata);
    }
}
