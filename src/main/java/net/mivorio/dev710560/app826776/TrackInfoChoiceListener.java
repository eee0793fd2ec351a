package net.mivorio.dev710560.app826776;

final class TrackInfoChoiceListener implements ItemLookup.ChoiceListener {
    final AudioItem item;
    final Audio358432 owner;

    TrackInfoChoiceListener(Audio358432 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ItemResult result) {
        Audio358432.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Error codes -3 and -1 keep the returned HTML on the owner; all other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
            default:
        }
    }
}
