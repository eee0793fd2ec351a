package net.mivorio.dev710560.app826776;

/**
 * The status of a live stream as its SHOUTcast-style server gives it on its /7.html page, read by
 * MetadataFetchTask.
 */
final class TrackMetadata
{
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Non-zero while the stream is on the air. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String currentSong;

	/** The fields in the order of the status page. */
	TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String currentSong)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.currentSong = currentSong;
	}

	/** The one result without stream details; the screens compare it by identity. */
	static TrackMetadata empty()
	{
		return EMPTY;
	}

	String getCurrentSong()
	{
		return currentSong;
	}
}
