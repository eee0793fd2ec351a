/*
 * Handles a finished track-info lookup for one AudioItem. It closes dialog 3, clears the owner's
 * pending task and item, copies title and description from the item and artist, album and year
 * from the info, then shows dialog 2.
 */
package net.mivorio.dev710560.app826776;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
    final Audio358439 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio358439 owner, AudioItem item)
    {
        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;

        this.owner.trackInfoTitle = this.item.title;

        if (info != null)
        {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else
        {
            // A null info still opens the dialog, with these three fields blank.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
