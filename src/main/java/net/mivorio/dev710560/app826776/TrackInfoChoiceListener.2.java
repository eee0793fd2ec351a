package net.mivorio.dev710560.app826776;

final class TrackInfoChoiceListener
        implements MetadataFetchTask.ChoiceListener
{
    TrackInfoChoiceListener(Audio358434 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResponse(String s, int i)
    {
        // Keeps the response text as lastBadHtml only for codes -3 and -1. Other codes leave it
        // unchanged.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    @Override
    public final void onResult(ItemResult itemresult)
    {
        audio.showTrackInfo(item, itemresult);
    }

    final Audio358434 audio;
    final AudioItem item;
}
