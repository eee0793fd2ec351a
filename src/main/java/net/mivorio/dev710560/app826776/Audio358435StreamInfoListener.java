package net.mivorio.dev710560.app826776;

final class Audio358435StreamInfoListener implements MetadataFetchTask.Listener {

	final Audio358435 owner;
	final AudioItem item;
	
	Audio358435StreamInfoListener(final Audio358435 audioActivity, final AudioItem currentItemToUse) {
		this.owner = audioActivity;
		this.item = currentItemToUse;
	}

	@Override
	public final void onError(String text, int code) {
		// Only these two codes store the page text as the last error; FETCH_FAILED is ignored.
		if (code == MetadataFetchTask.SHORT_STATUS || code == MetadataFetchTask.NOT_STATUS_PAGE) {
			this.owner.lastErrorHtml = text;
		}
	}

	@Override
	public final void onResult(TrackMetadata result) {
		this.owner.postTrackInfo(this.item, result);
	}

}
