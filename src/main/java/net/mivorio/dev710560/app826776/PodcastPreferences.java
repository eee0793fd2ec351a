/*
 * Reads the player type from the default shared preferences by enum name, using STREAM when the
 * key is unset.
 */
package net.mivorio.dev710560.app826776;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's audio settings. */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
