package net.mivorio.dev710560.app826776;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audio358439 owner;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio358439 audio358439, AudioItem audioItem)
    {
        this.owner = audio358439;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.killProgressRunnable();

        // The text views are refreshed before the fields below are reset, so they show the values
        // held before this run.
        this.owner.updateTextViews();

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        this.owner.convertNewlines();
        this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);
    }
}
