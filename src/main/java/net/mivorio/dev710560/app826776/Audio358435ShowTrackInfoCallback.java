/*
 * A callback bound to one Audio358435 activity and one item. When a track lookup finishes, it
 * clears the activity's pending task and item, fills the track info fields from the result and the
 * item, and shows dialog 2.
 */
package net.mivorio.dev710560.app826776;

final class Audio358435ShowTrackInfoCallback implements TrackInfoCallback {

	final Audio358435 owner;
	final AudioItem item;
	
	Audio358435ShowTrackInfoCallback(final Audio358435 audioActivity, final AudioItem currentItemToUse) {
		this.owner = audioActivity;
		this.item = currentItemToUse;
	}


	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed and the pending task and item are cleared before any field is
		// written, so the activity no longer holds the finished lookup.
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo blanks artist, album and year so the dialog never shows the previous
		// track's values; shoutcast is always cleared.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The scroll position is reset to 0 so the dialog opens at the top of the new text.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
	
}
