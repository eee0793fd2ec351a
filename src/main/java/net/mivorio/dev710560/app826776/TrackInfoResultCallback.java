/*
 * Receives the result of a track-info request: it removes dialog 3, clears trackInfoTask and
 * pendingItem, and copies the title and description from the item and the artist, album and year
 * from the info into the Audio358434 fields. It then shows dialog 2 with the scroll position
 * reset.
 */
package net.mivorio.dev710560.app826776;

final class TrackInfoResultCallback
        implements TrackInfoCallback
{
    TrackInfoResultCallback(Audio358434 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null info gives empty artist, album and year, the same fields TrackInfoNoDataRunnable
        // leaves blank.
        if(info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio358434 audio;
    final AudioItem item;
}
