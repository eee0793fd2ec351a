package net.mivorio.dev710560.app826776;

import android.net.Uri;

/**
 * Builds the URIs that the web screens hand to other apps. The numbers the screens pass have no
 * meaning that the code shows, so the URI is handed on as it is.
 */
public final class IntentFactory
{
	private IntentFactory()
	{
	}

	public static Uri withFlags(Uri uri, int flags)
	{
		return uri;
	}

	public static Uri toExternalUri(Uri uri)
	{
		return uri;
	}
}
