package net.mivorio.dev710560.app826776;

final class Audio358435$16 implements MetadataFetchTask.DialogListener {

	final Audio358435 owner;
	final AudioItem item;
	
	Audio358435$16(final Audio358435 audioActivity, final AudioItem currentItemToUse) {
		this.owner = audioActivity;
		this.item = currentItemToUse;
	}

	@Override
	public final void onError(String html, int choiceIndex) {
		// Only indices -3 and -1 store the html as the last error; other choices are ignored.
		if (choiceIndex == -3 || choiceIndex == -1) {
			this.owner.lastErrorHtml = html;
		}
	}

	@Override
	public final void onResult(TrackMetadata result) {
		this.owner.postTrackInfo(this.item, result);
	}

}
