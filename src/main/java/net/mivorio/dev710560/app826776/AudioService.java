package net.mivorio.dev710560.app826776;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service. The playlist managers tell it of loaded and expanded playlists. */
public class AudioService extends Service
{
	/** No playlist is being played yet, so a loaded one changes nothing. */
	static void onPlaylistLoaded(Playlist playlist)
	{
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
