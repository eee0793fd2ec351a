package net.mivorio.dev710560.app826776;

final class TrackInfoChoiceListener
        implements MetadataFetchTask.DialogListener
{
    TrackInfoChoiceListener(Audio358439 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keeps the response text as lastBadHtml only for codes -3 and -1. Other codes leave it
        // unchanged.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackMetadata itemresult)
    {
        audio.showTrackInfoFor(item, itemresult);
    }

    final Audio358439 audio;
    final AudioItem item;
}
