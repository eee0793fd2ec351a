/*
 * Every row lookup goes through the current Playlist, which setPlaylist may replace at any time;
 * with no playlist the list is empty and getItem gives null. Each holder gets its click and
 * context-menu listeners once, in onCreateViewHolder, and reads its adapter position only when the
 * event fires. onBindViewHolder fills the two texts, the cache label and the activated flag of the
 * current track. The cache state comes from the shared map named audio_cache.dat, read again on
 * each bind and each long press.
 */
package net.mivorio.dev710560.app826776;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's list: each shows its track's title, description and cache state.
 * A tap goes to the screen's ItemClickListener; a long press opens the row's context menu, built by
 * the screen's ContextMenuListener and completed with the playback and cache actions (groups 11 to
 * 19) that the track allows.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClicked(int position);
	}

	public interface ContextMenuListener
	{
		void populateContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		final TextView cacheState;

		RowHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			cacheState = row.findViewById(R.id.row_cache_state);
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Layout resource inflated for every row; RowHolder looks up row_title, row_description and
	 * row_cache_state in it, so the layout must contain all three ids.
	 */
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, so titles, cache labels and the activated row all follow the new
		// playlist.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		// The position is read when the tap happens, not when the holder is created, because one
		// holder is rebound to many positions as the list scrolls.
		holder.itemView.setOnClickListener(view -> itemClickListener.onItemClicked(holder.getAdapterPosition()));
		holder.itemView.setOnCreateContextMenuListener((menu, view, menuInfo) -> {
			int position = holder.getAdapterPosition();
			// The screen's own entries go into the menu first, and the track's playback and cache
			// entries are appended after them.
			contextMenuListener.populateContextMenu(menu, position);
			addTrackActions(menu, position);
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		CacheItem.CacheState state = cacheState(item);
		// The label array is indexed by the enum ordinal, so R.array.cache_states must list its
		// labels in CacheState order; NONE shows an empty label.
		holder.cacheState.setText(state == CacheItem.CacheState.NONE ? ""
				: context.getResources().getStringArray(R.array.cache_states)[state.ordinal()]);
		// Highlights the playing row; the adapter has no other flag that marks the current track.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	private static CacheItem.CacheState cacheState(AudioItem item)
	{
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// A missing cache map or an untracked uri both count as NONE, which hides the label and
		// offers the download entries.
		return cache != null && cache.isTracked(item.uri) ? cache.getState(item.uri) : CacheItem.CacheState.NONE;
	}

	/** The screens' context groups 11 to 19, as the track allows; each item's id is the track's index. */
	private void addTrackActions(ContextMenu menu, int position)
	{
		AudioItem item = getItem(position);
		// A long press at a position with no item adds only the screen's entries.
		if (item == null)
			return;
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		// Pause, stop and rewind are offered only on the track the playlist holds as current.
		if (playlist.isCurrentIndex(position))
		{
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		}
		// Tracks that can't be cached and live streams get play and, when current, the playback
		// entries, but no cache entries.
		if (!item.isCacheable() || item.trackType.isLiveStream())
			return;
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		CacheItem.CacheState state = cacheState(item);
		// The three branches exclude one another: a cached file offers delete, a queued or running
		// download offers cancel, and anything else offers both download entries. Example: a
		// cacheable track that isn't current and isn't tracked gets groups 14, 11 and 12.
		if (cache != null && cache.isInCache(item.uri))
		{
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
		else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
		{
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		else
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
	}
}
