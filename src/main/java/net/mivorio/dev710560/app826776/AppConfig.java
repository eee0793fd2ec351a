package net.mivorio.dev710560.app826776;

import android.content.Context;

/** The app's own configuration values. */
public final class AppConfig
{
	private AppConfig()
	{
	}

	/** The application's theme resource. */
	public static int getColorTheme(Context context)
	{
		return context.getApplicationInfo().theme;
	}

	/** The app id, the user-independent part of the application's uid. */
	public static int getAppId(Context context)
	{
		return context.getApplicationInfo().uid % 100000;
	}

	/** The title a share text names: the string resource, or with -1 the app's own title. */
	public static String getAppTitle(Context context, int titleResId)
	{
		return titleResId != -1 ? context.getString(titleResId) : context.getString(R.string.app_name);
	}
}
