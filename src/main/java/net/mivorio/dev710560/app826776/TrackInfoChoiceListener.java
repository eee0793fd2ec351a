/*
 * Forwards a metadata result for one AudioItem to Audio358439.showTrackInfoFor. On error it keeps
 * the text in lastBadHtml only for the SHORT_STATUS and NOT_STATUS_PAGE codes and ignores all
 * other codes.
 */
package net.mivorio.dev710560.app826776;

final class TrackInfoChoiceListener
        implements MetadataFetchTask.Listener
{
    TrackInfoChoiceListener(Audio358439 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String text, int code)
    {
        if(code == MetadataFetchTask.SHORT_STATUS || code == MetadataFetchTask.NOT_STATUS_PAGE)
            audio.lastBadHtml = text;
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        audio.showTrackInfoFor(item, metadata);
    }

    final Audio358439 audio;
    final AudioItem item;
}
