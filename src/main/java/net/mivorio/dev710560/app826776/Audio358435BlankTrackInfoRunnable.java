/*
 * Closes dialog 3, clears the owner's pending task and item, and fills the owner's track-info
 * fields from the item's title and description alone, blanking artist, album, year and shoutcast.
 * It then sets showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev710560.app826776;

final class Audio358435BlankTrackInfoRunnable implements Runnable {

	final Audio358435 owner;
	final AudioItem item;
	
	Audio358435BlankTrackInfoRunnable(final Audio358435 audioActivity, final AudioItem currentItemToUse) {
		this.owner = audioActivity;
		this.item = currentItemToUse;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
	
}
