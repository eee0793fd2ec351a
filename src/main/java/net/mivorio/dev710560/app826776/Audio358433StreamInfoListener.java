/*
 * Receives the outcome of a metadata fetch for one audio item: a result is shown on the owning
 * screen for that item, while an error keeps the returned HTML only for the not-status-page and
 * short-status reasons and ignores all others.
 */
package net.mivorio.dev710560.app826776;

final class Audio358433StreamInfoListener implements MetadataFetchTask.Listener {

    final Audio358433 owner;
    final AudioItem item;

    Audio358433StreamInfoListener(Audio358433 enclosing, AudioItem trackItemToGet) {
        owner = enclosing;
        item = trackItemToGet;
    }

    @Override
    public final void onError(String badHTML, int trackInfoFetchFailReason) {
        // Only fail reasons -1 and -3 keep the HTML.
        if (trackInfoFetchFailReason == MetadataFetchTask.NOT_STATUS_PAGE) {
            // Save the HTML as lastBadHtml.
            owner.lastBadHtml = badHTML;
        } else if (trackInfoFetchFailReason == MetadataFetchTask.SHORT_STATUS) {
            // Save the HTML as lastBadHtml.
            owner.lastBadHtml = badHTML;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackInfo) {
        // The item captured at construction is passed along, so the result is shown against the
        // track that was requested.
        owner.showTrackInfo(item, trackInfo);
    }
}
