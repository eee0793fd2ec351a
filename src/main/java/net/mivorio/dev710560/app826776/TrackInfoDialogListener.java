/*
 * Receives the outcome of one metadata fetch for a single AudioItem. A result goes to the owner's
 * showTrackInfoFor with that item, and the two listed error codes keep the returned html in the
 * owner's lastBadHtml.
 */
package net.mivorio.dev710560.app826776;

final class TrackInfoDialogListener implements MetadataFetchTask.Listener
{
    final Audio358439 owner;
    final AudioItem item;

    TrackInfoDialogListener(Audio358439 owner, AudioItem item)
    {
        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -1 and -3 record the html on the owner. Every other value is ignored.
        switch (code)
        {
            case MetadataFetchTask.NOT_STATUS_PAGE :
            case MetadataFetchTask.SHORT_STATUS :
                this.owner.lastBadHtml = html;

                break;
        }
    }

    @Override
    public final void onResult(TrackMetadata details)
    {
        this.owner.showTrackInfoFor(this.item, details);
    }
}
