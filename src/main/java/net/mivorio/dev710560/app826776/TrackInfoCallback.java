package net.mivorio.dev710560.app826776;

/**
 * Gets the tags that AssetMetadataTask or StreamMetadataTask read, on the main thread.
 */
interface TrackInfoCallback
{
	/** The file's tags, or null when the file could not be read. */
	void onTrackInfo(TrackInfo info);
}
