/*
 * Handles a metadata fetch for one item, passing results on to be shown and keeping certain error
 * texts.
 */
package net.mivorio.dev710560.app826776;

final class Audio358429StreamInfoListener implements MetadataFetchTask.Listener {

    final Audio358429 audio;
    final AudioItem item;

    Audio358429StreamInfoListener(Audio358429 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String text, int code) {
        // Only SHORT_STATUS and NOT_STATUS_PAGE keep the text in lastBadHtml.
        if (code != MetadataFetchTask.SHORT_STATUS && code != MetadataFetchTask.NOT_STATUS_PAGE) {
            return;
        }
        audio.lastBadHtml = text;
    }

    @Override
    public final void onResult(TrackMetadata info) {
        // The item captured at construction is passed along, so the result is shown for the item
        // that started the fetch.
        audio.showTrackInfo(item, info);
    }
}
