package net.mivorio.dev710560.app826776;

final class Audio358431$17 implements TrackInfoCallback {
    final Audio358431 audio;
    final AudioItem item;

    Audio358431$17(Audio358431 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown further down.
        audio.removeDialog(3);
        Audio358431.hideProgress(audio);
        audio.infoTitle = item.title;
        // A null track clears artist, album and genre, so values from an earlier track never
        // remain.
        if(track != null) {
            audio.infoArtist = track.artist;
            audio.infoAlbum = track.album;
            audio.infoGenre = track.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // Comment is always cleared, whatever the track holds.
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio358431.refreshTrackDisplay(audio);
        // The flag is set only after the display is refreshed with the new fields.
        audio.trackInfoReady = true;
        Audio358431.resetPlayer(audio);
        audio.showDialog(2);
    }
}
