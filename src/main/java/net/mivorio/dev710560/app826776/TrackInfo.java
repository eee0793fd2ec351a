package net.mivorio.dev710560.app826776;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, read by AssetMetadataTask and StreamMetadataTask. A tag the file
 * doesn't have is null.
 */
final class TrackInfo
{
	final String title;
	final String artist;
	final String album;
	final String year;

	/** Reads the tags of the retriever's data source. */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
