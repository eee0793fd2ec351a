package net.mivorio.dev710560.app826776;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its uri is an asset name (inside the playlist's audio folder) or an
 * http(s) address; its track type tells a live stream from a file.
 */
public class AudioItem implements Parcelable
{
	public enum TrackType
	{
		FILE, LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public TrackType trackType = TrackType.FILE;

	/** The item that stands for "no track". */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean isSameTrack(AudioItem first, AudioItem second)
	{
		return first == second || (first != null && first.isSameAs(second));
	}

	public boolean isSameAs(AudioItem other)
	{
		return other != null && TextUtils.equals(uri, other.uri);
	}

	public boolean isAsset()
	{
		return uri != null && Uri.parse(uri).getScheme() == null;
	}

	public boolean isRemote()
	{
		String scheme = uri == null ? null : Uri.parse(uri).getScheme();
		return "http".equals(scheme) || "https".equals(scheme);
	}

	/** A remote file can be downloaded into the cache; a live stream has no end to download. */
	public boolean isCacheable()
	{
		return isRemote() && !trackType.isLiveStream();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeStringArray(new String[] {title, artist, album, year, uri, description, trackType.name()});
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String[] values = in.createStringArray();
			AudioItem item = new AudioItem();
			item.title = values[0];
			item.artist = values[1];
			item.album = values[2];
			item.year = values[3];
			item.uri = values[4];
			item.description = values[5];
			item.trackType = TrackType.valueOf(values[6]);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
