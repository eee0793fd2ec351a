package net.mivorio.dev710560.app826776;

/**
 * Shows track info from the item alone: title and description. Artist, album, year and the
 * shoutcast field are reset to empty.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Audio358439 owner;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio358439 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // The lookup is over: no task and no pending item stay behind the progress dialog.
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // A freshly filled dialog opens at the top; onPrepareDialog fills its text views.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);
    }
}
