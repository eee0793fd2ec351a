package net.mivorio.dev710560.app826776;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the modes that choose the next one. In
 * SHUFFLE mode the tracks are played in the order made by shuffle(); indexes always count in the
 * list's own order.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** Why the playlist moves on: the user asked, or the track came to its end. */
	public enum AdvanceReason
	{
		MANUAL, TRACK_ENDED
	}

	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/** Names the owner of the playlist (a screen's class name), and so the playlist itself. */
	public String playlistId;
	public String playlistName;
	/** The asset folder that holds the playlist's asset tracks. */
	public String audioFolder;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** What the audio service last did with this playlist, kept with the screen's saved state. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items;
	/** The play order in SHUFFLE mode: list indexes. */
	private int[] order;
	private int currentIndex;

	Playlist(String playlistId, String playlistName, List<AudioItem> items)
	{
		this.playlistId = playlistId;
		this.playlistName = playlistName;
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** The index of this very item, or -1. */
	public int indexOf(AudioItem item)
	{
		return items.indexOf(item);
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
			if (TextUtils.equals(uri, items.get(i).uri))
				return i;
		return -1;
	}

	/** Both playlists belong to the same owner, whatever their tracks. */
	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	/** The same playlist with the same tracks, in the same order, on the same current track. */
	public boolean isEquivalentTo(Object other)
	{
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || ((Playlist) other).size() != size()
				|| ((Playlist) other).currentIndex != currentIndex)
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameAs(((Playlist) other).getItem(i)))
				return false;
		return true;
	}

	/** Playlists need nothing loaded before they are compared; the screens call this first. */
	public static void ensureLoaded()
	{
	}

	/** The screen's track arrays hold tracks to build the playlist from. */
	public static boolean hasResourceTracks(Context context, int trackTypesResId, int filesResId)
	{
		int files = context.getResources().getStringArray(filesResId).length;
		return files > 0 && context.getResources().getStringArray(trackTypesResId).length == files;
	}

	public boolean hasSameOrder(Playlist other)
	{
		return other != null && Arrays.equals(order, other.order);
	}

	/** Makes a new random play order holding every track once. */
	public void shuffle()
	{
		List<Integer> shuffled = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			shuffled.add(i);
		Collections.shuffle(shuffled);
		for (int i = 0; i < order.length; i++)
			order[i] = shuffled.get(i);
	}

	/**
	 * Moves to the next track in play order. A track that ends under ONE_TRACK is played again;
	 * past the last track the playlist starts over only under ALL_TRACKS.
	 *
	 * @return false when there is no next track (the current one stays)
	 */
	public boolean moveNext(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL)
			return true;
		int position = positionOf(currentIndex) + 1;
		if (position == items.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves to the previous track in play order; before the first only under ALL_TRACKS. */
	public boolean movePrevious()
	{
		if (items.isEmpty())
			return false;
		int position = positionOf(currentIndex) - 1;
		if (position < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private int positionOf(int index)
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return index;
		for (int position = 0; position < order.length; position++)
			if (order[position] == index)
				return position;
		return -1;
	}

	private int indexAt(int position)
	{
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/** Saves a playlist to, and loads one from, a JSON file in the app's private files. */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long fileTimestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		/** The file was read but holds no playlist. */
		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isLoading()
		{
			return state == LoaderState.LOADING;
		}

		public boolean isSaving()
		{
			return state == LoaderState.SAVING;
		}

		/** Reads the file and its timestamp; createPlaylist then makes the playlist. */
		public void load(Context context, String filename) throws IOException
		{
			moveTo(LoaderState.LOADING);
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try
			{
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; )
					text.write(buffer, 0, count);
			}
			finally
			{
				in.close();
			}
			try
			{
				json = new JSONObject(text.toString("UTF-8"));
				fileTimestamp = json.getLong("timestamp");
				moveTo(LoaderState.DONE);
			}
			catch (JSONException ex)
			{
				moveTo(LoaderState.FAILED);
			}
		}

		public Playlist createPlaylist(Context context) throws IOException
		{
			try
			{
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject object = array.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.title = text(object, "title");
					item.artist = text(object, "artist");
					item.album = text(object, "album");
					item.year = text(object, "year");
					item.uri = text(object, "uri");
					item.description = text(object, "description");
					item.trackType = AudioItem.TrackType.valueOf(object.getString("trackType"));
					items.add(item);
				}
				Playlist loaded = new Playlist(text(json, "playlistId"), text(json, "playlistName"), items);
				loaded.audioFolder = text(json, "audioFolder");
				if (!json.isNull("source"))
					loaded.source = PlaylistSource.valueOf(json.getString("source"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray order = json.getJSONArray("order");
				for (int i = 0; i < loaded.order.length; i++)
					loaded.order[i] = order.getInt(i);
				loaded.currentIndex = json.getInt("currentIndex");
				return loaded;
			}
			catch (JSONException | IllegalArgumentException ex)
			{
				throw new IOException(ex);
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			moveTo(LoaderState.SAVING);
			try
			{
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items)
					items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("uri", item.uri)
							.put("description", item.description).put("trackType", item.trackType.name()));
				JSONArray order = new JSONArray();
				for (int index : playlist.order)
					order.put(index);
				JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("playlistId", playlist.playlistId).put("playlistName", playlist.playlistName)
						.put("audioFolder", playlist.audioFolder)
						.put("source", playlist.source == null ? null : playlist.source.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("order", order).put("currentIndex", playlist.currentIndex).put("items", items);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				moveTo(LoaderState.DONE);
			}
			catch (JSONException ex)
			{
				moveTo(LoaderState.FAILED);
				throw new IOException(ex);
			}
		}

		/** A cancelled loader stays cancelled. */
		private void moveTo(LoaderState next)
		{
			if (state != LoaderState.CANCELLED)
				state = next;
		}

		private static String text(JSONObject object, String key)
		{
			return object.isNull(key) ? null : object.optString(key);
		}
	}

	/**
	 * Builds a playlist from a screen's four string arrays: track files (asset names or http(s)
	 * addresses), titles, descriptions and track types (AudioItem.TrackType names).
	 */
	public static class PlaylistExpander
	{
		private enum ExpanderState
		{
			PENDING, RUNNING, DONE, CANCELLED
		}

		public String playlistId;
		public String playlistName;
		public String audioFolder;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile ExpanderState state = ExpanderState.PENDING;

		public PlaylistExpander(String playlistId, String playlistName)
		{
			this.playlistId = playlistId;
			this.playlistName = playlistName;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (state == ExpanderState.PENDING)
				state = ExpanderState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				AudioItem item = new AudioItem();
				item.uri = files[i];
				item.title = i < titles.length ? titles[i] : null;
				item.description = i < descriptions.length ? descriptions[i] : null;
				if (i < trackTypes.length)
					item.trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
				items.add(item);
			}
			if (!isCancelled())
				state = ExpanderState.DONE;
			return this;
		}

		/** @return the playlist, or null when the expansion was cancelled */
		public Playlist toPlaylist()
		{
			if (isCancelled())
				return null;
			Playlist playlist = new Playlist(playlistId, playlistName, new ArrayList<>(items));
			playlist.audioFolder = audioFolder;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == ExpanderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == ExpanderState.RUNNING;
		}
	}
}
