package net.mivorio.dev710560.app826776;

final class Audio358440$16 implements TrackInfoDialog.DialogListener {
    final Audio358440 audio;
    final AudioItem val$item;

    Audio358440$16(Audio358440 audio, AudioItem item) {
        this.audio = audio;
        this.val$item = item;
    }

    @Override
    public final void onButtonClicked(String text, int which) {
        // -3 and -1 are the neutral and positive dialog buttons
        if (which == -3 || which == -1) {
            this.audio.dialogText = text;
        }

    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata metadata) {
        // Passes the loaded metadata on together with the item captured when the dialog was
        // opened.
        Audio358440.showTrackInfoFor(this.audio, this.val$item, metadata);
    }
}
