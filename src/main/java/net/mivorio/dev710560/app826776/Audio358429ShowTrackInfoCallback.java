package net.mivorio.dev710560.app826776;

final class Audio358429ShowTrackInfoCallback implements TrackInfoCallback {
    final Audio358429 audio;
    final AudioItem item;

    Audio358429ShowTrackInfoCallback(Audio358429 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // The progress dialog is removed before the track info dialog is shown further down.
        audio.removeDialog(Audio358429.DIALOG_PROGRESS_GETTING_TRACK_INFO);
        audio.metadataTask = null;
        audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null track clears artist, album and year, so values from an earlier track never
        // remain.
        if(track != null) {
            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Comment is always cleared, whatever the track holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set only after the display is refreshed with the new fields.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio358429.DIALOG_SCROLLABLE_MESSAGE);
    }
}
