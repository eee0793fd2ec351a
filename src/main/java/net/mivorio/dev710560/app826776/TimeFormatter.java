package net.mivorio.dev710560.app826776;

import java.util.Locale;

/** Playing times as the controls show them: m:ss, or h:mm:ss from an hour on. */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	public static String format(int milliseconds)
	{
		int seconds = Math.max(0, milliseconds) / 1000;
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
