/*
 * Used when no track info is available: it removes dialog 3, clears trackInfoTask and pendingItem,
 * and fills the track-info fields from the item's title and description alone, with the other
 * fields left empty. It then shows dialog 2, scrolled to the top.
 */
package net.mivorio.dev710560.app826776;

final class TrackInfoNoDataRunnable
        implements Runnable
{

    TrackInfoNoDataRunnable(Audio358434 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio358434 audio;
    final AudioItem item;
}
