package net.mivorio.dev710560.app826776;

final class Audio358429$18 implements Runnable {
    final Audio358429 audio;
    final AudioItem item;

    Audio358429$18(Audio358429 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same end state as a null track in $17, except the player is reset before the fields are
        // written.
        audio.removeDialog(3);
        Audio358429.hideProgress(audio);
        Audio358429.resetPlayer(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio358429.refreshTrackDisplay(audio);
        // The flag is set only after the display has been refreshed.
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
